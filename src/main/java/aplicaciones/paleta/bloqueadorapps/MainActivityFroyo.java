/*
 * Shows the installed apps in two swiped tabs, downloaded and internal, and controls the blocking
 * service from the options menu. A task fragment kept under the tag "task_fragment" does the
 * loading. This activity implements its TaskCallbacks: onLoadStarted shows a progress dialog,
 * onAppsLoaded stores the lists in the static appLists and fills the first list, and
 * onLoadCancelled either restarts the load or shows SampleFragment. The "procesoListado" flag in
 * the "savedProcess" preferences links these calls: onAppsLoaded sets it to 1, and onResume and
 * onLoadCancelled read it to decide whether to load again. TabsAdapter reads appLists to fill each
 * tab's ListView the first time that tab is reached.
 */
package aplicaciones.paleta.bloqueadorapps;

import android.app.Activity;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import ui.fragment.SampleFragment;

public class MainActivityFroyo extends FragmentActivity implements AppListFragment.TaskCallbacks {

	private static final String TAG = MainActivity.class.getSimpleName();
	private TabHost tabHost;
	private ViewPager viewPager;
	private TabsAdapter tabsAdapter;
	private ServiceController serviceController;
	private SQLiteDatabase database;
	/**
	 * Static, so the lists outlive this instance and TabsAdapter can read them. Index 0 feeds
	 * listaAplicaciones (downloaded) and index 1 feeds listaAplicacionesInterno (internal). It
	 * stays empty until onAppsLoaded replaces it, and onResume treats an empty list as needing a
	 * reload.
	 */
	public static ArrayList<ArrayList<String>> appLists = new ArrayList<ArrayList<String>> ();
	/**
	 * Created by onLoadStarted and dismissed by onAppsLoaded on both its success and empty paths.
	 */
	private ProgressDialog progressDialog;
	AppListAdapter adapter;
	ListView appList;
	// Fragment management
	// Reference to the task fragment that loads the app lists
	private AppListFragment taskFragment;

	/**
	 * Keeps the TabHost and the ViewPager in step in both directions: a tab change moves the
	 * pager, and a selected page moves the tab. Each page's fragment is built from the TabInfo
	 * stored at the same position.
	 */
	public static class TabsAdapter extends FragmentPagerAdapter implements TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {
		private final Context context;
		private final TabHost tabHost;
		private final ViewPager viewPager;
		private final ArrayList<TabInfo> tabs = new ArrayList<TabInfo>();
		private final Activity activity;
		/**
		 * Flags of 0 or 1 so that each ListView gets its adapter only once, on first reach.
		 */
		private int internalLoaded = 0;
		private int downloadedLoaded = 0;
		
		// at each tab where a lovely listview lives. 
		static final class TabInfo {
			private final Class<?> clazz;
			private final Bundle args;

			TabInfo(String _tag, Class<?> _class, Bundle _args) {
				clazz = _class;
				args = _args;
			}
		}

		/**
		 * TabHost needs content for every tab; a zero-size view fills that role, while the visible
		 * page comes from the ViewPager.
		 */
		static class EmptyTabContentFactory implements TabHost.TabContentFactory {
			private final Context context;

			public EmptyTabContentFactory(Context mContext) {
				context = mContext;
			}

			public View createTabContent(String tag) {
				View v = new View(context);
				v.setMinimumWidth(0);
				v.setMinimumHeight(0);
				return v;
			}
		}

		public TabsAdapter(FragmentActivity activity, TabHost tabHost, ViewPager pager) {
			super(activity.getSupportFragmentManager());
			context = activity;
			this.tabHost = tabHost;
			viewPager = pager;
			this.tabHost.setOnTabChangedListener(this);
			viewPager.setAdapter(this);
			viewPager.setOnPageChangeListener(this);
			this.activity = activity;
		}

		/**
		 * The order of calls fixes the positions: the first tab added is page 0 and tab index 0,
		 * and onTabChanged relies on the internal tab being index 1.
		 */
		public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {
			tabSpec.setContent(new EmptyTabContentFactory(context));
			String tag = tabSpec.getTag();

			TabInfo info = new TabInfo(tag, clss, args);
			tabs.add(info);
			tabHost.addTab(tabSpec);
			// Without this notification, getCount would not be re-read and the pager would not
			// show the new page.
			notifyDataSetChanged(); //force update of adapter
		}

		@Override
		public int getCount() {
			return tabs.size();
		}


		@Override
		public Fragment getItem(int position) {
			TabInfo info = tabs.get(position);
			// Creates a new fragment by reflection from the stored class name, passing the stored
			// args (null for both tabs here).
			return Fragment.instantiate(context, info.clazz.getName(), info.args);
		}

