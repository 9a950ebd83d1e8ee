package ru.zenrenix.taxophone.view.activities.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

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
import ru.zenrenix.taxophone.view.activities.SelectCrewActivity;
import stubs.server.StubServers;

@RunWith(RobolectricTestRunner.class)
public class MainMenuRulesTest {
    private StubServers servers;

    @Before
    public void startServers() {
        servers = Launcher.startServers();
    }

    @After
    public void stopServers() {
        servers.stop();
    }

    private static List<String> texts(Activity main) {
        return Launcher.visibleTexts(main);
    }


    /**
     * The order button keeps the company's rules: where the route is required, it names the
     * addresses still missing for a price; where the route is checked, an order without a
     * destination gets the app's question and is not made; where an entrance is required, the rider
     * may skip it; where one active order is the limit, the button leads to the rider's orders once
     * one is on.
     */
    @Test
    public void orderButtonKeepsTheCompanysRules() throws Exception {
        servers.withCompanyInfo("1", info -> {
            info.addProperty("address_validation_required", true);
            info.addProperty("strict_address_check", true);
            info.addProperty("max_active_orders", 1);
            info.addProperty("entrance_required", true);
            info.addProperty("route_required", true);
        });
        Activity main = Launcher.signUp(servers, "+79130000062", "Oleg");
        assertTrue(Launcher.waitFor(() -> texts(main).contains("Order")));
        Launcher.tap(main, "Order");
        // Neither the pickup nor the destination is set yet: the button names both.
        assertTrue(texts(main).toString(), texts(main).contains("Set the pickup and destination to see the price"));
        Launcher.searchAddress(main, false, "Krasny prospekt", "Krasny prospekt, 25");

        main.findViewById(R.id.footer_button).performClick();
        Launcher.follow();
        assertTrue(texts(main).contains("Some addresses could not be found. Please correct them."));
        assertEquals(0, servers.received("getCreateOrderRequest").size());
        Launcher.tap(main, "OK");

        Launcher.searchAddress(main, true, "Ulitsa Lenina", "Ulitsa Lenina, 12");
        main.findViewById(R.id.footer_button).performClick();
        Launcher.follow();
        assertTrue(texts(main).contains("Entrance is required"));
        Launcher.tap(main, "Skip");
        Activity shown = Launcher.follow();
        assertEquals(SelectCrewActivity.class, shown.getClass());
        assertEquals(1, servers.received("getCreateOrderRequest").size());
        JsonObject pickup = servers.received("getCreateOrderRequest").get(0).getAsJsonObject("body").getAsJsonArray("addresses").get(0).getAsJsonObject();
        assertTrue(pickup.toString(), !pickup.has("entrance") || pickup.get("entrance").isJsonNull());

        shown.onBackPressed();
        Activity next = Launcher.follow();
        assertEquals(MainActivity.class, next.getClass());
        assertTrue(Launcher.waitFor(() -> texts(next).contains("Order")));
        Launcher.tap(next, "Order");
        assertTrue(texts(next).toString(), Launcher.waitFor(() -> texts(next).contains("My orders")));
        next.findViewById(R.id.footer_button).performClick();
        Launcher.follow();
        assertEquals(1, servers.received("getCreateOrderRequest").size());
    }
}
