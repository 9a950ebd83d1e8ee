package googlepay;

import android.text.TextUtils;

import com.google.android.gms.wallet.PaymentsClient;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;

import gpay.PaymentsConfig;

/**
 * Google Pay for the payment gate: the client and the payment data requests (Google Pay API v2)
 * for a card payment tokenized for the gate. init must run before the other methods.
 */
public class PaymentsFactory {
    /**
     * The gateway name Google Pay tokenizes for: the app's own payment gate.
     */
    private static final String GATEWAY = "taxophone";

    private PaymentsConfig config;
    private PaymentsClient paymentsClient;

    public void init(PaymentsConfig config) {
        this.config = config;
        this.paymentsClient = new PaymentsClient();
    }

    public PaymentsClient getPaymentsClient() {
        return paymentsClient;
    }

    /**
     * Request to pay the sum, in the configured currency, as final. Returns null when no payments
     * code is configured, since the gate cannot take a token without one.
     */
    public JsonElement createPaymentDataRequest(double sum) {
        String paymentsCode = config.getPaymentsCode();
        if (TextUtils.isEmpty(paymentsCode)) {
            return null;
        }

        JsonArray authMethods = new JsonArray();
        authMethods.add("PAN_ONLY");
        authMethods.add("CRYPTOGRAM_3DS");
        JsonArray cardNetworks = new JsonArray();
        cardNetworks.add("MASTERCARD");
        cardNetworks.add("VISA");
        JsonObject cardParameters = new JsonObject();
        cardParameters.add("allowedAuthMethods", authMethods);
        cardParameters.add("allowedCardNetworks", cardNetworks);

        JsonObject tokenizationParameters = new JsonObject();
        tokenizationParameters.addProperty("gateway", GATEWAY);
        tokenizationParameters.addProperty("gatewayMerchantId", paymentsCode);
        JsonObject tokenization = new JsonObject();
        tokenization.addProperty("type", "PAYMENT_GATEWAY");
        tokenization.add("parameters", tokenizationParameters);

        JsonObject card = new JsonObject();
        card.addProperty("type", "CARD");
        card.add("parameters", cardParameters);
        card.add("tokenizationSpecification", tokenization);
        JsonArray paymentMethods = new JsonArray();
        paymentMethods.add(card);

        JsonObject transaction = new JsonObject();
        // Google Pay takes the price as a string with at most two decimals and a dot.
        transaction.addProperty("totalPrice", String.format(Locale.US, "%.2f", sum));
        transaction.addProperty("totalPriceStatus", "FINAL");
        transaction.addProperty("currencyCode", config.getCurrency());

        JsonObject request = new JsonObject();
        request.addProperty("apiVersion", 2);
        request.addProperty("apiVersionMinor", 0);
        request.add("allowedPaymentMethods", paymentMethods);
        request.add("transactionInfo", transaction);
        return request;
    }
}
