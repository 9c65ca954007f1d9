/*
 * Robolectric tests that send the broadcasts the app's receivers handle and check the results in
 * the lock database and in the started or stopped services and activities. Each test drives a
 * broadcast through the broadcast helper, which idles the main looper so the receiver has run
 * before the assertions read Host's database or the shadow application's queues. The install tests
 * then open the new-app dialog screen from the intent the receiver started and press a button on
 * it. The last test builds the help screen under two usage-access modes and checks what it starts.
 */
package aplicaciones.paleta.bloqueadorapps;

import static aplicaciones.paleta.bloqueadorapps.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Package, screen and boot broadcasts, the new-app dialog, the help screen. */
@RunWith(RobolectricTestRunner.class)
public class BroadcastJobsTest {

    /**
     * A null package sends a bare action, as the screen, shutdown, unlock and boot broadcasts
     * need.
     */
    private static void broadcast(String action, String packageName) {
        Intent intent = new Intent(action);
        if (packageName != null) {
            // Robolectric registers the manifest's receivers by their actions alone, so a broadcast
            // with data reaches the receiver by its component, as the system resolves it.
            intent.setData(Uri.parse("package:" + packageName)).setClass(app(), MiBroadCastReceiver.class);
        }
        app().sendBroadcast(intent);
        // Idling here is what lets every caller assert straight after the call.
        idle();
    }

    private static String nextService() {
        // Pops the oldest started service, so a second call sees the next one or null once none
        // are left.
        Intent service = shadowOf(app()).getNextStartedService();
        return service == null ? null : service.getComponent().getClassName();
    }

    /** Shows the dialog that the install broadcast started, and presses one of its buttons. */
    private static Alertas answerNewApp(int button) {
        // The receiver only starts the dialog screen; the screen is built here from that same
        // intent, so its extras reach it as they would on a device.
        Intent dialog = nextStarted();
        assertEquals(Alertas.class.getName(), dialog.getComponent().getClassName());
        // The flag is needed because a receiver has no task of its own to start an activity in.
        assertTrue((dialog.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        Alertas screen = Robolectric.buildActivity(Alertas.class, dialog).setup().get();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("AppLocker", shadowOf(alert).getTitle().toString());
        assertEquals("¿Deseas bloquear Banco?", shadowOf(alert).getMessage().toString());
        // The click runs synchronously, and idling afterwards flushes any work the handler posted.
        alert.getButton(button).performClick();
        idle();
        return screen;
    }

    /**
     * The second install broadcast for the same package still asks again, but pressing OK must not
     * add a second lock row or a second list row: both tables stay at one row.
     */
    @Test
    public void installedAppIsListedAndOkLocksIt() {
        install("com.example.banco", "Banco", false);
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.banco");
        assertEquals(1, count("SELECT * FROM TablaListas WHERE nombrePaquete=? AND labelApp=?", "com.example.banco", "Banco"));
        assertTrue(answerNewApp(DialogInterface.BUTTON_POSITIVE).isFinishing());
        assertEquals(1, count("SELECT * FROM Bloqueos WHERE paquete=? AND foreground=0", "com.example.banco"));

        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.banco");
        answerNewApp(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, count("SELECT * FROM Bloqueos"));
        assertEquals(1, count("SELECT * FROM TablaListas"));
    }

    @Test
    public void cancelLocksNothingAndOwnInstallIsSkipped() {
        install("com.example.banco", "Banco", false);
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.banco");
        assertTrue(answerNewApp(DialogInterface.BUTTON_NEGATIVE).isFinishing());
        assertEquals(0, count("SELECT * FROM Bloqueos"));

        broadcast(Intent.ACTION_PACKAGE_ADDED, app().getPackageName());
        assertNull(nextStarted());
        assertEquals(1, count("SELECT * FROM TablaListas"));
    }

    @Test
    public void removedAppLeavesTheList() {
        install("com.example.banco", "Banco", false);
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.banco");
        broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.banco");
        assertEquals(0, count("SELECT * FROM TablaListas"));
    }

    /**
     * Each pass inserts one lock marked foreground=1 and expects the broadcast to leave none
     * marked so, and to stop the watcher service.
     */
    @Test
    public void screenOffAndShutdownRelockAndStopTheWatcher() {
        for (String action : new String[]{Intent.ACTION_SCREEN_OFF, Intent.ACTION_SHUTDOWN}) {
            lock("com.example.banco", 1);
            broadcast(action, null);
            assertEquals(0, count("SELECT * FROM Bloqueos WHERE foreground=1"));
            assertEquals(MiServicioLoli.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        }
    }

    /**
     * The first unlock runs with the default switch state, so the test expects the watcher to
     * start; after disableService the same broadcast starts nothing.
     */
    @Test
    public void unlockRestartsTheWatcherOnlyWhenEnabled() {
        broadcast(Intent.ACTION_USER_PRESENT, null);
        assertEquals(MiServicioLoli.class.getName(), nextService());

        new ServiceController(app()).disableService();
        broadcast(Intent.ACTION_USER_PRESENT, null);
        assertNull(nextService());
    }

    @Test
    public void bootStartsWatcherAndPasswordScreen() {
        broadcast(Intent.ACTION_BOOT_COMPLETED, null);
        assertEquals(MiServicioLoli.class.getName(), nextService());
        Intent password = nextStarted();
        assertEquals(ActivityPassword.class.getName(), password.getComponent().getClassName());
        assertTrue((password.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // An explicit broadcast with an unknown action still starts the password screen but not
        // the watcher, so the service start depends on the boot action.
        app().sendBroadcast(new Intent(app(), StartMyServiceAtBootReceiver.class).setAction("otra"));
        idle();
        assertNull(nextService());
        assertEquals(ActivityPassword.class.getName(), nextStarted().getComponent().getClassName());
    }

    /**
     * MODE_IGNORED must start nothing. MODE_ALLOWED must start exactly one service and one
     * activity; the trailing nulls prove that nothing more was queued.
     */
    @Test
    public void helpScreenGoesOnOnlyOnceUsageAccessIsGranted() throws Exception {
        int uid = app().getPackageManager().getApplicationInfo(app().getPackageName(), 0).uid;
        AppOpsManager appOps = app().getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, uid, app().getPackageName(), AppOpsManager.MODE_IGNORED);
        Robolectric.buildActivity(Help_instruction_activity.class).setup();
        assertNull(nextService());
        assertNull(nextStarted());

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, uid, app().getPackageName(), AppOpsManager.MODE_ALLOWED);
        Robolectric.buildActivity(Help_instruction_activity.class).setup();
        assertEquals(MiServicioLoli.class.getName(), nextService());
        assertEquals(MainActivityLoli.class.getName(), nextStarted().getComponent().getClassName());
        assertNull(nextService());
        assertNull(nextStarted());
    }
}
