package ru.zenrenix.taxophone.ui.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import app.payments.PaymentManager;
import ru.zenrenix.taxophone.Launcher;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.FinishOrderActivity;
import stubs.server.StubServers;

/**
 * After the trip the finish screen stays open for the rider's rating (the server asks for one with
 * a review code) instead of closing at once.
 */
@RunWith(RobolectricTestRunner.class)
public class FinishOrderRateTest {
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
    public void finishedTripWaitsForRating() throws Exception {
        Activity shown = Launcher.signUp(servers, "+79130000003", "Pavel");
        Launcher.orderBetweenHouses("Krasny prospekt");
        long id = servers.orderIds().get(0);
        while (!"finished".equals(servers.order(id).get("state").getAsString())) {
            servers.advanceOrder(id);
        }
        // The ride screen opens the finish screen so once it sees the trip finished.
        PaymentManager.getInstance().clearPayment();
        FinishOrderActivity.startWithoutState(shown);
        shown = Launcher.follow();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100)); // the screen settles a second after it shows
        Launcher.follow();
        assertEquals(FinishOrderActivity.class, shown.getClass());
        assertFalse(shown.isFinishing());

        assertTrue(shown.findViewById(R.id.finish_order_rating).isShown());
        assertTrue(Launcher.visibleTexts(shown).contains("Done"));
    }
}
