package ru.zenrenix.taxophone.view.activities.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import ru.zenrenix.taxophone.Launcher;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.OrdersActivity;
import ru.zenrenix.taxophone.view.activities.SelectCrewActivity;
import stubs.server.StubServers;

@RunWith(RobolectricTestRunner.class)
public class MultipleOrdersTest {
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
     * Orders a car of the tariff from the main menu, the first with a destination and a pre-order time (the next keeps them),
     * the next with an option picked on the menu's row; returns the screen shown after the order screen is left.
     */
    private Activity order(Activity main, String departure, String tariff, boolean preOrder) throws InterruptedException {
        assertTrue(Launcher.waitFor(() -> Launcher.visibleTexts(main).contains("Order")));
        Launcher.tap(main, "Order");
        Launcher.searchAddress(main, false, "Krasny prospekt", departure);
        // The company requires the entrance, which the pickup shows once given.
        String entrance = preOrder ? "1" : "2";
        main.findViewById(R.id.entrance_clickable_area).performClick();
        assertTrue(Launcher.waitFor(() -> !Launcher.visibleTexts(main).contains("Economy")));
        Launcher.type(main, entrance);
        main.findViewById(R.id.footer_button).performClick();
        assertTrue(Launcher.visibleTexts(main).toString(), Launcher.waitFor(() -> Launcher.visibleTexts(main).containsAll(List.of("Economy", entrance))
                && !Launcher.visibleTexts(main).contains("Entrance (required)")));
        if (preOrder) {
            Launcher.searchAddress(main, true, "Ulitsa Lenina", "Ulitsa Lenina, 12");
            Launcher.tap(main, "Options");
            Launcher.tap(main, "Time");
            Launcher.tap(main, "Pre-order");
            main.findViewById(R.id.footer_button).performClick();
            Launcher.waitFor(() -> Launcher.visibleTexts(main).contains("Options"), 3000);
        } else {
            // With an order on, the Payment / Options / Time row is laid out after the new pickup.
            Launcher.tap(main, tariff);
            View row = main.findViewById(R.id.additional_buttons);
            assertTrue(Launcher.visibleTexts(main).toString(), Launcher.waitFor(() -> row.isShown() && row.getHeight() > 0, 3000));
            Launcher.tap(main, "Options");
            Launcher.tap(main, "Child seat");
            main.findViewById(R.id.footer_button).performClick();
            Launcher.waitFor(() -> Launcher.visibleTexts(main).contains(tariff), 3000);
        }
        main.findViewById(R.id.footer_button).performClick();
        Launcher.follow();
        if (Launcher.shownDialog() != null) {
            Launcher.tap(main, "OK");
        }
        Activity order = Launcher.follow();
        assertEquals(Launcher.visibleTexts(order).toString(), SelectCrewActivity.class, order.getClass());
        order.onBackPressed();
        return Launcher.follow();
    }

    /**
     * Where the company allows several active orders, a pre-order and an order are both kept: the main menu's
     * button leads to the orders list, which opens each order, and the next launch opens the list.
     * (An order just made counts among the active ones once its state has come; the launch loads them all.)
     */
    @Test
    public void twoOrdersAreKeptAndListed() throws Exception {
        servers.withCompanyInfo("1", info -> info.addProperty("entrance_required", true));
        Activity main = Launcher.signUp(servers, "+79130000074", "Pavel");
        main = order(main, "Krasny prospekt, 25", "Comfort", true);
        main = order(main, "Krasny prospekt, 1", "Economy", false);
        assertEquals(2, servers.received("getCreateOrderRequest").size());
        assertEquals(1, servers.received("getCreateOrderRequest").get(1).getAsJsonObject("body").getAsJsonArray("attributes").size());
        for (int i = 0; i < 2; i++) {
            JsonObject pickup = servers.received("getCreateOrderRequest").get(i).getAsJsonObject("body").getAsJsonArray("addresses").get(0).getAsJsonObject();
            assertEquals(String.valueOf(i + 1), pickup.get("entrance").getAsString());
        }

        // The next launch opens the list; back from it is the main screen.
        Activity first = Launcher.launch();
        assertEquals(OrdersActivity.class, first.getClass());
        first.onBackPressed();
        main = Launcher.follow();
        assertEquals(MainActivity.class, main.getClass());

        for (String[] route : new String[][] {{"Krasny prospekt, 25", "Comfort"}, {"Krasny prospekt, 1", "Economy"}}) {
            Activity shown = main;
            Launcher.tap(shown, "Order");
            assertTrue(route[0] + " " + Launcher.visibleTexts(shown), Launcher.waitFor(() -> Launcher.visibleTexts(shown).contains("My orders"), 30000));
            shown.findViewById(R.id.footer_button).performClick();
            Activity list = Launcher.follow();
            assertEquals(OrdersActivity.class, list.getClass());
            View rows = Launcher.first(list.getWindow().getDecorView(), v -> v instanceof RecyclerView);
            if (!Launcher.visibleTexts(list).contains(route[0])) {
                Launcher.drag(rows, rows.getWidth() / 2f, rows.getHeight() - 10, rows.getWidth() / 2f, 10);
                Launcher.waitFor(() -> false, 500);
            }
            assertTrue(Launcher.visibleTexts(list).toString(), Launcher.visibleTexts(list).contains(route[0]));
            Launcher.tap(list, route[0]);
            Activity order = Launcher.follow();
            assertEquals(SelectCrewActivity.class, order.getClass());
            assertTrue(route[1] + " " + Launcher.visibleTexts(order), Launcher.waitFor(() -> Launcher.visibleTexts(order).contains(route[1])));
            order.onBackPressed();
            main = Launcher.follow();
        }
    }
}
