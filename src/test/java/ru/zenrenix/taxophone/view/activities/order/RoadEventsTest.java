package ru.zenrenix.taxophone.view.activities.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.Launcher;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.SelectCrewActivity;
import stubs.server.StubServers;

@RunWith(RobolectricTestRunner.class)
public class RoadEventsTest {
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
     * Where the company enables road events, the map of an order waiting for its car shows the
     * events around its departure (getRoadEventsRequest), not those far from it.
     */
    @Test
    public void roadEventsNearTheDepartureAreDrawn() throws Exception {
        servers.withCompanyInfo("1", info -> info.addProperty("road_events_enabled", true));
        Activity main = Launcher.signUp(servers, "+79130000077", "Pavel");
        assertTrue(Launcher.waitFor(() -> Launcher.visibleTexts(main).contains("Order")));
        Launcher.tap(main, "Order");
        Launcher.searchAddress(main, false, "Krasny prospekt", "Krasny prospekt, 25");
        Launcher.searchAddress(main, true, "Ulitsa Lenina", "Ulitsa Lenina, 12");
        Launcher.tap(main, "Options");
        Launcher.tap(main, "Time");
        Launcher.tap(main, "Pre-order");
        main.findViewById(R.id.footer_button).performClick();
        Launcher.waitFor(() -> Launcher.visibleTexts(main).contains("Options"), 3000);
        main.findViewById(R.id.footer_button).performClick();
        Launcher.follow();
        Launcher.tap(main, "OK");
        Activity order = Launcher.follow();
        assertEquals(SelectCrewActivity.class, order.getClass());

        assertTrue(Launcher.waitFor(() -> Launcher.mapMarkerAt(order, 55.0330, 82.9200)));
        assertTrue(!Launcher.mapMarkerAt(order, 54.7600, 83.0950));
    }
}
