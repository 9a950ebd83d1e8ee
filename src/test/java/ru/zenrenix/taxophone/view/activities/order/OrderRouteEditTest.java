/*
 * Edits the route of a pre-order that is still waiting for its car. The order is created with
 * three house addresses two hours ahead, and its screen is opened. The rider opens the route,
 * removes the middle stop and confirms with Done, and the test checks the request sent, the route
 * the server stored and the route shown after the state is reloaded. Then the rider replaces the
 * destination through search, and the second update must keep the pickup. A waiting helper
 * advances the main looper's clock so that panel fades can finish between checks.
 */
package ru.zenrenix.taxophone.view.activities.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import address.Address;
import address.Address2;
import addresslist.AddressKind;
import app.order.OrderManager;
import ru.zenrenix.taxophone.Launcher;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.SelectCrewActivity;
import search.AddressService;
import stubs.server.StubServers;

@RunWith(RobolectricTestRunner.class)
public class OrderRouteEditTest {
    private StubServers servers;

    @Before
    public void startServers() {
        servers = Launcher.startServers();
    }

    @After
    public void stopServers() {
        servers.stop();
    }

    /** Runs the main looper, its clock too (the panels fade), until the condition holds. */
    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Each round sleeps at least 50 ms, so at most 500 rounds fit in 25 s. idleFor moves the
        // looper clock 100 ms a round, so it advances by at most 50 s, which lets timed fades run
        // that a plain idle would not.
        long deadline = System.currentTimeMillis() + 25000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean())
                return;
            Thread.sleep(50);
        }
        throw new AssertionError("never: " + what);
    }

    /**
     * The title of the route point at index in a JSON address array.
     */
    private static String title(JsonArray route, int index) {
        return route.get(index).getAsJsonObject().get("title").getAsString();
    }

    /**
     * A pre-order with a stop, still waiting for its car: the rider opens its route, removes the
     * stop and confirms with Done; the server keeps the shorter route and the route shown again
     * has no stop. Then the rider changes its destination, and the pickup stays.
     */
    @Test
    public void riderRemovesTheStopOfAWaitingPreOrder() throws Exception {
        Activity main = Launcher.signUp(servers, "+79130000011", "Pavel");
        // Only house results are kept, each wrapped with the source tag "search". The first three
        // are the pickup, the stop and the destination, later shown as Krasny prospekt, 1, 25 and
        // 101.
        List<Address2> houses = AddressService.getInstance().search("Krasny prospekt", null, AddressKind.DEPARTURE).blockingGet()
                .stream().filter(address -> address.getType() == Address.AddressType.HOUSE)
                .map(address -> new Address2(address, "search")).collect(Collectors.toList());
        OrderManager.getInstance().getOrderDraft().setAddresses(houses.subList(0, 3));
        // 2 * 3600_000 ms puts the order time two hours ahead, which makes it a pre-order still
        // waiting for its car.
        OrderManager.getInstance().getOrderDraft().setOrderTime(new Date(System.currentTimeMillis() + 2 * 3600_000L));
        // The order is created straight through OrderManager, so the draft's three addresses and
        // time are the ones sent.
        assertTrue(OrderManager.getInstance().createOrder().blockingGet().isSuccess());
        long id = servers.orderIds().get(0);
        assertEquals(3, servers.order(id).getAsJsonArray("addresses").size());
        SelectCrewActivity.startWithHistory(main, null);
        main.finish();
        Activity shown = Launcher.follow();
        assertEquals(SelectCrewActivity.class, shown.getClass());

        View routeRow = shown.findViewById(R.id.track_clickable);
        View details = shown.findViewById(R.id.order_detail_view);
        // The list of points is the first child of the track list container.
        RecyclerView points = (RecyclerView) ((ViewGroup) shown.findViewById(R.id.menu_track_list_view)).getChildAt(0);
        TextView done = shown.findViewById(R.id.select_crew_action_button);
        // The route row must be both shown and enabled before it is tapped.
        await("an editable route row", () -> routeRow.isShown() && routeRow.isEnabled());
        assertFalse(done.isShown());
        routeRow.performClick();
        // Opening the route swaps the order details for the point list with the Done button.
        await("the route's three points with Done", () -> points.isShown() && points.getChildCount() == 3
                && done.isShown() && !details.isShown());
        assertEquals("Done", done.getText().toString());
        assertTrue(Launcher.visibleTexts(shown).containsAll(List.of("Krasny prospekt, 1", "Krasny prospekt, 25", "Krasny prospekt, 101")));

        // Row 1 is the stop, and its action button takes it off the list.
        points.getChildAt(1).findViewById(R.id.action_button).performClick();
        await("the stop taken off the list", () -> points.getChildCount() == 2);
        // Nothing is sent before Done: removing a point alone logs no update request.
        assertTrue(servers.received("updateOrderRequest").isEmpty());
        done.performClick();

        await("the route sent", () -> !servers.received("updateOrderRequest").isEmpty());
        // The first update carries two points, the pickup then the destination, with the stop left
        // out.
        JsonArray sent = servers.received("updateOrderRequest").get(0).getAsJsonObject("body").getAsJsonArray("addresses");
        assertEquals(2, sent.size());
        assertEquals("Krasny prospekt, 1", title(sent, 0));
        assertEquals("Krasny prospekt, 101", title(sent, 1));
        JsonArray stored = servers.order(id).getAsJsonArray("addresses");
        assertEquals(2, stored.size());
        assertEquals("Krasny prospekt, 101", title(stored, 1));

        // The order loaded again: its route has no stop.
        int polls = servers.received("getOrderStateRequest").size();
        await("the order's state loaded again", () -> servers.received("getOrderStateRequest").size() > polls);
        // The details must be back, with Done hidden and the update progress gone, before the
        // route is opened again.
        await("the order's details back", () -> details.isShown() && !done.isShown()
                && !shown.findViewById(R.id.order_update_progress).isShown());
        routeRow.performClick();
        await("the route's two points", () -> points.isShown() && points.getChildCount() == 2);
        List<String> texts = Launcher.visibleTexts(shown);
        assertTrue(texts.toString(), texts.containsAll(List.of("Krasny prospekt, 1", "Krasny prospekt, 101")));
        assertFalse(texts.toString(), texts.contains("Krasny prospekt, 25"));

        // The rider taps the destination, finds another house and confirms: the pickup stays.
        View destination = points.getChildAt(1);
        // This is the centre of the row in the list's coordinates; for example, a left edge at 0
        // and a width of 400 give x = 200.
        float x = destination.getX() + destination.getWidth() / 2f, y = destination.getY() + destination.getHeight() / 2f;
        // The gesture starts and ends at the same centre point, so it does not move.
        Launcher.drag(points, x, y, x, y);
        await("the destination's search", () -> Launcher.visibleTexts(shown).contains("Map"));
        Launcher.type(shown, "Ulitsa Lenina");
        await("the house found", () -> Launcher.visibleTexts(shown).contains("Ulitsa Lenina, 12"));
        Launcher.tap(shown, "Ulitsa Lenina, 12");
        await("Done", () -> done.isShown());
        done.performClick();
        // A second update request carries the new route.
        await("the new route sent", () -> servers.received("updateOrderRequest").size() == 2);
        sent = servers.received("updateOrderRequest").get(1).getAsJsonObject("body").getAsJsonArray("addresses");
        assertEquals(2, sent.size());
        assertEquals("Krasny prospekt, 1", title(sent, 0));
        assertEquals("Ulitsa Lenina, 12", title(sent, 1));
    }
}