		@Override
		public void onTabChanged(String tabId) {
			// The tab index equals the page index because addTab adds both in the same order.
			int position = tabHost.getCurrentTab();
			viewPager.setCurrentItem(position);
			// Example: the first time "Interno" (index 1) is chosen, the internal ListView gets an
			// adapter over appLists.get(1). Later choices of that tab skip this step, so appLists
			// must already hold two lists by then.
			if (position==1 && internalLoaded==0) {
				AppListAdapter internalAdapter = new AppListAdapter(activity, appLists.get(1));
				((ListView)activity.findViewById(R.id.listaAplicacionesInterno)).setAdapter(internalAdapter);
				internalLoaded=1;
			}
		}


		// Fills the downloaded apps list once, the first time the first page scrolls.
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			if (position==0 && downloadedLoaded==0) {
				try {
				AppListAdapter downloadedAdapter = new AppListAdapter(activity, appLists.get(0));
				((ListView)activity.findViewById(R.id.listaAplicaciones)).setAdapter(downloadedAdapter);
				} catch (Exception e) {
					//do nothing, not much to do about it
				}
				// The flag is set even when the fill threw an exception, so a failed fill is not
				// retried.
				downloadedLoaded=1;
			}
		 }
		 // Moves the tab host to the given page without letting the tab widget take focus.
		 @Override
		public void onPageSelected(int i) {
			TabWidget widget = tabHost.getTabWidget();
			int oldFocusability = widget.getDescendantFocusability();
			widget.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
			tabHost.setCurrentTab(i);
			// Restores the earlier focus setting so that only this switch blocks focus.
			// setCurrentTab notifies onTabChanged, which points the pager at the page already
			// shown.
			widget.setDescendantFocusability(oldFocusability);
			}
			@Override
			public void onPageScrollStateChanged(int i) {
			}
	}


	  @Override
	  protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		  serviceController = new ServiceController(this);
		  // Marks the intent so that the first onResume after creation only clears the marker. A
		  // later resume finds the action null and opens MainActivity2.
		  getIntent().setAction("onCreate");
		  // An intent carrying extras is also forwarded to MainActivity2 with a flag.
		  if (getIntent().getExtras() == null) {
			  setContentView(R.layout.activity_mainfroyo);
		  } else {
		  setContentView(R.layout.activity_mainfroyo);
		  Intent intent = new Intent(this, MainActivity2.class);
		  intent.putExtra("toMainActivity2FromMainActivity",true);
		  startActivity(intent);
		  }
		  // fragment stuff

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
		  // The service starts only when ServiceController reports it as enabled.
		  if (serviceController.isServiceEnabled()) {
			  Intent servicio = new Intent(this, MiServicio.class);
			  startService(servicio);

		  }
		  SharedPreferences procesoListado = getSharedPreferences("savedProcess", MODE_PRIVATE);
		  int procesoListadoInt = procesoListado.getInt("procesoListado", 0);


	    tabHost = (TabHost) findViewById(android.R.id.tabhost);
			
			
			// TabHost found with findViewById must be set up before any tab is added.
			tabHost.setup();
			
	    viewPager = (ViewPager) findViewById(R.id.pager);

		  
		  

		  // The constructor sets itself as the pager's adapter and registers both listeners, so it
		  // must run after setup().
		  tabsAdapter = new TabsAdapter(this, tabHost, viewPager);
		  // Tag "one" becomes position 0 (downloaded) and tag "two" becomes position 1 (internal).
		  tabsAdapter.addTab(tabHost.newTabSpec("one").setIndicator("Descargado"), DownloadedTabFragment.class, null);
		  tabsAdapter.addTab(tabHost.newTabSpec("two").setIndicator("Interno"), InternalTabFragment.class, null);

		  if (savedInstanceState != null) {
		  // Restores the tab whose tag is stored under "tab" in the saved state.
		  tabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
		  }


	  }
	  
	@Override
	  public boolean onCreateOptionsMenu(Menu menu) {
	    // Inflate the menu; this adds items to the action bar if it is present.
	    getMenuInflater().inflate(R.menu.menu_mainapps, menu);
	    return true;
	  }

		@Override
		protected void onDestroy() {
			Log.i(TAG, "onDestroy()");
			super.onDestroy();
		} // onDestroy
		
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
		  // Handle item selection
		  int id = item.getItemId();
		  if (id == R.id.action_settings) {

			  // Clears sesionIniciada and sets vieneDeCambiarPassword before ActivityPassword
			  // opens. commit() writes synchronously, so the values are stored before that
			  // activity starts.
			  SharedPreferences sesion = getSharedPreferences("savedPassword", MODE_PRIVATE);
			  SharedPreferences.Editor sesionEditor = sesion.edit();
			  sesionEditor.putInt("sesionIniciada", 0);
			  sesionEditor.putInt("vieneDeCambiarPassword", 1);
			  sesionEditor.commit();
			  Intent intent = new Intent(this, ActivityPassword.class);
			  startActivity(intent);
		  }
		  if (id == R.id.servicioOptionItem) {
			  Intent intentWidget;
			  // Flips the service state and changes the item title at once. The broadcast action,
			  // widget.off or widget.on, passes the new state to BlockerWidgetProvider.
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
	    Log.i(TAG, "onPause()");
	    super.onPause();	
	  }

		@Override
		public boolean onPrepareOptionsMenu(Menu menu) {
			
			// The title names the action the item will take: the "off" string while the service
			// runs, the "on" string otherwise.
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

		  // Trace: onCreate sets the action to "onCreate" and the first resume sets it to null.
		  // When the user returns later, the action is still null, so MainActivity2 is started
		  // with fromMainLauncher.
		  if (getIntent().getAction() == null) {
			  Intent intent = new Intent(this, MainActivity2.class);
			  intent.putExtra("fromMainLauncher",true);
			  startActivity(intent);
		  } else  {
			  getIntent().setAction(null);
		  }
			  SharedPreferences procesoListado = getSharedPreferences("savedProcess", MODE_PRIVATE);
			  int procesoListadoInt = procesoListado.getInt("procesoListado", 0);

			  // 0 means the lists were never loaded, since onAppsLoaded stores 1; empty lists were
			  // lost with the process. A running load is cancelled, and onLoadCancelled starts it again.
			  if (procesoListadoInt == 0 || appLists.isEmpty()) {
	            if (taskFragment.isLoading()) {
                taskFragment.cancelLoad();
            } else {
                taskFragment.startLoad();
            }
		  }
	    super.onResume();
	  } 
	  
	  @Override
	  protected void onStart() {
	    super.onStart();

	}
	  @Override
	  protected void onStop() {
	    Log.i(TAG, "onStop()");

	    super.onStop();
	  } // onStop


	  @Override
	  public void onBackPressed() {
		    // super.onBackPressed is not called, so on Honeycomb and newer Back has no effect
		    // here.
		    finishIfOldSdk();
		  }

	private void finishIfOldSdk() {
		// Finishes this activity on devices older than Honeycomb
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			finish();
		}
	}


	  @Override
	  public void onAppsLoaded(ArrayList<ArrayList<String>> appLists) {

		  Log.i(TAG, "onPostExecute()");
		  // Do stuff with returned lists
		  if (appLists != null && appLists.size() > 0) {
			  progressDialog.dismiss();
			  // Replaces the static lists so that TabsAdapter and later resumes see the loaded
			  // data.
			  this.appLists = appLists;
			  // Only the downloaded list is filled here. The internal list waits until its tab is
			  // chosen.
			  adapter = new AppListAdapter(MainActivityFroyo.this, this.appLists.get(0));
			  appList = (ListView) findViewById(R.id.listaAplicaciones);
			  appList.setAdapter(adapter);
			  SharedPreferences procesoListado = getSharedPreferences("savedProcess", MODE_PRIVATE);
			  SharedPreferences.Editor procesoListadoEditor = procesoListado.edit();
			  // A value of 1 tells onLoadCancelled to show SampleFragment instead of restarting
			  // the load.
			  procesoListadoEditor.putInt("procesoListado", 1);
			  procesoListadoEditor.commit();
		  } else {
			  progressDialog.dismiss();
		  }
	  }

	@Override
	public void onLoadStarted() {

		// The dialog is created and shown only the first time. Later loads in this instance find
		// the field set and show nothing new.
		if (progressDialog == null) {
			// initialize progress dialog
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage("Iniciando....");
			progressDialog.setIndeterminate(false);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}

	@Override
	public void onLoadCancelled() {
		if (database != null)
			database.close();
		SharedPreferences procesoListado = getSharedPreferences("savedProcess", MODE_PRIVATE);
		int procesoListadoInt = procesoListado.getInt("procesoListado", 0);
		// Lists not loaded yet: cancel a running load, or else start one. Lists already loaded:
		// show SampleFragment in sample_fragment_layout.
		if (procesoListadoInt == 0) {
			if (taskFragment.isLoading()) {
				taskFragment.cancelLoad();
			} else {
				taskFragment.startLoad();
			}
		}
		else {
			// Replaces whatever sits in sample_fragment_layout with a new SampleFragment bound to
			// this activity.
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			SampleFragment sampleFragment = new SampleFragment();
			sampleFragment.setActivity(this);
			ft.replace(R.id.sample_fragment_layout, sampleFragment);
			ft.commit();
		}
	}
}
