package ru.zenrenix.taxophone.ui.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.RatingBar;

import com.google.gson.JsonObject;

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
 * After the trip the rider rates it on the finish screen and the server stores the rating.
 */
@RunWith(RobolectricTestRunner.class)
public class FinishOrderTipTest {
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
    public void rateTheTrip() throws Exception {
        Activity shown = Launcher.signUp(servers, "+79130000004", "Irina");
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

        ((RatingBar) shown.findViewById(R.id.finish_order_rating)).setRating(5);
        shown.findViewById(R.id.finish_order_comment_and_button).performClick();
        awaitCall("feedBackRequest", 1);
        Launcher.follow();
        assertEquals(5, servers.order(id).getAsJsonObject("feedback").get("rating").getAsInt());
    }

    private void awaitCall(String call, int times) throws InterruptedException {
        for (int i = 0; i < 200 && servers.received(call).size() < times; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(call, times, servers.received(call).size());
    }
}
