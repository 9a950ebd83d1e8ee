package ru.zenrenix.taxophone.view.activities.load;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.Launcher;
import ru.zenrenix.taxophone.ui.balance_detail.BalanceDetailActivity;
import ru.zenrenix.taxophone.ui.news.NewsActivity;
import ru.zenrenix.taxophone.view.activities.SelectCrewActivity;

import stubs.server.StubServers;

@RunWith(RobolectricTestRunner.class)
public class PushRoutingTest {
    private StubServers servers;

    @Before
    public void startServers() {
        servers = Launcher.startServers();
    }

    @After
    public void stopServers() {
        servers.stop();
    }

    /** The intent a tapped notification carries: PushActivity with the push's data. */
    private static Intent notification(Activity shown, Map<String, String> data) {
        return new Intent(shown, PushActivity.class).putExtra("ru.zenrenix.taxophone.push_extra", new HashMap<>(data));
    }

    /** Tapping an order's push opens that order with its crew; an offer's push opens the offers; a balance push the balance page. */
    @Test
    public void tappedPushOpensItsScreen() throws Exception {
        Activity shown = Launcher.signUp(servers, "+79130000021", "Nina");
        long id = Launcher.orderBetweenHouses("Krasny prospekt").getOrderId();
        servers.advanceOrder(id);
        assertEquals("crew_assigned", servers.order(id).get("state").getAsString());

        Activity order = Launcher.open(notification(shown, Map.of("type", "order", "order_id", String.valueOf(id))));
        assertEquals(SelectCrewActivity.class, order.getClass());
        assertTrue(waitFor(() -> Launcher.visibleTexts(order).containsAll(List.of("Toyota Camry black", "C303CC154"))));

        Activity news = Launcher.open(notification(order, Map.of("type", "news", "is_action", "true")));
        assertEquals(NewsActivity.class, news.getClass());
        assertTrue(waitFor(() -> Launcher.visibleTexts(news).contains("Minus 10% at night")));
        // A news push that does not say whether it is an offer opens the news too.
        Activity plain = Launcher.open(notification(news, Map.of("type", "news")));
        assertEquals(NewsActivity.class, plain.getClass());

        AtomicReference<String> clientId = new AtomicReference<>();
        servers.withClient("+79130000021", client -> clientId.set(client.get("id").getAsString()));
        Activity balance = Launcher.open(notification(plain, Map.of("type", "balance", "client_id", clientId.get(), "account_id", clientId.get())));
        assertEquals(BalanceDetailActivity.class, balance.getClass());
        // The profile's own menu stays hidden on the balance page that reuses its layout.
        assertTrue(!Launcher.visibleTexts(balance).contains("Log out"));
        // The balance page: its history is the personal (cashless) account's.
        assertTrue(waitFor(() -> servers.received("getAccountOperationsHistoryRequest").stream()
                .anyMatch(call -> "cashless".equals(call.getAsJsonObject("query").get("account_kind").getAsString()))));
    }

    /** Runs the main looper until the condition holds, at most 10 s. */
    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return true;
        }
        return false;
    }
}
