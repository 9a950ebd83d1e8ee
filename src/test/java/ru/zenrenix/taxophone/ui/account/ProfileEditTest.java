/*
 * Robolectric test with native graphics for renaming the rider from the profile. It first checks
 * the drawer's layout: the header text ends above the first menu item, and that item's icon stays
 * inside its left padding. The menu header then opens the profile, which shows the name and
 * balance within the window. Tapping the profile opens the auth screen for editing; after save,
 * the server's client record and the profile both show the new name, and so does a profile opened
 * again later. openProfile holds the shared click, idle and follow steps.
 */
package ru.zenrenix.taxophone.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import ru.zenrenix.taxophone.Launcher;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.ui.auth.AuthActivity;
import ru.zenrenix.taxophone.ui.user_info.UserInfoActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;

import stubs.server.StubServers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileEditTest {
    /**
     * Used both to sign up and to read the stored name back from the server.
     */
    private static final String PHONE = "+79130000012";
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
     * Later on the rider opens the profile from the menu's header, taps it to edit, changes the name and
     * saves: the server stores it, and the profile shows it, then and when opened again.
     */
    @Test
    public void renameFromTheProfile() throws Exception {
        Activity main = Launcher.signUp(servers, PHONE, "Olga");
        // The drawer's header ends above its first item, and the item's icon stands before its label.
        TextView bonus = main.findViewById(R.id.menu_header_user_bonus);
        TextView history = main.findViewById(R.id.nav_item_orders_history);
        int[] header = new int[2];
        int[] item = new int[2];
        bonus.getLocationOnScreen(header);
        history.getLocationOnScreen(item);
        // Takes the header text's top on screen plus its height as its bottom, and requires it to
        // be at or above the first item's top; for example, a top of 300 and a height of 40 need
        // the item to start at 340 or lower.
        assertTrue(bonus.getVisibility() == View.VISIBLE && header[1] + bonus.getHeight() <= item[1]);
        // Index 0 is the left compound drawable; its right bound must not pass the left compound
        // padding, so the icon does not overlap the label.
        assertTrue(history.getCompoundDrawables()[0].getBounds().right <= history.getCompoundPaddingLeft());
        Activity profile = openProfile(main);
        assertTrue(Launcher.visibleTexts(profile).toString(), Launcher.visibleTexts(profile).containsAll(List.of("Profile", "Olga", "100 ₽")));
        // The name is laid out on the screen, under the top bar.
        View shownName = Launcher.first(profile.getWindow().getDecorView(), v -> v instanceof TextView && "Olga".contentEquals(((TextView) v).getText()));
        int[] at = new int[2];
        shownName.getLocationOnScreen(at);
        // The name's top must be below the window's top edge and its bottom within the decor
        // view's height, so the text is actually on screen.
        assertTrue(at[1] > 0 && at[1] + shownName.getHeight() <= profile.getWindow().getDecorView().getHeight());

        // The profile's rounded background is the tap target that opens editing.
        profile.findViewById(R.id.rounded_corners_background).performClick();
        Activity editing = Launcher.follow();
        // Editing reuses the auth activity, with the name field filled in from the profile.
        assertEquals(AuthActivity.class, editing.getClass());
        EditText name = editing.findViewById(R.id.auth_name);
        assertTrue(name.isShown());
        assertEquals("Olga", name.getText().toString());
        name.setText("Olga Smirnova");
        editing.findViewById(R.id.auth_submit).performClick();
        // Idles the looper every 50 ms until the editing screen finishes after save, giving up
        // after 10 s of real time.
        for (long end = System.currentTimeMillis() + 10000; !editing.isFinishing() && System.currentTimeMillis() < end; Thread.sleep(50))
            shadowOf(Looper.getMainLooper()).idle();
        assertEquals(UserInfoActivity.class, Launcher.follow().getClass());
        AtomicReference<String> stored = new AtomicReference<>();
        // Reads the name from the server's client record to confirm the change was saved there and
        // not only on screen.
        servers.withClient(PHONE, client -> stored.set(client.get("name").getAsString()));
        assertEquals("Olga Smirnova", stored.get());
        // The profile activity opened before editing must show the new name once editing has
        // finished.
        assertTrue(Launcher.visibleTexts(profile).toString(), Launcher.visibleTexts(profile).contains("Olga Smirnova"));

        profile.findViewById(R.id.top_bar_back_button_image_view).performClick();
        assertEquals(MainActivity.class, Launcher.follow().getClass());
        // A profile opened again from the map must load the new name too.
        Activity again = openProfile(main);
        assertTrue(Launcher.visibleTexts(again).toString(), Launcher.visibleTexts(again).contains("Olga Smirnova"));
    }

    /** The menu's header opens the profile (after the drawer starts closing). */
    private static Activity openProfile(Activity main) throws InterruptedException {
        main.findViewById(R.id.menu_header_clickable).performClick();
        // 200 ms of virtual time let the menu's delayed navigation to the profile run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Activity profile = Launcher.follow();
        assertEquals(UserInfoActivity.class, profile.getClass());
        return profile;
    }
}
