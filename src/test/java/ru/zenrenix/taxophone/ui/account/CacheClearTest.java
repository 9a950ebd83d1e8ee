/*
 * Robolectric test of the hidden cache clear: a long press on the menu's About item offers it, and
 * "Yes" removes the cached crew groups from the default shared preferences and restarts the app.
 * The restart starts the launch activity with FLAG_ACTIVITY_CLEAR_TASK and then asks the JVM to
 * exit. A SecurityManager installed around the tap turns that exit into a SecurityException, so
 * the test process survives, and the manager is removed again in the finally block.
 */
package ru.zenrenix.taxophone.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.security.Permission;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.Launcher;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;
import stubs.server.StubServers;

@RunWith(RobolectricTestRunner.class)
public class CacheClearTest {
    private StubServers servers;

    @Before
    public void startServers() {
        servers = Launcher.startServers();
    }

    @After
    public void stopServers() {
        servers.stop();
    }

    /** The host's process exit, which the app's restart asks for, is refused and seen as such. */
    @SuppressWarnings("removal")
    private static final class ExitRefused extends SecurityManager {
        /**
         * Allows every other permission check, so installing this manager blocks nothing but exit.
         */
        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkExit(int status) {
            // The status goes into the message so the test can assert that the exit code was 0.
            throw new SecurityException("exit " + status);
        }
    }

    /**
     * A long press of the menu's About offers to clear the cache; yes forgets the company's cached
     * tariffs and restarts the app (a new task of its launch activity, then the process exits).
     */
    @Test
    @SuppressWarnings("removal")
    public void cacheClearedAndAppRestarted() throws Exception {
        Activity main = Launcher.signUp(servers, "+79130000081", "Gleb");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        // Sign-up must already have cached the crew groups; otherwise the later null check would
        // prove nothing.
        assertNotNull(prefs.getString("cache_crew_groups_taxophone", null));

        main.findViewById(R.id.nav_item_about).performLongClick();
        // The condition is never true, so this always waits out its whole timeout of 300 and
        // serves as a pause while the confirm dialog appears.
        Launcher.waitFor(() -> false, 300);
        // Installed only around the tap, so that the restart's process exit throws here instead of
        // ending the test run.
        System.setSecurityManager(new ExitRefused());
        try {
            Launcher.tap(main, "Yes");
        } catch (SecurityException exit) {
            assertEquals("exit 0", exit.getMessage());
        } finally {
            // Removing the manager in finally runs even when the tap throws something other than
            // the expected exception, so later tests are not affected.
            System.setSecurityManager(null);
        }
        assertNull(prefs.getString("cache_crew_groups_taxophone", null));
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(InitialActivity.class.getName(), restart.getComponent().getClassName());
        // The restart must clear the old task, so the launch activity does not end up on top of
        // the current screens.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }
}
