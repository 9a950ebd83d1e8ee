package ru.zenrenix.taxophone.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import androidx.viewpager.widget.ViewPager;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.order.OrderManager;
import ru.zenrenix.taxophone.Launcher;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.ui.balance_detail.BalanceDetailActivity;
import stubs.server.StubServers;

/** A trip cancelled after a crew was assigned costs a penalty, which the balance history lists. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BalanceHistoryTest {
    private StubServers servers;

    @Before
    public void startServers() {
        servers = Launcher.startServers();
    }

    @After
    public void stopServers() {
        servers.stop();
    }

    @Test
    public void cancelPenaltyListed() throws Exception {
        Activity main = Launcher.signUp(servers, "+79130000062", "Nina");
        assertTrue(Launcher.orderBetweenHouses("Krasny prospekt").isSuccess());
        long id = servers.orderIds().get(0);
        servers.advanceOrder(id);
        OrderManager.getInstance().cancelOrder().blockingAwait();
        assertEquals(1, servers.received("cancelOrderRequest").size());

        // The profile's balance link opens the history so (ProfilePresenter.createBalanceAction).
        BalanceDetailActivity.start(main, 0);
        Activity shown = Launcher.follow();
        assertEquals(BalanceDetailActivity.class, shown.getClass());
        assertTrue(Launcher.waitFor(() -> Launcher.visibleTexts(shown).contains("-150")));
        assertTrue(Launcher.readable(shown, "Nina")); // the account's holder under its name
        // The pages go business, bonus, personal, family: the personal account is the second.
        ((ViewPager) shown.findViewById(R.id.balance_detail_accounts_pager)).setCurrentItem(1);
        String penalty = "Penalty for cancelling order " + id;
        assertTrue(Launcher.visibleTexts(shown).toString(), Launcher.waitFor(() -> Launcher.visibleTexts(shown).contains(penalty)));
        assertEquals("CASHLESS", servers.received("getAccountOperationsHistoryRequest").get(
                servers.received("getAccountOperationsHistoryRequest").size() - 1).getAsJsonObject("query").get("account_kind").getAsString().toUpperCase());

        // The rider turns the phone: the accounts come back in the recreated pager.
        Activity turned = Launcher.rotate();
        assertTrue(Launcher.visibleTexts(turned).containsAll(List.of("Personal", "-150")));
    }
}
