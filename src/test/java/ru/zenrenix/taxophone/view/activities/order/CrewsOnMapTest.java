/*
 * Checks that after the departure is set, the main map shows a car marker near it and the
 * crews-coordinates request carried the departure. It then checks that moving the departure to the
 * airport clears that marker.
 */
package ru.zenrenix.taxophone.view.activities.order;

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
public class CrewsOnMapTest {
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
     * The free cars near the departure are drawn on the main map (the server's getCrewsCoordsRequest
     * at the departure), and follow it: a departure far from them leaves none.
     */
    @Test
    public void freeCarsNearTheDepartureAreDrawn() throws Exception {
        Activity main = Launcher.signUp(servers, "+79130000075", "Anna");
        assertTrue(Launcher.waitFor(() -> Launcher.visibleTexts(main).contains("Order")));
        Launcher.tap(main, "Order");
        Launcher.searchAddress(main, false, "Krasny prospekt", "Krasny prospekt, 25");
        assertTrue(Launcher.waitFor(() -> Launcher.mapMarkerAt(main, 55.041, 82.916)));
        // The match runs on the whole request's JSON text, so 55.0347 may appear in any of its
        // fields.
        assertTrue(servers.received("getCrewsCoordsRequest").stream().anyMatch(c -> c.toString().contains("55.0347")));

        Launcher.searchAddress(main, false, "Tolmachevo", "Tolmachevo airport");
        // The same point, now far from the departure, must lose its marker.
        assertTrue(Launcher.waitFor(() -> !Launcher.mapMarkerAt(main, 55.041, 82.916)));
    }
}
