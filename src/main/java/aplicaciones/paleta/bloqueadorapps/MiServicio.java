/*
 * Polls every 500 ms, for as long as the service lives, for the package of the top task as
 * reported by ActivityManager. When that package has a Bloqueos row with foreground=0, it starts
 * MainActivity2 with the package name as an extra. The timer starts in onCreate and stops in
 * onDestroy. START_STICKY asks the system to recreate the service if it is killed. When the app's
 * task is removed, an alarm schedules a restart about one second later. The app's own package and
 * empty names are skipped.
 */
package aplicaciones.paleta.bloqueadorapps;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;

import java.util.Timer;
import java.util.TimerTask;

import app.debug.log.DebugLog;

public class MiServicio extends IntentService {

    /**
     * Static, so the field is shared by every instance of the class.
     */
    private static Timer timer;
    private SQLiteDatabase database;
    private BloqueoDbHelper dbHelper;

    private Cursor cursor;
    /**
     * Volatile because onDestroy writes it on the main thread while the timer thread reads it.
     */
    private volatile boolean running =true;
    public MiServicio() {
        super("MiServicio");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // onStartCommand below does not call the IntentService superclass, so intents never reach
        // this method; all work comes from the timer.
        return;
    }

    private void startTimer(){

        //set a new Timer
        DebugLog.log("receiver","MIServicio.java startService Started");
        timer = new Timer();
        //schedule a timer to run every 500 ms
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if(running) {
                    String foregroundPackage = "";
                    ActivityManager mActivityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                    // Asks for at most one task, the top one. get(0) assumes the returned list is
                    // not empty.
                    String foregroundTaskPackageName = mActivityManager.getRunningTasks(1).get(0).topActivity.getPackageName();

                    if (!foregroundTaskPackageName.equals("aplicaciones.paleta.bloqueadorapps") && !foregroundTaskPackageName.equals("")) {
                        foregroundPackage = foregroundTaskPackageName;

                        // A new helper and database are opened on every tick and closed at the
                        // tick's end.
                        dbHelper = new BloqueoDbHelper(MiServicio.this, "BloqueoDB", null, 1);
                        database = dbHelper.getWritableDatabase();
                        if (database != null) {

                            String consulta = "SELECT * FROM Bloqueos where paquete=? and foreground=0";
                            try {
                                cursor = database.rawQuery(consulta, new String[]{foregroundPackage});

                                if (cursor != null) {
                                    // Exactly one row with foreground=0 starts MainActivity2, and
                                    // it is started again on each tick while that still holds. Two
                                    // or more matching rows take neither branch.
                                    if (cursor.getCount() == 1) {

                                        Intent intentAlerta = new Intent(MiServicio.this, MainActivity2.class);
                                        intentAlerta.putExtra("paquete",foregroundPackage);
                                        // NEW_TASK is required because a service context has no
                                        // task to start an activity in.
                                        intentAlerta.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        getApplication().startActivity(intentAlerta);

                                    }else if(cursor.getCount()==0){
                                            consulta = "SELECT * FROM Bloqueos where paquete=? and foreground=1";
                                            cursor.close();
                                            cursor = database.rawQuery(consulta, new String[]{foregroundPackage});

                                            // A package that already has a foreground=1 row is
                                            // left alone.
                                            if(cursor.getCount()==1){

                                            }else if(cursor.getCount()==0) {

                                                // Reached when the package has no Bloqueos row at
                                                // all. Every flag goes back to 0, so a blocked
                                                // package flagged 1 earlier will start MainActivity2
                                                // again when it next comes to the front.
                                                // resetForeground also closes database.
                                                dbHelper.resetForeground(database);

                                            }


                                    }
                                    cursor.close();
                                }
                            }finally {
                                // Closes the cursor even if a query threw.
                                if (cursor != null)
                                    cursor.close();
                            }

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
        DebugLog.log("receiver","MIServicio.java oncreateService");
    }
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }
    public void onDestroy() {
        DebugLog.log("receiver","MIServicio.java onDESTROY");
        if (cursor != null)
            cursor.close();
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
        Intent restartServiceIntent = new Intent(getApplicationContext(), MiServicio.class);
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
