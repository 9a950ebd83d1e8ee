package ru.zenrenix.taxophone.ui.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import app.payments.PaymentManager;
import cards.PaymentCardView;
import ru.zenrenix.taxophone.Launcher;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.payment_provider.models.BankCard;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForGate;
import ru.zenrenix.taxophone.ui.news.NewsActivity;
import ru.zenrenix.taxophone.ui.sharing.SharingActivity;
import ru.zenrenix.taxophone.view.activities.FinishOrderActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.OrdersHistoryActivity;
import ru.zenrenix.taxophone.view.view.FooterButtonView;
import stubs.server.StubServers;

/**
 * A rider who ordered with a bound card, after a first trip paid in cash, pays for the finished
 * trip on the finish screen: the gateway declines the card first, then takes it, and the taxi
 * server records the card payment; the invite screen and then the app's rating, both due by then, follow.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderCardPaymentTest {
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
    public void payTheTripByCard() throws Exception {
        Activity shown = Launcher.signUp(servers, "+79130000006", "Marina");
        // The card form's two steps (AddCardActivity), then the card picked in the payment methods.
        CardForGate card = (CardForGate) PaymentManager.getInstance()
                .checkCard(new CardForGate("5555555555554444", "MARINA", "12/30", "321")).blockingGet();
        BankCard bound = PaymentManager.getInstance().addCard(card, servers.lastCardCode()).blockingGet();

        // A first trip paid in cash: the order screen follows it to the finish screen, where the rider rates it, opens
        // its details with Done and leaves with Back, which closes the app; the account is sent once, for that trip.
        assertTrue(Launcher.orderBetweenHouses("Krasny prospekt").isSuccess());
        long first = servers.orderIds().get(0);
        shown = Launcher.rideToFinish(servers, first, shown);
        assertEquals(FinishOrderActivity.class, shown.getClass());
        Launcher.waitFor(() -> false, 1100); // the screen settles a second after it shows
        View stars = shown.findViewById(R.id.finish_order_rating);
        Launcher.drag(stars, stars.getWidth() - 2, stars.getHeight() / 2f, stars.getWidth() - 2, stars.getHeight() / 2f);
        Launcher.tap(shown, "Done");
        shown = Launcher.follow();
        assertEquals(OrdersHistoryActivity.class, shown.getClass());
        shown.onBackPressed();
        shown = Launcher.follow();
        assertEquals(FinishOrderActivity.class, shown.getClass());
        shown.onBackPressed();
        shown = Launcher.follow();
        assertEquals(List.of(first), servers.received("setOrderPaymentDetailsRequest").stream()
                .map(call -> call.getAsJsonObject("body").get("order_id").getAsLong()).collect(Collectors.toList()));
        assertTrue(shown.isFinishing());
        shown = Launcher.launch();
        if (shown instanceof NewsActivity) {
            shown.onBackPressed();
            shown = Launcher.follow();
        }
        assertEquals(MainActivity.class, shown.getClass());
        // Three launches more, the first of them showing the changed privacy policy: from the fifth, sharing and the
        // app's rating are due.
        Launcher.launch().findViewById(R.id.accept_button).performClick();
        Launcher.follow();
        Launcher.launch();
        shown = Launcher.launch();
        assertEquals(MainActivity.class, shown.getClass());

        // The next trip is by card.
        PaymentManager.getInstance().getPaymentOptions().selectCard(bound.getId());
        Launcher.orderBetweenHouses("Krasny prospekt");
        long id = servers.orderIds().get(1);
        // The ride screen follows the trip until it ends priced and waits for the card payment, then opens the finish screen.
        shown = Launcher.rideToFinish(servers, id, shown);
        double cost = servers.order(id).getAsJsonObject("orderCost").get("cardSum").getAsDouble();
        for (int i = 0; i < 400 && Launcher.shownDialog() != null; i++) { // "Loading cards…"
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(FinishOrderActivity.class, shown.getClass());
        List<String> texts = Launcher.visibleTexts(shown);
        assertTrue(texts.toString(), texts.contains("MASTERCARD *4444") && texts.contains("Pay"));

        // The rider picks the card; the taxi server hears of it before the final account.
        cardRow(shown.getWindow().getDecorView()).performClick();
        Launcher.awaitCall(servers, "setOrderPaymentDetailsRequest", 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600)); // the list refreshes half a second later

        // The gateway declines the card: the screen says so and offers to pay again.
        String payment = "POST cards/" + bound.getId() + "/payments/order";
        pay(shown, payment, 1, "The payment failed.");
        assertEquals(String.valueOf(id), servers.received(payment).get(0).getAsJsonObject("body").getAsJsonObject("data")
                .getAsJsonObject("attributes").get("order_id").getAsString());
        assertTrue(Launcher.visibleTexts(shown).contains("Pay"));
        assertEquals("calc_completed", servers.order(id).get("state").getAsString());

        // Once the gateway pays, the app closes the payment with the taxi server and asks for the rating.
        servers.setPaymentsPaid(true);
        pay(shown, payment, 2, "Payment complete.");
        Launcher.awaitCall(servers, "setOrderPaymentDetailsRequest", 3);
        JsonObject details = servers.received("setOrderPaymentDetailsRequest").get(2).getAsJsonObject("body");
        assertTrue(details.get("is_final").getAsBoolean());
        assertFalse(details.get("client_use_bonus").getAsBoolean());
        assertEquals(cost, details.get("bank_card_sum").getAsDouble(), 0.001);
        assertEquals(0.0, details.get("cash_sum").getAsDouble(), 0.001);
        assertEquals("card", details.getAsJsonObject("auto_payment").get("pay_system").getAsString());
        shown = Launcher.follow();
        assertEquals(FinishOrderActivity.class, shown.getClass());
        assertTrue(shown.findViewById(R.id.finish_order_rating).isShown());
        assertFalse(Launcher.visibleTexts(shown).contains("Pay"));
        JsonObject order = servers.order(id);
        assertEquals("finished", order.get("state").getAsString());
        assertEquals(cost, order.get("paidAmount").getAsDouble(), 0.001);

        // The invite screen opens; once the rider closes it, the finish screen asks for the app's rating.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        shown = Launcher.follow();
        assertEquals(SharingActivity.class, shown.getClass());
        shown.findViewById(R.id.close_screen_img).performClick();
        shown = Launcher.follow();
        assertEquals(FinishOrderActivity.class, shown.getClass());
        assertTrue(Launcher.visibleTexts(shown).toString(), Launcher.visibleTexts(shown).contains("Do you like the app?"));
    }

    /** Presses the pay button and waits for the gateway's charge and the toast that tells its outcome. */
    private void pay(Activity shown, String call, int times, String toast) throws InterruptedException {
        ShadowToast.reset();
        View pay = button(shown.getWindow().getDecorView(), "Pay");
        for (int i = 0; i < 400 && !pay.performClick(); i++) { // the button waits while the client data loads
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        Launcher.awaitCall(servers, call, times);
        for (int i = 0; i < 400 && !toast.equals(ShadowToast.getTextOfLatestToast()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    private static View cardRow(View view) {
        return find(view, v -> v instanceof PaymentCardView
                && "MASTERCARD *4444".equals(((TextView) v.findViewById(R.id.payment_card_title)).getText().toString()));
    }

    private static View button(View view, String text) {
        return find(view, v -> v instanceof FooterButtonView
                && find(v, t -> t instanceof TextView && text.equals(((TextView) t).getText().toString())) != null);
    }

    private static View find(View view, java.util.function.Predicate<View> match) {
        if (view.isShown() && match.test(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), match);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
