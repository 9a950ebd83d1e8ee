/*
 * Talks to the payment API for wallet payments: it builds request objects from the shared auth,
 * payment option, client, order, crew type and group state, turns them into bodies shaped as data
 * with a type and attributes, sends them and maps the answers. Balance top-ups and tips are parsed
 * into CashlessTransaction, order payment transactions into GpayTransaction. A PaymentGate built
 * from the transaction stored in the payment options then lets that transaction be updated with an
 * order id or deleted. Failed calls surface as IOException and missing request fields as
 * IllegalArgumentException.
 */
package payment.request;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import app.clientinfo.ClientInfoRepository;

import app.payments.PaymentManager;

import app.order.OrderManager;

import app.garlavex.GarlaVexManager;

import crewtypes.CrewTypeManager;

import logging.ErrorLogger;

import crews.Crew;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.payment.PaymentApi;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.CashlessRequest;
import ru.zenrenix.taxophone.provider.payment_provider.models.CashlessTransaction;
import ru.zenrenix.taxophone.provider.payment_provider.models.GpayRequest;
import ru.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
import ru.zenrenix.taxophone.provider.payment_provider.models.GpayTransactionResponse;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentGate;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.provider.payment_provider.models.Refill;

import auth.AuthProvider;

import java.io.IOException;
import java.lang.reflect.Modifier;

