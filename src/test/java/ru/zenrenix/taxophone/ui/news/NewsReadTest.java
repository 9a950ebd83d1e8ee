/*
 * Turns news on for the stub company before sign-up, reads the menu's unread counter, opens the
 * news list from the main screen and taps one item to show its detail. After going back, the
 * counter is read again on the main screen that is now shown, and it must drop by one. The unread
 * helper opens the menu and reads the counter; a hidden counter reads as an empty string.
 */
package ru.zenrenix.taxophone.ui.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.Launcher;
import ru.zenrenix.taxophone.R;
import stubs.server.StubServers;

@RunWith(RobolectricTestRunner.class)
public class NewsReadTest {
    /**
     * Body text that shows only once the item is opened; asserted absent before the tap and
     * present after it.
     */
    private static final String DETAIL = "Comfort cars now take orders in Berdsk too.";
    private StubServers servers;

    @Before
    public void startServers() {
        servers = Launcher.startServers();
    }

    @After
    public void stopServers() {
        servers.stop();
    }

    /** The menu's counter of unread news, once the rider opens the menu. */
    private static String unread(Activity screen) throws InterruptedException {
        // Tapping the logo opens the menu; the waitFor whose condition is never true serves only
        // as a pause before the counter is read.
        screen.findViewById(R.id.taxi_company_logo_clickable).performClick();
        Launcher.waitFor(() -> false, 500);
        TextView counter = screen.findViewById(R.id.news_counter);
        // A hidden counter gives "", so a menu with nothing unread compares as an empty string.
        return counter.getVisibility() == android.view.View.VISIBLE ? counter.getText().toString() : "";
    }

    /** An item the rider opens shows its text and is read: the menu counts one unread less, also on the next menu screen that loads the news anew. */
    @Test
    public void openedNewsStaysRead() throws Exception {
        // Set before sign-up so that the app's first load of company info already has news on.
        servers.withCompanyInfo("1", info -> info.addProperty("news_enabled", true));
        Activity main = Launcher.signUp(servers, "+79130000083", "Inna");
        assertEquals("2", unread(main));
        main.findViewById(R.id.news_container).performClick();
        Launcher.waitFor(() -> false, 300);
        Activity news = Launcher.follow();
        assertEquals(NewsActivity.class, news.getClass());
        assertTrue(Launcher.waitFor(() -> Launcher.visibleTexts(news).contains("Comfort class in Berdsk")));
        assertTrue(Launcher.visibleTexts(news).contains("01.03.2025"));
        // The list shows only the title and date until the item is tapped.
        assertFalse(Launcher.visibleTexts(news).contains(DETAIL));
        Launcher.tap(news, "Comfort class in Berdsk");
        assertTrue(Launcher.waitFor(() -> Launcher.visibleTexts(news).contains(DETAIL)));

        news.onBackPressed();
        Activity shown = Launcher.follow();
        // A pause before the counter is read, so the main screen can load the news anew.
        Launcher.waitFor(() -> false, 1000);
        assertEquals("1", unread(shown));
    }
}
