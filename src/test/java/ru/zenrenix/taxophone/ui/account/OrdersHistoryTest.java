/*
 * Robolectric test of the order history. After a finished trip, the test reads the route's first
 * two address titles from the stub order and expects both in the history list. Opening the trip's
 * details and choosing the delete option in the options dialog must send a delete request to the
 * server and leave the empty-history message. Two private helpers serve the test: openFromMenu
 * taps a menu item and follows the opened screen, and waitFor polls the main looper until a
 * condition holds.
 */
package ru.zenrenix.taxophone.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.Launcher;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.OrdersHistoryActivity;

import stubs.server.StubServers;

@RunWith(RobolectricTestRunner.class)
public class OrdersHistoryTest {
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
     * A finished trip is listed in the history with its route; its details' options delete it from
     * the history on the server, and the list is empty.
     */
    @Test
    public void finishedTripListedAndDeleted() throws Exception {
        Launcher.signUp(servers, "+79130000002", "Olga");
        // The order id links the app's order to the stub server's record.
        long id = Launcher.orderBetweenHouses("Krasny prospekt").getOrderId();
        // Steps the stub order until its state reads "finished", so the trip counts as past.
        while (!"finished".equals(servers.order(id).get("state").getAsString()))
            servers.advanceOrder(id);
        JsonObject order = servers.order(id);
        // The pickup title is the first entry of the addresses array and the destination the
        // second; both must appear in the list.
        String from = order.getAsJsonArray("addresses").get(0).getAsJsonObject().get("title").getAsString();
        String to = order.getAsJsonArray("addresses").get(1).getAsJsonObject().get("title").getAsString();

        Activity history = openFromMenu(Launcher.follow(), R.id.nav_item_orders_history);
        assertEquals(OrdersHistoryActivity.class, history.getClass());
        // The recycler may not exist or may have no rows yet; both are checked before a row is
        // touched.
        assertTrue(waitFor(() -> history.findViewById(R.id.history_recycler) != null
                && ((RecyclerView) history.findViewById(R.id.history_recycler)).getChildCount() > 0));
        RecyclerView list = history.findViewById(R.id.history_recycler);
        List<String> texts = Launcher.visibleTexts(history);
        assertTrue(texts.toString(), texts.contains(from));
        assertTrue(texts.toString(), texts.contains(to));

        // Clicks the first row, the only trip in this history, to open its details.
        list.getChildAt(0).performClick();
        // The options button becomes available only once the details are shown.
        assertTrue(waitFor(() -> history.findViewById(R.id.menu_more_options) != null
                && history.findViewById(R.id.menu_more_options).isShown()));
        history.findViewById(R.id.menu_more_options).performClick();
        assertTrue(waitFor(() -> Launcher.shownDialog() != null));
        // The options' last item: delete from the history.
        ((AlertDialog) Launcher.shownDialog()).getListView().performItemClick(null, 4, 4);
        // The server must receive the delete request, and not only see the row disappear on
        // screen.
        assertTrue(waitFor(() -> !servers.received("deleteOrderFromHistoryRequest").isEmpty()));
        assertTrue(waitFor(() -> Launcher.visibleTexts(history).contains(history.getString(R.string.activity_address_history_empty_msg))));
        // The pickup title must no longer be visible once the list is empty.
        assertFalse(Launcher.visibleTexts(history).contains(from));
    }

    /** Taps a main menu item; the menu opens its screen 150 ms later. */
    private static Activity openFromMenu(Activity main, int item) throws InterruptedException {
        main.findViewById(item).performClick();
        // Idles 200 ms of virtual time, which covers the menu's delay before its screen opens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        return Launcher.follow();
    }

    /** Runs the main looper until the condition holds, at most 10 s. */
    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // Idles the main looper, checks the condition, then sleeps 50 ms, and repeats until the 10
        // s deadline of real time; that is at most about 200 rounds, plus the time the idling
        // takes.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return true;
        }
        // Reached only when the deadline passes before the condition holds; callers assert on the
        // result.
        return false;
    }
}
