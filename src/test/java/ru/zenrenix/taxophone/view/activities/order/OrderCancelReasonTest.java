/*
 * Checks the cancel flow when the company asks for a reason: an order made outside the UI is
 * opened in SelectCrewActivity, and once a crew is assigned, Cancel shows the server's reasons
 * with the cancel fee. The picked reason is sent in the cancel request, the app returns to
 * MainActivity and the stub marks the order aborted.
 */
package ru.zenrenix.taxophone.view.activities.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.Collections;

import ru.zenrenix.taxophone.Launcher;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.SelectCrewActivity;
import stubs.server.StubServers;

/**
 * Robolectric's native graphics mode renders views with real drawing, which the screenshot of the
 * reasons list is taken from.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OrderCancelReasonTest {
    private StubServers servers;

    @Before
    public void startServers() {
        servers = Launcher.startServers();
    }

    @After
    public void stopServers() {
        servers.stop();
    }

    /** Where the company asks why, the rider picks a reason from the server's list, told first what the cancel costs. */
    @Test
    public void aPickedReasonReachesTheServer() throws Exception {
        servers.withCompanyInfo("1", info -> info.addProperty("cancel_reason_enabled", true));
        Activity main = Launcher.signUp(servers, "+79130000121", "Lidia");
        // The order is made directly, not through the main screen, and is the first id the stub
        // holds.
        assertTrue(Launcher.orderBetweenHouses("Krasny prospekt").isSuccess());
        long id = servers.orderIds().get(0);
        SelectCrewActivity.startWithHistory(main, null);
        main.finish();
        Activity shown = Launcher.follow();
        assertEquals(SelectCrewActivity.class, shown.getClass());

        // The crew card and Cancel are checked only after the stub reports crew_assigned.
        Launcher.awaitOrderStatus("crew_assigned");
        // The route shows the departure as well as the destination, and the crew card once.
        assertTrue(Launcher.waitFor(() -> Launcher.visibleTexts(shown).contains("Krasny prospekt, 1")));
        // The crew's car must appear exactly once in the visible texts.
        assertEquals(Launcher.visibleTexts(shown).toString(), 1, Collections.frequency(Launcher.visibleTexts(shown), "Toyota Camry black"));
        Launcher.tap(shown, "Cancel");
        assertTrue(Launcher.visibleTexts(shown).toString(), Launcher.waitFor(() -> Launcher.visibleTexts(shown).contains("My plans changed")));
        assertTrue(Launcher.visibleTexts(shown).toString(), Launcher.visibleTexts(shown).contains("Cancelling now costs 150 ₽"));
        Launcher.screenshot(shown, new File("target/screenshots/cancel-reasons.png"));
        Launcher.tap(shown, "My plans changed");
        Launcher.tap(shown, "Done");

        assertEquals(MainActivity.class, Launcher.follow().getClass());
        // The reason sent is the tapped text itself.
        assertEquals("My plans changed", servers.received("cancelOrderRequest").get(0).getAsJsonObject("body").get("cancel_reason").getAsString());
        assertEquals("aborted", servers.order(id).get("status").getAsString());
    }
}
