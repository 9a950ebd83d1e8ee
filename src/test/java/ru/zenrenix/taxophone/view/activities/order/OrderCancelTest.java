/*
 * Drives a rider through two orders that are each cancelled after a crew is assigned, with servers
 * started before each test and stopped after it. The first order is created through Launcher and
 * its screen opened directly. The second is made by tapping through the main screen. After each
 * cancel the test checks the server's record of the order, after the first also the charge and the
 * rider's balance, and at the end it relaunches the app to see which screen opens.
 */
package ru.zenrenix.taxophone.view.activities.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import ru.zenrenix.taxophone.Launcher;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.ui.news.NewsActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.SelectCrewActivity;
import stubs.server.StubServers;

@RunWith(RobolectricTestRunner.class)
public class OrderCancelTest {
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
     * Cancelling once the crew is assigned costs the tariff's penalty; the app goes back to the main screen for good, and
     * the cancelled orders no longer count among the active ones.
     */
    @Test
    public void cancelAfterTheCrewIsAssigned() throws Exception {
        Activity main = Launcher.signUp(servers, "+79130000004", "Oleg");
        assertTrue(Launcher.orderBetweenHouses("Krasny prospekt").isSuccess());
        // The server lists order ids in creation order, so index 0 is this first order and index
        // 1, read later, is the second.
        long id = servers.orderIds().get(0);
        SelectCrewActivity.startWithHistory(main, null);
        // Main is finished so that the next activity followed is the order screen, which the next
        // lines assert.
        main.finish();
        Activity shown = Launcher.follow();
        assertEquals(SelectCrewActivity.class, shown.getClass());

        Launcher.awaitOrderStatus("crew_assigned");
        // The click goes to the inner clickable view of the cancel button, not to its outer
        // container.
        shown.findViewById(R.id.order_cancel_button).findViewById(R.id.order_button_clickable_back).performClick();
        Activity menu = Launcher.follow();
        assertEquals(MainActivity.class, menu.getClass());
        assertEquals("aborted", servers.order(id).get("status").getAsString());
        assertEquals(150.0, servers.order(id).get("cost").getAsDouble(), 0.001);
        AtomicReference<Double> balance = new AtomicReference<>();
        // The lambda runs inside withClient, so the balance is carried out through an
        // AtomicReference; the asserted -150 matches the 150 cost checked above.
        servers.withClient("+79130000004", client -> balance.set(client.get("balance").getAsDouble()));
        assertEquals(-150.0, balance.get(), 0.001);

        // A second order, made and cancelled from the screens: with both cancelled the menu orders again (the company allows two).
        Launcher.tap(menu, "Order");
        Launcher.searchAddress(menu, false, "Krasny prospekt", "Krasny prospekt, 25");
        Launcher.tap(menu, "Comfort");
        menu.findViewById(R.id.footer_button).performClick();
        shown = Launcher.follow();
        assertEquals(SelectCrewActivity.class, shown.getClass());
        Launcher.awaitOrderStatus("crew_assigned");
        shown.findViewById(R.id.order_cancel_button).findViewById(R.id.order_button_clickable_back).performClick();
        Activity again = Launcher.follow();
        assertEquals(MainActivity.class, again.getClass());
        assertEquals("aborted", servers.order(servers.orderIds().get(1)).get("status").getAsString());
        Launcher.tap(again, "Order");
        // waitFor keeps checking until Order is listed, and the failure message shows the texts
        // seen; My orders must then be absent with both orders aborted.
        assertTrue(Launcher.visibleTexts(again).toString(), Launcher.waitFor(() -> Launcher.visibleTexts(again).contains("Order")));
        assertFalse(Launcher.visibleTexts(again).contains("My orders"));

        shown = Launcher.launch();
        // The relaunch may open the news screen first, and going back from it leads on to the
        // screen checked below.
        if (shown instanceof NewsActivity) {
            shown.onBackPressed();
            shown = Launcher.follow();
        }
        assertEquals(MainActivity.class, shown.getClass());
    }
}
