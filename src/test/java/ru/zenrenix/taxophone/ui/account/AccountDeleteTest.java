/*
 * Robolectric test of account deletion from the profile. The rider signs up and orders a trip,
 * then opens the profile from the menu header and, through the top menu and a warning dialog,
 * reaches the delete screen. There the phone check is refused while the trip is on; the test then
 * advances the stub order to "finished", deletes again, checks that the server no longer has the
 * client, and checks that a new launch asks for login. The phone constant is shared by sign-up,
 * the typed confirmation and the server lookup.
 */
package ru.zenrenix.taxophone.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.google.gson.JsonObject;

import ru.zenrenix.taxophone.Launcher;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.ui.account_delete.AccountDeleteActivity;
import ru.zenrenix.taxophone.ui.auth.AuthActivity;
import ru.zenrenix.taxophone.ui.user_info.UserInfoActivity;

import stubs.server.StubServers;

@RunWith(RobolectricTestRunner.class)
public class AccountDeleteTest {
    /**
     * The same number is used to sign up, is typed on the delete screen and is looked up on the
     * server, so all three must match.
     */
    private static final String PHONE = "+79130000004";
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
     * The profile's delete item, its warning and the phone check: refused while a trip is on; once it
     * is over the server forgets the client and the next launch asks to log in.
     */
    @Test
    public void deleteRefusedWithActiveOrderThenDone() throws Exception {
        Launcher.signUp(servers, PHONE, "Pavel");
        // The order is placed before deletion so that the first attempt meets an active trip.
        long id = Launcher.orderBetweenHouses("Krasny prospekt").getOrderId();

        Activity main = Launcher.follow();
        main.findViewById(R.id.menu_header_clickable).performClick();
        // Gives the menu's delayed navigation 200 ms of virtual time before the profile is
        // followed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Activity profile = Launcher.follow();
        assertEquals(UserInfoActivity.class, profile.getClass());
        assertTrue(Launcher.visibleTexts(profile).contains("Pavel"));

        Activity deleting = openDeleteScreen(profile);
        ((EditText) deleting.findViewById(R.id.account_delete_phone)).setText(PHONE);
        deleting.findViewById(R.id.account_delete_button).performClick();
        // The first attempt must fail while the order has not finished; the test waits for the
        // active-order error text and then dismisses its dialog.
        assertTrue(Launcher.waitFor(() -> Launcher.visibleTexts(deleting).contains(deleting.getString(R.string.account_delete_active_order_error_msg))));
        ((AlertDialog) Launcher.shownDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Advances the stub order one state at a time until its state reads "finished"; this loops
        // forever if the server never reaches that state.
        while (!"finished".equals(servers.order(id).get("state").getAsString()))
            servers.advanceOrder(id);
        deleting.findViewById(R.id.account_delete_button).performClick();
        // With the trip over, the same button now produces the success message.
        assertTrue(Launcher.waitFor(() -> Launcher.visibleTexts(deleting).contains(deleting.getString(R.string.account_delete_success_dialog_msg))));
        AtomicReference<JsonObject> client = new AtomicReference<>();
        // After deletion the lookup by phone is expected to leave the reference empty, meaning the
        // server has no client with that number.
        servers.withClient(PHONE, client::set);
        assertNull(client.get());
        ((AlertDialog) Launcher.shownDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // 800 ms of virtual time let the screen react to the dialog's OK and start finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertTrue(deleting.isFinishing());

        // A fresh launch after deletion must start at the login screen, not at the map.
        Activity shown = Launcher.launch();
        assertEquals(AuthActivity.class, shown.getClass());
    }

    /** The top menu's delete item, then the warning's confirm button: the delete screen. */
    private static Activity openDeleteScreen(Activity profile) throws InterruptedException {
        // The delete item does not open the screen directly; a warning dialog comes first, and
        // only its positive button leads to the delete activity.
        profile.findViewById(R.id.top_menu_layout_account_delete).performClick();
        assertTrue(Launcher.waitFor(() -> Launcher.shownDialog() != null));
        ((AlertDialog) Launcher.shownDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Activity shown = Launcher.follow();
        assertEquals(AccountDeleteActivity.class, shown.getClass());
        return shown;
    }
}
