/*
 * Static helpers the tests share for driving the Robolectric-hosted app. They install fake
 * packages, run the main looper, read and write the app's SQLite database and shared preferences,
 * type on keypads and place the widget. Database helpers open a fresh writable connection each
 * call and close it before returning, so no connection stays open between steps. idle and waitFor
 * are how a test lets posted or background work finish before it asserts.
 */
package aplicaciones.paleta.bloqueadorapps;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** What the tests ask of Robolectric, the app's host: installed apps, the looper, the database. */
final class Host {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void idle() {
        // Runs every task already due on the main looper; work posted later needs another call.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is fixed before the first check, so a condition that never holds fails
        // after about 10000 ms with "timed out" instead of hanging.
        long end = System.currentTimeMillis() + 10000;
        idle();
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The sleep gives background threads time to post their results, which the next idle
            // then runs.
            Thread.sleep(20);
            idle();
        }
    }

    /** Installs an app with an icon and a launcher activity. */
    static void install(String packageName, String label, boolean system) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        // The system flag is the only field that differs between user and system apps installed
        // here.
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        shadowOf(app().getPackageManager()).installPackage(info);
        // Every fake app gets a grey icon, so list rows always have a drawable to show.
        shadowOf(app().getPackageManager()).setApplicationIcon(packageName, new ColorDrawable(Color.GRAY));
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        // A MAIN/LAUNCHER filter is registered so that queries for launchable apps find this
        // package.
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    static Intent nextStarted() {
        return shadowOf(app()).getNextStartedActivity();
    }

    static SQLiteDatabase db() {
        // Database name and version are fixed here. Each call opens a new helper and connection
        // that the caller must close.
        return new BloqueoDbHelper(app(), "BloqueoDB", null, 1).getWritableDatabase();
    }

    static int count(String sql, String... args) {
        SQLiteDatabase db = db();
        // Bind arguments fill the "?" marks in order. Passing no args sends an empty array, which
        // suits SQL without placeholders.
        Cursor cursor = db.rawQuery(sql, args);
        int count = cursor.getCount();
        cursor.close();
        db.close();
        return count;
    }

    static int prefs(String file, String key) {
        // Mode 0 is MODE_PRIVATE; a file or key never written reads as 0, which tests treat as
        // "not set".
        return app().getSharedPreferences(file, 0).getInt(key, 0);
    }

    static void setPrefs(String file, String key, int value) {
        // commit writes synchronously, so the screen under test reads the new value on its next
        // line.
        app().getSharedPreferences(file, 0).edit().putInt(key, value).commit();
    }

    static void lock(String packageName, int foreground) {
        SQLiteDatabase db = db();
        db.execSQL("INSERT INTO Bloqueos(paquete,foreground) VALUES (?,?)", new Object[]{packageName, foreground});
        db.close();
    }

    /** Stores a password as the first password screen does. */
    static void storePassword(String password) {
        SQLiteDatabase db = db();
        // The stored value is the decimal text of String.hashCode, e.g. "1234" becomes "1509442".
        db.execSQL("INSERT INTO InfoUsuario (password) VALUES (?)", new Object[]{"" + password.hashCode()});
        db.close();
        setPrefs("savedPassword", "sesionIniciada", 1);
    }

    private static final int[] DIGITS = {R.id.btn0, R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4,
            R.id.btn5, R.id.btn6, R.id.btn7, R.id.btn8, R.id.btn9};

    /** Presses each digit on a keypad screen. */
    static void type(View screen, String digits) {
        for (char digit : digits.toCharArray()) {
            // A digit character minus '0' gives its index, e.g. '7' to btn7; any non-digit
            // character indexes outside DIGITS and throws.
            screen.findViewById(DIGITS[digit - '0']).performClick();
        }
    }

    static String text(View screen, int id) {
        return ((EditText) screen.findViewById(id)).getText().toString();
    }

    /** Places the widget on the home screen: the host sends it the update with its new id. */
    static int placeWidget() {
        // The provider redraws the ids that it stored before it stores the new ones.
        BlockerWidgetProvider.appWidgetIds = new int[0];
        // The shadow creates the widget, sends the provider its update and returns the new widget
        // id.
        return shadowOf(AppWidgetManager.getInstance(app())).createWidget(BlockerWidgetProvider.class, R.layout.appwidget_layout);
    }
}
