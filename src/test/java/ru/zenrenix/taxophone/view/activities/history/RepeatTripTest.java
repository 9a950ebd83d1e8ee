/*
 * Drives one rider through a finished trip and the history screen to check what a repeated or
 * reversed trip puts on the main screen. The test signs up, orders a trip and advances it on the
 * stub server until it is finished, then reads the trip's two address titles from the server. It
 * then opens the trip's detail from the history list and taps "Repeat order", and later reopens it
 * and picks "Order the way back" from the trip's options dialog. Each path ends on the main
 * screen, where the order form must show those titles.
 */
package ru.zenrenix.taxophone.view.activities.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.List;

import ru.zenrenix.taxophone.Launcher;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.OrdersHistoryActivity;
import stubs.server.StubServers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RepeatTripTest {
    /**
     * Started anew before each test and stopped after it, so no order or account carries over
     * between tests.
     */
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
     * The rider opens a past trip in the history and repeats it: the main menu shows its departure and destination.
     * Ordered the way back from the trip's options, it starts from the trip's destination.
     */
    @Test
    public void aRepeatedTripsRouteShowsOnTheMainMenu() throws Exception {
        Activity main = Launcher.signUp(servers, "+79130000123", "Boris");
        long id = Launcher.orderBetweenHouses("Krasny prospekt").getOrderId();
        // Advances the server-side order until its state reads "finished", so that the history
        // holds a completed trip whose detail offers "Repeat order".
        while (!"finished".equals(servers.order(id).get("state").getAsString()))
            servers.advanceOrder(id);
        // The server's address list for the trip, with the departure at index 0 and the
        // destination at index 1; these titles are what the main screen must show later.
        JsonArray addresses = servers.order(id).getAsJsonArray("addresses");
        String from = addresses.get(0).getAsJsonObject().get("title").getAsString();
        String to = addresses.get(1).getAsJsonObject().get("title").getAsString();

        main.findViewById(R.id.nav_item_orders_history).performClick();
        // The condition never holds, so this only lets 200 ms pass, enough for the screen the menu
        // opens after its delay.
        Launcher.waitFor(() -> false, 200); // the menu opens its screen 150 ms later
        Activity history = Launcher.follow();
        assertEquals(OrdersHistoryActivity.class, history.getClass());
        // The list fills from the server after the screen starts, so the test waits for a first
        // row before clicking it.
        assertTrue(Launcher.waitFor(() -> history.findViewById(R.id.history_recycler) != null
                && ((RecyclerView) history.findViewById(R.id.history_recycler)).getChildCount() > 0));
        ((RecyclerView) history.findViewById(R.id.history_recycler)).getChildAt(0).performClick();
        assertTrue(Launcher.waitFor(() -> Launcher.visibleTexts(history).contains("Repeat order")));
        // A detail that loaded must not show the empty-history message next to its "Repeat order"
        // button.
        assertFalse(Launcher.visibleTexts(history).contains(history.getString(R.string.activity_address_history_empty_msg)));
        Launcher.screenshot(history, new File("target/screenshots/history-detail.png"));
        Launcher.tap(history, "Repeat order");

        // The repeat must leave the history and return to the main screen.
        Activity shown = Launcher.follow();
        assertEquals(MainActivity.class, shown.getClass());
        assertTrue(Launcher.waitFor(() -> Launcher.visibleTexts(shown).contains("Order")));
        Launcher.tap(shown, "Order");
        // "Order" opens the order form; both the departure and destination titles must appear on
        // it. The failure message lists every visible text.
        assertTrue(Launcher.visibleTexts(shown).toString(), Launcher.waitFor(() -> Launcher.visibleTexts(shown).contains(from)
                && Launcher.visibleTexts(shown).contains(to)));
        Launcher.screenshot(shown, new File("target/screenshots/repeated.png"));

        // The way back, from the trip's options: the trip's destination is the pickup.
        shown.findViewById(R.id.nav_item_orders_history).performClick();
        Launcher.waitFor(() -> false, 200);
        Activity again = Launcher.follow();
        assertTrue(Launcher.waitFor(() -> again.findViewById(R.id.history_recycler) != null
                && ((RecyclerView) again.findViewById(R.id.history_recycler)).getChildCount() > 0));
        ((RecyclerView) again.findViewById(R.id.history_recycler)).getChildAt(0).performClick();
        assertTrue(Launcher.waitFor(() -> Launcher.visibleTexts(again).contains("More")));
        Launcher.tap(again, "More");
        assertTrue(Launcher.waitFor(() -> Launcher.shownDialog() != null));
        List<String> options = Launcher.visibleTexts(again);
        // Visible texts also include the screen behind the dialog, so subtracting the index of
        // "Order from here", taken as the first item, gives the dialog position; for example, 7
        // and 8 give 1.
        int wayBack = options.indexOf("Order the way back") - options.indexOf("Order from here");
        ((AlertDialog) Launcher.shownDialog()).getListView().performItemClick(null, wayBack, wayBack);
        Activity back = Launcher.follow();
        assertEquals(MainActivity.class, back.getClass());
        assertTrue(Launcher.waitFor(() -> Launcher.visibleTexts(back).contains("Order")));
        Launcher.tap(back, "Order");
        List<String> texts = Launcher.visibleTexts(back);
        // The destination must come before the departure on the form, so the old destination is
        // now the pickup.
        assertTrue(texts.toString(), texts.contains(to) && texts.indexOf(to) < texts.indexOf(from));
    }
}
