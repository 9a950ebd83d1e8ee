package ru.zenrenix.taxophone.view.activities.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.order.OrderManager;
import ru.zenrenix.taxophone.Launcher;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.view.activities.FinishOrderActivity;
import ru.zenrenix.taxophone.view.activities.SelectCrewActivity;
import stubs.server.StubServers;

@RunWith(RobolectricTestRunner.class)
public class OrderCancelTooLateTest {
    private StubServers servers;

    @Before
    public void startServers() {
        servers = Launcher.startServers();
    }

    @After
    public void stopServers() {
        servers.stop();
    }

    /** Runs the main looper until the order the screen follows has the status (the app polls every 10 s). */
    private static void awaitStatus(String status) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 25000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Order order = OrderManager.getInstance().getCurrentOrder();
            if (order != null && status.equals(order.getStatus())) {
                Thread.sleep(300);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the order never became " + status);
    }

    /** A cancel sent after the server finished the trip is refused: the order stays finished and the app goes to the finish screen. */
    @Test
    public void cancelOfAFinishedTripIsRefused() throws Exception {
        Activity main = Launcher.signUp(servers, "+79130000005", "Vera");
        assertTrue(Launcher.orderBetweenHouses("Krasny prospekt").isSuccess());
        long id = servers.orderIds().get(0);
        SelectCrewActivity.startWithHistory(main, null);
        main.finish();
        Activity shown = Launcher.follow();
        assertEquals(SelectCrewActivity.class, shown.getClass());

        awaitStatus("client_inside");
        servers.advanceOrder(id);
        assertEquals("finished", servers.order(id).get("status").getAsString());
        Intent opened = shadowOf(shown).peekNextStartedActivity();
        shown.findViewById(R.id.order_cancel_button).findViewById(R.id.order_button_clickable_back).performClick();
        long deadline = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < deadline && servers.received("cancelOrderRequest").isEmpty())
            Thread.sleep(50);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, servers.received("cancelOrderRequest").size());
        assertSame(opened, shadowOf(shown).peekNextStartedActivity());
        assertFalse(shown.isFinishing());
        assertEquals("finished", servers.order(id).get("status").getAsString());

        awaitStatus("finished");
        assertEquals(FinishOrderActivity.class.getName(), shadowOf(shown).peekNextStartedActivity().getComponent().getClassName());
    }
}
