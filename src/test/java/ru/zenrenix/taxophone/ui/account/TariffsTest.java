/*
 * Walks the side menu of a newly signed-up rider through three screens against stub servers
 * started per test. Tariffs is checked through the HTML the app hands to its WebView, not through
 * rendered text. After the back button returns to the main screen, About is opened from the same
 * main activity object, its version text is checked, and its privacy link leads to the policy
 * screen. openFromMenu holds the tap-then-idle step that both menu screens share.
 */
package ru.zenrenix.taxophone.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.Launcher;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.ui.about.AboutActivity;
import ru.zenrenix.taxophone.ui.tariffs.TariffsActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.PrivacyPolicyActivity;

import stubs.server.StubServers;

@RunWith(RobolectricTestRunner.class)
public class TariffsTest {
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
     * The menu's tariffs item shows the company's tariffs as the server gives them; back on the
     * main screen, About shows the app's version and opens the company's privacy policy.
     */
    @Test
    public void tariffsThenAboutAndPrivacyPolicy() throws Exception {
        // Each later screen is reached from this main activity.
        Activity main = Launcher.signUp(servers, "+79130000009", "Olga");
        Activity tariffs = openFromMenu(main, R.id.nav_item_tariffs);
        assertEquals(TariffsActivity.class, tariffs.getClass());
        assertTrue(Launcher.visibleTexts(tariffs).contains("Tariffs"));
        WebView page = tariffs.findViewById(R.id.tariffs_web_view);
        assertTrue(page.isShown());
        // Robolectric's WebView does not render, so the test reads the raw string last passed to
        // loadDataWithBaseURL.
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        // The whole HTML is passed as the failure message, so a mismatch shows what the server's
        // tariffs became.
        assertTrue(html, html.contains("<b>Economy</b>: 99 RUB boarding, 22 RUB per km, at least 150 RUB"));
        assertTrue(html, html.contains("<b>Comfort</b>: 149 RUB boarding, 30 RUB per km, at least 250 RUB"));
        tariffs.findViewById(R.id.top_bar_back_button_image_view).performClick();
        // The top bar's back button must lead back to the main screen before the next menu item is
        // tapped.
        assertEquals(MainActivity.class, Launcher.follow().getClass());

        // Reuses the first main reference, not the activity follow returned, so About is opened
        // from the original main screen.
        Activity about = openFromMenu(main, R.id.nav_item_about);
        assertEquals(AboutActivity.class, about.getClass());
        assertTrue(Launcher.visibleTexts(about).contains("About"));
        assertTrue(Launcher.visibleTexts(about).contains("0.1"));
        about.findViewById(R.id.about_privacy).performClick();
        Activity policy = Launcher.follow();
        assertEquals(PrivacyPolicyActivity.class, policy.getClass());
        // The policy text is one part of a longer view text, so contains is used instead of an
        // exact match, and all visible texts are printed on failure.
        assertTrue(Launcher.visibleTexts(policy).toString(), Launcher.visibleTexts(policy).stream()
                .anyMatch(text -> text.contains("We keep your phone number and trips to serve your orders.")));
    }

    /** Opens the side menu's item as a tap does (the screen opens after the drawer starts closing). */
    private static Activity openFromMenu(Activity main, int item) throws InterruptedException {
        // The screen is started only after delayed main-looper tasks run, so the looper is
        // advanced 200 ms before following.
        main.findViewById(item).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        return Launcher.follow();
    }
}
