/*
 * Robolectric test of favourite addresses. The rider finds a house by search, names it, renames
 * it, sees it offered by the map's departure search, adds a second favourite on a later visit, and
 * deletes both. After each step the test compares the screen's list with the favourites stored in
 * the stub server's client record. row() and shows() find a list row by searching its views
 * depth-first for a TextView whose text matches exactly, and favourites() reads a deep copy of the
 * server's array.
 */
package ru.zenrenix.taxophone.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.Launcher;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.FavoriteAddressActivity;

import stubs.server.StubServers;

@RunWith(RobolectricTestRunner.class)
public class FavoriteAddressesTest {
    /**
     * Used both to sign up and to look up the client record whose favourites are checked.
     */
    private static final String PHONE = "+79130000003";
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
     * The favourites screen: a house found by the search and tapped in the list the rider sees becomes
     * a named favourite, listed and sent to the server with the profile; it is renamed, offered by the
     * main screen's address search once the rider is back on the map; there another favourite is added,
     * and the delete icons remove both again.
     */
    @Test
    public void favouriteAddedListedRemoved() throws Exception {
        Activity main = Launcher.signUp(servers, PHONE, "Irina");
        main.findViewById(R.id.nav_item_favorites_addresses).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Activity screen = Launcher.follow();
        assertEquals(FavoriteAddressActivity.class, screen.getClass());
        // A new rider starts with no favourites, so the empty-list message is shown.
        assertTrue(Launcher.visibleTexts(screen).contains(screen.getString(R.string.favorite_addr_activity_empty_list_msg)));

        Launcher.tap(screen, "New address");
        ((EditText) screen.findViewById(R.id.address_title_edit_text)).setText("Krasny prospekt 25");
        // The search lists the house as "Krasny prospekt, 25", with a comma, although it was typed
        // as "Krasny prospekt 25"; the tap must use the listed form.
        String title = "Krasny prospekt, 25";
        assertTrue(Launcher.visibleTexts(screen).toString(), Launcher.waitFor(() -> Launcher.visibleTexts(screen).contains(title)));
        Launcher.tap(screen, title);
        ((EditText) screen.findViewById(R.id.favorite_name)).setText("Work");
        screen.findViewById(R.id.add_new_favor_addr).performClick();
        RecyclerView list = screen.findViewById(R.id.favor_addr_recycler);
        // Waits until the row is in the list and the server holds exactly one favourite, since the
        // two updates may arrive in either order.
        assertTrue(Launcher.waitFor(() -> row(list, "Work") != null && favourites().size() == 1));
        assertTrue(Launcher.visibleTexts(screen).contains(title));
        // The server keeps the searched title as the favourite's subtitle and the typed name as
        // its name.
        assertEquals(title, favourites().get(0).getAsJsonObject().get("subtitle").getAsString());
        assertEquals("Work", favourites().get(0).getAsJsonObject().get("name").getAsString());

        // Tapping an existing row opens the same form, and the same add button saves the new name
        // over the old one instead of adding a second entry.
        Launcher.tap(screen, "Work");
        ((EditText) screen.findViewById(R.id.favorite_name)).setText("Office");
        screen.findViewById(R.id.add_new_favor_addr).performClick();
        assertTrue(Launcher.waitFor(() -> row(list, "Office") != null && "Office".equals(favourites().get(0).getAsJsonObject().get("name").getAsString())));

        screen.onBackPressed();
        // Back returns to the same map activity instance, not to a new one.
        assertEquals(main, Launcher.follow());
        Launcher.tap(main, "Order");
        main.findViewById(R.id.departure_address_view).findViewById(R.id.address_clickable_area).performClick();
        // The departure search lists the renamed favourite by its new name.
        assertTrue(Launcher.waitFor(() -> Launcher.visibleTexts(main).contains("Office")));

        main.findViewById(R.id.nav_item_favorites_addresses).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Activity again = Launcher.follow();
        RecyclerView rows = again.findViewById(R.id.favor_addr_recycler);
        // The favourite saved earlier is loaded again when the screen is reopened as a new
        // activity.
        assertTrue(Launcher.waitFor(() -> row(rows, "Office") != null));
        // Another favourite on this visit: the search lists the houses again.
        Launcher.tap(again, "New address");
        ((EditText) again.findViewById(R.id.address_title_edit_text)).setText("Ulitsa Lenina");
        assertTrue(Launcher.waitFor(() -> Launcher.visibleTexts(again).contains("Ulitsa Lenina, 12")));
        Launcher.tap(again, "Ulitsa Lenina, 12");
        ((EditText) again.findViewById(R.id.favorite_name)).setText("Gym");
        again.findViewById(R.id.add_new_favor_addr).performClick();
        // The second favourite brings the server count to 2, which the delete loop then takes back
        // to 0.
        assertTrue(Launcher.waitFor(() -> row(rows, "Gym") != null && favourites().size() == 2));
        for (String name : new String[] {"Office", "Gym"}) {
            row(rows, name).findViewById(R.id.delete_icon).performClick();
            // Each row must be gone before the next one is deleted, so a slow removal does not go
            // unnoticed.
            assertTrue(Launcher.waitFor(() -> row(rows, name) == null));
        }
        assertTrue(Launcher.waitFor(() -> favourites().size() == 0));
        assertTrue(Launcher.visibleTexts(again).contains(again.getString(R.string.favorite_addr_activity_empty_list_msg)));
    }

    private JsonArray favourites() {
        AtomicReference<JsonArray> favourites = new AtomicReference<>();
        // The deep copy is taken inside the callback, so later server changes do not affect a
        // value already returned.
        servers.withClient(PHONE, client -> favourites.set(client.getAsJsonArray("favourites").deepCopy()));
        return favourites.get();
    }

    /** The list's row showing the text, or null. */
    private static View row(RecyclerView list, String text) {
        // Searches only the rows the RecyclerView currently has as children, so a row scrolled out
        // of view is reported as null.
        for (int i = 0; i < list.getChildCount(); i++)
            if (shows(list.getChildAt(i), text))
                return list.getChildAt(i);
        return null;
    }

    /**
     * Depth-first search: true if the view itself is a TextView with exactly this text, or if any
     * descendant matches; other views give false.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
            return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (shows(((ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }
}
