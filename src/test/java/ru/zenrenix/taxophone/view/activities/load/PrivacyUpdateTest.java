/*
 * Checks the launch flow when the company's privacy policy is newer than the one the rider
 * accepted. After sign-up, the first launch shows the news and the second shows the policy change.
 * The test reads the policy text from the HTML given to the WebView, then checks that back keeps
 * the rider on the policy screen. Accepting opens the main screen, and a later launch goes
 * straight there.
 */
package ru.zenrenix.taxophone.view.activities.load;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.Launcher;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.ui.news.NewsActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.PrivacyVersionUpdatedActivity;

import stubs.server.StubServers;

@RunWith(RobolectricTestRunner.class)
public class PrivacyUpdateTest {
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
     * The company's privacy policy version is newer than the rider accepted: once the news has been
     * shown, the launch shows the policy, back does not leave it, accepting it opens the main screen
     * and the next launch goes straight there.
     */
    @Test
    public void changedPolicyIsShownUntilAccepted() throws Exception {
        Launcher.signUp(servers, "+79130000010", "Nina");
        Activity shown = Launcher.launch();
        assertEquals(NewsActivity.class, shown.getClass());
        shown.onBackPressed();
        assertEquals(MainActivity.class, Launcher.follow().getClass());

        shown = Launcher.launch();
        assertEquals(PrivacyVersionUpdatedActivity.class, shown.getClass());
        assertTrue(Launcher.visibleTexts(shown).contains("The privacy policy has changed"));
        // The policy's WebView is the first child of the message container.
        WebView policy = (WebView) ((ViewGroup) shown.findViewById(R.id.privacy_policy_message)).getChildAt(0);
        // Robolectric does not render the page, so the text is read from the HTML most recently
        // passed to loadDataWithBaseURL.
        String html = shadowOf(policy).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("We keep your phone number and trips to serve your orders."));
        shown.onBackPressed();
        // Back must not get past the policy screen; follow still returns
        // PrivacyVersionUpdatedActivity.
        assertEquals(PrivacyVersionUpdatedActivity.class, Launcher.follow().getClass());

        assertTrue(Launcher.visibleTexts(shown).contains("Accept"));
        shown.findViewById(R.id.accept_button).performClick();
        assertEquals(MainActivity.class, Launcher.follow().getClass());
        // After acceptance, a fresh launch skips the policy screen.
        assertEquals(MainActivity.class, Launcher.launch().getClass());
    }
}
