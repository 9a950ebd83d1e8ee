/*
 * Follows one order through its statuses on the order screen: crew assigned, crew at the place,
 * client inside and finished. At each status the test waits for the server to reach it and then
 * checks the texts the screen shows, including after a rotation that recreates the activity. At
 * the end it expects the screen to close and open the finish screen, and it checks that every
 * state poll named this order.
 */
package ru.zenrenix.taxophone.view.activities.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import ru.zenrenix.taxophone.Launcher;
import ru.zenrenix.taxophone.view.activities.FinishOrderActivity;
import ru.zenrenix.taxophone.view.activities.SelectCrewActivity;
import stubs.server.StubServers;

@RunWith(RobolectricTestRunner.class)
public class OrderProgressTest {
    private StubServers servers;

    @Before
    public void startServers() {
        servers = Launcher.startServers();
    }

    @After
    public void stopServers() {
        servers.stop();
    }

    /** The order screen, opened as the main screen opens it once the order is created. */
    private static Activity openOrder(Activity main) throws InterruptedException {
        // Main is finished so that the activity followed next is the order screen, whose class is
        // asserted before it is returned.
        SelectCrewActivity.startWithHistory(main, null);
        main.finish();
        Activity shown = Launcher.follow();
        assertEquals(SelectCrewActivity.class, shown.getClass());
        return shown;
    }

    /** The crew comes, arrives, takes the client and finishes; the screen follows and then opens the finish screen. */
    @Test
    public void screenFollowsTheOrderToItsFinish() throws Exception {
        Activity main = Launcher.signUp(servers, "+79130000002", "Petr");
        assertTrue(Launcher.orderBetweenHouses("Krasny prospekt").isSuccess());
        long id = servers.orderIds().get(0);
        Activity shown = openOrder(main);

        Launcher.awaitOrderStatus("crew_assigned");
        // The expected arrival text is built from the server's crewInfo, so etaMinutes 4 would
        // give "Arrives in 4 min".
        int eta = servers.order(id).getAsJsonObject("crewInfo").get("etaMinutes").getAsInt();
        List<String> texts = Launcher.visibleTexts(shown);
        assertTrue(texts.toString(), texts.containsAll(List.of("Arrives in " + eta + " min", "Toyota Camry black",
                "C303CC154", "Olga", "Smirnova", "Cancel", "Call", "Chat")));
        // The rider turns the phone: the recreated screen shows the same car.
        shown = Launcher.rotate();
        assertTrue(Launcher.visibleTexts(shown).contains("Toyota Camry black"));

        Launcher.awaitOrderStatus("crew_at_place");
        texts = Launcher.visibleTexts(shown);
        assertTrue(texts.toString(), texts.containsAll(List.of("The car has arrived", "Olga", "Cancel", "Chat", "I am coming")));

        Launcher.awaitOrderStatus("client_inside");
        texts = Launcher.visibleTexts(shown);
        assertTrue(texts.toString(), texts.containsAll(List.of("On the way", "Olga", "Call", "Hurry up")));
        // With the client inside, the Chat button is gone while Call stays.
        assertFalse(texts.contains("Chat"));

        Launcher.awaitOrderStatus("finished");
        assertTrue(shown.isFinishing());
        // On finished the order screen is finishing and its next started activity is the finish
        // screen.
        assertEquals(FinishOrderActivity.class.getName(), shadowOf(shown).peekNextStartedActivity().getComponent().getClassName());
        assertTrue(servers.received("getOrderStateRequest").stream()
                .allMatch(call -> call.getAsJsonObject("query").get("order_id").getAsString().matches("0|" + id)));
    }
}
