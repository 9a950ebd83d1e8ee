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
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import address.Address;
import addresslist.ListItem;

import ru.zenrenix.taxophone.Launcher;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.FavoriteAddressActivity;
import ru.zenrenix.taxophone.view.adapters.AddressSuggestionAdapter;

import stubs.server.StubServers;

@RunWith(RobolectricTestRunner.class)
public class FavoriteAddressesTest {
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
     * The favourites screen: a house found by the search becomes a named favourite, listed and sent
     * to the server with the profile; its delete icon removes it there again.
     */
    @Test
    public void favouriteAddedListedRemoved() throws Exception {
        Activity main = Launcher.signUp(servers, PHONE, "Irina");
        main.findViewById(R.id.nav_item_favorites_addresses).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Activity screen = Launcher.follow();
        assertEquals(FavoriteAddressActivity.class, screen.getClass());
        assertTrue(Launcher.visibleTexts(screen).contains(screen.getString(R.string.favorite_addr_activity_empty_list_msg)));

        screen.findViewById(R.id.add_new_favor_addr).performClick();
        ((EditText) screen.findViewById(R.id.address_title_edit_text)).setText("Krasny prospekt");
        RecyclerView suggestions = screen.findViewById(R.id.suggested_addresses_recycler_view);
        assertTrue(Launcher.waitFor(() -> suggestions.getAdapter() != null && suggestions.getAdapter().getItemCount() > 1));
        List<ListItem> items = ((AddressSuggestionAdapter) suggestions.getAdapter()).getAddresses();
        int index = 0;
        while (items.get(index).getAddress().getType() != Address.AddressType.HOUSE)
            index++;
        suggestions.scrollToPosition(index);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        View house = suggestions.getLayoutManager().findViewByPosition(index);
        assertEquals(items.get(index).getTitle(), ((TextView) house.findViewById(R.id.address_title)).getText().toString());
        house.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) screen.findViewById(R.id.favorite_name)).setText("Work");
        screen.findViewById(R.id.add_new_favor_addr).performClick();
        RecyclerView list = screen.findViewById(R.id.favor_addr_recycler);
        assertTrue(Launcher.waitFor(() -> row(list, "Work") != null && favourites().size() == 1));
        String title = items.get(index).getTitle();
        assertTrue(Launcher.visibleTexts(screen).contains(title));
        assertEquals(title, favourites().get(0).getAsJsonObject().get("title").getAsString());
        assertEquals("Work", favourites().get(0).getAsJsonObject().get("name").getAsString());

        row(list, "Work").findViewById(R.id.delete_icon).performClick();
        assertTrue(Launcher.waitFor(() -> row(list, "Work") == null && favourites().size() == 0));
        assertTrue(Launcher.visibleTexts(screen).contains(screen.getString(R.string.favorite_addr_activity_empty_list_msg)));
    }

    private JsonArray favourites() {
        AtomicReference<JsonArray> favourites = new AtomicReference<>();
        servers.withClient(PHONE, client -> favourites.set(client.getAsJsonArray("favourites").deepCopy()));
        return favourites.get();
    }

    /** The list's row showing the text, or null. */
    private static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (shows(list.getChildAt(i), text))
                return list.getChildAt(i);
        return null;
    }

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
