package ru.zenrenix.taxophone.view.activities.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.order.OrderManager;
import dates.DateFormatter;
import ru.zenrenix.taxophone.Launcher;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.SelectCrewActivity;
import stubs.server.StubServers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OrderUpdateTest {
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
        long deadline = System.currentTimeMillis() + 25000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean())
                return;
            Thread.sleep(50);
        }
        throw new AssertionError("never: " + what);
    }

    private static String text(Activity shown, int id) {
        return ((TextView) shown.findViewById(id)).getText().toString();
    }

    /** The order screen's edit panels: tariff, options, comment, phone, pre-order time, carrier. */
    private static final int[] PANELS = {R.id.crew_groups_pager_view, R.id.requirements_view, R.id.comment_view,
            R.id.phone_view, R.id.pre_order_view, R.id.transporter_view};

    /** The panels shown, by id. */
    private static String shownPanels(Activity shown) {
        StringBuilder ids = new StringBuilder();
        for (int panel : PANELS)
            if (shown.findViewById(panel).isShown())
                ids.append(shown.getResources().getResourceEntryName(panel)).append(' ');
        return ids.toString().trim();
    }

    /**
     * A pre-order still waiting for its car shows its time and its details alone; the rider gives
     * a comment for the driver, then orders it for another person's phone, then in another tariff
     * (the update keeps the pre-order's time). The server keeps each and the order shows them. A
     * change the server never gets is told to the rider.
     */
    @Test
    public void riderChangesAWaitingPreOrder() throws Exception {
        Activity main = Launcher.signUp(servers, "+79130000009", "Irina");
        Date time = new Date(System.currentTimeMillis() + 2 * 3600_000L);
        OrderManager.getInstance().getOrderDraft().setOrderTime(time);
        assertTrue(Launcher.orderBetweenHouses("Krasny prospekt").isSuccess());
        // The time zone at the departure, which the pre-order picker looks up as the rider picks the time.
        DateFormatter.getInstance().loadDraftPaymentMethod().blockingGet();
        long id = servers.orderIds().get(0);
        SelectCrewActivity.startWithHistory(main, null);
        main.finish();
        Activity shown = Launcher.follow();
        assertEquals(SelectCrewActivity.class, shown.getClass());

        View commentRow = shown.findViewById(R.id.comment_clickable);
        await("an editable comment row", () -> commentRow.isShown() && commentRow.isEnabled());
        assertEquals("—", text(shown, R.id.comment_content));
        // The details alone, no edit panel open, with the time the car is ordered for.
        assertEquals("", shownPanels(shown));
        await("the pre-order's time", () -> new SimpleDateFormat("dd.MM HH:mm").format(time).equals(text(shown, R.id.pre_order_date_time)));
        assertTrue(Launcher.visibleTexts(shown).toString(), Launcher.visibleTexts(shown).contains(
                "Pre-order accepted for " + new SimpleDateFormat("dd.MM.yyyy HH:mm").format(time)));
        commentRow.performClick();
        EditText comment = shown.findViewById(R.id.menu_comment_edit);
        await("the comment panel instead of the order", () -> comment.isShown() && !shown.findViewById(R.id.order_detail_view).isShown());
        assertEquals("comment_view", shownPanels(shown));
        comment.setText("Entrance from the yard, please call");
        comment.onEditorAction(EditorInfo.IME_ACTION_DONE);

        await("the order sent", () -> !servers.received("updateOrderRequest").isEmpty());
        JsonObject body = servers.received("updateOrderRequest").get(0).getAsJsonObject("body");
        assertEquals(id, body.get("order_id").getAsLong());
        assertEquals("Entrance from the yard, please call", body.get("comment").getAsString());
        JsonArray route = body.getAsJsonArray("addresses");
        assertEquals(2, route.size());
        assertEquals("Krasny prospekt, 25", route.get(1).getAsJsonObject().get("title").getAsString());
        JsonObject stored = servers.order(id);
        assertEquals("Entrance from the yard, please call", stored.get("comment").getAsString());
        assertEquals("new", stored.get("status").getAsString());
        assertEquals(2, stored.getAsJsonArray("addresses").size());

        // The next state the app loads (it rebuilds the shown order from it) carries the comment.
        int polls = servers.received("getOrderStateRequest").size();
        await("the order's state loaded again", () -> servers.received("getOrderStateRequest").size() > polls);
        await("the order with its comment", () -> shown.findViewById(R.id.order_detail_view).isShown()
                && !shown.findViewById(R.id.order_update_progress).isShown()
                && "Entrance from the yard, please call".equals(text(shown, R.id.comment_content)));
        List<String> texts = Launcher.visibleTexts(shown);
        assertTrue(texts.toString(), texts.containsAll(List.of("Comment", "Entrance from the yard, please call", "Krasny prospekt, 25")));

        // The order for another person: the phone panel alone, closed by its Done button.
        shown.findViewById(R.id.phone_clickable).performClick();
        EditText phone = shown.findViewById(R.id.phone_to_dial_edit);
        TextView done = shown.findViewById(R.id.select_crew_action_button);
        await("the phone panel with its Done", () -> phone.isShown() && done.isShown() && "phone_view".equals(shownPanels(shown)));
        assertEquals("Done", done.getText().toString());
        phone.setText("+79130000077");
        done.performClick();
        await("the phone sent", () -> servers.received("updateOrderRequest").size() > 1);
        body = servers.received("updateOrderRequest").get(1).getAsJsonObject("body");
        assertEquals("+79130000077", body.get("recipient_phone").getAsString());
        assertEquals("Entrance from the yard, please call", body.get("comment").getAsString());
        assertEquals("+79130000077", servers.order(id).get("recipientPhone").getAsString());
        int phonePolls = servers.received("getOrderStateRequest").size();
        await("the order's state loaded again", () -> servers.received("getOrderStateRequest").size() > phonePolls);
        await("the order for the other phone", () -> shown.findViewById(R.id.order_detail_view).isShown() && !done.isShown()
                && "+79130000077".equals(text(shown, R.id.phone_content).trim()));
        assertEquals("", shownPanels(shown));

        // A roomier car: the tariff panel's next page (Comfort after Economy), its Done.
        String tariff = text(shown, R.id.tariff_name);
        shown.findViewById(R.id.tariff_clickable).performClick();
        ViewGroup tariffs = shown.findViewById(R.id.crew_groups_pager_view);
        await("the tariff panel with its Done", () -> done.isShown() && "crew_groups_pager_view".equals(shownPanels(shown)));
        assertTrue(Launcher.readable(shown, tariff)); // the order's tariff, inside the panel
        ((ViewPager) tariffs.getChildAt(0)).setCurrentItem(1);
        done.performClick();
        await("the tariff sent", () -> servers.received("updateOrderRequest").size() > 2);
        body = servers.received("updateOrderRequest").get(2).getAsJsonObject("body");
        assertEquals(2, body.get("crew_group_id").getAsInt());
        assertEquals(servers.order(id).get("deliveryDate").getAsString(), body.get("source_time").getAsString());
        assertEquals(2, servers.order(id).get("crewTypeId").getAsInt());
        int tariffPolls = servers.received("getOrderStateRequest").size();
        await("the order's state loaded again", () -> servers.received("getOrderStateRequest").size() > tariffPolls);
        await("the order in Comfort", () -> shown.findViewById(R.id.order_detail_view).isShown() && !done.isShown()
                && "Comfort".equals(text(shown, R.id.tariff_name)));

        // With the server gone, a new comment does not reach it, and the rider is told so.
        servers.stop();
        commentRow.performClick();
        await("the comment panel again", () -> comment.isShown());
        comment.setText("Second entrance");
        comment.onEditorAction(EditorInfo.IME_ACTION_DONE);
        await("the rider told the change was not sent", () -> Launcher.visibleTexts(shown).contains("The change could not be sent. Please try again."));
    }
}
