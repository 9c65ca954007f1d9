/*
 * Hosts the app list. A retained AppListFragment loads the installed apps and reports through
 * TaskCallbacks, and SampleFragment is then placed in sample_fragment_layout. The loaded lists go
 * into the static appLists, and the savedProcess preference procesoListado records a finished load
 * so later resumes skip reloading. Any resume that does not directly follow onCreate asks for the
 * unlock password again. Stopping without window focus quits through Exiter unless the password
 * screen was opened from the menu. The menu toggles the blocking service through ServiceController
 * and notifies the widget.
 */
package aplicaciones.paleta.bloqueadorapps;

import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;

import ui.fragment.SampleFragment;

public class MainActivity extends AppCompatActivity
        implements
        AppListFragment.TaskCallbacks {

    private static final String logTag = MainActivity.class.getSimpleName();
    /**
     * Static, so the list outlives activity instances; onResume reloads when it is empty even if
     * procesoListado says a load finished, e.g. after the process was restarted.
     */
    public static ArrayList<ArrayList<String>> appLists = new ArrayList<ArrayList<String>>();
    private ServiceController serviceManager;
    /**
     * windowFocused follows onWindowFocusChanged, and returningFromSettings is set when the
     * password screen is opened from the menu; onStop uses both to decide whether to exit.
     */
    private boolean windowFocused = false,returningFromSettings = false;
    private AppListFragment taskFragment;
    private ProgressDialog progressDialog;
    @Override
    protected void onDestroy() {
        Log.i(logTag, "onDestroy()");
        super.onDestroy();
    }
    /**
     * From Honeycomb on, Exiter starts in a cleared new task, which removes this task's
     * activities, and then finishes itself at once; older versions only finish this activity.
     */
    private void exitApp() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            Intent theIntent = new Intent(getApplicationContext(), Exiter.class);
            theIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS + Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(theIntent);
        }
        else {
            finish();
        }
    }
    @Override
    public void onAppsLoaded(ArrayList<ArrayList<String>> result) {
        // A null or empty result only dismisses the progress dialog and leaves procesoListado
        // unchanged, so the next resume tries again.
        if (result != null && result.size() > 0) {
            appLists = result;
            progressDialog.dismiss();
            FragmentTransaction fragm = getSupportFragmentManager().beginTransaction();
            SampleFragment primero = new SampleFragment();
            primero.setActivity(this);
            fragm.replace(R.id.sample_fragment_layout, primero);
            fragm.commit();
            SharedPreferences savedSettings = getSharedPreferences("savedProcess", MODE_PRIVATE);
            SharedPreferences.Editor editor = savedSettings.edit();
            // Marks the list as loaded, so onCreate, onResume and onLoadCancelled show
            // SampleFragment directly.
            editor.putInt("procesoListado",1);
            editor.commit();
        } else {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onLoadStarted() {
        // progressDialog is created only here and onAppsLoaded dismisses it, so a load must report
        // onLoadStarted before its result.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Iniciando....");
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.show();

    }
    @Override
    public void onLoadCancelled() {
        SharedPreferences savedSettings = getSharedPreferences("savedProcess", MODE_PRIVATE);
        // While no load has finished, a running load is cancelled and an idle one is started; once
        // one has finished, SampleFragment is shown instead.
        if (savedSettings.getInt("procesoListado", 0) == 0) {
            if (taskFragment.isLoading()) {
                taskFragment.cancelLoad();
            } else {
                taskFragment.startLoad();
            }
        } else {
            FragmentTransaction fragm = getSupportFragmentManager().beginTransaction();
            SampleFragment primero = new SampleFragment();
            primero.setActivity(this);
            fragm.replace(R.id.sample_fragment_layout, primero);
            fragm.commit();
        }
    }
    @Override
    public void onBackPressed() {
        exitApp();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        serviceManager = new ServiceController(this);
        // Marks this intent so the first onResume after creation skips the password prompt;
        // onResume then clears the action, and later resumes see null.
        getIntent().setAction("onCreate");
        // Both branches set the same layout; when the intent carries any extras, the unlock screen
        // is also opened with toMainActivity2FromMainActivity.
        if (getIntent().getExtras() == null) {
            setContentView(R.layout.activity_main);
        }else {
            setContentView(R.layout.activity_main);
                Intent intent = new Intent(this, MainActivity2.class);
        intent.putExtra("toMainActivity2FromMainActivity",true);
        startActivity(intent);
        }
        //if is necessary initialize the service
        if (serviceManager.isServiceEnabled()) {
            startService(new Intent(this, MiServicio.class));
    }
        FragmentManager fm = getSupportFragmentManager();
        taskFragment = (AppListFragment) fm
                .findFragmentByTag("task_fragment");
// If the Fragment is non-null, then it is currently being
// retained across a configuration change.
        if (taskFragment == null) {
            // Added without a view under a tag, so findFragmentByTag returns the same retained
            // instance after the activity is recreated.
            taskFragment = new AppListFragment();
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(taskFragment, "task_fragment");
            transaction.commit();
        }
        // Shows SampleFragment at once when a list was loaded earlier, but only on a fresh start,
        // because after recreation the fragment manager restores the existing fragment.
        if (getSharedPreferences("savedProcess", MODE_PRIVATE).getInt("procesoListado", 0) != 0 && savedInstanceState == null) {
            FragmentTransaction fragm = getSupportFragmentManager().beginTransaction();
            SampleFragment primero = new SampleFragment();
            primero.setActivity(this);
            fragm.replace(R.id.sample_fragment_layout, primero);
            fragm.commit();
        }


    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_mainapps, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == R.id.action_settings) {
            // Setting sesionIniciada to 0 and vieneDeCambiarPassword to 1 makes ActivityPassword
            // show its form in change mode, where it updates row 1 instead of inserting.
            SharedPreferences savedSettings = getSharedPreferences("savedPassword", MODE_PRIVATE);
            SharedPreferences.Editor editor = savedSettings.edit();
            editor.putInt("sesionIniciada",0);
            editor.putInt("vieneDeCambiarPassword",1);
            editor.commit();
            // Keeps onStop from exiting the app while the password screen is in front.
            returningFromSettings = true;
            Intent intent = new Intent(this, ActivityPassword.class);
            startActivity(intent);
        }
        if (id == R.id.servicioOptionItem) {
            // The item title is switched to name the action the next tap will perform, and the
            // widget gets the matching widget.on or widget.off broadcast.
            if (serviceManager.isServiceEnabled()){
                serviceManager.disableService();
                item.setTitle(R.string.servicioOptionItemOn);
                // Tell the widget that the service was turned off
                Intent intent = new Intent(this, BlockerWidgetProvider.class);
                intent.setAction("widget.off");
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{R.xml.appwidgetproviderinfoxmlresource});
                sendBroadcast(intent);
            }
            else {
                serviceManager.enableService();
                item.setTitle(R.string.servicioOptionItemOff);
                // Tell the widget that the service was turned on
                Intent intent = new Intent(this, BlockerWidgetProvider.class);
                intent.setAction("widget.on");
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{R.xml.appwidgetproviderinfoxmlresource});
                sendBroadcast(intent);

            }
        }

        return super.onOptionsItemSelected(item);
    }
    @Override
    protected void onPause() {

        Log.i(logTag, "onPause()");
        super.onPause();

    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Recomputes the toggle title from the service state each time the menu is shown.
        if (serviceManager.isServiceEnabled()){
            menu.findItem(R.id.servicioOptionItem).setTitle(R.string.servicioOptionItemOff);
        }
        else{
            menu.findItem(R.id.servicioOptionItem).setTitle(R.string.servicioOptionItemOn);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {

        // A null action means this resume does not directly follow onCreate, e.g. after returning
        // from another app, so the unlock screen is shown in launcher mode; the first resume only
        // clears the marker.
        if (getIntent().getAction() == null) {
            Intent intent = new Intent(this, MainActivity2.class);
            intent.putExtra("fromMainLauncher",true);
            startActivity(intent);
        }else{
            getIntent().setAction(null);
        }
        SharedPreferences savedSettings = getSharedPreferences("savedProcess", MODE_PRIVATE);
        // Loads again when no load has finished or appLists is empty. In that case a load still
        // running is cancelled and an idle fragment starts one; otherwise SampleFragment is shown.
        if (savedSettings.getInt("procesoListado", 0) == 0 || appLists.isEmpty()) {
            if (taskFragment.isLoading()) {
                taskFragment.cancelLoad();
            } else {
                taskFragment.startLoad();
            }
        } else {
            FragmentTransaction fragm = getSupportFragmentManager().beginTransaction();
            SampleFragment primero = new SampleFragment();
            primero.setActivity(this);
            fragm.replace(R.id.sample_fragment_layout, primero);
            fragm.commit();
        }




        super.onResume();
    }
    @Override
    public void onSaveInstanceState(Bundle layoutInfo) {

        super.onSaveInstanceState(layoutInfo);


    }

    @Override
    protected void onStart() {

        super.onStart();


    }

    @Override
    protected void onStop() {
        Log.i(logTag, "onStop()");

        super.onStop();

        // Exits unless the window still reported focus or the password screen was opened from the
        // menu; returningFromSettings is only ever set to true in this class, so once set, later
        // stops never exit.
        if (!(windowFocused || returningFromSettings)) {
            exitApp();
        }



    }



    @Override
    public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);

        windowFocused = focused;
    }


}
