/*
 * Checks that a launch intent with a departure extra becomes the order's departure on the main
 * screen. After sign-up the test clears the two one-time screens, the news and then the privacy
 * policy change, with a launch for each. It then launches with a JSON departure in the
 * "DEPARTURE_STRING" extra and opens the order form, which must list that address first.
 */
package ru.zenrenix.taxophone.view.activities.load;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import ru.zenrenix.taxophone.Launcher;
import ru.zenrenix.taxophone.ui.news.NewsActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.PrivacyVersionUpdatedActivity;
import stubs.server.StubServers;

@RunWith(RobolectricTestRunner.class)
public class DepartureLaunchTest {
    private StubServers servers;

    @Before
    public void startServers() {
        servers = Launcher.startServers();
    }

    @After
    public void stopServers() {
        servers.stop();
    }

    /** A launch that hands the app a departure in the current city opens the main screen with it as the order's departure. */
    @Test
    public void launchDepartureIsTheOrdersDeparture() throws Exception {
        Launcher.signUp(servers, "+79130000083", "Inna");
        // The launches after sign-up show the news, then the privacy policy's change, once each.
        Activity shown = Launcher.launch();
        assertEquals(NewsActivity.class, shown.getClass());
        // Back closes the news; follow picks up the screen shown next, which the test does not
        // need.
        shown.onBackPressed();
        Launcher.follow();
        shown = Launcher.launch();
        assertEquals(PrivacyVersionUpdatedActivity.class, shown.getClass());
        Launcher.tap(shown, "Accept");
        // Accepting the policy also ends the one-time screens, so the next launch can reach the
        // main screen.
        Launcher.follow();

        Intent intent = new Intent();
        // The extra holds a JSON address: a title, a city subtitle and coordinates in Novosibirsk,
        // matching the city of the account.
        intent.putExtra("DEPARTURE_STRING", "{\"title\":\"Krasny prospekt, 101\",\"subtitle\":\"Novosibirsk\",\"latitude\":55.059,\"longitude\":82.913}");
        Activity main = Launcher.launch(intent);
        assertEquals(MainActivity.class, main.getClass());
        assertTrue(Launcher.waitFor(() -> Launcher.visibleTexts(main).contains("Order")));
        Launcher.tap(main, "Order");
        List<String> texts = Launcher.visibleTexts(main);
        // The first visible text on the order form is the departure field, so it must hold the
        // title passed in the extra.
        assertEquals(texts.toString(), "Krasny prospekt, 101", texts.get(0));
    }
}
