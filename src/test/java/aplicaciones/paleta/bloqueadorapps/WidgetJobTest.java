/*
 * Robolectric tests place a BlockerWidgetProvider widget, read back the drawable resource its
 * ImageView shows, and click it. A click while the service is off turns it on and starts
 * MiServicioLoli. A click while it is on opens MainActivity2 for the password, and the right
 * password turns the service off and broadcasts widget.off. The widget.on and widget.off
 * broadcasts alone switch the image too. idle runs queued main-thread work before each check.
 */
package aplicaciones.paleta.bloqueadorapps;

import static aplicaciones.paleta.bloqueadorapps.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.ImageView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The home-screen widget shows and switches the service. */
@RunWith(RobolectricTestRunner.class)
public class WidgetJobTest {

    private static int shownImage(int widgetId) {
        // The widget's root view is the ImageView; getCreatedFromResId maps its drawable back to
        // an R.drawable id for comparison.
        ImageView image = (ImageView) shadowOf(AppWidgetManager.getInstance(app())).getViewFor(widgetId);
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    private static void click(int widgetId) {
        shadowOf(AppWidgetManager.getInstance(app())).getViewFor(widgetId).performClick();
        idle();
    }

    @Test
    public void widgetShowsStateAndClickTurnsServiceOn() {
        // A real home screen rebuilds the widget's views on every full update.
        shadowOf(AppWidgetManager.getInstance(app())).setAlwaysRecreateViewsDuringUpdate(true);
        // Starting with the service off makes the first image servicestopped.
        new ServiceController(app()).disableService();
        int widget = placeWidget();
        // The provider's static appWidgetIds must hold exactly the one placed id.
        assertArrayEquals(new int[]{widget}, BlockerWidgetProvider.appWidgetIds);
        assertEquals(R.drawable.servicestopped, shownImage(widget));

        click(widget);
        assertTrue(new ServiceController(app()).isServiceEnabled());
        assertEquals(R.drawable.servicestarted, shownImage(widget));
        assertEquals(MiServicioLoli.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());

        // Now that the service is on, a second click asks for the password instead of turning it
        // off.
        click(widget);
        assertEquals(MainActivity2.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void widgetFollowsOnAndOffBroadcasts() {
        int widget = placeWidget();
        // This test never disables the service, and the new widget shows servicestarted.
        assertEquals(R.drawable.servicestarted, shownImage(widget));
        app().sendBroadcast(new Intent(app(), BlockerWidgetProvider.class).setAction("widget.off"));
        idle();
        assertEquals(R.drawable.servicestopped, shownImage(widget));
        app().sendBroadcast(new Intent(app(), BlockerWidgetProvider.class).setAction("widget.on"));
        idle();
        assertEquals(R.drawable.servicestarted, shownImage(widget));
    }

    @Test
    public void clickWhenOnAsksPasswordThatTurnsServiceOff() {
        storePassword("4321");
        int widget = placeWidget();
        click(widget);
        Intent unlock = nextStarted();
        assertEquals(MainActivity2.class.getName(), unlock.getComponent().getClassName());
        // The unlock request carries action desbloquearApp and fromMainLauncher true, unlike the
        // lock screen the watchers open.
        assertEquals("desbloquearApp", unlock.getAction());
        assertTrue(unlock.getBooleanExtra("fromMainLauncher", false));

        type(Robolectric.buildActivity(MainActivity2.class, unlock).setup().get().getWindow().getDecorView(), "4321");
        idle();
        assertFalse(new ServiceController(app()).isServiceEnabled());
        assertEquals(R.drawable.servicestopped, shownImage(widget));
        // Unlike the watcher path, the right password here launches no app.
        assertNull(nextStarted());
        List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        // The last broadcast sent must be widget.off, the same action that switches the image in
        // the broadcast test.
        assertEquals("widget.off", sent.get(sent.size() - 1).getAction());
    }
}
