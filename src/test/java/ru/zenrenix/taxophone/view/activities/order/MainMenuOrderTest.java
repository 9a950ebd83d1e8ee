package ru.zenrenix.taxophone.view.activities.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

import ru.zenrenix.taxophone.Launcher;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.SelectCrewActivity;
import stubs.server.StubServers;

@RunWith(RobolectricTestRunner.class)
public class MainMenuOrderTest {
    private StubServers servers;

    @Before
    public void startServers() {
        servers = Launcher.startServers();
    }

    @After
    public void stopServers() {
        servers.stop();
    }

    /** What the rider sees on the main screen. */
    private static List<String> texts(Activity main) {
        return Launcher.visibleTexts(main);
    }


    /** The Payment / Options / Time row under the tariffs, laid out with a height. */
    private static boolean optionsRowShown(Activity main) {
        View row = main.findViewById(R.id.additional_buttons);
        return row.isShown() && row.getHeight() > 0;
    }

    /** The remove button on the route list's row of the address. */
    private static View removeButtonOf(Activity main, String address) {
        View row = Launcher.first(main.getWindow().getDecorView(), v -> v instanceof TextView && address.equals(((TextView) v).getText().toString()));
        while (row.findViewById(R.id.action_button) == null) {
            row = (View) row.getParent();
        }
        return row.findViewById(R.id.action_button);
    }

