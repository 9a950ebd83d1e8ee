package payment.request;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.lang.reflect.Modifier;

import app.order.OrderManager;
import app.payments.PaymentManager;
import cards.TokenProvider;
import io.reactivex.Single;
import retrofit2.Response;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.payment_provider.models.CashlessTransaction;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentResult;
import ru.zenrenix.taxophone.provider.payment_provider.models.Refill;
import ru.zenrenix.taxophone.provider.payment_provider.models.TipsTransaction;

/**
 * Blocking order, tips and balance payment calls to the payment gateway. Bodies and answers are
 * JSON:API documents ({"data": {"id", "type", "attributes", "meta"}}); the answer's "data" is read
 * into the result. A failed call or an answer without "data" throws IOException. Card payments use
 * the card selected in the payment options.
 */
public class PaymentApi {
    private static final Gson gson = new GsonBuilder()
            .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.STATIC, Modifier.TRANSIENT)
            .create();

    private static ru.zenrenix.taxophone.api.payment.PaymentApi gate() {
        return ru.zenrenix.taxophone.api.payment.PaymentApi.getInstance();
    }

    private static String selectedCard() {
        return PaymentManager.getInstance().getPaymentOptions().getSelectedCardId();
    }

    private static JsonObject document(String type, JsonObject attributes) {
        JsonObject data = new JsonObject();
        data.addProperty("type", type);
        data.add("attributes", attributes);
        JsonObject root = new JsonObject();
        root.add("data", data);
        return root;
    }

    private static JsonObject readData(Response<JsonObject> response) throws IOException {
        if (response == null || !response.isSuccessful() || response.body() == null
                || !response.body().has("data"))
            throw new IOException("payment gate response error");
        return response.body().getAsJsonObject("data");
    }

    private static PaymentResult toResult(Response<JsonObject> response) throws IOException {
        return gson.fromJson(readData(response), PaymentResult.class);
    }

    private static Refill toRefill(Response<JsonObject> response) throws IOException {
        return gson.fromJson(readData(response), Refill.class);
    }

    /**
     * Asks the gateway to check (price) a payment with the selected card before it is made.
     */
    private static PaymentResult check(String type, JsonObject attributes) throws IOException {
        return toResult(gate().orderCreationVerification(selectedCard(), TokenProvider.getToken(),
                document(type, attributes)));
    }

    private static JsonObject orderAttributes(Order order, boolean isForeign) {
        JsonObject attributes = new JsonObject();
        attributes.addProperty("order_id", String.valueOf(order.getId()));
        attributes.addProperty("is_foreign", isForeign);
        return attributes;
    }

    private static JsonObject amountAttributes(String invoiceId, double sum) {
        JsonObject attributes = new JsonObject();
        attributes.addProperty("invoice_id", invoiceId);
        attributes.addProperty("amount", String.valueOf(sum));
        return attributes;
    }

    //region Order payments
    /**
     * The state of the order's payment.
     */
    public static PaymentResult getGateStatus(String orderId) throws IOException {
        return toResult(gate().getPaymentByOrder(TokenProvider.getToken(), orderId));
    }

    /**
     * Pays the order with the given card.
     */
    public static PaymentResult getPaymentByCard(String orderId, String cardId) throws IOException {
        JsonObject attributes = new JsonObject();
        attributes.addProperty("order_id", orderId);
        return toResult(gate().payForOrder(cardId, TokenProvider.getToken(), document("order_payments", attributes)));
    }

    /**
     * Pays the order with the given card for the amount; cardClientId, when not null, is the owner
     * of a card the rider pays with on another client's behalf (a child account's parent).
     */
    public static PaymentResult payOrder(String orderId, String cardId, String cardClientId, double amount)
            throws IOException {
        JsonObject attributes = new JsonObject();
        attributes.addProperty("order_id", orderId);
        attributes.addProperty("amount", String.valueOf(amount));
        if (cardClientId != null)
            attributes.addProperty("client_id", cardClientId);
        return toResult(gate().payForOrder(cardId, TokenProvider.getToken(), document("order_payments", attributes)));
    }

    /**
     * A payment read again by its id, e.g. after the rider confirmed it on the gateway's page.
     */
    public static PaymentResult getPayment(String paymentId) throws IOException {
        return toResult(gate().getPayment(TokenProvider.getToken(), paymentId));
    }

    /**
     * Confirms a held payment with the amount the bank held on the card, as the rider typed it.
     */
    public static PaymentResult confirmPayment(String paymentId, String amount) throws IOException {
        JsonObject attributes = new JsonObject();
        attributes.addProperty("amount", amount);
        return toResult(gate().confirmPayment(TokenProvider.getToken(), paymentId, document("order_payments", attributes)));
    }

    /**
     * isForeign: the card is not the rider's own (a family or company card).
     */
    public static PaymentResult calcOrderPayment(Order order, boolean isForeign) throws IOException {
        return check("order_payments", orderAttributes(order, isForeign));
    }

    /**
     * Like calcOrderPayment, charged to the cards of the client with the given card owner id.
     */
    public static PaymentResult calcClientOrderPayment(String cardClientId, Order order, boolean isForeign)
            throws IOException {
        JsonObject attributes = orderAttributes(order, isForeign);
        attributes.addProperty("client_id", cardClientId);
        return check("order_payments", attributes);
    }
    //endregion

    //region Tips
    public static PaymentResult calcTips(String invoiceId, double sum) throws IOException {
        return check("tips_by_order", amountAttributes(invoiceId, sum));
    }

    /** Tips the driver of the current order from the card. */
    public static TipsTransaction createTipsTransaction(String cardId, double sum) throws IOException {
        JsonObject attributes = new JsonObject();
        attributes.addProperty("order_id", String.valueOf(OrderManager.getInstance().getCurrentOrder().getId()));
        attributes.addProperty("amount", String.valueOf(sum));
        return new TipsTransaction(toRefill(gate().createTipsTransaction(cardId, TokenProvider.getToken(),
                document("tips_by_order", attributes))));
    }

    public static TipsTransaction getTipsTransaction(String tipsId) throws IOException {
        return new TipsTransaction(toRefill(gate().checkTipsTransaction(tipsId, TokenProvider.getToken())));
    }
    //endregion

    //region Balance
    public static PaymentResult getCashlessOption(String invoiceId, double sum) throws IOException {
        return check("balance_payments", amountAttributes(invoiceId, sum));
    }

    public static PaymentResult getCashlessOptionWithCurrency(String invoiceId, String currencyCode, double sum)
            throws IOException {
        JsonObject attributes = amountAttributes(invoiceId, sum);
        attributes.addProperty("currency", currencyCode);
        return check("balance_payments", attributes);
    }

    /**
     * Tops up the balance from the selected card.
     */
    public static CashlessTransaction createCashlessTransaction(String invoiceId, double sum) throws IOException {
        return new CashlessTransaction(toRefill(gate().refillBalance(selectedCard(), TokenProvider.getToken(),
                document("balance_payments", amountAttributes(invoiceId, sum)))));
    }

    /** Tops up the balance by the amount from the given card. */
    public static CashlessTransaction refillBalance(String cardId, double sum) throws IOException {
        JsonObject attributes = new JsonObject();
        attributes.addProperty("amount", String.valueOf(sum));
        return new CashlessTransaction(toRefill(gate().refillBalance(cardId, TokenProvider.getToken(),
                document("balance_payments", attributes))));
    }

    public static CashlessTransaction getCashlessTransaction(String paymentId) throws IOException {
        return new CashlessTransaction(toRefill(gate().checkBalanceRefill(TokenProvider.getToken(), paymentId)));
    }
    //endregion

    /**
     * Passes a result on, or fails the stream when the gateway reports the payment failed.
     */
    public static Single<PaymentResult> checkResult(PaymentResult result) {
        if (result == null || result.isFailed())
            return Single.error(new IOException("payment failed"));
        return Single.just(result);
    }
}
