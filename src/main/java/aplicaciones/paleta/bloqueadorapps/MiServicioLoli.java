/*
 * Polls the foreground package every 500 ms and starts MainActivity2 when that package has a
 * Bloqueos row with foreground=0. On Lollipop and later, the package comes from UsageStatsManager:
 * among the packages used in the last 15 seconds, the one with the latest last-used time wins. On
 * earlier versions it comes from the top task in ActivityManager. A package with no Bloqueos row
 * resets every foreground flag to 0. The timer starts in onCreate and stops in onDestroy.
 * START_STICKY and an alarm in onTaskRemoved bring the service back after it is killed or its task
 * is removed.
 */
package aplicaciones.paleta.bloqueadorapps;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;

import java.util.List;
import java.util.SortedMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

public class MiServicioLoli  extends IntentService {

    private static Timer timer;
    private SQLiteDatabase database;
    private BloqueoDbHelper dbHelper;
    private Cursor cursor;
    private Cursor foregroundCursor;
    private boolean running =true;
    public MiServicioLoli() {
        super("MiServicioLoli");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // onStartCommand below does not call the IntentService superclass, so intents never reach
        // this method; all work comes from the timer.
        return;
    }

    private void startTimer(){

        //set a new Timer
        timer = new Timer();

        //schedule a timer to run every 500 ms
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if(running) {
                    String foregroundPackage = "";
                    // An empty or null result leaves foregroundPackage empty, and then the tick does
                    // nothing.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        UsageStatsManager mUsageStatsManager = (UsageStatsManager)getSystemService(USAGE_STATS_SERVICE);
                        long time = System.currentTimeMillis();
                        // The window is the last 15 seconds. The system returns an empty list when
                        // the app lacks usage access, which leaves foregroundPackage empty.
                        List<UsageStats> stats = mUsageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY,
                                time - 1000 * 15, time);
                        String slideCurrentPackageName= "";
                        if (stats != null) {
                            // Keyed by last-used time, so lastKey gives the most recent package.
                            // For example, A at 1000 and B at 1500 gives B. When two packages
                            // share a time, the later entry in stats replaces the earlier one.
                            SortedMap<Long, UsageStats> runningTask = new TreeMap<Long, UsageStats>();
                            String listado="";
                            for (UsageStats usageStats : stats) {
                                listado+=usageStats.getPackageName();
                                runningTask.put(usageStats.getLastTimeUsed(),
                                        usageStats);
                            }
                            if (runningTask.isEmpty()) {
                                slideCurrentPackageName="";
                            }else {
                                slideCurrentPackageName = runningTask.get(
                                        runningTask.lastKey()).getPackageName();
                            }
                            foregroundPackage=slideCurrentPackageName;
                        }
                    }else{
                        ActivityManager mActivityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                        // get(0) assumes the returned task list is not empty.
                        String foregroundTaskPackageName = mActivityManager.getRunningTasks(1).get(0).topActivity.getPackageName();
                        foregroundPackage=foregroundTaskPackageName;
                    }
                    // The app's own package is skipped, so MainActivity2 is not triggered by
                    // itself.
                    if (!foregroundPackage.equals("aplicaciones.paleta.bloqueadorapps") && !foregroundPackage.equals("")) {

                        dbHelper = new BloqueoDbHelper(MiServicioLoli.this, "BloqueoDB", null, 1);
                        database = dbHelper.getWritableDatabase();
                        // Exceptions are caught here because an uncaught exception in a TimerTask
                        // ends the Timer thread and stops all later ticks.
                        try {
                            if (database != null) {

                                String consulta = "SELECT * FROM Bloqueos where paquete=? and foreground=0";

                                cursor = database.rawQuery(consulta, new String[]{foregroundPackage});

                                // One row with foreground=0 starts MainActivity2 on every tick
                                // while it holds. Two or more rows take neither branch.
                                if (cursor.getCount() == 1) {

                                    Intent intentAlerta = new Intent(MiServicioLoli.this, MainActivity2.class);
                                    intentAlerta.putExtra("paquete", foregroundPackage);
                                    // NEW_TASK is required because a service context has no task
                                    // to start an activity in.
                                    intentAlerta.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    getApplication().startActivity(intentAlerta);

                                } else if (cursor.getCount() == 0) {

                                    consulta = "SELECT * FROM Bloqueos where paquete=? and foreground=1";
                                    // Kept in its own field so that cursor stays open and both
                                    // cursors can be closed in the finally block.
                                    foregroundCursor = database.rawQuery(consulta, new String[]{foregroundPackage});

                                    // This branch runs only when cursor has zero rows, so this
                                    // test is false and foregroundCursor alone decides. No
                                    // foreground=1 row resets every flag; one or more rows leave
                                    // the flags alone.
                                    if(cursor.getCount()==1){

                                    }else if(foregroundCursor.getCount()==0) {
                                        // resetForeground also closes database.
                                        dbHelper.resetForeground(database);
                                    }
                                    if (foregroundCursor != null)
                                        foregroundCursor.close();
                                }
                                if (cursor != null)
                                    cursor.close();

                                database.close();
                            }
                        }catch (Exception e){
                        }
                        finally {
                            // Runs even after a swallowed exception, so the cursors and the
                            // database opened in this tick get closed.
                            if (foregroundCursor != null)
                                foregroundCursor.close();
                            if (cursor != null)
                                cursor.close();
                            if (database != null)
                                database.close();
                        }

                    }

                }
            }

        }, 100, 500);

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    public void onCreate() {
        super.onCreate();
        startTimer();
    }
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }
    public void onDestroy() {

        if (database != null)
            database.close();
        // running stops ticks that start after this point, and cancel stops further scheduling.
        running=false;
        timer.cancel();
        super.onDestroy();
    }
    //Se detecta cuando se cierra la app
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Intent restartServiceIntent = new Intent(getApplicationContext(), MiServicioLoli.class);
        restartServiceIntent.setPackage(getPackageName());
        PendingIntent restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 1, restartServiceIntent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME does not wake the device, so the restart may wait until the device is
        // awake.
        alarmService.set(
                AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + 1000,
                restartServicePendingIntent
        );
        // onTaskRemoved exists from API 14, so the superclass is only called there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            super.onTaskRemoved(rootIntent);
        }
    }
}
