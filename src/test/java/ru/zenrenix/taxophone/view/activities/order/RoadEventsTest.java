package ru.zenrenix.taxophone.view.activities.order;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.Launcher;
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
     * Where the company enables road events, the main map shows the events around the departure
     * (getRoadEventsRequest at the departure), not those far from it; with the departure moved
     * away from them, their markers leave the map.
     */
    @Test
    public void roadEventsNearTheDepartureAreDrawn() throws Exception {
        servers.withCompanyInfo("1", info -> info.addProperty("road_events_enabled", true));
        Activity main = Launcher.signUp(servers, "+79130000077", "Pavel");
        assertTrue(Launcher.waitFor(() -> Launcher.visibleTexts(main).contains("Order")));
        Launcher.tap(main, "Order");
        Launcher.searchAddress(main, false, "Krasny prospekt", "Krasny prospekt, 25");

        assertTrue(Launcher.waitFor(() -> Launcher.mapMarkerAt(main, 55.0330, 82.9200)));
        assertFalse(Launcher.mapMarkerAt(main, 54.7600, 83.0950));
        assertTrue(servers.received("getRoadEventsRequest").stream().anyMatch(c -> c.toString().contains("55.0347")));

        Launcher.searchAddress(main, false, "Tolmachevo", "Tolmachevo airport");
        assertTrue(Launcher.waitFor(() -> servers.received("getRoadEventsRequest").stream().anyMatch(c -> c.toString().contains("55.0126"))));
        assertTrue(Launcher.waitFor(() -> !Launcher.mapMarkerAt(main, 55.0330, 82.9200)));
    }
}