    /**
     * A new rider orders from the main screen's own controls: the pin sets the departure, the search
     * sets another one and the destination, stops are added and one removed, the entrance the company requires is asked for and given, a tariff with its price, two options, a comment, another
     * person's phone, a pre-order time, a promo code and bonuses are chosen, and Order creates the
     * order with all of them, at the price the menu showed, and opens the order screen, which shows its options
     * and payment; back from it, the main screen offers the options row again.
     */
    @Test
    public void riderOrdersFromTheMenu() throws Exception {
        servers.withCompanyInfo("1", info -> info.addProperty("entrance_required", true));
        Activity main = Launcher.signUp(servers, "+79130000061", "Vera");
        assertTrue(Launcher.waitFor(() -> texts(main).contains("Order")));
        Launcher.tap(main, "Order");
        assertTrue(texts(main).contains("Set the pickup address"));

        Launcher.drag(main.findViewById(R.id.map_view_touchable_layer), 160, 150, 100, 100);
        assertTrue(Launcher.waitFor(() -> texts(main).contains("Opera and Ballet Theatre")));
        assertEquals(1, servers.received("geo address").size());
        // A pickup alone leaves the destination row unset.
        assertEquals(texts(main).toString(), 1, Collections.frequency(texts(main), "Opera and Ballet Theatre"));
        assertTrue(texts(main).contains("Set the destination address"));

        Launcher.searchAddress(main, false, "Krasny prospekt", "Krasny prospekt, 25");
        Launcher.searchAddress(main, true, "Ulitsa Lenina", "Ulitsa Lenina, 12");
        assertTrue(texts(main).toString(), texts(main).containsAll(List.of("Krasny prospekt, 25", "Ulitsa Lenina, 12")));

        // Two stops added from the search panel's plus; the route list removes one again.
        for (String[] stop : new String[][] {{"Vokzalnaya", "Vokzalnaya magistral, 16"}, {"Dimitrova", "Dimitrova prospekt, 7"}}) {
            main.findViewById(R.id.departure_address_view).findViewById(R.id.address_clickable_area).performClick();
            Launcher.waitFor(() -> texts(main).contains("Map"));
            main.findViewById(R.id.addresses_add_icon).performClick();
            Launcher.type(main, stop[0]);
            assertTrue(Launcher.waitFor(() -> texts(main).contains(stop[1])));
            Launcher.tap(main, stop[1]);
            assertTrue(Launcher.waitFor(() -> texts(main).contains("Economy")));
        }
        assertTrue(texts(main).toString(), texts(main).containsAll(List.of("Stops", "2", "Dimitrova prospekt, 7")));
        Launcher.first(main.getWindow().getDecorView(), v -> v.getId() == R.id.add_address).performClick();
        assertTrue(Launcher.waitFor(() -> texts(main).contains("Vokzalnaya magistral, 16")));
        removeButtonOf(main, "Vokzalnaya magistral, 16").performClick();
        assertTrue(Launcher.waitFor(() -> !texts(main).contains("Vokzalnaya magistral, 16")));
        main.findViewById(R.id.footer_button).performClick();
        assertTrue(Launcher.waitFor(() -> texts(main).containsAll(List.of("Stops", "1", "Economy"))));

        Launcher.tap(main, "Economy");
        assertTrue(texts(main).toString(), Launcher.waitFor(() -> texts(main).contains("~150 ₽")));
        JsonObject pricing = servers.received("calcOrderCostRequest").get(servers.received("calcOrderCostRequest").size() - 1);
        assertEquals(3, pricing.getAsJsonObject("body").getAsJsonArray("addresses").size());

        // The company requires the departure's entrance: Order asks for it, and Fill in opens its input.
        main.findViewById(R.id.footer_button).performClick();
        Launcher.follow();
        assertTrue(texts(main).contains("Entrance is required"));
        Launcher.tap(main, "Fill in");
        assertTrue(Launcher.waitFor(() -> !texts(main).contains("Economy")));
        Launcher.type(main, "3");
        main.findViewById(R.id.footer_button).performClick();
        assertTrue(Launcher.waitFor(() -> texts(main).contains("Economy") && texts(main).contains("3")));
        assertEquals(0, servers.received("getCreateOrderRequest").size());

        main.findViewById(R.id.select_requirements_tab_view).performClick();
        Launcher.waitFor(() -> texts(main).contains("Child seat"), 3000);
        Launcher.tap(main, "Child seat");
        Launcher.tap(main, "Comment…");
        Launcher.type(main, "Call me at the gate");
        main.findViewById(R.id.footer_button).performClick();
        Launcher.waitFor(() -> texts(main).contains("Order for another person"), 3000);
        Launcher.tap(main, "Order for another person");
        Launcher.type(main, "+79139998877");
        main.findViewById(R.id.footer_button).performClick();
        Launcher.waitFor(() -> texts(main).contains("Options"), 3000);
        // A second option, further down the options list.
        View options = Launcher.first(main.getWindow().getDecorView(), v -> v instanceof RecyclerView
                && Launcher.first(v, t -> t instanceof TextView && "Child seat".contentEquals(((TextView) t).getText())) != null);
        Launcher.drag(options, 30, options.getHeight() - 2, 30, 2);
        Launcher.tap(main, "Pet in the car");
        Launcher.tap(main, "Options");
        Launcher.tap(main, "Time");
        Launcher.tap(main, "Pre-order");

        Launcher.tap(main, "Payment");
        Launcher.tap(main, "Cards and balance");
        Launcher.type(main, "SPRING10");
        Launcher.tap(main, "Done");
        main.findViewById(R.id.footer_button).performClick();
        Launcher.waitFor(() -> texts(main).contains("Promo code applied"), 3000);
        Launcher.tap(main, "Bonuses");
        Launcher.tap(main, "Pay with bonuses");
        main.findViewById(R.id.footer_button).performClick();
        Launcher.waitFor(() -> texts(main).contains("Cash"), 3000);
        // Done goes back to the payment page and back from it to the main screen: the row keeps its height.
        assertTrue(optionsRowShown(main));
        main.onBackPressed();
        assertTrue(Launcher.waitFor(() -> texts(main).contains("Economy") && optionsRowShown(main), 3000));
        // The menu's price (the route is priced again back on the main screen) takes the child seat in.
        List<String> menu = texts(main);

        main.findViewById(R.id.footer_button).performClick();
        Launcher.follow();
        assertTrue(texts(main).contains("The order time is in the time zone of the city, which differs from your device's."));
        Launcher.tap(main, "OK");
        Activity shown = Launcher.follow();
        assertEquals(SelectCrewActivity.class, shown.getClass());
        // The order screen shows the options and the payment the order was made with.
        assertTrue(texts(shown).toString(), Launcher.waitFor(() -> texts(shown).containsAll(
                List.of("Options", "Child seat", "Pet in the car", "Payment", "Bonuses", "-100 ₽", "Cash", "177 ₽"))));
        JsonObject create = servers.received("getCreateOrderRequest").get(0).getAsJsonObject("body");
        JsonArray addresses = create.getAsJsonArray("addresses");
        assertEquals(3, addresses.size());
        assertEquals("Krasny prospekt, 25", addresses.get(0).getAsJsonObject().get("title").getAsString());
        assertEquals("3", addresses.get(0).getAsJsonObject().get("entrance").getAsString());
        assertEquals("Ulitsa Lenina, 12", addresses.get(1).getAsJsonObject().get("title").getAsString());
        assertEquals("Dimitrova prospekt, 7", addresses.get(2).getAsJsonObject().get("title").getAsString());
        assertEquals(1, create.get("crew_group_id").getAsInt());
        assertEquals("Call me at the gate", create.get("comment").getAsString());
        assertEquals("+79139998877", create.get("recipient_phone").getAsString());
        assertTrue(create.toString(), create.has("source_time"));
        assertEquals("cash", create.get("payment_type").getAsString());
        assertEquals(2, create.getAsJsonArray("attributes").size());
        assertEquals("SPRING10", create.get("promo_code").getAsString());
        assertTrue(create.get("use_bonus").getAsBoolean());
        long cost = Math.round(servers.order(servers.orderIds().get(0)).get("cost").getAsDouble());
        assertTrue(cost + " " + menu, menu.contains("~" + cost + " ₽")); // as the server priced the order

        // The main screen opened after the order offers the row again, the time and the options on it.
        shown.onBackPressed();
        Activity next = Launcher.follow();
        Launcher.tap(next, "Order");
        assertTrue(texts(next).toString(), Launcher.waitFor(() -> optionsRowShown(next)));
        Launcher.tap(next, "Options");
        assertTrue(texts(next).toString(), Launcher.waitFor(() -> texts(next).contains("Time"), 3000));
    }
}
