/*
 * Robolectric tests of the keypad password screens: setting the first password, unlocking at
 * launch, and changing the password from the list screen's menu. Digits are typed with Host.type
 * on the screen's decor view, and each check reads the field text, the hashed password stored in
 * InfoUsuario, the "savedPassword" and "savedProcess" preferences, or the next started activity.
 * Whether the launch asks for the first password or for the stored one depends on the stored
 * session flag that storePassword sets.
 */
package aplicaciones.paleta.bloqueadorapps;

import static aplicaciones.paleta.bloqueadorapps.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** First password, unlock at launch, change password. */
@RunWith(RobolectricTestRunner.class)
public class PasswordJobsTest {

    /** Starts what the launcher starts: the README's start command runs this test. */
    private static Activity launch() {
        // The intent comes from the package manager's launcher lookup, so the screen receives the
        // same action and category the launcher would send.
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return Robolectric.buildActivity(ActivityPassword.class, launcher).setup().get();
    }

    private static View view(Activity activity) {
        // findViewById on the decor view reaches every keypad button and field in the window.
        return activity.getWindow().getDecorView();
    }

    @Test
    public void launcherOpensPasswordKeypad() {
        Activity screen = launch();
        // Focus must start in the first field, so digits typed before any requestFocus land there.
        assertTrue(screen.findViewById(R.id.etPassword).isFocused());
        type(view(screen), "0123456789");
        // Prints the screen name and the typed text to standard output, so a run shows the keypad
        // at work.
        System.out.println(screen.getClass().getSimpleName() + " shows its keypad; typed: " + text(view(screen), R.id.etPassword));
        assertEquals("0123456789", text(view(screen), R.id.etPassword));
    }

    @Test
    public void firstPasswordIsStoredAndOpensListScreen() {
        Activity screen = launch();
        type(view(screen), "1234");
        screen.findViewById(R.id.et1Password).requestFocus();
        type(view(screen), "1234");
        screen.findViewById(R.id.buttonPassword).performClick();

        // The stored value is the text of "1234".hashCode(), which is "1509442", matching
        // Host.storePassword.
        assertEquals(1, count("SELECT * FROM InfoUsuario WHERE password=?", "" + "1234".hashCode()));
        assertEquals(1, prefs("savedPassword", "sesionIniciada"));
        assertEquals(MainActivityLoli.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void keypadClearAndBackEditTheFocusedField() {
        Activity screen = launch();
        // Back drops the last digit of the focused field only, and clear empties only the focused
        // field; "12" in the first field stays untouched by both.
        type(view(screen), "12");
        EditText confirm = screen.findViewById(R.id.et1Password);
        confirm.requestFocus();
        type(view(screen), "345");
        screen.findViewById(R.id.btnBack).performClick();
        assertEquals("12", text(view(screen), R.id.etPassword));
        assertEquals("34", text(view(screen), R.id.et1Password));
        screen.findViewById(R.id.btnClear).performClick();
        assertEquals("", text(view(screen), R.id.et1Password));
        assertEquals("12", text(view(screen), R.id.etPassword));
    }

    @Test
    public void saveRefusesEmptyOrDifferentFields() {
        Activity screen = launch();
        type(view(screen), "12");
        // With the confirm field empty, the empty-fields toast shows. Digits that differ then give
        // the mismatch toast, and nothing is stored, flagged or started.
        screen.findViewById(R.id.buttonPassword).performClick();
        assertEquals(screen.getString(R.string.camposVacios), ShadowToast.getTextOfLatestToast());

        screen.findViewById(R.id.et1Password).requestFocus();
        type(view(screen), "13");
        screen.findViewById(R.id.buttonPassword).performClick();
        assertEquals(screen.getString(R.string.noCoincidencia), ShadowToast.getTextOfLatestToast());
        assertEquals(0, count("SELECT * FROM InfoUsuario"));
        assertEquals(0, prefs("savedPassword", "sesionIniciada"));
        assertNull(nextStarted());
    }

    @Test
    public void launchWithSessionAsksForPasswordAndUnlocks() {
        // A stored session makes the launch start the unlock screen, flagged as coming from the
        // launcher, instead of the first-password form.
        storePassword("2468");
        launch();
        Intent unlock = nextStarted();
        assertEquals(MainActivity2.class.getName(), unlock.getComponent().getClassName());
        assertTrue(unlock.getBooleanExtra("fromMainLauncher", false));

        setPrefs("savedProcess", "procesoListado", 1);
        Activity screen = Robolectric.buildActivity(MainActivity2.class, unlock).setup().get();
        // Four correct digits unlock with no button press. The unlock resets the "procesoListado"
        // preference to 0, starts the list screen and finishes the unlock screen.
        type(view(screen), "2468");
        assertEquals(0, prefs("savedProcess", "procesoListado"));
        assertEquals(MainActivityLoli.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void wrongPasswordStartsNothingAndKeypadEditsField() {
        storePassword("2468");
        Intent unlock = new Intent(app(), MainActivity2.class).putExtra("fromMainLauncher", true);
        Activity screen = Robolectric.buildActivity(MainActivity2.class, unlock).setup().get();
        // Five wrong digits must start nothing and leave the screen open; back and clear then edit
        // the unlock field as on the other keypad.
        type(view(screen), "13579");
        screen.findViewById(R.id.btnBack).performClick();
        assertEquals("1357", text(view(screen), R.id.etPass));
        screen.findViewById(R.id.btnClear).performClick();
        assertEquals("", text(view(screen), R.id.etPass));
        assertNull(nextStarted());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void changePasswordFromMenuReplacesTheOldOne() {
        storePassword("1111");
        MainActivityLoli list = Robolectric.buildActivity(MainActivityLoli.class).setup().get();
        shadowOf(list).clickMenuItem(R.id.action_settings);
        Intent change = shadowOf(list).getNextStartedActivity();
        assertEquals(ActivityPassword.class.getName(), change.getComponent().getClassName());
        // Opening the change screen from the menu sets the "vieneDeCambiarPassword" preference to
        // 1, which tells the password screen that this is a change.
        assertEquals(1, prefs("savedPassword", "vieneDeCambiarPassword"));

        Activity screen = Robolectric.buildActivity(ActivityPassword.class, change).setup().get();
        type(view(screen), "2222");
        screen.findViewById(R.id.et1Password).requestFocus();
        type(view(screen), "2222");
        screen.findViewById(R.id.buttonPassword).performClick();
        // Saving a new password must replace the old row, not add a second one.
        assertEquals(1, count("SELECT * FROM InfoUsuario"));

        Intent unlock = new Intent(app(), MainActivity2.class).putExtra("fromMainLauncher", true);
        type(view(Robolectric.buildActivity(MainActivity2.class, unlock).setup().get()), "1111");
        shadowOf(app()).clearNextStartedActivities();
        assertNull(nextStarted());
        // The new password must open the list screen.
        type(view(Robolectric.buildActivity(MainActivity2.class, unlock).setup().get()), "2222");
        assertEquals(MainActivityLoli.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void backOnChangeScreenReturnsToList() {
        storePassword("1111");
        // With the session flag at 0 and the change flag at 1, back must open MainActivity, set
        // the session flag back to 1 and clear the change flag.
        setPrefs("savedPassword", "sesionIniciada", 0);
        setPrefs("savedPassword", "vieneDeCambiarPassword", 1);
        Activity screen = Robolectric.buildActivity(ActivityPassword.class).setup().get();
        screen.onBackPressed();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(1, prefs("savedPassword", "sesionIniciada"));
        assertEquals(0, prefs("savedPassword", "vieneDeCambiarPassword"));
    }
}
