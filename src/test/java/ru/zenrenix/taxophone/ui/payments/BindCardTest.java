/*
 * Drives one card through its whole life on the payment-methods screen: binding with the
 * confirmation code, picking it to pay with, and removing it, against stub servers started per
 * test. Binding is checked on the second authorization request, whose attributes carry the typed
 * card data, reformatted expiry and phone. Picking is checked in the PaymentManager singleton, and
 * removal through the DELETE request the stub recorded, a toast and the row's absence. row and
 * find locate a payment list row by its title text and require that exactly one matches; editText
 * finds the dialog's input.
 */
package ru.zenrenix.taxophone.ui.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import app.payments.PaymentManager;
import cards.PaymentCardView;
import ru.zenrenix.taxophone.Launcher;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.AddCardActivity;
import ru.zenrenix.taxophone.view.activities.PaymentOptionsActivity;
import stubs.server.StubServers;

/**
 * A rider binds a card from the payment methods (the gateway's code confirms it), picks it to pay
 * with, and removes it.
 */
@RunWith(RobolectricTestRunner.class)
public class BindCardTest {
    private StubServers servers;

    @Before
    public void startServers() {
        servers = Launcher.startServers();
    }

    @After
    public void stopServers() {
        servers.stop();
    }

    @Test
    public void bindPickAndRemoveCard() throws Exception {
        // Signs up; the main screen returned is used to start payment methods.
        Activity shown = Launcher.signUp(servers, "+79130000002", "Olga");
        // The menu's "Payment methods" item opens the screen so (MenuActivity.openPaymentOptions).
        PaymentOptionsActivity.start(shown);
        shown = Launcher.follow();
        assertEquals(PaymentOptionsActivity.class, shown.getClass());

        // The card list must load before the Add card row can be found.
        Launcher.awaitCall(servers, "GET getCardsRequest", 1);
        // row fails unless exactly one shown row carries the title.
        row(shown, "Add card").performClick();
        Launcher.awaitCall(servers, "POST getAuthorizationRequest", 1);
        shown = Launcher.follow();
        assertEquals(AddCardActivity.class, shown.getClass());
        ((EditText) shown.findViewById(R.id.add_card_number_edit)).setText("4111111111111111");
        ((EditText) shown.findViewById(R.id.add_card_owner_edit)).setText("OLGA PETROVA");
        ((EditText) shown.findViewById(R.id.add_card_expiration_edit)).setText("1230");
        ((EditText) shown.findViewById(R.id.add_card_cvv_edit)).setText("123");
        shown.findViewById(R.id.add_card_button).performClick();
        Launcher.awaitCall(servers, "POST getAuthorizationRequest", 2);
        shown = Launcher.follow();
        // Index 1 is the second authorization request, the one sent after submit; the first is
        // sent when the add-card screen opens.
        JsonObject binding = servers.received("POST getAuthorizationRequest").get(1).getAsJsonObject("body")
                .getAsJsonObject("data").getAsJsonObject("attributes");
        assertEquals("4111111111111111", binding.get("card_number").getAsString());
        assertEquals("OLGA PETROVA", binding.get("card_holder").getAsString());
        // The typed "1230" reaches the server as "12/30".
        assertEquals("12/30", binding.get("card_expiry").getAsString());
        // The phone reaches the server without its leading plus.
        assertEquals("79130000002", binding.get("phone").getAsString());
        assertFalse(binding.toString(), binding.has("email") && binding.get("email").getAsString().equals("Olga")); // an email, not the name

        Dialog codeDialog = Launcher.shownDialog();
        editText(codeDialog.getWindow().getDecorView()).setText(servers.lastCardCode());
        ((AlertDialog) codeDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The finishing request must arrive before the screen returns to payment methods.
        Launcher.awaitCall(servers, "POST getFinishAuthorizeCardRequest", 1);
        shown = Launcher.follow();
        assertEquals(PaymentOptionsActivity.class, shown.getClass());
        // The new card appears under its masked title; the row is kept for the select and remove
        // taps.
        View card = row(shown, "VISA *1111");

        card.performClick();
        // Runs the tasks the tap posted before the selection is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The card is the only one bound, so index 0 holds the id that is both selected and later
        // deleted.
        String cardId = PaymentManager.getInstance().getCardList().get(0).getId();
        assertTrue(PaymentManager.getInstance().getPaymentOptions().isSelectedCard(cardId));

        card.findViewById(R.id.payment_card_remove).performClick();
        // Lets the remove tap show its confirmation dialog before the positive button is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) Launcher.shownDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Launcher.awaitCall(servers, "DELETE cards/" + cardId, 1);
        // Polls at most 400 times with a 50 ms sleep, about 20 s, running the looper each round
        // until a toast appears.
        for (int i = 0; i < 400 && ShadowToast.getTextOfLatestToast() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(shown.getString(R.string.activity_delete_card_success), ShadowToast.getTextOfLatestToast());
        // The row is gone from the list, not just deselected.
        assertFalse(Launcher.visibleTexts(shown).contains("VISA *1111"));
    }

    /**
     * Returns the first EditText in tree order, or null if there is none.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The payment list's row with the title. */
    private static View row(Activity activity, String title) {
        // Every match is collected, not just the first, so the count can be asserted.
        List<View> rows = new java.util.ArrayList<>();
        find(activity.getWindow().getDecorView(), title, rows);
        // Exactly one row must match; on failure the screen's visible texts are printed.
        assertEquals(Launcher.visibleTexts(activity).toString(), 1, rows.size());
        return rows.get(0);
    }

    /**
     * A matching row is added without its children being searched; any other ViewGroup, including
     * a PaymentCardView with another title or a hidden one, has all its children searched.
     */
    private static void find(View view, String title, List<View> rows) {
        if (view instanceof PaymentCardView && view.isShown()
                && title.equals(((android.widget.TextView) view.findViewById(R.id.payment_card_title)).getText().toString())) {
            rows.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), title, rows);
            }
        }
    }
}
