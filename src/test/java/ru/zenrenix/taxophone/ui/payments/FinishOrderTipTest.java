package ru.zenrenix.taxophone.ui.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RatingBar;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

import app.payments.PaymentManager;
import data.DataManager;
import ru.zenrenix.taxophone.Launcher;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.payment_provider.models.BankCard;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForGate;
import ru.zenrenix.taxophone.view.activities.FinishOrderActivity;
import ru.zenrenix.taxophone.view.activities.OrdersHistoryActivity;
import ru.zenrenix.taxophone.view.view.main_menu.LinkToOtherOptionView;
import stubs.server.StubServers;

/**
 * After the trip the rider tips the driver by a bound card on the finish screen (the gateway
 * declines it first, then takes it) and rates the trip; the server stores the rating.
 */
@RunWith(RobolectricTestRunner.class)
public class FinishOrderTipTest {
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
    public void tipAndRateTheTrip() throws Exception {
        Activity shown = Launcher.signUp(servers, "+79130000004", "Irina");
        // The card form's two steps (AddCardActivity): the card, then the code the bank sent.
        CardForGate card = (CardForGate) PaymentManager.getInstance()
                .checkCard(new CardForGate("5555555555554444", "IRINA", "12/30", "321")).blockingGet();
        BankCard bound = PaymentManager.getInstance().addCard(card, servers.lastCardCode()).blockingGet();
        Launcher.orderBetweenHouses("Krasny prospekt");
        long id = servers.orderIds().get(0);
        while (!"finished".equals(servers.order(id).get("state").getAsString())) {
            servers.advanceOrder(id);
        }
        // The ride screen opens the finish screen so once it sees the trip finished.
        PaymentManager.getInstance().clearPayment();
        FinishOrderActivity.startWithoutState(shown);
        shown = Launcher.follow();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100)); // the screen settles a second after it shows
        Launcher.follow();
        assertEquals(FinishOrderActivity.class, shown.getClass());

        // The gateway declines the tip: the form closes and the link offers the tip again.
        String tips = "POST cards/" + bound.getId() + "/payments/tips";
        tip(shown, "100 ₽", "MASTERCARD *4444", tips, 1);
        JsonObject attributes = servers.received(tips).get(0).getAsJsonObject("body").getAsJsonObject("data")
                .getAsJsonObject("attributes");
        assertEquals(String.valueOf(id), attributes.get("order_id").getAsString());
        assertEquals("100.0", attributes.get("amount").getAsString());
        assertFalse(shown.findViewById(R.id.finish_order_award_view).isShown());
        assertTrue(Launcher.visibleTexts(shown).contains("Tip the driver"));

        // Once the gateway pays, the tip goes through and the form thanks the rider.
        servers.setPaymentsPaid(true);
        tip(shown, "100 ₽", "MASTERCARD *4444", tips, 2);
        assertTrue(Launcher.visibleTexts(shown).contains("Thank you! The tip has been paid."));
        shown.findViewById(R.id.finish_order_comment_and_button).performClick(); // back to the rating
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(Launcher.visibleTexts(shown).contains("100 ₽")); // the link's subtitle: the tip paid

        ((RatingBar) shown.findViewById(R.id.finish_order_rating)).setRating(5);
        shown.findViewById(R.id.finish_order_comment_and_button).performClick();
        Launcher.awaitCall(servers, "feedBackRequest", 1);
        shown = Launcher.follow();
        assertEquals(5, servers.order(id).getAsJsonObject("feedback").get("rating").getAsInt());
        // Rated, the screen opens the trip in the history, where the server counts the tip it was paid.
        assertEquals(OrdersHistoryActivity.class, shown.getClass());
        assertEquals(100, DataManager.getInstance().getSelectedHistoryItem().getHistoryItemDetails().getTip());
    }

    /** Opens the tips form, picks the amount and the card, and pays. */
    private void tip(Activity shown, String amount, String cardTitle, String call, int times) throws InterruptedException {
        ((LinkToOtherOptionView) shown.findViewById(R.id.finish_order_award_link)).getClickable().performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); // the form fades in, then takes the button
        Launcher.follow();
        List<String> texts = Launcher.visibleTexts(shown);
        assertTrue(texts.toString(), texts.contains(amount) && texts.contains(cardTitle));
        View award = shown.findViewById(R.id.finish_order_award_view);
        radio(award, amount).setChecked(true);
        radio(award, cardTitle).setChecked(true);
        shown.findViewById(R.id.finish_order_comment_and_button).performClick();
        Launcher.awaitCall(servers, call, times);
        Launcher.follow();
    }

    private static RadioButton radio(View view, String text) {
        if (view instanceof RadioButton && text.equals(((RadioButton) view).getText().toString())) {
            return (RadioButton) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            RadioButton found = radio(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
