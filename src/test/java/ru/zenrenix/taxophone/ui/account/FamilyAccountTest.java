/*
 * Robolectric test of the family account screen. It first tries an invite with the rider's own
 * phone, which is refused before any request reaches the server. It then invites another member,
 * whose name and phone the server stores, and checks the member list and the notification switch,
 * whose saved value the server keeps and a reopened screen shows. The client() and employees()
 * helpers read a deep copy of the server's client record under the shared PHONE constant, so
 * assertions see a snapshot rather than a live object the server may change.
 */
package ru.zenrenix.taxophone.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import ru.zenrenix.taxophone.Launcher;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.ui.family.FamilyActivity;
import ru.zenrenix.taxophone.view.view.TaxophoneCheckbox;
import stubs.server.StubServers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FamilyAccountTest {
    /**
     * Both the sign-up and the self-invite attempt use this number, which is what makes that
     * invite a self-invite.
     */
    private static final String PHONE = "+79130000063";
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
     * The family screen invites a member by name and phone (not the rider's own): the server keeps the member, and back on
     * the members page the member stands in the list; the notification switch saves the family's
     * options on the server, and the screen opened again shows them.
     */
    @Test
    public void memberInvitedListedOptionsSaved() throws Exception {
        Activity main = Launcher.signUp(servers, PHONE, "Oleg");
        main.findViewById(R.id.nav_item_favorites_family).performClick();
        // 200 ms of virtual time let the menu's delayed navigation open the family screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Activity screen = Launcher.follow();
        assertEquals(FamilyActivity.class, screen.getClass());
        // The invite button's label shows only once the screen has loaded, so the test waits for
        // it before tapping.
        assertTrue(Launcher.waitFor(() -> Launcher.visibleTexts(screen).contains(screen.getString(R.string.family_payments_invite_button))));

        screen.findViewById(R.id.inviteFamilyMemberButton).performClick();
        // Idles so that the invite form is shown before its title and hint are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Launcher.visibleTexts(screen).contains(screen.getString(R.string.family_members_invite_title)));
        assertEquals("Name", ((TextInputLayout) screen.findViewById(R.id.familyMemberTitleInput)).getHint().toString());
        ((EditText) screen.findViewById(R.id.familyMemberTitleTextInputLayout)).setText("Anna");
        // The rider's own phone is not invited.
        ((EditText) screen.findViewById(R.id.familyMemberPhoneTextInputLayout)).setText(PHONE);
        screen.findViewById(R.id.inviteFamilyMemberSendButton).performClick();
        // The error string is read from resources, so the check holds in any locale the test runs
        // with.
        String self = screen.getString(R.string.employee_self_invite_error_msg);
        assertTrue(Launcher.waitFor(() -> Launcher.visibleTexts(screen).contains(self)));
        // No employee-change request reached the server, so the self-invite is refused on the
        // client.
        assertEquals(0, servers.received("getChangeEmployeeRequest").size());
        ((EditText) screen.findViewById(R.id.familyMemberPhoneTextInputLayout)).setText("+7 913 000-00-64");
        // The send button must be enabled for the new number before it is tapped.
        assertTrue(screen.findViewById(R.id.inviteFamilyMemberSendButton).isEnabled());
        screen.findViewById(R.id.inviteFamilyMemberSendButton).performClick();
        String sent = screen.getString(R.string.family_member_invite_success);
        // Waits for both the server-side employee and the success message, since either may arrive
        // first.
        assertTrue(Launcher.waitFor(() -> employees().size() == 1 && Launcher.visibleTexts(screen).contains(sent)));
        JsonObject employee = employees().get(0).getAsJsonObject();
        assertEquals("Anna", employee.get("name").getAsString());
        assertEquals("79130000064", employee.get("phone").getAsString());

        // Back from the invite form returns to the members page of the same activity, which must
        // now list the new member.
        screen.findViewById(R.id.top_bar_back_button_image_view).performClick();
        assertTrue(Launcher.waitFor(() -> Launcher.visibleTexts(screen).contains("Anna")));
        // The phone is checked as the digits the server stored, not as it was typed.
        assertTrue(Launcher.readable(screen, "79130000064"));
        assertTrue(Launcher.visibleTexts(screen).contains(screen.getString(R.string.nav_item_favorites_family_msg)));

        screen.findViewById(R.id.familyOrderFinishPush).performClick();
        String changed = screen.getString(R.string.family_account_change_success);
        // The switch's saved value shows up as "giftBonus" set to true in the client record; the
        // has() check guards against the field not being there yet.
        assertTrue(Launcher.waitFor(() -> client().has("giftBonus") && client().get("giftBonus").getAsBoolean() && Launcher.visibleTexts(screen).contains(changed)));
        assertTrue(Launcher.visibleTexts(screen).contains("Anna"));

        screen.findViewById(R.id.top_bar_back_button_image_view).performClick();
        // Back from the family screen leads to the map, from which the menu reopens the family
        // screen as a new activity.
        main = Launcher.follow();
        main.findViewById(R.id.nav_item_favorites_family).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Activity again = Launcher.follow();
        assertEquals(FamilyActivity.class, again.getClass());
        assertTrue(Launcher.waitFor(() -> Launcher.visibleTexts(again).contains("Anna")));
        // The reopened screen must show the switch as on, read back from the server rather than
        // kept from the earlier activity.
        assertTrue(((TaxophoneCheckbox) again.findViewById(R.id.familyOrderFinishPush)).isChecked());
    }

    /**
     * Copies the client record inside the lookup callback, so the returned object no longer
     * follows changes the server makes later.
     */
    private JsonObject client() {
        AtomicReference<JsonObject> client = new AtomicReference<>();
        servers.withClient(PHONE, found -> client.set(found.deepCopy()));
        return client.get();
    }

    private JsonArray employees() {
        // Returns the employees array from a fresh snapshot on each call, so waitFor conditions
        // that call it see current server data.
        return client().getAsJsonArray("employees");
    }
}
