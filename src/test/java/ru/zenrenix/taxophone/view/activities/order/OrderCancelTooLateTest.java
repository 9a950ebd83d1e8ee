/*
 * Checks that a cancel arriving after the trip is finished is refused. The order is advanced to
 * finished on the server before the rider taps Cancel. The test then waits for the request and for
 * the error dialog, dismisses it, and checks that the order stayed finished and that no screen was
 * started by the refusal. The finish screen is expected to appear only later, once the app sees
 * the finished status.
 */
package ru.zenrenix.taxophone.view.activities.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.Launcher;
import ru.zenrenix.taxophone.R;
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

    /**
     * A cancel sent after the server finished the trip is refused: the rider is told the order cannot
     * be cancelled now, the order stays finished and the app goes to the finish screen.
     */
    @Test
    public void cancelOfAFinishedTripIsRefused() throws Exception {
        Activity main = Launcher.signUp(servers, "+79130000005", "Vera");
        assertTrue(Launcher.orderBetweenHouses("Krasny prospekt").isSuccess());
        long id = servers.orderIds().get(0);
        SelectCrewActivity.startWithHistory(main, null);
        main.finish();
        Activity shown = Launcher.follow();
        assertEquals(SelectCrewActivity.class, shown.getClass());

        Launcher.awaitOrderStatus("client_inside");
        // advanceOrder moves the order on from client_inside, and the next line proves it lands on
        // finished before the rider taps Cancel.
        servers.advanceOrder(id);
        assertEquals("finished", servers.order(id).get("status").getAsString());
        // The next started activity is read before the cancel, so the assertSame below shows that
        // the refused cancel starts no new screen.
        Intent opened = shadowOf(shown).peekNextStartedActivity();
        shown.findViewById(R.id.order_cancel_button).findViewById(R.id.order_button_clickable_back).performClick();
        long deadline = System.currentTimeMillis() + 10000;
        // Waits up to 10 s, in 50 ms steps, so at most about 200 checks, for the server to log the
        // cancel request.
        while (System.currentTimeMillis() < deadline && servers.received("cancelOrderRequest").isEmpty())
            Thread.sleep(50);
        deadline = System.currentTimeMillis() + 10000;
        // The main looper is idled each round so the refusal can be handled and the dialog shown.
        while (System.currentTimeMillis() < deadline && Launcher.shownDialog() == null) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        List<String> texts = Launcher.visibleTexts(shown);
        assertTrue(texts.toString(), texts.contains("Something went wrong"));
        assertTrue(texts.toString(), texts.contains("The order cannot be cancelled now."));
        ((AlertDialog) Launcher.shownDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(Launcher.shownDialog());
        // Exactly one cancel request is logged, so dismissing the dialog sends no retry.
        assertEquals(1, servers.received("cancelOrderRequest").size());
        assertSame(opened, shadowOf(shown).peekNextStartedActivity());
        assertFalse(shown.isFinishing());
        assertEquals("finished", servers.order(id).get("status").getAsString());

        // The finish screen comes once the app's own status check sees finished, after the dialog
        // is gone.
        Launcher.awaitOrderStatus("finished");
        assertEquals(FinishOrderActivity.class.getName(), shadowOf(shown).peekNextStartedActivity().getComponent().getClassName());
    }
}
