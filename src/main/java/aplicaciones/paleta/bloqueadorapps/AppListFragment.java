/*
 * Loads the device's installed applications on a background task and sorts their package names
 * into two lists: user-installed apps and a chosen set of system apps. It reports start, result
 * and cancellation to the host activity through TaskCallbacks. The fragment keeps itself across
 * configuration changes with setRetainInstance, so a running task and its loading flag outlive an
 * activity rebuild, while onAttach makes the new activity the callback target. startLoad runs a
 * task only when none is loading, cancelLoad cancels it and clears the flag, and onDestroy cancels
 * any load still running.
 */
package aplicaciones.paleta.bloqueadorapps;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AppListFragment extends Fragment {

    /**
     * Implemented by the host activity, and the task calls each method on the main thread.
     * onAppsLoaded gets null when the installed-app list could not be read. Otherwise it gets the
     * built list, with downloaded packages at index 0 and selected system packages at index 1, or
     * an empty list when no apps came back.
     */
    interface TaskCallbacks {
        void onAppsLoaded(ArrayList<ArrayList<String>> result);
        void onLoadStarted();
        void onLoadCancelled();
    }

    // Callback interface through which the fragment will report the
    // task's progress and results back to the Activity.
    private AppListFragment.TaskCallbacks callbacks;
    /**
     * Set by startLoad and cleared by cancelLoad; onCancelled reads it to tell whether a newer
     * load has begun since the cancel.
     */
    private AppLoadTask loadTask;
    /**
     * True from startLoad until the task posts its result or is cancelled; it guards startLoad
     * against running two tasks at once.
     */
    private boolean loading = false;
    /**
     * Replaced on each attach and read from the background thread for the package name and package
     * manager.
     */
    private Activity activity;

    /**
     * Filled by loadInstalledApps inside doInBackground and read by the same task right after.
     */
    private List<ApplicationInfo> installedApps;

    private PackageManager packageManager;
    private ApplicationInfo applicationInfo;

    /**
     * Closed by onCancelled when it has been set.
     */
    private SQLiteDatabase database;
    
    public AppListFragment(){
    }

    /** Task for loading installed app list **/
    private class AppLoadTask extends AsyncTask<String, Void, ArrayList< ArrayList<String> > > {

        /**
         * Set in doInBackground when the installed-app list was obtained; onPostExecute reads it
         * to choose between the result and null, then resets it for the next run.
         */
        private boolean succeeded = false;


        @Override
        protected ArrayList< ArrayList<String> > doInBackground(String... params) {

            // Short pause before the cancellation check, so a cancel issued within 100 ms of
            // execute skips the whole scan.
            SystemClock.sleep(100);

            // Stays empty when the task is cancelled before scanning or no apps are found.
            ArrayList< ArrayList<String> > returnedAppList = new ArrayList<>();

            if (!isCancelled()) {

                loadInstalledApps();
                succeeded = (installedApps!=null);

                if(succeeded & installedApps.size() >0) {

                    ArrayList<String> downloadedPkgList = new ArrayList<>();
                    ArrayList<String> internalPkgList = new ArrayList<>();

                    // System packages accepted into the internal list. Each entry is removed once
                    // matched, so it cannot match a second time.
                    ArrayList<String> listaPaquetes = new ArrayList<>(Arrays.asList("com.android.providers.settings", "com.google.android.deskclock", "com.google.android.apps.maps", "com.android.dialer", "com.google.android.apps.docs",
                            "com.google.android.videos", "com.google.android.apps.translate", "com.google.android.apps.plus", "com.android.vending", "com.google.android.apps.magazines", "com.android.contacts",
                            "com.google.android.contacts", "com.android.calculator2", "com.android.calendar", "com.google.android.calendar", "com.google.android.marvin.talkback",
                            "com.google.android.music", "com.android.email", "com.android.soundrecorder", "com.google.android.talk", "com.quickoffice.android", "com.google.android.play.games",
                            "com.google.android.gm", "com.google.android.youtube", "com.android.chrome", "com.android.packageinstaller", "com.android.settings", "com.google.android.keep"));

                    int count;
                    for(int i=0;i<installedApps.size();i++) {

                        // Takes the second space-separated token of the toString text and drops
                        // its last character, so a token such as "com.example.app}" becomes
                        // "com.example.app".
                        String appTag = installedApps.get(i).toString();
                        String appTagParts[] = appTag.split(" ");
                        String packageName = appTagParts[1].substring(0, appTagParts[1].length() - 1);

                        if(!packageName.equals(activity.getPackageName())) {

                            try {
                                // If this lookup throws, for example because the package was
                                // removed during the scan, the catch below skips the package.
                                applicationInfo = packageManager.getApplicationInfo(packageName, 0);

                                // Apps without FLAG_SYSTEM count as downloaded, while system apps
                                // are kept only when they match the checks below.
                                if ((installedApps.get(i).flags & ApplicationInfo.FLAG_SYSTEM) == 0) {

                                    downloadedPkgList.add(packageName);

                                } else if ((installedApps.get(i).flags & ApplicationInfo.FLAG_SYSTEM)
                                        == ApplicationInfo.FLAG_SYSTEM) {

                                    for (count = 0; count < listaPaquetes.size(); count++) {

                                        if (packageName.equals(listaPaquetes.get(count))) {
                                            listaPaquetes.remove(count);
                                            internalPkgList.add(packageName);
                                            break;
                                        }
                                    }

                                    //Agregar los packages que contengan alguno de los nombres especificados
                                    if(packageName.contains("note") || packageName.contains("widget") || packageName.contains("memo")){
                                        internalPkgList.add(packageName);
                                    }
                                }

                            } catch (Throwable e){
                            }
                        }
                    }

                    // Pass 0 queries activities that pick images from external media (gallery
                    // apps), and pass 1 queries those that handle image capture (camera apps).
                    for (int intents = 0; intents < 2; intents++) {

                        Intent tempIntent;
                        if (intents == 0) {
                            tempIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        } else {
                            tempIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        }

                        List<ResolveInfo> cameraApps = packageManager.queryIntentActivities(tempIntent, 0);

                        for (int appCount = 0; appCount < cameraApps.size(); appCount++) {
                            //Agregar las apps de galería y de cámara
                            if(!internalPkgList.contains(cameraApps.get(appCount).activityInfo.packageName)){
                                // The contains check keeps a package that answers both intents, or
                                // was already added above, from being listed twice.
                                internalPkgList.add(cameraApps.get(appCount).activityInfo.packageName);
                            }
                        }
                    }

                    // The receiver depends on this order: downloaded apps at index 0, internal
                    // apps at index 1.
                    returnedAppList.add(downloadedPkgList);
                    returnedAppList.add(internalPkgList);
                }
            }

            return returnedAppList;
        }

        @Override
        protected void onPostExecute(ArrayList< ArrayList<String> > result) {
            // Runs only when the task was not cancelled; a null result tells the host that reading
            // the app list failed.
            if(succeeded)
                callbacks.onAppsLoaded(result);
            else
                callbacks.onAppsLoaded(null);
            // Clearing the flag lets startLoad run a fresh task.
            loading = false;
            succeeded = false;
        }

        @Override
        protected void onProgressUpdate(Void... values) {}

        @Override
        protected void onCancelled() {
            // After cancel is requested, this runs once doInBackground returns, in place of
            // onPostExecute.
            if(database !=null)
                database.close();
            callbacks.onLoadCancelled();
            // cancelLoad cleared the flag already; a load that has started since keeps it.
            if (loadTask == null)
                loading = false;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread inside execute, before doInBackground starts.
            callbacks.onLoadStarted();
            loading = true;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // With the instance retained, this runs only when the fragment is really finished, not on
        // rotation, so the load is stopped here.
        cancelLoad();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onAttach(Activity activity) {
        // Replaced on every attach, so after a configuration change the task reports to the new
        // activity.
        this.activity = activity;
        super.onAttach(activity);

        if (!(activity instanceof AppListFragment.TaskCallbacks)) {
            throw new IllegalStateException("Activity must implement the TaskCallbacks interface.");
        }

        callbacks = (TaskCallbacks) activity;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps this fragment, its task and its fields alive while the activity is recreated.
        setRetainInstance(true);
    }

    public void cancelLoad(){
        if(loading) {
            // cancel(false) does not interrupt doInBackground, which runs to the end before
            // onCancelled fires. Clearing loadTask and the flag here lets startLoad begin a new
            // task at once.
            loadTask.cancel(false);
            loadTask = null;
            loading = false;
        }
    }

    public boolean isLoading() {
        return loading;
    }
    public void startLoad(){
        // Does nothing while a task is loading, so repeated calls start at most one task.
        if(!loading) {
            loadTask = new AppLoadTask();

            // Execute the task (in background)
            loadTask.execute();
            loading = true;
        }
    }

    private void loadInstalledApps(){

        // Called from doInBackground, so this query runs off the main thread; GET_ACTIVITIES asks
        // for activity details with each entry.
        installedApps = activity.getPackageManager().getInstalledApplications(PackageManager.GET_ACTIVITIES);

        final ActivityManager actvityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);

        // Kept for the per-package lookups and intent queries later in the same task.
        packageManager = activity.getApplicationContext().getPackageManager();
    }
}
