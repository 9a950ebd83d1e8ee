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
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.Collections;
import java.util.List;

import ru.zenrenix.taxophone.Launcher;
import ru.zenrenix.taxophone.view.activities.SelectCrewActivity;
import stubs.server.StubServers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ComingOutAndHurryUpTest {
    private StubServers servers;

    @Before
    public void startServers() {
        servers = Launcher.startServers();
    }

    @After
    public void stopServers() {
        servers.stop();
    }

    /** The rider says "I am coming" to the car waiting at the place, then in the car accepts a raised price to hurry up. */
    @Test
    public void comingOutAndHurryUpReachTheServer() throws Exception {
        Activity main = Launcher.signUp(servers, "+79130000120", "Gleb");
        assertTrue(Launcher.orderBetweenHouses("Krasny prospekt").isSuccess());
        long id = servers.orderIds().get(0);
        // Opens the order screen from the main screen, then finishes the main screen so that
        // follow returns the order screen.
        SelectCrewActivity.startWithHistory(main, null);
        main.finish();
        Activity shown = Launcher.follow();
        assertEquals(SelectCrewActivity.class, shown.getClass());
        assertFalse(Launcher.visibleTexts(shown).contains("I am coming"));
        assertFalse(Launcher.visibleTexts(shown).contains("Hurry up"));

        Launcher.awaitOrderStatus("crew_at_place");
        Launcher.screenshot(shown, new File("target/screenshots/coming-out.png"));
        Launcher.tap(shown, "I am coming");
        Launcher.awaitCall(servers, "clientIsComingRequest", 1);
        // The request body must carry the id of the order the test placed.
        assertEquals(id, servers.received("clientIsComingRequest").get(0).getAsJsonObject("body").get("order_id").getAsLong());
        // The button disappears only after the request completes, so the test waits for it.
        assertTrue(Launcher.waitFor(() -> !Launcher.visibleTexts(shown).contains("I am coming")));

        Launcher.awaitOrderStatus("client_inside");
        Launcher.screenshot(shown, new File("target/screenshots/in-the-car.png"));
        // The cost before the raise, for comparison with the cost after the update.
        double cost = servers.order(id).get("cost").getAsDouble();
        Launcher.tap(shown, "Hurry up");
        Launcher.awaitCall(servers, "updateOrderRequest", 1);
        List<JsonObject> updates = servers.received("updateOrderRequest");
        // First attribute of the first update: id 6 with a value of 50, the amount added to the
        // price.
        JsonObject raise = updates.get(0).getAsJsonObject("body").getAsJsonArray("attributes").get(0).getAsJsonObject();
        assertEquals(6, raise.get("id").getAsInt());
        assertEquals(50, raise.get("num_value").getAsInt());
        // The server applies the raise, so a cost of 300 would now read 350; the delta allows for
        // floating-point rounding.
        assertEquals(cost + 50, servers.order(id).get("cost").getAsDouble(), 0.001);
        assertTrue(servers.order(id).get("accelerable").getAsBoolean());
        // The screen drawn again after the change still shows the crew card once.
        Launcher.waitFor(() -> false, 1000);
        assertEquals(Launcher.visibleTexts(shown).toString(), 1, Collections.frequency(Launcher.visibleTexts(shown), "Toyota Camry black"));
        Launcher.screenshot(shown, new File("target/screenshots/hurried-up.png"));
    }
}
