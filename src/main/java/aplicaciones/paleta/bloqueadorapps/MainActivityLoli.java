/*
 * Main screen for Lollipop and newer. It loads the app lists through the "task_fragment" task
 * fragment and, once they are loaded, shows SampleFragment in sample_fragment_layout. At creation
 * it checks whether usage-stats access is granted. If access is granted, it starts MiServicioLoli
 * and, when procesoListado in "savedProcess" is already 1, shows SampleFragment right away.
 * Otherwise it sends the user to the usage access settings screen. onResume starts a load only
 * when access is granted and the lists are missing, and the TaskCallbacks methods then show
 * progress, store the lists and set procesoListado to 1. The options menu matches the pre-Lollipop
 * screen: it toggles the service, notifies the widget and opens the password screen.
 */
package aplicaciones.paleta.bloqueadorapps;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;

import ui.fragment.SampleFragment;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class MainActivityLoli extends AppCompatActivity implements AppListFragment.TaskCallbacks {

	private static final String TAG = MainActivity.class.getSimpleName();
	private ServiceController serviceController;
	/**
	 * Set to this activity at construction and used for the package manager and app-ops lookups.
	 */
	private Context context = this;

	/**
	 * Static and shared with SampleFragment's owner. onAppsLoaded replaces it, and onResume
	 * reloads when it is empty.
	 */
	public static ArrayList<ArrayList<String>> appLists = new ArrayList<ArrayList<String>> ();
	private ProgressDialog progressDialog;

	// Fragment management
	// Reference to the task fragment that loads the app lists
	private AppListFragment taskFragment;


	@Override
	public void onAppsLoaded(ArrayList<ArrayList<String>> appLists) {

		// Do stuff with returned lists
		if (appLists != null && appLists.size() > 0) {
			this.appLists = appLists;
			progressDialog.dismiss();
			// Any exception from the transaction or the preference write is swallowed. If the
			// commit throws, procesoListado keeps its earlier value.
			try {
				FragmentManager fm = getSupportFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				SampleFragment sampleFragment = new SampleFragment();
				sampleFragment.setActivity(this);
				ft.replace(R.id.sample_fragment_layout, sampleFragment);
				ft.commit();
				SharedPreferences procesoListado = getSharedPreferences("savedProcess", MODE_PRIVATE);
				SharedPreferences.Editor procesoListadoEditor = procesoListado.edit();
				// With 1 stored, onCreate shows SampleFragment directly, and onResume skips
				// loading while appLists is non-empty.
				procesoListadoEditor.putInt("procesoListado", 1);
				procesoListadoEditor.commit();
			} catch (Exception e) {

			}
		} else {
			progressDialog.dismiss();
		}
	}

	@Override
	public void onLoadStarted() {
		Log.i(TAG, "onPreExecute()");

		// Each load start creates and shows a new dialog, and onAppsLoaded dismisses it.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("Iniciando....");
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	@Override
	public void onLoadCancelled() {

		SharedPreferences procesoListado = getSharedPreferences("savedProcess", MODE_PRIVATE);
		int procesoListadoInt = procesoListado.getInt("procesoListado", 0);
		// While the lists were never loaded, a running load is cancelled, otherwise a new one
		// starts. Once loaded, the list fragment is shown instead.
		if (procesoListadoInt == 0) {
			if (taskFragment.isLoading()) {
				taskFragment.cancelLoad();
			} else {
				taskFragment.startLoad();
			}
		}
		else {
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			SampleFragment sampleFragment = new SampleFragment();
			sampleFragment.setActivity(this);
			ft.replace(R.id.sample_fragment_layout, sampleFragment);
			ft.commit();
		}
	}



	// Exits the app
	private void exitApp() {
		// FLAG_ACTIVITY_CLEAR_TASK needs API 11 and must be paired with NEW_TASK. Exiter then
		// starts in a fresh task that replaces this one and stays out of recents.
		if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.HONEYCOMB){
			Intent i = new Intent(getApplicationContext(), Exiter.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			startActivity(i);
		}else{
			// Before Honeycomb, the activity is finished and the process is ended.
			finish();
			System.exit(0);
		}
	}

	@Override
	public void onBackPressed() {
		exitApp();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		serviceController = new ServiceController(this);
		// Same marker as in the pre-Lollipop screen: the first onResume clears it, and a later
		// resume with a null action opens MainActivity2.
		getIntent().setAction("onCreate");

		if (getIntent().getExtras() == null) {
			setContentView(R.layout.activity_main);
			getIntent().setAction("onCreate");

		} else {
			setContentView(R.layout.activity_main);
			Intent intent = new Intent(this, MainActivity2.class);
			intent.putExtra("toMainActivity2FromMainActivity",true);
			startActivity(intent);
		}


		// Gets the support fragment manager
		FragmentManager fm = getSupportFragmentManager();

		// Tries to find the AppListFragment in the fragment manager
		taskFragment = (AppListFragment) fm.findFragmentByTag("task_fragment");

		// Reuses the task fragment if the fragment manager still holds it; otherwise adds a new one.
		if (taskFragment == null) {
			taskFragment = new AppListFragment();
			FragmentTransaction ft = fm.beginTransaction();
			ft.add(taskFragment, "task_fragment");
			ft.commit();
		}

		SharedPreferences procesoListado = getSharedPreferences("savedProcess", MODE_PRIVATE);


		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
			// Check whether usage access has been granted to this app
			AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
			// A failed package lookup counts as access not granted.
			int mode = AppOpsManager.MODE_IGNORED;
			try {
				ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
				mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, applicationInfo.uid, applicationInfo.packageName);
			} catch (PackageManager.NameNotFoundException e) {

			}
			// Only MODE_IGNORED and MODE_DEFAULT count as not granted. Any other mode is treated
			// as access granted.
			if (mode != AppOpsManager.MODE_IGNORED && mode != AppOpsManager.MODE_DEFAULT) {


				Log.d("RB", "go go go go go ");
				// In this branch the service starts whatever ServiceController reports, unlike the
				// branch below.
				Intent servicio = new Intent(this, MiServicioLoli.class);
				startService(servicio);
				// Show the list fragment once the apps have been listed, unless restoring state
				if (procesoListado.getInt("procesoListado", 0) == 1) {
					// When state is being restored, the fragment manager brings back the earlier
					// fragment, so a second SampleFragment is not added.
					if (savedInstanceState == null) {

						FragmentManager fmNew = getSupportFragmentManager();
						FragmentTransaction ft = fmNew.beginTransaction();
						SampleFragment sampleFragment = new SampleFragment();
						sampleFragment.setActivity(this);
						ft.replace(R.id.sample_fragment_layout, sampleFragment);
						ft.commit();
					}

				}
			} else {
				// Usage access not granted: ask the user for it
				if (serviceController.isServiceEnabled()) {
					// Without usage access, the service still starts if it is enabled, and then
					// the settings screen opens.
					Intent servicio = new Intent(this, MiServicioLoli.class);
					startService(servicio);
				}
				try {
					Log.d("RB", "ANTI go go go go go ");
					startActivity(new Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS));

				} catch (Exception e) {
					Log.d("RB", e.toString());
					// If the settings screen cannot be opened, a help screen with instructions is
					// shown instead.
					startActivity(new Intent(this, Help_instruction_activity.class));

				}
			}
		}

		ListView lv = (ListView) findViewById(R.id.listaAplicaciones);



	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_mainapps, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	} // onDestroy

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		int id = item.getItemId();
		if (id == R.id.action_settings) {

			SharedPreferences sesion = getSharedPreferences("savedPassword", MODE_PRIVATE);
			SharedPreferences.Editor sesionEditor = sesion.edit();
			sesionEditor.putInt("sesionIniciada", 0);
			sesionEditor.putInt("vieneDeCambiarPassword", 1);
			sesionEditor.commit();
			Intent intent = new Intent(this, ActivityPassword.class);
			startActivity(intent);
		}
		// Same toggle as the pre-Lollipop screen: it flips the service, retitles the item and
		// broadcasts widget.on or widget.off to BlockerWidgetProvider.
		if (id == R.id.servicioOptionItem) {
			Intent intentWidget;
			if (serviceController.isServiceEnabled()) {
				serviceController.disableService();
				item.setTitle("Encender servicio");
				intentWidget = new Intent(this, BlockerWidgetProvider.class);
				intentWidget.setAction("widget.off");
				intentWidget.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int [] {R.xml.appwidgetproviderinfoxmlresource});
			} else {
				serviceController.enableService();
				item.setTitle("Apagar servicio");
				intentWidget = new Intent(this, BlockerWidgetProvider.class);
				intentWidget.setAction("widget.on");
				intentWidget.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int [] {R.xml.appwidgetproviderinfoxmlresource});
			}
			sendBroadcast(intentWidget);

		}

		return super.onOptionsItemSelected(item);
	} // onOptionsItemSelected

	@Override
	protected void onPause() {

		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The title names the action the item will take, based on the current service state.
		if (serviceController.isServiceEnabled()) {
			MenuItem servicioButton = menu.findItem(R.id.servicioOptionItem);
			servicioButton.setTitle(R.string.servicioOptionItemOff);
		} else {
			MenuItem servicioButton = menu.findItem(R.id.servicioOptionItem);
			servicioButton.setTitle(R.string.servicioOptionItemOn);
		}

		return super.onPrepareOptionsMenu(menu);
	}


	@Override
	protected void onResume() {
		if (getIntent().getAction() == null) {
			Intent intent = new Intent(this, MainActivity2.class);
			intent.putExtra("fromMainLauncher",true);
			startActivity(intent);
		}else {
			getIntent().setAction(null);
		}
		SharedPreferences procesoListado = getSharedPreferences("savedProcess", MODE_PRIVATE);
		// Stays MODE_IGNORED below API 21 or when the lookup fails, which skips loading.
		int mode = AppOpsManager.MODE_IGNORED;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			try {
				ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
				AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
				mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
						applicationInfo.uid, applicationInfo.packageName);
			} catch (PackageManager.NameNotFoundException e) {

			}
			// Loading is gated on usage access, the same check onCreate makes.
			if (mode != AppOpsManager.MODE_IGNORED && mode != AppOpsManager.MODE_DEFAULT) {
			// Lists are loaded only after usage access has been granted and while procesoListado
			// is still 0 or the lists were lost with the process.
			if (procesoListado.getInt("procesoListado", 0) == 0 || appLists.isEmpty()) {
				// When onLoadCancelled follows a cancel, it restarts the load only while
				// procesoListado is 0. With procesoListado at 1 and empty lists, it shows
				// SampleFragment instead.
				if (taskFragment.isLoading()) {
					taskFragment.cancelLoad();
				} else {
					taskFragment.startLoad();
				}
			}
		}

		}

		super.onResume();


	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		Log.i(TAG, "onSaveInstanceState(Bundle)");
		super.onSaveInstanceState(outState);

	}


	@Override
	protected void onStart() {
		super.onStart();

	}// onStart

	@Override
	protected void onStop() {

		super.onStop();

	} // onStop
}
