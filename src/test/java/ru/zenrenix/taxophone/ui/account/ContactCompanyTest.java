/*
 * Robolectric test of the feedback screen: the menu item opens it, it shows the company's phone
 * from the stub servers, and its call button starts a dial intent for that number. The test checks
 * the intent Robolectric recorded, not a real call.
 */
package ru.zenrenix.taxophone.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.Launcher;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.ui.feedbacks.FeedbacksActivity;

import stubs.server.StubServers;

@RunWith(RobolectricTestRunner.class)
public class ContactCompanyTest {
    private StubServers servers;

    @Before
    public void startServers() {
        servers = Launcher.startServers();
    }

    @After
    public void stopServers() {
        servers.stop();
    }

    /** The menu's feedback item shows the company's phone; tapping it opens the dialer on that number. */
    @Test
    public void callTheCompany() throws Exception {
        Activity main = Launcher.signUp(servers, "+79130000011", "Anna");
        main.findViewById(R.id.nav_item_feedback).performClick();
        // The menu opens its screen after a delay; 200 ms of virtual time covers it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Activity feedbacks = Launcher.follow();
        assertEquals(FeedbacksActivity.class, feedbacks.getClass());
        // The list of visible texts is passed as the failure message, so a failing run shows what
        // the screen did display.
        assertTrue(Launcher.visibleTexts(feedbacks).toString(), Launcher.visibleTexts(feedbacks).contains("Feedback"));
        assertTrue(Launcher.visibleTexts(feedbacks).toString(), Launcher.visibleTexts(feedbacks).contains("+73832000001"));

        feedbacks.findViewById(R.id.feedback_view_call).performClick();
        // Robolectric records started activities instead of running them, so the dial intent is
        // read back here.
        Intent dial = shadowOf(feedbacks).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The number is the same one the screen shows, in tel: URI form.
        assertEquals("tel:+73832000001", dial.getDataString());
    }
}
