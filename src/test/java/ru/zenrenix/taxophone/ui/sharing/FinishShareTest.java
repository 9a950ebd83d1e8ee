/*
 * Checks that a trip finished on the stub server leads the finish screen to the invite screen,
 * which shows the rider's code and the promotion link. Order state is pushed forward directly
 * through StubServers, and Launcher.follow picks up whichever activity the app started last. The
 * share is checked through the chooser intent the button starts, and closing the invite screen
 * must return to the finish screen, not the main one.
 */
package ru.zenrenix.taxophone.ui.sharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.payments.PaymentManager;
import ru.zenrenix.taxophone.Launcher;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.FinishOrderActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import stubs.server.StubServers;

@RunWith(RobolectricTestRunner.class)
public class FinishShareTest {
    /**
     * A fresh set of stub servers for each test, started before it and stopped after it, so no
     * order or client state carries over.
     */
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
     * On the third launch, after a finished trip, the finish screen offers the invite screen once
     * (the company enables sharing), with the company's promotion link, which the share sends too.
     */
    @Test
    public void finishedTripOffersSharingWithTheLink() throws Exception {
        Launcher.signUp(servers, "+79130000043", "Olga");
        Launcher.launch().onBackPressed(); // the second launch shows the news, the third the new privacy policy
        Launcher.follow();
        Launcher.launch().findViewById(R.id.accept_button).performClick();
        Activity shown = Launcher.follow();
        assertEquals(MainActivity.class, shown.getClass());
        // An AtomicReference, because the lambda cannot assign a local; the code comes from the
        // server's client record, so the test never hardcodes it.
        AtomicReference<String> code = new AtomicReference<>();
        servers.withClient("+79130000043", client -> code.set(client.get("referralCode").getAsString()));

        Launcher.orderBetweenHouses("Krasny prospekt");
        long id = servers.orderIds().get(0);
        // Advances the stub order one state per call until it reads "finished"; the loop has no
        // bound.
        while (!"finished".equals(servers.order(id).get("state").getAsString())) {
            servers.advanceOrder(id);
        }
        // Drops any payment held by the PaymentManager singleton, then opens the finish screen
        // directly instead of through the ride screen.
        PaymentManager.getInstance().clearPayment();
        FinishOrderActivity.startWithoutState(shown);
        Launcher.follow();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100)); // the offer comes after the screen settles
        // This second follow catches the invite screen, which the finish screen only starts once
        // the idled second has passed.
        shown = Launcher.follow();
        assertEquals(SharingActivity.class, shown.getClass());
        String link = "https://taxophone.example/invite";
        List<String> texts = Launcher.visibleTexts(shown);
        assertTrue(texts.toString(), texts.containsAll(List.of(code.get(), link)));

        shown.findViewById(R.id.code_sharing_share).performClick();
        // The share button starts a chooser for result; its EXTRA_INTENT holds the send intent
        // whose text is checked.
        Intent send = shadowOf(shown).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Ride with my code " + code.get() + " and get a bonus on your first trip.\n" + link,
                send.getStringExtra(Intent.EXTRA_TEXT));

        // Closing the invite screen goes back to the finish screen that opened it.
        shown.findViewById(R.id.close_screen_img).performClick();
        assertEquals(FinishOrderActivity.class, Launcher.follow().getClass());
    }
}
