/*
 * Robolectric test of the two-page guide set up in the stub server's company info: a launch opens
 * it by itself after the news screen has been closed, and About's "How it works" item opens it
 * again. Both times the private helper checks the pager and its dots, turns to the last page and
 * closes the guide back to the map. Each test starts fresh stub servers before it runs and stops
 * them after it.
 */
package ru.zenrenix.taxophone.ui.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.Launcher;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.ui.news.NewsActivity;
import ru.zenrenix.taxophone.view.activities.GuidesActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;

import stubs.server.StubServers;

@RunWith(RobolectricTestRunner.class)
public class GuidesTest {
    private StubServers servers;

    @Before
    public void startServers() {
        // Each test gets its own servers, so the company info changed in the test does not leak
        // into other tests.
        servers = Launcher.startServers();
    }

    @After
    public void stopServers() {
        servers.stop();
    }

    /**
     * The company offers a guide of two pages: the launch after the first news opens it by itself, and
     * About's "How it works" opens it again; the rider leafs through it and closes it to the map.
     */
    @Test
    public void guideOpensAtLaunchAndFromAbout() throws Exception {
        // The company info must be changed before sign-up and launch so that the app reads a guide
        // list with two entries and the guide switched on.
        servers.withCompanyInfo("1", info -> {
            // Two comma-separated image paths give the two pages and the two dots that the helper
            // asserts.
            info.addProperty("guide_images", "guides/order.png,guides/pay.png");
            info.addProperty("guides_enabled", true);
        });
        Launcher.signUp(servers, "+79130000022", "Vera");
        Activity shown = Launcher.launch();
        assertEquals(NewsActivity.class, shown.getClass());
        // Closing the news screen is followed by the map, not by the guide; the guide appears only
        // on the next launch.
        shown.onBackPressed();
        assertEquals(MainActivity.class, Launcher.follow().getClass());

        shown = leafThroughAndClose(Launcher.launch());
        shown.findViewById(R.id.nav_item_about).performClick();
        // Idles the main looper for 200 ms of virtual time so that the menu's delayed navigation
        // to About can run before the next activity is followed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        shown = Launcher.follow();
        assertEquals(AboutActivity.class, shown.getClass());
        assertTrue(Launcher.visibleTexts(shown).contains("How it works"));
        shown.findViewById(R.id.about_demo).performClick();
        leafThroughAndClose(Launcher.follow());
    }

    /**
     * Asserts that the shown activity is the guide with exactly two pages and two dot tabs, moves
     * to page index 1 (the last of the two), closes the guide and returns the map activity it
     * lands on.
     */
    private static Activity leafThroughAndClose(Activity shown) throws InterruptedException {
        assertEquals(GuidesActivity.class, shown.getClass());
        ViewPager pages = shown.findViewById(R.id.guides_pager);
        assertEquals(2, pages.getAdapter().getCount());
        assertEquals(2, ((TabLayout) shown.findViewById(R.id.guides_dots)).getTabCount());
        pages.setCurrentItem(1);
        // setCurrentItem only queues the page change, so the looper is idled before the visible
        // texts are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Launcher.visibleTexts(shown).contains("Not now"));
        shown.findViewById(R.id.guides_close).performClick();
        shown = Launcher.follow();
        assertEquals(MainActivity.class, shown.getClass());
        return shown;
    }
}
