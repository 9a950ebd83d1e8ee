/*
 * Binds a card, tops up the balance from it, and checks the balance the reopened top-up screen
 * shows, all against stub servers created per test. bindCard walks through the add-card screen and
 * the code dialog and ends back on the same payment-methods activity. The top-up amount is read
 * from the request the stub recorded, and the new balance comes from reopening the screen. The
 * three recursive helpers search the view tree depth-first and return the first match: visible by
 * id and shown, text by exact shown text, and editText as the first EditText found.
 */
package ru.zenrenix.taxophone.ui.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import app.payments.PaymentManager;
import cards.PaymentCardView;
import ru.zenrenix.taxophone.Launcher;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.ui.funds_filling.FundsFillingActivity;
import ru.zenrenix.taxophone.view.activities.AddCardActivity;
import ru.zenrenix.taxophone.view.activities.PaymentOptionsActivity;
import stubs.server.StubServers;

/**
 * A rider binds a card, tops the balance up from it on the funds filling screen, and the payment
 * methods show the new balance.
 */
@RunWith(RobolectricTestRunner.class)
public class BalanceTopUpTest {
    /**
     * The rider's phone number for sign-up.
     */
    private static final String PHONE = "+79130000061";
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
    public void topUpFromBoundCard() throws Exception {
        Activity main = Launcher.signUp(servers, PHONE, "Pavel");
        // The menu item only starts the screen after delayed looper tasks, hence the 200 ms idle
        // that follows.
        main.findViewById(R.id.nav_item_payment_methods).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Activity payments = Launcher.follow();
        assertEquals(PaymentOptionsActivity.class, payments.getClass());
        bindCard(payments);

        // Set before the top-up tap so that it is in force when the payment request reaches the
        // stub.
        servers.setPaymentsPaid(true);
        // Searched through the whole window for a shown view, so a hidden view with the same id is
        // skipped; the visible texts are printed if none is found.
        View addFunds = visible(payments.getWindow().getDecorView(), R.id.cashless_add_funds);
        assertNotNull(Launcher.visibleTexts(payments).toString(), addFunds);
        addFunds.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Activity screen = Launcher.follow();
        assertEquals(FundsFillingActivity.class, screen.getClass());
        assertTrue(Launcher.waitFor(() -> Launcher.visibleTexts(screen).contains("VISA *1111")));
        // The balance before the top-up, so the later "500 ₽" can only come from this payment.
        assertTrue(Launcher.visibleTexts(screen).contains("0 ₽"));
        ((EditText) screen.findViewById(R.id.bonus_selected_value)).setText("500");
        screen.findViewById(R.id.action_button).performClick();
        // The card just bound is the only card, so index 0 is it; its id builds the endpoint path
        // the stub records.
        String cardId = PaymentManager.getInstance().getCardList().get(0).getId();
        // Exactly one request must arrive; a second tap or retry would fail this wait.
        assertTrue(Launcher.waitFor(() -> servers.received("POST cards/" + cardId + "/payments/balance").size() == 1));
        assertTrue(Launcher.waitFor(() -> screen.getString(R.string.transfer_confirmed_bnt_text)
                .equals(((TextView) screen.findViewById(R.id.action_button)).getText().toString())));
        // The typed "500" reaches the server as the decimal string "500.0" inside the JSON body's
        // data.attributes.
        assertEquals("500.0", servers.received("POST cards/" + cardId + "/payments/balance").get(0).getAsJsonObject("body")
                .getAsJsonObject("data").getAsJsonObject("attributes").get("amount").getAsString());
        assertTrue(Launcher.visibleTexts(screen).contains(screen.getString(R.string.transfer_confirmed_msg)));
        // The same action button, now showing its confirmed text, leaves the screen; it must lead
        // back to payment methods.
        screen.findViewById(R.id.action_button).performClick();
        Activity back = Launcher.follow();
        assertEquals(PaymentOptionsActivity.class, back.getClass());

        // The screen opened again shows the balance the taxi server now reports.
        visible(back.getWindow().getDecorView(), R.id.cashless_add_funds).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Activity again = Launcher.follow();
        assertEquals(FundsFillingActivity.class, again.getClass());
        // Waited for, since the balance arrives only after the screen loads it from the server.
        assertTrue(Launcher.visibleTexts(again).toString(), Launcher.waitFor(() -> Launcher.visibleTexts(again).contains("500 ₽")));
    }

    /** Binds a VISA card from the payment methods the way BindCardTest does. */
    private void bindCard(Activity payments) throws Exception {
        // The card list must have loaded once before the Add card row exists to be found.
        Launcher.awaitCall(servers, "GET getCardsRequest", 1);
        // The match is the row's label, so parents are climbed until the PaymentCardView that
        // handles the tap.
        View add = text(payments.getWindow().getDecorView(), "Add card");
        while (!(add instanceof PaymentCardView))
            add = (View) add.getParent();
        add.performClick();
        // Opening the add-card screen sends the first authorization request; the second one comes
        // after submit.
        Launcher.awaitCall(servers, "POST getAuthorizationRequest", 1);
        Activity shown = Launcher.follow();
        assertEquals(AddCardActivity.class, shown.getClass());
        ((EditText) shown.findViewById(R.id.add_card_number_edit)).setText("4111111111111111");
        ((EditText) shown.findViewById(R.id.add_card_owner_edit)).setText("PAVEL ORLOV");
        ((EditText) shown.findViewById(R.id.add_card_expiration_edit)).setText("1230");
        ((EditText) shown.findViewById(R.id.add_card_cvv_edit)).setText("123");
        shown.findViewById(R.id.add_card_button).performClick();
        // The second authorization request carries the typed card data and brings up the code
        // dialog.
        Launcher.awaitCall(servers, "POST getAuthorizationRequest", 2);
        Launcher.follow();
        Dialog codeDialog = Launcher.shownDialog();
        // The dialog's only input gets the code the stub issued for this card.
        editText(codeDialog.getWindow().getDecorView()).setText(servers.lastCardCode());
        ((AlertDialog) codeDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Launcher.awaitCall(servers, "POST getFinishAuthorizeCardRequest", 1);
        // Confirming returns to the same payment-methods instance, not a new one.
        assertEquals(payments, Launcher.follow());
        assertTrue(Launcher.waitFor(() -> Launcher.visibleTexts(payments).contains("VISA *1111")));
    }

    /**
     * Pre-order search: the node itself is tested before its children. isShown is false if any
     * ancestor is hidden, so a view inside a hidden branch never matches.
     */
    private static View visible(View view, int id) {
        if (view.getId() == id && view.isShown())
            return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = visible(((ViewGroup) view).getChildAt(i), id);
            if (found != null)
                return found;
        }
        return null;
    }

    /**
     * Needs an exact match of the whole text, so "Add card" does not match a label such as "Add
     * card now".
     */
    private static View text(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString()))
            return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = text(((ViewGroup) view).getChildAt(i), text);
            if (found != null)
                return found;
        }
        return null;
    }

    /**
     * Returns the first EditText in tree order, or null; the code dialog has a single input.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText)
            return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null)
                return found;
        }
        return null;
    }
}
