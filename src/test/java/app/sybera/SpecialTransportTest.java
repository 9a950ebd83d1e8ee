package app.sybera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import ru.zenrenix.taxophone.Launcher;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.BundlesHistoryActivity;
import ru.zenrenix.taxophone.view.activities.BundlesStatusActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import stubs.server.StubServers;

@RunWith(RobolectricTestRunner.class)
public class SpecialTransportTest {
    private StubServers servers;

    @Before
    public void startServers() {
        servers = Launcher.startServers();
    }

    @After
    public void stopServers() {
        servers.stop();
    }

    private static List<String> texts(Activity activity) {
        return Launcher.visibleTexts(activity);
    }

    /**
     * A client allowed special transport picks the accessible van among the main menu's tariffs for
     * a trip from Ulitsa Lenina 12: the menu lists the van's service and the free vans, and ordering
     * makes the bundle and opens its status screen with the van's crew and the van's state as it
     * moves on. The next launch opens that screen again; cancelled there, the bundle shows in the bundles history with its order's state.
     * Vehicles ordered again without a pickup are stopped by the address check.
     */
    @Test
    public void orderFollowCancelAndLookBack() throws Exception {
        Activity menu = Launcher.signUp(servers, "+79130000121", "Oleg");
        
        assertTrue(Launcher.waitFor(() -> texts(menu).contains("Order")));
        Launcher.tap(menu, "Order");
        Launcher.searchAddress(menu, false, "Ulitsa Lenina", "Ulitsa Lenina, 12");

        // The tariffs scroll sideways to the van.
        View tariffs = Launcher.first(menu.getWindow().getDecorView(), v -> v instanceof RecyclerView
                && Launcher.first(v, t -> t instanceof TextView && "Economy".contentEquals(((TextView) t).getText())) != null);
        Launcher.drag(tariffs, 300, 30, 20, 30);
        Launcher.tap(menu, "Accessible van");
        assertTrue(texts(menu).toString(), Launcher.waitFor(() -> texts(menu).contains("Next")));
        menu.findViewById(R.id.footer_button).performClick();
        assertTrue(texts(menu).toString(), Launcher.waitFor(() -> texts(menu).containsAll(Arrays.asList("Accessible van", "Accessible van, Novosibirsk", "Order vehicles"))));
        Launcher.screenshot(menu, new File("target/screenshots/special-transport-menu.png"));

        menu.findViewById(R.id.footer_button).performClick();
        Activity shown = Launcher.follow();
        assertEquals(BundlesStatusActivity.class, shown.getClass());
        JsonObject created = servers.received("createSybeRaRequest").get(0).getAsJsonObject("body");
        assertEquals("Ulitsa Lenina, 12", created.getAsJsonArray("addresses").get(0).getAsJsonObject().get("title").getAsString());
        assertEquals(10, created.getAsJsonArray("crew_types").get(0).getAsJsonObject().getAsJsonObject("crewType").get("id").getAsInt());
        Activity status = shown;
        assertTrue(texts(status).toString(), Launcher.waitFor(() -> texts(status).containsAll(Arrays.asList("K505KK154", "Andrey", "Volkov", "Cancel order"))));
        assertTrue(texts(status).get(0).matches("\\d\\d\\.\\d\\d\\.\\d{4} at \\d\\d:\\d\\d"));
        Launcher.screenshot(status, new File("target/screenshots/special-transport-status.png"));

        // The van reaches the place: the screen's poll shows its state in the orders list's words.
        assertTrue(texts(status).toString(), texts(status).contains("The car is on its way"));
        servers.advanceOrder(servers.bundleOrderIds().get(0));
        assertTrue(texts(status).toString(), Launcher.waitFor(() -> texts(status).contains("The car has arrived")));

        // The next launch opens the bundle's status screen.
        shown = Launcher.launch();
        assertEquals(BundlesStatusActivity.class, shown.getClass());
        Activity again = shown;
        assertTrue(texts(again).toString(), Launcher.waitFor(() -> texts(again).containsAll(Arrays.asList("K505KK154", "Cancel order"))));
        Launcher.tap(again, "Cancel order");
        Activity main = Launcher.follow();
        assertEquals(MainActivity.class, main.getClass());
        assertEquals(1, servers.received("cancelSybeRaRequest").size());

        main.findViewById(R.id.nav_item_bundles_history).performClick();
        Launcher.waitFor(() -> false, 300);
        shown = Launcher.follow();
        assertEquals(BundlesHistoryActivity.class, shown.getClass());
        assertTrue(texts(shown).toString(), texts(shown).containsAll(Arrays.asList("No. 1", "Accessible van")));
        Launcher.screenshot(shown, new File("target/screenshots/special-transport-history-list.png"));
        ((RecyclerView) shown.findViewById(R.id.recycler)).getChildAt(0).performClick();
        shown = Launcher.follow();
        assertTrue(texts(shown).toString(), texts(shown).contains("Cancelled by client"));

        // Vehicles ordered again with no pickup set: the address check stops the order, and the
        // footer is back for another try.
        shown.onBackPressed();
        Launcher.follow().onBackPressed();
        Activity menuAgain = Launcher.follow();
        assertEquals(MainActivity.class, menuAgain.getClass());
        Launcher.tap(menuAgain, "Order");
        Launcher.tap(menuAgain, "Accessible van");
        assertTrue(texts(menuAgain).toString(), Launcher.waitFor(() -> texts(menuAgain).contains("Next")));
        menuAgain.findViewById(R.id.footer_button).performClick();
        assertTrue(Launcher.waitFor(() -> texts(menuAgain).contains("Order vehicles")));
        menuAgain.findViewById(R.id.footer_button).performClick();
        Launcher.follow();
        assertTrue(texts(menuAgain).toString(), texts(menuAgain).contains("Some addresses could not be found. Please correct them."));
        Launcher.tap(menuAgain, "OK");
        assertTrue(texts(menuAgain).toString(), Launcher.waitFor(() -> texts(menuAgain).contains("Order vehicles"), 3000));
        assertEquals(1, servers.received("createSybeRaRequest").size());
    }
}
