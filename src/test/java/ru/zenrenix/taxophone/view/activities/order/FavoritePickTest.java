/*
 * Checks that a favourite saved from the main screen's address search comes back in that search
 * and, tapped, becomes the departure. The search opens from the departure row and its favourite
 * button leads to the favourites screen. There a found address is named Work and saved, and back
 * on the main screen Work is picked.
 */
package ru.zenrenix.taxophone.view.activities.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import ru.zenrenix.taxophone.Launcher;
import ru.zenrenix.taxophone.R;
import stubs.server.StubServers;

@RunWith(RobolectricTestRunner.class)
public class FavoritePickTest {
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
     * From the main screen's address search, the favourite button opens the favourites screen; the
     * favourite saved there is listed in the search on the way back and picked as the departure.
     */
    @Test
    public void favouriteSavedFromTheSearchIsPicked() throws Exception {
        Activity main = Launcher.signUp(servers, "+79130000072", "Irina");
        assertTrue(Launcher.waitFor(() -> Launcher.visibleTexts(main).contains("Order")));
        Launcher.tap(main, "Order");
        main.findViewById(R.id.departure_address_view).findViewById(R.id.address_clickable_area).performClick();
        assertTrue(Launcher.waitFor(() -> Launcher.visibleTexts(main).contains("Map")));
        // Among views with that id, the first with a width above zero is clicked, so only a
        // laid-out button counts.
        Launcher.first(main.getWindow().getDecorView(), v -> v.getId() == R.id.add_favorite_address_btn && v.getWidth() > 0).performClick();
        Activity screen = Launcher.follow();
        Launcher.tap(screen, "New address");
        ((EditText) screen.findViewById(R.id.address_title_edit_text)).setText("Krasny prospekt 25");
        // The suggestion for the typed title must show before it can be tapped.
        assertTrue(Launcher.waitFor(() -> Launcher.visibleTexts(screen).contains("Krasny prospekt, 25")));
        Launcher.tap(screen, "Krasny prospekt, 25");
        ((EditText) screen.findViewById(R.id.favorite_name)).setText("Work");
        screen.findViewById(R.id.add_new_favor_addr).performClick();
        assertTrue(Launcher.waitFor(() -> Launcher.visibleTexts(screen).containsAll(List.of("Work", "Favourite addresses"))));
        screen.onBackPressed();
        // Back from the favourites screen returns to the very same main activity instance.
        assertEquals(main, Launcher.follow());

        assertTrue(Launcher.waitFor(() -> Launcher.visibleTexts(main).contains("Work")));
        Launcher.tap(main, "Work");
        assertTrue(Launcher.waitFor(() -> Launcher.visibleTexts(main).contains("Economy")));
        List<String> shown = Launcher.visibleTexts(main);
        // Picking Work closes the search: its Map tab is gone and the tariffs show again.
        assertTrue(shown.toString(), shown.contains("Work") && !shown.contains("Map"));
    }
}
