/*
 * Follows one device through four launches and checks where each one lands. After sign-up the
 * device lands on the main screen. The next launch shows the news, and back returns to the main
 * screen. With an order placed, a launch goes straight to the crew screen. With the stub servers
 * stopped, a launch stays on InitialActivity with a connection error.
 */
package ru.zenrenix.taxophone.view.activities.load;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.Launcher;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.ui.news.NewsActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.SelectCrewActivity;
import ru.zenrenix.taxophone.view.view.main_menu.MainMenuView;
import ru.zenrenix.taxophone.view.view.map.maps.OsmRouteMapView;

import stubs.server.StubServers;

@RunWith(RobolectricTestRunner.class)
public class LaunchRoutingTest {
    private StubServers servers;

    @Before
    public void startServers() {
        servers = Launcher.startServers();
    }

    @After
    public void stopServers() {
        servers.stop();
    }

    /** One device's launches: new, logged in, with an order on the server, with the server down. */
    @Test
    public void launchRoutesByAccountOrdersAndConnection() throws Exception {
        assertMainScreen(Launcher.signUp(servers, "+79130000001", "Ivan"));

        // The first launch after sign-up shows the news, and the stub server's news item must be
        // visible.
        Activity shown = Launcher.launch();
        assertEquals(NewsActivity.class, shown.getClass());
        assertTrue(Launcher.visibleTexts(shown).contains("Comfort class in Berdsk"));
        shown.onBackPressed();
        assertMainScreen(Launcher.follow());

        assertTrue(Launcher.orderBetweenHouses("Krasny prospekt").isSuccess());
        // An order that is open on the server takes priority over the main screen.
        assertEquals(SelectCrewActivity.class, Launcher.launch().getClass());

        // Stopping the servers here makes the launch fail to connect, and the @After step stops
        // them once more.
        servers.stop();
        shown = Launcher.launch();
        assertEquals(InitialActivity.class, shown.getClass());
        assertTrue(Launcher.visibleTexts(shown).contains(shown.getString(R.string.connection_error_msg)));
    }

    /**
     * A main screen counts as loaded when the map container holds the OSM route map and the menu
     * container holds the main menu, each as its first child.
     */
    private static void assertMainScreen(Activity shown) {
        assertEquals(MainActivity.class, shown.getClass());
        assertTrue(((ViewGroup) shown.findViewById(R.id.map_container)).getChildAt(0) instanceof OsmRouteMapView);
        assertTrue(((ViewGroup) shown.findViewById(R.id.main_menu_container)).getChildAt(0) instanceof MainMenuView);
    }
}
