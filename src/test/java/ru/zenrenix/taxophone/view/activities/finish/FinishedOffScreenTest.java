/*
 * Checks that a trip which reaches "finished" while no activity is open makes the next launch
 * start on the finish screen.
 */
package ru.zenrenix.taxophone.view.activities.finish;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.Launcher;
import ru.zenrenix.taxophone.view.activities.FinishOrderActivity;
import stubs.server.StubServers;

@RunWith(RobolectricTestRunner.class)
public class FinishedOffScreenTest {
    private StubServers servers;

    @Before
    public void startServers() {
        servers = Launcher.startServers();
    }

    @After
    public void stopServers() {
        servers.stop();
    }

    /** A trip the server finished while the app was closed: the next launch opens its finish screen. */
    @Test
    public void relaunchOpensTheFinishScreen() throws Exception {
        Activity main = Launcher.signUp(servers, "+79130000124", "Yuri");
        long id = Launcher.orderBetweenHouses("Krasny prospekt").getOrderId();
        // The app is closed before the server advances the order, so no running screen can see the
        // trip finish.
        main.finish();
        Launcher.follow();
        while (!"finished".equals(servers.order(id).get("state").getAsString()))
            servers.advanceOrder(id);

        Activity shown = Launcher.launch();
        // On failure, the message lists the texts visible on whatever screen opened.
        assertEquals(Launcher.visibleTexts(shown).toString(), FinishOrderActivity.class, shown.getClass());
    }
}
