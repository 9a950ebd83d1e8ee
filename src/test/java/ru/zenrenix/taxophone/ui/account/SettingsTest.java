/*
 * Signs a rider up against stub servers that start fresh before each test and stop after it. The
 * test adds an e-mail to the stub's client record, then visits the profile and waits for a new
 * client-info request so the app reloads that record. It then opens settings, flips both
 * checkboxes, confirms the server record changed, and reopens settings to check that both states
 * stayed. openSettings and client() are the shared steps: one walks from the main screen to
 * settings, the other reads the server's copy of the rider.
 */
package ru.zenrenix.taxophone.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import ru.zenrenix.taxophone.Launcher;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.ui.settings.SettingsActivity;
import ru.zenrenix.taxophone.ui.user_info.UserInfoActivity;
import ru.zenrenix.taxophone.view.view.TaxophoneCheckbox;
import stubs.server.StubServers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {
    /**
     * The same number is used for sign-up, for withClient and in client(), so all three reach one
     * stub client record.
     */
    private static final String PHONE = "+79130000082";
    private StubServers servers;

    @Before
    public void startServers() {
        // Paired with stopServers; JUnit runs @After even when the test throws, so each test gets
        // its own servers.
        servers = Launcher.startServers();
    }

    @After
    public void stopServers() {
        servers.stop();
    }

    /**
     * A rider whose profile has an e-mail turns on e-mail news in the settings (the server keeps it)
     * and turns off the use of the location (the device keeps it); the settings opened again show both.
     */
    @Test
    public void mailNewsOnLocationOffKept() throws Exception {
        Activity main = Launcher.signUp(servers, PHONE, "Gleb");
        // The stub record is changed after sign-up, so the app's copy has no e-mail until it loads
        // the client again.
        servers.withClient(PHONE, client -> client.addProperty("email", "gleb@example.com"));
        // The request count taken before the profile opens; the wait below needs a count above it,
        // which proves a load happened after the e-mail was added.
        int loads = servers.received("getClientInfoRequest").size();
        main.findViewById(R.id.menu_header_clickable).performClick();
        // Advances Robolectric's main-looper clock so that tasks posted with a delay after the tap
        // can run before the next screen is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Activity profile = Launcher.follow();
        assertEquals(UserInfoActivity.class, profile.getClass());
        assertTrue(Launcher.waitFor(() -> servers.received("getClientInfoRequest").size() > loads));
        profile.findViewById(R.id.top_bar_back_button_image_view).performClick();
        // Back from the profile, the main screen shown now is the one settings is opened from.
        main = Launcher.follow();

        Activity settings = openSettings(main);
        TaxophoneCheckbox mail = settings.findViewById(R.id.layout_settings_mail_info);
        TaxophoneCheckbox location = settings.findViewById(R.id.layout_settings_geo_location);
        assertTrue(Launcher.readable(settings, "Email news"));
        assertFalse(mail.isChecked());
        assertTrue(location.isChecked());
        mail.performClick();
        // client() returns a fresh deep copy on each call, so every poll sees the server's current
        // record; has() comes first because get() returns null while the key is absent.
        assertTrue(Launcher.waitFor(() -> client().has("useEmailInforming") && client().get("useEmailInforming").getAsBoolean()));
        location.performClick();
        // Location is checked straight away with no server wait, since this choice is not expected
        // to reach the stub.
        assertFalse(location.isChecked());

        settings.findViewById(R.id.top_bar_back_button_image_view).performClick();
        Activity again = openSettings(Launcher.follow());
        // Waited for, because the reopened screen may set the e-mail box only once its data
        // arrives.
        assertTrue(Launcher.waitFor(() -> ((TaxophoneCheckbox) again.findViewById(R.id.layout_settings_mail_info)).isChecked()));
        assertFalse(((TaxophoneCheckbox) again.findViewById(R.id.layout_settings_geo_location)).isChecked());
    }

    /**
     * Taps the menu's settings item, lets delayed looper tasks run, and asserts that the screen
     * that follows is SettingsActivity.
     */
    private static Activity openSettings(Activity main) throws InterruptedException {
        main.findViewById(R.id.nav_item_settings).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Activity settings = Launcher.follow();
        assertEquals(SettingsActivity.class, settings.getClass());
        return settings;
    }

    /**
     * A lambda cannot assign a local variable, so an AtomicReference carries the record out of the
     * callback; it stays null if the callback never runs. deepCopy keeps later server changes out
     * of the returned object.
     */
    private JsonObject client() {
        AtomicReference<JsonObject> client = new AtomicReference<>();
        servers.withClient(PHONE, found -> client.set(found.deepCopy()));
        return client.get();
    }
}
