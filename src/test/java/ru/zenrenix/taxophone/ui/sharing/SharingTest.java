/*
 * Checks the main menu's invite item: it opens the sharing screen with the server's code for this
 * rider, a zero invited count and the link. The share button starts an ACTION_CHOOSER intent
 * wrapping an ACTION_SEND one whose text joins code and link on two lines. Closing the screen
 * returns to the main screen.
 */
package ru.zenrenix.taxophone.ui.sharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.Launcher;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.MainActivity;

import stubs.server.StubServers;

@RunWith(RobolectricTestRunner.class)
public class SharingTest {
    private StubServers servers;

    @Before
    public void startServers() {
        servers = Launcher.startServers();
    }

    @After
    public void stopServers() {
        servers.stop();
    }

    /** The menu's "Invite friends" shows the rider's own code from the server and the company's link, and shares both through the share sheet. */
    @Test
    public void riderSharesTheirCode() throws Exception {
        Activity shown = Launcher.signUp(servers, "+79130000023", "Lena");
        AtomicReference<String> code = new AtomicReference<>();
        // Reads the code from the stub's client record, keyed by the phone used at sign-up.
        servers.withClient("+79130000023", client -> code.set(client.get("referralCode").getAsString()));

        TextView item = shown.findViewById(R.id.nav_item_my_code);
        assertEquals("Invite friends", item.getText().toString());
        assertEquals(View.VISIBLE, item.getVisibility());
        shown.findViewById(R.id.nav_item_my_code).performClick();
        // Advances the main looper clock by 200 ms so work the click posted with a delay runs
        // before follow looks for a new activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        shown = Launcher.follow();
        assertEquals(SharingActivity.class, shown.getClass());
        List<String> texts = Launcher.visibleTexts(shown);
        // "0" is the invited-friends count of a rider who has just signed up.
        assertTrue(texts.toString(), texts.containsAll(List.of(code.get(), "Your friend enters this code in the app",
                "Invited friends", "0", "https://taxophone.example/invite")));

        shown.findViewById(R.id.code_sharing_share).performClick();
        // The chooser is the next activity started for result; the send intent sits inside it as
        // EXTRA_INTENT.
        Intent chooser = shadowOf(shown).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Ride with my code " + code.get() + " and get a bonus on your first trip.\nhttps://taxophone.example/invite",
                send.getStringExtra(Intent.EXTRA_TEXT));

        shown.findViewById(R.id.close_screen_img).performClick();
        assertEquals(MainActivity.class, Launcher.follow().getClass());
    }
}
