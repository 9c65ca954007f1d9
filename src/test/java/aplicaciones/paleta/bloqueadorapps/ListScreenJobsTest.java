/*
 * Robolectric tests of the three app-list screens, covering loading installed apps, showing them
 * in lists and tabs, ticking rows to lock apps, the service menu switch, the usage-access checks
 * and exit. Before each test, fake apps are installed and the three screens' static lists are
 * emptied. Most tests then build a screen and wait until the "procesoListado" preference turns 1,
 * which marks the background load as finished. Rows are read back by asking each adapter for its
 * views, so the assertions see exactly what a user would see.
 */
package aplicaciones.paleta.bloqueadorapps;

import static aplicaciones.paleta.bloqueadorapps.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The list screens, locking an app, the service switch, exit. */
@RunWith(RobolectricTestRunner.class)
public class ListScreenJobsTest {

    @Before
    public void installApps() {
        // Five apps are installed: one user app and four system apps, one of which answers the
        // image-capture intent. This lets the tests check which system apps the load keeps and
        // which it drops.
        install("com.example.notas", "Notas", false);
        install("com.android.calculator2", "Calculadora", true);
        install("com.android.hidden", "Oculta", true);
        install("com.vendor.memo", "Memo", true);
        install("com.vendor.camara", "Camara", true);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.vendor.camara";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // The lists are static, so they would otherwise carry an earlier test's apps into the next
        // one.
        MainActivityLoli.appLists = new ArrayList<ArrayList<String>>();
        MainActivity.appLists = new ArrayList<ArrayList<String>>();
        MainActivityFroyo.appLists = new ArrayList<ArrayList<String>>();
    }

    /** Sets up the screen and waits for its load of the installed apps. */
    private static <T extends FragmentActivity> T loaded(Class<T> screen) throws InterruptedException {
        T activity = Robolectric.buildActivity(screen).setup().get();
        // The dialog is captured right after setup, while the load that showed it is still
        // running.
        Dialog progress = ShadowDialog.getLatestDialog();
        // The preference reaching 1 is the only sign the background load has ended.
        waitFor(() -> prefs("savedProcess", "procesoListado") == 1);
        assertTrue(progress instanceof ProgressDialog);
        // The progress dialog must be gone once loading is over.
        assertFalse(progress.isShowing());
        return activity;
    }

    private static ListView sampleList(FragmentActivity activity) {
        // The fragment container's first child is the ListView that SampleFragment inflates.
        return (ListView) ((ViewGroup) activity.findViewById(R.id.sample_fragment_layout)).getChildAt(0);
    }

