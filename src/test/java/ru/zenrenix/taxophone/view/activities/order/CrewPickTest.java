/*
 * Checks that with crew selection turned on in the company info, the second Order tap after a
 * route is set opens SelectCrewActivity listing cars in tabs instead of ordering. Picking a car
 * and tapping Order then sends a create-order request for that car, from the departure the cars
 * were last looked up at. Stub servers are started before the test and stopped after it.
 */
package ru.zenrenix.taxophone.view.activities.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import ru.zenrenix.taxophone.Launcher;
import ru.zenrenix.taxophone.view.activities.SelectCrewActivity;
import stubs.server.StubServers;

@RunWith(RobolectricTestRunner.class)
public class CrewPickTest {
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
     * Where the company lets the rider pick the car, Order opens the cars offered at the departure
     * (the server's getOptimalCrewsRequest) in the nearest, top rated and favourites tabs; the rider
     * taps one, and its Order creates the order with that car.
     */
    @Test
    public void riderPicksTheCarAndOrdersIt() throws Exception {
        // The flag goes into company 1's info before the rider signs up.
        servers.withCompanyInfo("1", info -> info.addProperty("crew_selection_enabled", true));
        Activity main = Launcher.signUp(servers, "+79130000121", "Lidia");
        assertTrue(Launcher.waitFor(() -> Launcher.visibleTexts(main).contains("Order")));
        Launcher.tap(main, "Order");
        Launcher.searchAddress(main, false, "Krasny prospekt", "Krasny prospekt, 25");
        Launcher.searchAddress(main, true, "Ulitsa Lenina", "Ulitsa Lenina, 12");
        // Waits until the app has asked for cars at least once, so the next Order tap meets a
        // route whose cars were already looked up.
        assertTrue(Launcher.waitFor(() -> !servers.received("getOptimalCrewsRequest").isEmpty()));

        Launcher.tap(main, "Order");
        Activity pick = Launcher.follow();
        assertEquals(SelectCrewActivity.class, pick.getClass());
        List<String> texts = Launcher.visibleTexts(pick);
        assertTrue(texts.toString(), texts.containsAll(List.of("Nearest", "Top rated", "Favourites", "Kia Rio white", "4.8 ~2 min")));
        // Until a car is tapped, the pick screen shows no Order button.
        assertFalse(texts.contains("Order"));

        Launcher.tap(pick, "Kia Rio white");
        Launcher.tap(pick, "Order");
        // After the order is made, the screen followed is still a SelectCrewActivity.
        assertEquals(SelectCrewActivity.class, Launcher.follow().getClass());
        JsonObject create = servers.received("getCreateOrderRequest").get(0).getAsJsonObject("body");
        assertEquals(101, create.get("crew_id").getAsInt());
        JsonObject departure = create.getAsJsonArray("addresses").get(0).getAsJsonObject();
        // Compares against the last optimal-crews query, taken from the received list by its size
        // minus one, with a tolerance of 1e-6 on lat and lon.
        JsonObject optimal = servers.received("getOptimalCrewsRequest").get(servers.received("getOptimalCrewsRequest").size() - 1).getAsJsonObject("query");
        assertEquals(departure.get("lat").getAsDouble(), optimal.get("lat").getAsDouble(), 1e-6);
        assertEquals(departure.get("lon").getAsDouble(), optimal.get("lon").getAsDouble(), 1e-6);
    }
}
