/*
 * Checks that a company web link reaches the app and prefills the login phone. The test asks the
 * package manager which activity handles the link, expecting InitialActivity alone. It then starts
 * that activity with the link, confirms the login screen's phone field and submits it, which must
 * lead to the code prompt for that number.
 */
package ru.zenrenix.taxophone.view.activities.load;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import ru.zenrenix.taxophone.Launcher;
import ru.zenrenix.taxophone.R;
import stubs.server.StubServers;

@RunWith(RobolectricTestRunner.class)
public class LinkLaunchTest {
    /**
     * Matches the link's login parameter, where "%2B" is the URL-encoded "+".
     */
    private static final String PHONE = "+79130000080";
    private StubServers servers;

    @Before
    public void startServers() {
        servers = Launcher.startServers();
    }

    @After
    public void stopServers() {
        servers.stop();
    }

    /** A company link is delivered to the app through its manifest, and its login is the login screen's phone. */
    @Test
    public void linkGivesTheLoginScreenItsPhone() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://taxophone.example/auth?login=%2B79130000080"));
        List<ResolveInfo> handlers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(link, 0);
        // Exactly one activity must resolve the link, so Android offers no chooser.
        assertEquals(1, handlers.size());
        // Names the resolved activity on the intent so that the launch goes to the component the
        // manifest declared.
        link.setComponent(new ComponentName(handlers.get(0).activityInfo.packageName, handlers.get(0).activityInfo.name));
        assertEquals(InitialActivity.class.getName(), link.getComponent().getClassName());

        Activity auth = Launcher.toLogin(link);
        assertEquals(PHONE, ((EditText) auth.findViewById(R.id.auth_phone)).getText().toString());
        auth.findViewById(R.id.auth_submit).performClick();
        Activity shown = Launcher.follow();
        // Submitting the prefilled phone moves on to the code step, which names the same number.
        assertTrue(Launcher.visibleTexts(shown).contains("Enter the code sent to " + PHONE));
    }
}
