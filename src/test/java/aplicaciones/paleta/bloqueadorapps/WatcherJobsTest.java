/*
 * Robolectric tests for the two watchers: MiServicioLoli, which reads usage stats, and MiServicio,
 * which reads running tasks. Before starting a service, each test sets up which app is in front
 * and the lock rows in Bloqueos. It then waits for a queued MainActivity2 start or for a change in
 * the foreground column. Tests that destroy the watcher themselves set the field to null so the
 * After hook skips a second destroy.
 */
package aplicaciones.paleta.bloqueadorapps;

import static aplicaciones.paleta.bloqueadorapps.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Intent;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

/** The watchers bring up the password screen over a locked app. */
@RunWith(RobolectricTestRunner.class)
public class WatcherJobsTest {

    /**
     * Set by start and destroyed by stopWatcher; null once a test has destroyed it itself.
     */
    private ServiceController<? extends Service> watcher;

    @Before
    public void installApps() {
        install("com.example.banco", "Banco", false);
        install("com.example.juego", "Juego", false);
    }

    @After
    public void stopWatcher() {
        if (watcher != null) {
            watcher.destroy();
        }
    }

    /** The host's usage stats name the app in front. */
    private static void inFront(String packageName, long lastUsed) {
        // Each call adds one daily usage record covering timestamps 0 to Long.MAX_VALUE / 2, so
        // only lastUsed tells records apart: juego at 1 and banco at 2 puts banco in front.
        shadowOf(app().getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
                UsageStatsBuilder.newBuilder().setPackageName(packageName).setFirstTimeStamp(0)
                        .setLastTimeStamp(Long.MAX_VALUE / 2).setLastTimeUsed(lastUsed).build());
    }

    /** The host's running tasks name the app in front. */
    private static void topTask(String packageName) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(packageName, packageName + ".Main");
        // setTasks replaces the whole list, so this single task's top activity is the only one the
        // task watcher sees.
        shadowOf(app().getSystemService(ActivityManager.class)).setTasks(List.of(task));
    }

    private void start(Class<? extends Service> service) {
        // Runs create and then onStartCommand with flags 0 and start id 1, as a startService call
        // would.
        watcher = Robolectric.buildService(service).create().startCommand(0, 1);
    }

    private static Intent waitForLockScreen() throws InterruptedException {
        // Polls until some activity start is queued, then pops it with nextStarted so the queue no
        // longer holds it.
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
        return nextStarted();
    }

    @Test
    public void usageWatcherLocksAppInFrontAndPasswordOpensIt() throws Exception {
        storePassword("1357");
        lock("com.example.banco", 0);
        lock("com.example.juego", 1);
        inFront("com.example.juego", 1);
        // banco gets the later last-used time, so it is in front, and its lock row has foreground
        // 0, which should bring up the lock screen.
        inFront("com.example.banco", 2);
        start(MiServicioLoli.class);

        Intent lockScreen = waitForLockScreen();
        // Stopping the watcher and clearing queued starts before typing leaves only the app launch
        // triggered by the password for the later nextStarted.
        watcher.destroy();
        watcher = null;
        shadowOf(app()).clearNextStartedActivities();
        assertEquals(MainActivity2.class.getName(), lockScreen.getComponent().getClassName());
        assertEquals("com.example.banco", lockScreen.getStringExtra("paquete"));
        assertTrue((lockScreen.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        type(Robolectric.buildActivity(MainActivity2.class, lockScreen).setup().get().getWindow().getDecorView(), "1357");
        // The right password marks banco open (foreground 1); juego, not in front, ends with
        // foreground 0.
        assertEquals(1, count("SELECT * FROM Bloqueos WHERE paquete='com.example.banco' AND foreground=1"));
        assertEquals(1, count("SELECT * FROM Bloqueos WHERE paquete='com.example.juego' AND foreground=0"));
        Intent opened = nextStarted();
        assertEquals("com.example.banco", opened.getComponent().getPackageName());
        assertTrue(opened.hasCategory(Intent.CATEGORY_LAUNCHER));
    }

    @Test
    public void usageWatcherResetsLocksWhenAnUnlockedAppIsInFront() throws Exception {
        lock("com.example.banco", 1);
        inFront("com.example.juego", 1);
        start(MiServicioLoli.class);
        // juego has no lock row, so with it in front the watcher clears banco's foreground flag
        // and shows no lock screen.
        waitFor(() -> count("SELECT * FROM Bloqueos WHERE foreground=0") == 1);
        assertNull(nextStarted());
    }

    @Test
    public void usageWatcherLeavesUnlockedAppAndItsOwnScreensAlone() throws Exception {
        lock("com.example.banco", 1);
        lock("com.example.juego", 1);
        inFront("com.example.banco", 1);
        start(MiServicioLoli.class);
        // Each sleep gives the watcher time for a pass: first with banco already open in front,
        // then with the app's own package in front. Neither pass may start a screen or change
        // either flag.
        Thread.sleep(1300);
        inFront(app().getPackageName(), 2);
        Thread.sleep(1300);
        idle();
        assertEquals(2, count("SELECT * FROM Bloqueos WHERE foreground=1"));
        assertNull(nextStarted());
    }

    @Test
    public void usageWatcherStopsOnDestroyAndComesBackAfterTaskRemoved() throws Exception {
        inFront("com.example.banco", 1);
        start(MiServicioLoli.class);
        // Removing the task must schedule a one-shot ELAPSED_REALTIME alarm whose PendingIntent
        // starts MiServicioLoli again as a service.
        watcher.get().onTaskRemoved(new Intent());
        ShadowAlarmManager alarms = shadowOf(app().getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.getType());
        assertEquals(MiServicioLoli.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertTrue(shadowOf(alarm.operation).isServiceIntent());
        assertEquals(PendingIntent.FLAG_ONE_SHOT, shadowOf(alarm.operation).getFlags() & PendingIntent.FLAG_ONE_SHOT);

        watcher.destroy();
        watcher = null;
        // banco, still in front, now counts as locked and not open, so a lock screen here would
        // mean the destroyed watcher is still polling.
        lock("com.example.banco", 0);
        Thread.sleep(1300);
        idle();
        assertNull(nextStarted());
    }

    @Test
    public void taskWatcherLocksAppInFront() throws Exception {
        lock("com.example.banco", 0);
        // The task watcher reads the top activity's package instead of usage stats.
        topTask("com.example.banco");
        start(MiServicio.class);
        Intent lockScreen = waitForLockScreen();
        assertEquals(MainActivity2.class.getName(), lockScreen.getComponent().getClassName());
        assertEquals("com.example.banco", lockScreen.getStringExtra("paquete"));
    }

    @Test
    public void taskWatcherResetsLocksWhenAnUnlockedAppIsInFront() throws Exception {
        lock("com.example.banco", 1);
        topTask("com.example.juego");
        start(MiServicio.class);
        waitFor(() -> count("SELECT * FROM Bloqueos WHERE foreground=0") == 1);
        assertNull(nextStarted());
    }
}
