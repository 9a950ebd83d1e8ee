/*
 * Drives a Robolectric run in which a newly signed-up rider opens settings, picks Russian from the
 * language list, and checks the restarted main screen, the options the stub servers received, and
 * the settings opened again. The servers start before and stop after each test, and every screen
 * change goes through Launcher's follow, which creates each activity the app starts and returns
 * the one shown last.
 */
package ru.zenrenix.taxophone.app.locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.google.gson.JsonObject;

import ru.zenrenix.taxophone.Launcher;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.ui.settings.SettingsActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.SelectLangActivity;
import stubs.server.StubServers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LanguageChangeTest {
    private StubServers servers;

    @Before
    public void startServers() {
        servers = Launcher.startServers();
    }

    @After
    public void stopServers() {
        servers.stop();
    }

    /**
     * Settings' language row lists the languages; the rider picks Russian: the app starts over on
     * the main screen with Russian texts, the server keeps the device's language, and the settings
     * opened again show it.
     */
    @Test
    public void russianPickedTextsChange() throws Exception {
        Activity settings = openSettings(Launcher.signUp(servers, "+79130000081", "Irina"));
        assertTrue(Launcher.visibleTexts(settings).containsAll(List.of("Settings", "Language", "English")));

        assertTrue(Launcher.readable(settings, "Language"));
        Launcher.tap(settings, "Language");
        Activity languages = Launcher.follow();
        assertEquals(SelectLangActivity.class, languages.getClass());
        RecyclerView list = languages.findViewById(R.id.select_lang_recycler);
        assertTrue(Launcher.waitFor(() -> Launcher.visibleTexts(languages).contains("English (default)")));
        // Scrolls down by half the list's height on each poll until the Russian row is bound;
        // waitFor gives false after 20 s if it never shows.
        assertTrue(Launcher.waitFor(() -> {
            list.scrollBy(0, list.getHeight() / 2);
            return Launcher.visibleTexts(languages).contains("Русский");
        }));
        // Only rows laid out now are children of the list, so the scroll above must bring the
        // Russian row in first; a row with another title is left alone.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.item_lang_title);
            if ("Русский".contentEquals(title.getText()))
                list.getChildAt(i).performClick();
        }

        Activity main = Launcher.follow();
        assertEquals(MainActivity.class, main.getClass());
        assertEquals("Настройки", ((TextView) main.findViewById(R.id.nav_item_settings)).getText().toString());
        // The options request is made off the main thread, so its language is polled rather than
        // read once.
        assertTrue(Launcher.waitFor(() -> "ru".equals(lastLanguage())));

        Activity again = openSettings(main);
        assertTrue(Launcher.visibleTexts(again).containsAll(List.of("Настройки", "Язык", "Русский")));
    }

    private static Activity openSettings(Activity main) throws InterruptedException {
        main.findViewById(R.id.nav_item_settings).performClick();
        // Advances the main looper's clock by 200 ms so work the tap posted with a delay runs
        // before follow looks for a started activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Activity settings = Launcher.follow();
        assertEquals(SettingsActivity.class, settings.getClass());
        return settings;
    }

    /** The language of the last options the server received, or null. */
    private String lastLanguage() {
        List<JsonObject> sent = servers.received("optionsRequest");
        // Reads the newest request's options language: after bodies with "en" then "ru" it gives
        // "ru"; with none received it gives null, so the wait keeps polling.
        return sent.isEmpty() ? null : sent.get(sent.size() - 1).getAsJsonObject("body").getAsJsonObject("options").get("language").getAsString();
    }
}