public class PaymentRequests {
    /**
     * Sends a balance top-up. buildBalanceBody runs before the call, so a request lacking vtm key,
     * pay token, payment system or receiver id fails with IllegalArgumentException and nothing is
     * sent. The data object of the answer is read into Refill, with final, transient and static
     * fields left out of the mapping, and wrapped in a CashlessTransaction; parse and type errors
     * are logged and, like a failed or empty answer, end in an IOException.
     */
    public static CashlessTransaction payBalance(CashlessRequest request) throws IOException {
        String token = AuthProvider.getInstance().getToken();
        Response<JsonObject> response = PaymentApi.getInstance().refillBalanceGpay(token, buildBalanceBody(request));
        if (response != null && response.isSuccessful()) {
            JsonObject jsonObject = response.body();
            if (jsonObject != null) {
                try {
                    JsonObject dataJsonObj = jsonObject.getAsJsonObject("data");
                    Gson gson = new GsonBuilder().excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC).create();
                    Refill refill = gson.fromJson(dataJsonObj, new TypeToken<Refill>() {
                    }.getType());
                    return new CashlessTransaction(refill);
                } catch (JsonParseException | IllegalStateException ex) {
                    ErrorLogger.getInstance().logError(ex);
                }
            }
        }
        throw new IOException();
    }

    /**
     * Same flow as payBalance, but the body from buildTipsBody goes to the tips transaction
     * endpoint with type tips_by_order and needs no receiver id.
     */
    public static CashlessTransaction payTips(CashlessRequest request) throws IOException, IllegalArgumentException {
        String token = AuthProvider.getInstance().getToken();
        Response<JsonObject> response = PaymentApi.getInstance().createGpayTipsTransaction(token, buildTipsBody(request));
        if (response != null && response.isSuccessful()) {
            JsonObject jsonObject = response.body();
            if (jsonObject != null) {
                try {
                    JsonObject dataJsonObj = jsonObject.getAsJsonObject("data");
                    Gson gson = new GsonBuilder().excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC).create();
                    Refill refill = gson.fromJson(dataJsonObj, new TypeToken<Refill>() {
                    }.getType());
                    return new CashlessTransaction(refill);
                } catch (JsonParseException | IllegalStateException ex) {
                    ErrorLogger.getInstance().logError(ex);
                }
            }
        }
        throw new IOException();
    }

    public static PaymentGate buildGpayRequest() {
        // Returns null when no transaction is stored; otherwise the gate carries order id -1,
        // which buildOrderIdBody rejects, so updateOrderPayment with this gate throws
        // IllegalArgumentException before any call.
        GpayTransaction gTransaction = PaymentManager.getInstance().getPaymentOptions().getGpayTransaction();
        if (gTransaction == null) return null;
        return new PaymentGate(-1L, gTransaction.getId(), AuthProvider.getInstance().getToken());
    }

    public static GpayRequest buildGpayPreliminaryRequest() {
        // Asks for the preliminary estimate of the selected crew type and differs from
        // buildGpayOrderRequest only in this amount. The currency is upper-cased, and the order id
        // is 0 when there is no current order.
        double amount = getPreliminaryAmount();
        return new GpayRequest(amount,
                GarlaVexManager.getInstance().getGroupId(),
                AuthProvider.getInstance().getPhone(),
                ClientInfoRepository.getInstance().getEmail(),
                PaymentManager.getInstance().getPaymentOptions().getGpayToken(),
                "gpay",
                PaymentManager.getInstance().getCurrency().toUpperCase(),
                AuthProvider.getInstance().getToken(),
                getCurrentOrderId());
    }

    public static GpayRequest buildGpayOrderRequest() {
        // Takes the amount from getOrderPaymentAmount, so a card sum or a QR sum is charged ahead
        // of the total.
        double amount = getOrderPaymentAmount();
        return new GpayRequest(amount,
                GarlaVexManager.getInstance().getGroupId(),
                AuthProvider.getInstance().getPhone(),
                ClientInfoRepository.getInstance().getEmail(),
                PaymentManager.getInstance().getPaymentOptions().getGpayToken(),
                "gpay",
                PaymentManager.getInstance().getCurrency().toUpperCase(),
                AuthProvider.getInstance().getToken(),
                getCurrentOrderId());
    }

    public static PaymentGate buildGpayOrderPaymentRequest() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        // Needs both a current order and a stored transaction, returning null when either is
        // missing.
        if (order == null) return null;
        GpayTransaction gTransaction = PaymentManager.getInstance().getPaymentOptions().getGpayTransaction();
        if (gTransaction == null) return null;
        return new PaymentGate(order.getId(), gTransaction.getId(), AuthProvider.getInstance().getToken());
    }

    public static GpayTransaction requestGpayTransaction(GpayRequest request) throws IOException, IllegalArgumentException {
        // Uses the token held in the request rather than the current one. A null request is
        // rejected at once, and the body builder may throw IllegalArgumentException before the
        // call. A missing data member makes get return null and getAsJsonObject throw
        // NullPointerException, which is caught with parse and type errors, logged and turned into
        // the IOException below.
        if (request == null) throw new IllegalArgumentException("request params error");
        Response<JsonObject> response = PaymentApi.getInstance().createGpayTransaction(request.getToken(), buildGpayTransactionBody(request));
        if (response != null && response.isSuccessful()) {
            JsonObject jsonObject = response.body();
            if (jsonObject != null) {
                try {
                    JsonObject dataJsonObj = jsonObject.get("data").getAsJsonObject();
                    Gson gson = new GsonBuilder().excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC).create();
                    GpayTransactionResponse tResponse = gson.fromJson(dataJsonObj, new TypeToken<GpayTransactionResponse>() {
                    }.getType());
                    return new GpayTransaction(tResponse);
                } catch (JsonParseException | IllegalStateException | NullPointerException ex) {
                    ErrorLogger.getInstance().logError(ex);
                }
            }
        }
        throw new IOException("payment_aggregator response error");
    }

    public static CashlessRequest buildGpayBalanceRequest(PaymentOptions.GpayCardInfo cardInfo, String payToken, double amount) {
        // A balance request: no crew and no order id are passed, unlike buildGpayRequestWithOrder;
        // the preliminary amount and the given amount fill separate constructor arguments.
        return new CashlessRequest(
                getPreliminaryAmount(),
                GarlaVexManager.getInstance().getGroupId(),
                AuthProvider.getInstance().getPhone(),
                ClientInfoRepository.getInstance().getEmail(),
                payToken,
                "gpay",
                PaymentManager.getInstance().getCurrency().toUpperCase(),
                AuthProvider.getInstance().getToken(),
                null,
                ClientInfoRepository.getInstance().getCurrentClient(),
                amount,
                cardInfo,
                null);
    }

    public static CashlessRequest buildGpayRequestWithOrder(PaymentOptions.GpayCardInfo cardInfo, String payToken, double amount, Crew crew, long orderId) {
        // Same arguments as buildGpayBalanceRequest plus the crew and order id, for requests tied
        // to an order.
        return new CashlessRequest(
                getPreliminaryAmount(),
                GarlaVexManager.getInstance().getGroupId(),
                AuthProvider.getInstance().getPhone(),
                ClientInfoRepository.getInstance().getEmail(),
                payToken,
                "gpay",
                PaymentManager.getInstance().getCurrency().toUpperCase(),
                AuthProvider.getInstance().getToken(),
                crew,
                ClientInfoRepository.getInstance().getCurrentClient(),
                amount,
                cardInfo,
                orderId);
    }

    public static boolean deleteOrderPayment(PaymentGate paymentGate) throws IOException, IllegalArgumentException {
        if (paymentGate == null) throw new IllegalArgumentException("request params error");
        // Retrofit hands back a null body for a 204 answer, so that case returns true; any other
        // outcome throws IOException instead of returning false.
        Response<JsonObject> response = PaymentApi.getInstance().deleteGpayTransaction(paymentGate.getToken(), paymentGate.getTransactionId());
        // Only a 204 No Content answer counts as success
        if (response != null && response.isSuccessful() && response.raw().code() == 204) {
            return response.body() == null;
        }
        throw new IOException("payment_aggregator response error");
    }

    // Prefers the credit card sum, then the SBP sum, then the total sum
    private static double getOrderPaymentAmount() {
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
        if (paymentOptions != null) {
            double creditCardSum = paymentOptions.getCardSum();
            // The cash sum counts as the SBP sum only for QR payment. Example: card sum 0, QR
            // payment with cash 250 and total 300 gives 250, while a card sum of 120 would give
            // 120. With no payment options the amount is 0.
            double sbpSum = paymentOptions.isQrPayment() ? paymentOptions.getCashSum() : 0;
            double totalSum = paymentOptions.getTotalSum();
            if (creditCardSum > 0) return creditCardSum;
            return sbpSum > 0 ? sbpSum : totalSum;
        } else return 0;
    }

    private static long getCurrentOrderId() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order == null) {
            // Without a current order the id is 0.
            return 0;
        }
        return order.getId();
    }

    // Preliminary cost for the selected crew type, falling back to the crew type's own cost
    private static double getPreliminaryAmount() {
        CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();
        if (crewType == null) return 0;
        OrderPreliminaryInfo orderPreliminaryInfo = OrderManager.getInstance().getPreliminaryInfo();
        if (orderPreliminaryInfo != null) {
            OrderPreliminaryInfo.Cost cost = orderPreliminaryInfo.getCost(crewType);
            // A cost of 0 counts as none, so the crew type's minimal cost is used; with no
            // selected crew type the amount is 0.
            if (cost.getCost() != 0) return cost.getCost();
        }
        return crewType.getMinimalCost();
    }

    private static JsonObject buildTipsBody(CashlessRequest request) throws IllegalArgumentException {
        // The three checks run in this order, and the first empty field decides the message.
        // Amount and order id go out as strings, and account_id is included, which the other
        // bodies lack.
        if (TextUtils.isEmpty(request.getVtmKey()))
            throw new IllegalArgumentException("empty vtm key");
        if (TextUtils.isEmpty(request.getPayToken()))
            throw new IllegalArgumentException("empty pay token");
        if (TextUtils.isEmpty(request.getPaymentSystem()))
            throw new IllegalArgumentException("empty payment system");
        JsonObject root = new JsonObject();
        JsonObject data = new JsonObject();
        JsonObject attrs = new JsonObject();
        attrs.addProperty("owner_type", "client");
        attrs.addProperty("taxi_id", request.getVtmKey());
        attrs.addProperty("phone", request.getPhone());
        attrs.addProperty("email", request.getEmail());
        attrs.addProperty("payment_systems", request.getPaymentSystem());
        attrs.addProperty("pay_token", request.getPayToken());
        attrs.addProperty("amount", String.valueOf(request.getAmount()));
        attrs.addProperty("currency", request.getCurrency());
        attrs.addProperty("account_id", request.getAccountId());
        attrs.addProperty("order_id", String.valueOf(request.getOrderId()));
        PaymentOptions.GpayCardInfo gPayCard = request.getCardInfo();
        // Card info is attached only when the card, its network and its details are all present; a
        // partial card is left out rather than sent with gaps.
        if (gPayCard != null && gPayCard.cardDetails != null && gPayCard.cardNetwork != null) {
            JsonObject info = new JsonObject();
            info.addProperty("cardNetwork", gPayCard.cardNetwork);
            info.addProperty("cardDetails", gPayCard.cardDetails);
            attrs.add("info", info);
        }
        data.addProperty("type", "tips_by_order");
        data.add("attributes", attrs);
        root.add("data", data);
        return root;
    }

    private static JsonObject buildGpayTransactionBody(GpayRequest request) throws IllegalArgumentException {
        if (TextUtils.isEmpty(request.getVtmKey()))
            throw new IllegalArgumentException("empty vtm key");
        if (TextUtils.isEmpty(request.getPayToken()))
            throw new IllegalArgumentException("empty pay token");
        if (TextUtils.isEmpty(request.getPaymentSystem()))
            throw new IllegalArgumentException("empty payment system");
        JsonObject root = new JsonObject();
        JsonObject data = new JsonObject();
        JsonObject attrs = new JsonObject();
        attrs.addProperty("owner_type", "client");
        attrs.addProperty("taxi_id", request.getVtmKey());
        attrs.addProperty("phone", request.getPhone());
        attrs.addProperty("email", request.getEmail());
        attrs.addProperty("payment_systems", request.getPaymentSystem());
        attrs.addProperty("pay_token", request.getPayToken());
        attrs.addProperty("amount", String.valueOf(request.getAmount()));
        attrs.addProperty("currency", request.getCurrency());
        // Unlike the other builders, this one takes the card info below from the shared payment
        // options, not from the request, and leaves order_id out only when the request's order id
        // is null.
        if (request.getOrderId() != null)
            attrs.addProperty("order_id", String.valueOf(request.getOrderId()));
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
        if (paymentOptions.getGpayCardInfo() != null && paymentOptions.getGpayCardInfo().cardDetails != null && paymentOptions.getGpayCardInfo().cardNetwork != null) {
            JsonObject info = new JsonObject();
            info.addProperty("cardNetwork", paymentOptions.getGpayCardInfo().cardNetwork);
            info.addProperty("cardDetails", paymentOptions.getGpayCardInfo().cardDetails);
            attrs.add("info", info);
        }
        data.addProperty("type", "order_payments");
        data.add("attributes", attrs);
        root.add("data", data);
        return root;
    }

    private static JsonObject buildOrderIdBody(long orderId) throws IllegalArgumentException {
        // Only a positive order id passes; 0 and the -1 of a gate without an order are rejected
        // before anything is sent.
        if (orderId <= 0)
            throw new IllegalArgumentException("order id incorrect");
        JsonObject root = new JsonObject();
        JsonObject data = new JsonObject();
        JsonObject attrs = new JsonObject();
        attrs.addProperty("order_id", Long.toString(orderId));
        data.addProperty("type", "order_payments");
        data.add("attributes", attrs);
        root.add("data", data);
        return root;
    }

    private static JsonObject buildBalanceBody(CashlessRequest request) throws IllegalArgumentException {
        if (TextUtils.isEmpty(request.getVtmKey()))
            throw new IllegalArgumentException("empty vtm key");
        if (TextUtils.isEmpty(request.getPayToken()))
            throw new IllegalArgumentException("empty pay token");
        if (TextUtils.isEmpty(request.getPaymentSystem()))
            throw new IllegalArgumentException("empty payment system");
        // A fourth check: a receiver id of -1 means no client info and is rejected. The receiver
        // id takes the place of the order and account ids of the tips body, and the type is
        // balance_payments.
        if (request.getReceiverId() == -1)
            throw new IllegalArgumentException("client info not exists");
        JsonObject root = new JsonObject();
        JsonObject data = new JsonObject();
        JsonObject attrs = new JsonObject();
        attrs.addProperty("owner_type", "client");
        attrs.addProperty("taxi_id", request.getVtmKey());
        attrs.addProperty("phone", request.getPhone());
        attrs.addProperty("email", request.getEmail());
        attrs.addProperty("payment_systems", request.getPaymentSystem());
        attrs.addProperty("pay_token", request.getPayToken());
        attrs.addProperty("amount", String.valueOf(request.getAmount()));
        attrs.addProperty("currency", request.getCurrency());
        attrs.addProperty("receiver_id", String.valueOf(request.getReceiverId()));
        PaymentOptions.GpayCardInfo gPayCard = request.getCardInfo();
        if (gPayCard != null && gPayCard.cardDetails != null && gPayCard.cardNetwork != null) {
            JsonObject info = new JsonObject();
            info.addProperty("cardNetwork", gPayCard.cardNetwork);
            info.addProperty("cardDetails", gPayCard.cardDetails);
            attrs.add("info", info);
        }
        data.addProperty("type", "balance_payments");
        data.add("attributes", attrs);
        root.add("data", data);
        return root;
    }

    public static boolean updateOrderPayment(PaymentGate paymentGate) throws IOException, IllegalArgumentException {
        if (paymentGate == null) throw new IllegalArgumentException("request params error");
        // Attaches the gate's order id to an existing transaction; buildOrderIdBody runs before
        // the call, so a gate without a positive order id throws IllegalArgumentException. As in
        // deleteOrderPayment, a 204 answer returns true when its body is null, and every other
        // answer throws IOException.
        Response<JsonObject> response = PaymentApi.getInstance().updateGpayTransaction(paymentGate.getToken(), paymentGate.getTransactionId(), buildOrderIdBody(paymentGate.getOrderId()));
        // Only a 204 No Content answer counts as success
        if (response != null && response.isSuccessful() && response.raw().code() == 204) {
            return response.body() == null;
        }
        throw new IOException("payment_aggregator response error");
    }
}
