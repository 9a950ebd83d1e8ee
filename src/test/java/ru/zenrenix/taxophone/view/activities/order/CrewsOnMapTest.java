package ru.zenrenix.taxophone.view.activities.order;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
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

    /** Whether the main map shows a marker at the point. */
    private static boolean markerAt(Activity main, double lat, double lon) {
        MapView map = (MapView) Launcher.first(main.getWindow().getDecorView(), v -> v instanceof MapView);
        return map.getOverlays().stream().anyMatch(o -> o instanceof Marker
                && Math.abs(((Marker) o).getPosition().getLatitude() - lat) < 1e-4 && Math.abs(((Marker) o).getPosition().getLongitude() - lon) < 1e-4);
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
        assertTrue(Launcher.waitFor(() -> markerAt(main, 55.041, 82.916)));
        assertTrue(servers.received("getCrewsCoordsRequest").stream().anyMatch(c -> c.toString().contains("55.0347")));

        Launcher.searchAddress(main, false, "Tolmachevo", "Tolmachevo airport");
        assertTrue(Launcher.waitFor(() -> !markerAt(main, 55.041, 82.916)));
    }
}
