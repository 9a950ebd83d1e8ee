/*
 * Builds the payment report for the current order from the bonus, cash, cashless and bank card
 * sums and the shared order and payment option state, then posts it with the auth token through
 * the order API. Only a successful HTTP answer whose body carries code 0 counts as done; every
 * other outcome ends in an IOException.
 */
package payment.request;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import app.payments.PaymentManager;

import java.io.IOException;

import logging.ErrorLogger;

import retrofit2.Response;

import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;

import app.order.OrderManager;

import auth.AuthProvider;

import api.OrderApi;

public class CashPaymentSender {
    private static JsonObject buildCashPaymentBody(double bonusSum, double cashSum,
                                                   double cashlessSum, double bankCardSum, boolean finished) {
        JsonObject jsonObject = new JsonObject();

        Order order = OrderManager.getInstance().getCurrentOrder();
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
        double gpayTipsAmount = paymentOptions.getGpaySum();

        // With no current order the order_id sent is 0.
        jsonObject.addProperty("order_id", order != null ? order.getId() : 0);
        jsonObject.addProperty("cashless", paymentOptions.isCashlessPayment() || cashlessSum > 0 || paymentOptions.isGpayPayment() && paymentOptions.hasTips() && bonusSum == gpayTipsAmount);
        // True when the bonus sum exactly equals one of the positive payment sums or the tips sum:
        // bonus 100 with cash 100 gives true, bonus 50 with cash 100 gives false.
        jsonObject.addProperty("client_use_bonus", (bonusSum == cashSum && cashSum > 0) || (bonusSum == cashlessSum && cashlessSum > 0) || (bonusSum == bankCardSum && bankCardSum > 0)
                || (gpayTipsAmount == bonusSum && bonusSum > 0));

        jsonObject.addProperty("client_use_bank_card", paymentOptions.isQrPayment() || (paymentOptions.isCardPayment() && bankCardSum > 0) || (bankCardSum > 0 && paymentOptions.isClientUseBankCard() && paymentOptions.getSelectedCard() != null));
        double realCashSum;
        double realBankCardSum;
        // With auto payment the card sum is only sent in the final request
        if (paymentOptions.isCardAutoPayment() || paymentOptions.isGooglePay()) {
            if (!finished) {
                // Before the final request the larger of the cash and card sums goes out as cash
                // and the card sum as 0: cash 0 and card 300 gives cash_sum 300, while the final
                // request sends cash 0 and card 300.
                realCashSum = Math.max(cashSum, bankCardSum);
                realBankCardSum = 0;
            } else {
                realCashSum = 0;
                realBankCardSum = bankCardSum;
            }
            jsonObject.addProperty("cash_sum", realCashSum);
        } else if (finished && paymentOptions.getTotalSum() > bankCardSum && paymentOptions.isClientUseBankCard() && cashSum > 0) {
            realCashSum = cashSum;
            realBankCardSum = bankCardSum;
            jsonObject.addProperty("cash_sum", realCashSum);
        } else {
            // When a cashless sum does not already cover the total less bonus, cash is the
            // remainder: total 500, bonus 100, cashless 300 gives 100; with cashless 400 the given
            // cash sum is used.
            realCashSum = cashlessSum > 0 && paymentOptions.getTotalSum() - bonusSum != cashlessSum ? paymentOptions.getTotalSum() - bonusSum - cashlessSum : cashSum;
            realBankCardSum = 0;
            jsonObject.addProperty("cash_sum", realCashSum);
        }

        jsonObject.addProperty("bank_card_sum", realBankCardSum);

        JsonObject autoPaymentObj = new JsonObject();
        // The Google Pay check comes first, then card auto payment, then QR; with none of them
        // pay_system holds an empty string.
        String autoPaymentMethod = paymentOptions.isGooglePay() ? "gpay" : paymentOptions.isCardAutoPayment() ? "card" : paymentOptions.isQrPayment() ? "qr" : "";
        autoPaymentObj.addProperty("pay_system", autoPaymentMethod);
        jsonObject.add("auto_payment", autoPaymentObj);

        jsonObject.addProperty("cashless_sum", cashlessSum);
        jsonObject.addProperty("bonus_sum", bonusSum);
        jsonObject.addProperty("is_final", finished);

        return jsonObject;
    }

    public static void sendCashPayment(double bonusSum, double cashSum, double cashlessSum, double bankCardSum, boolean finished) throws IOException {
        String token = AuthProvider.getInstance().getToken();
        JsonObject payment = buildCashPaymentBody(bonusSum, cashSum, cashlessSum, bankCardSum, finished);

        Response<JsonObject> response = OrderApi.getInstance().sendPaymentInfo(token, payment);
        if (response != null && response.isSuccessful()) {
            try {
                JsonObject jsonObject = response.body();
                if (jsonObject == null) throw new IOException();
                int code = jsonObject.get("code").getAsInt();
                // The IOException for a non-zero code carries that code as its message and passes
                // straight out, since the catch handles only parse and type errors.
                if (code != 0)
                    throw new IOException(String.valueOf(code));
                return;
            } catch (JsonParseException | IllegalStateException ex) {
                ErrorLogger.getInstance().logError(ex);
            }
        }
        throw new IOException();
    }
}
