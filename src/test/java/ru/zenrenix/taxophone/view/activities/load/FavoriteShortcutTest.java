/*
 * Checks that saving a favourite address creates a launcher shortcut and that the shortcut opens
 * the main screen with that address as the destination. The test saves "Home" through the
 * favourites screen and reads the single dynamic shortcut from ShortcutManager. It then starts the
 * shortcut's intent twice. The first start skips past the news; the second accepts the policy
 * change and checks the destination in the latest price request sent to the server.
 */
package ru.zenrenix.taxophone.view.activities.load;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.widget.EditText;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import ru.zenrenix.taxophone.Launcher;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.ui.news.NewsActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.PrivacyVersionUpdatedActivity;
import stubs.server.StubServers;

@RunWith(RobolectricTestRunner.class)
public class FavoriteShortcutTest {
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
     * A saved favourite becomes a launcher shortcut; started as the launcher starts it, the app
     * opens the main screen with the favourite as the order's destination, also at the next launch,
     * after the favourites were read back from the server, with its street as the title.
     */
    @Test
    public void favouriteShortcutOpensTheMainScreenWithItsDestination() throws Exception {
        Activity main = Launcher.signUp(servers, "+79130000078", "Vera");
        main.findViewById(R.id.nav_item_favorites_addresses).performClick();
        // The condition never holds, so this just waits 300 ms for the favourites screen to open.
        Launcher.waitFor(() -> false, 300);
        Activity screen = Launcher.follow();
        Launcher.tap(screen, "New address");
        ((EditText) screen.findViewById(R.id.address_title_edit_text)).setText("Ulitsa Lenina 12");
        assertTrue(Launcher.waitFor(() -> Launcher.visibleTexts(screen).contains("Ulitsa Lenina, 12")));
        Launcher.tap(screen, "Ulitsa Lenina, 12");
        ((EditText) screen.findViewById(R.id.favorite_name)).setText("Home");
        screen.findViewById(R.id.add_new_favor_addr).performClick();

        ShortcutManager shortcuts = screen.getSystemService(ShortcutManager.class);
        // Saving adds the shortcut after the save completes, so the test waits until exactly one
        // dynamic shortcut exists.
        assertTrue(Launcher.waitFor(() -> shortcuts.getDynamicShortcuts().size() == 1));
        ShortcutInfo shortcut = shortcuts.getDynamicShortcuts().get(0);
        // The shortcut is labelled with the favourite's name, not its street.
        assertEquals("Home", shortcut.getShortLabel().toString());

        Activity launched = Launcher.open(shortcut.getIntent());
        // The first launch after sign-up shows the news once; the rider closes it.
        if (launched instanceof NewsActivity) {
            launched.onBackPressed();
            launched = Launcher.follow();
        }
        Activity shown = launched;
        assertEquals(MainActivity.class, shown.getClass());
        assertTrue(Launcher.waitFor(() -> Launcher.visibleTexts(shown).contains("Order")));
        Launcher.tap(shown, "Order");
        List<String> texts = Launcher.visibleTexts(shown);
        // On this first launch the form shows the favourite under its name "Home".
        assertTrue(texts.toString(), texts.contains("Home"));

        // The next launch shows the privacy policy's change once; the rider accepts it.
        int priced = servers.received("calcOrderCostRequest").size();
        Activity next = Launcher.open(shortcut.getIntent());
        if (next instanceof PrivacyVersionUpdatedActivity) {
            Launcher.tap(next, "Accept");
            next = Launcher.follow();
        }
        Activity again = next;
        assertTrue(Launcher.waitFor(() -> Launcher.visibleTexts(again).contains("Order")));
        Launcher.tap(again, "Order");
        assertTrue(Launcher.waitFor(() -> servers.received("calcOrderCostRequest").size() > priced));
        List<JsonObject> calcs = servers.received("calcOrderCostRequest");
        // The most recent price request sent to the server; index 1 of its address list is the
        // destination. Its title must be the street, since the favourites were read back from the
        // server.
        JsonObject destination = calcs.get(calcs.size() - 1).getAsJsonObject("body").getAsJsonArray("addresses").get(1).getAsJsonObject();
        assertEquals(destination.toString(), "Ulitsa Lenina, 12", destination.get("title").getAsString());
    }
}