    private static List<String> packages(ListAdapter adapter, ViewGroup parent) {
        List<String> packages = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Rows are built fresh with no parent row to reuse, so each one reflects the adapter's
            // current data.
            View row = adapter.getView(i, null, parent);
            packages.add(((TextView) row.findViewById(R.id.tituloPackage)).getText().toString());
        }
        return packages;
    }

    private static void denyUsageAccess(int mode) throws Exception {
        // The mode is set for the app's own uid and package, the pair the screens check.
        int uid = app().getPackageManager().getApplicationInfo(app().getPackageName(), 0).uid;
        shadowOf((AppOpsManager) app().getSystemService(AppOpsManager.class))
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, uid, app().getPackageName(), mode);
    }

    @Test
    public void listScreenLoadsAndShowsInstalledApps() throws Exception {
        // A lock with foreground=0 is stored before loading, so the calculator row must load
        // already ticked while row 1 stays unticked.
        lock("com.android.calculator2", 0);
        MainActivityLoli screen = loaded(MainActivityLoli.class);
        assertEquals(MiServicioLoli.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());

        ListView list = sampleList(screen);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Calculadora", ((TextView) row.findViewById(R.id.titulo)).getText().toString());
        assertEquals("com.android.calculator2", ((TextView) row.findViewById(R.id.tituloPackage)).getText().toString());
        assertNotNull(((ImageView) row.findViewById(R.id.list_image)).getDrawable());
        assertTrue(((CheckBox) row.findViewById(R.id.checkBox)).isChecked());
        assertFalse(((CheckBox) list.getAdapter().getView(1, null, list).findViewById(R.id.checkBox)).isChecked());
    }

    @Test
    public void loadKeepsUserAppsAndChosenSystemAppsOnly() throws Exception {
        loaded(MainActivityLoli.class);
        // Index 0 must hold only the user app. Index 1 holds the kept system apps and must leave
        // out both the hidden one and the app itself.
        assertEquals(List.of("com.example.notas"), MainActivityLoli.appLists.get(0));
        assertTrue(MainActivityLoli.appLists.get(1).containsAll(List.of("com.android.calculator2", "com.vendor.memo", "com.vendor.camara")));
        assertFalse(MainActivityLoli.appLists.get(1).contains("com.android.hidden"));
        assertFalse(MainActivityLoli.appLists.get(1).contains(app().getPackageName()));
    }

    @Test
    public void loadedListIsShownAgainWithoutLoading() {
        // With both lists filled and the preference already 1, the screen must reuse them: no
        // progress dialog appears, and the list shows the two lists joined in index order.
        MainActivityLoli.appLists.add(new ArrayList<String>(List.of("com.example.notas")));
        MainActivityLoli.appLists.add(new ArrayList<String>(List.of("com.vendor.memo")));
        setPrefs("savedProcess", "procesoListado", 1);
        MainActivityLoli screen = Robolectric.buildActivity(MainActivityLoli.class).setup().get();
        assertNull(ShadowDialog.getLatestDialog());
        ListView list = sampleList(screen);
        assertEquals(List.of("com.example.notas", "com.vendor.memo"), packages(list.getAdapter(), list));
    }

    @Test
    public void listScreensStartedWithExtrasKeepTheirLayoutUnderThePasswordScreen() {
        MainActivityLoli.appLists.add(new ArrayList<String>(List.of("com.example.notas")));
        // All three screens share one list object here, so each finds a loaded list and skips
        // loading.
        MainActivity.appLists = MainActivityFroyo.appLists = MainActivityLoli.appLists;
        setPrefs("savedProcess", "procesoListado", 1);
        for (Class<? extends FragmentActivity> screen : List.of(MainActivityLoli.class, MainActivity.class, MainActivityFroyo.class)) {
            FragmentActivity activity = Robolectric.buildActivity(screen, new Intent(app(), screen).putExtra("otro", 1)).setup().get();
            // Each screen started with an extra must start the password screen flagged as coming
            // from a list screen, and still set up its own layout.
            assertTrue(nextStarted().getBooleanExtra("toMainActivity2FromMainActivity", false));
            assertNotNull(activity.findViewById(R.id.sample_fragment_layout));
        }
    }

    @Test
    public void listsLostWithTheProcessAreLoadedAgain() throws Exception {
        // The preference says "loaded", but the lists are empty, as after the process was killed.
        // Each screen must notice this and load again.
        setPrefs("savedProcess", "procesoListado", 1);
        MainActivityFroyo froyo = Robolectric.buildActivity(MainActivityFroyo.class).setup().get();
        waitFor(() -> MainActivityFroyo.appLists.size() == 2);
        ((TabHost) froyo.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        Robolectric.buildActivity(MainActivityLoli.class).setup();
        waitFor(() -> MainActivityLoli.appLists.size() == 2);
    }

    @Test
    public void froyoLoadCancelledByAResumeIsStartedAgain() throws Exception {
        List<Runnable> queued = new ArrayList<Runnable>();
        // Background tasks are queued instead of run, so the pause and resume happen before any
        // load finishes.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        ActivityController<MainActivityFroyo> controller = Robolectric.buildActivity(MainActivityFroyo.class).setup();
        controller.pause().resume();
        while (!queued.isEmpty()) {
            // Tasks run one at a time in queue order, and idling after each lets the results they
            // post reach the screen before the next task starts.
            queued.remove(0).run();
            idle();
        }
        // The load cancelled by the resume must have been started again and finished, leaving the
        // downloaded tab filled.
        assertEquals(1, prefs("savedProcess", "procesoListado"));
        ListView downloaded = controller.get().findViewById(R.id.listaAplicaciones);
        assertEquals(List.of("com.example.notas"), packages(downloaded.getAdapter(), downloaded));
    }

    @Test
    public void withoutUsageAccessOpensSettingsOrHelp() throws Exception {
        // With usage access ignored, the screen must open the system's usage-access settings and
        // not start loading, so no dialog appears and the preference stays 0.
        denyUsageAccess(AppOpsManager.MODE_IGNORED);
        Robolectric.buildActivity(MainActivityLoli.class).setup();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, nextStarted().getAction());
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(0, prefs("savedProcess", "procesoListado"));

        denyUsageAccess(AppOpsManager.MODE_DEFAULT);
        // With activity checks on, the settings intent can't be resolved under MODE_DEFAULT, and
        // the screen must fall back to its help screen.
        shadowOf(app()).checkActivities(true);
        Robolectric.buildActivity(MainActivityLoli.class).setup();
        assertEquals(Help_instruction_activity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void tickingARowLocksTheAppAndUntickingUnlocksIt() throws Exception {
        ListView list = sampleList(loaded(MainActivityLoli.class));
        // Row 1 is the user app's row. The clicked view is kept, so the second click acts on the
        // same checkbox.
        View row = list.getAdapter().getView(1, null, list);
        row.findViewById(R.id.checkBox).performClick();
        assertEquals(1, count("SELECT * FROM Bloqueos WHERE paquete=?", "com.example.notas"));
        // A freshly built row must read its ticked state back from the lock table, not from the
        // old view.
        assertTrue(((CheckBox) list.getAdapter().getView(1, null, list).findViewById(R.id.checkBox)).isChecked());

        row.findViewById(R.id.checkBox).performClick();
        assertEquals(0, count("SELECT * FROM Bloqueos"));
        assertFalse(((CheckBox) list.getAdapter().getView(1, null, list).findViewById(R.id.checkBox)).isChecked());
    }

    @Test
    public void serviceSwitchFlipsStateTitleAndWidget() {
        placeWidget();
        MainActivityLoli screen = Robolectric.buildActivity(MainActivityLoli.class).setup().get();
        MenuItem item = new RoboMenuItem(R.id.servicioOptionItem);
        // Clearing the started services first means the next started service can only come from
        // the second toggle.
        shadowOf(app()).clearStartedServices();
        // Each call flips the switch. The first turns the service off: it stops the watcher,
        // retitles the item and sends "widget.off" as the last broadcast.
        screen.onOptionsItemSelected(item);
        assertFalse(new ServiceController(app()).isServiceEnabled());
        assertEquals("Encender servicio", item.getTitle());
        assertEquals(MiServicioLoli.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        assertEquals("widget.off", sent.get(sent.size() - 1).getAction());

        screen.onOptionsItemSelected(item);
        assertTrue(new ServiceController(app()).isServiceEnabled());
        assertEquals("Apagar servicio", item.getTitle());
        assertEquals(MiServicioLoli.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        sent = shadowOf(app()).getBroadcastIntents();
        assertEquals("widget.on", sent.get(sent.size() - 1).getAction());
        // The "widget.on" broadcast is addressed to the widget provider by component, not only by
        // action.
        assertEquals(new ComponentName(app(), BlockerWidgetProvider.class), sent.get(sent.size() - 1).getComponent());
        // Idling lets the widget provider handle the broadcasts before the test ends.
        idle();
    }

    @Test
    public void olderListScreenLoadsAndShowsApps() throws Exception {
        placeWidget();
        MainActivity screen = loaded(MainActivity.class);
        ListView list = sampleList(screen);
        // The older screen's single list must hold all four kept apps in this order.
        assertEquals(List.of("com.android.calculator2", "com.example.notas", "com.vendor.camara", "com.vendor.memo"),
                packages(list.getAdapter(), list));

        // Here the switch is reached through the menu rather than by calling the handler directly.
        shadowOf(screen).clickMenuItem(R.id.servicioOptionItem);
        assertFalse(new ServiceController(app()).isServiceEnabled());
        idle();
    }

    @Test
    public void froyoListScreenShowsBothTabs() throws Exception {
        MainActivityFroyo screen = loaded(MainActivityFroyo.class);
        TabHost tabs = screen.findViewById(android.R.id.tabhost);
        // The two tabs are looked up by their tags "one" and "two", and each must carry its label.
        assertEquals("Descargado", shadowOf(shadowOf(tabs).getSpecByTag("one")).getIndicatorLabel());
        assertEquals("Interno", shadowOf(shadowOf(tabs).getSpecByTag("two")).getIndicatorLabel());
        ListView downloaded = screen.findViewById(R.id.listaAplicaciones);
        assertEquals(List.of("com.example.notas"), packages(downloaded.getAdapter(), downloaded));

        tabs.setCurrentTab(1);
        // Selecting the second tab must move the pager to page 1 as well.
        assertEquals(1, ((androidx.viewpager.widget.ViewPager) screen.findViewById(R.id.pager)).getCurrentItem());
        ListView internal = screen.findViewById(R.id.listaAplicacionesInterno);
        assertEquals(List.of("com.android.calculator2", "com.vendor.camara", "com.vendor.memo"), packages(internal.getAdapter(), internal));
    }

    @Test
    public void backOnListScreenExitsTheApp() {
        ActivityController<MainActivityLoli> controller = Robolectric.buildActivity(MainActivityLoli.class).setup();
        // Back must start the exit screen rather than just close; the exit screen must finish at
        // once when built.
        controller.get().onBackPressed();
        Intent exit = nextStarted();
        assertEquals(Exiter.class.getName(), exit.getComponent().getClassName());
        assertTrue(Robolectric.buildActivity(Exiter.class, exit).setup().get().isFinishing());
    }
}
