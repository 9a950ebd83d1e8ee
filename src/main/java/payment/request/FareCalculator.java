/*
 * Formatting helpers for durations, amounts, currency codes and number formats, plus limitPrice,
 * which caps an amount by a rounded-down original amount. The rounding reads the current client's
 * rounding step and the preliminary cost of the selected crew type from the shared client, order
 * and crew type managers, so its result depends on what those hold when it is called.
 */
package payment.request;

import app.clientinfo.ClientInfoRepository;

import app.language.LanguageManager;
import app.payments.PaymentManager;

import java.util.Currency;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import crewtypes.CrewTypeManager;

import logging.ErrorLogger;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;

import app.order.OrderManager;

public class FareCalculator {

    private static final Pattern decimalsPattern = Pattern.compile("^%\\.(\\d+)f");

    /**
     * Treats the value as whole minutes after dropping the fraction and clamping negatives to 0:
     * 135.7 gives 2 hours and 15 minutes, and 45 uses the minutes-only format.
     */
    public static String formatDuration(double duration) {
        if (duration < 0) duration = 0;
        int intDuration = (int) duration;
        int hours = intDuration / 60;
        int min = intDuration % 60;
        if (hours > 0)
            return String.format(TaxophoneApplication.instance().getString(R.string.time_format_time_hours_minutes_abbr), hours, min);
        else {
            return String.format(TaxophoneApplication.instance().getString(R.string.time_format_time_minutes_abbr), min);
        }
    }

    /**
     * An amount without the currency, in the payments key's number format and the app locale.
     */
    public static String formatAmount(double amount) {
        return String.format(LanguageManager.getInstance().getCurrentLocale(),
                PaymentManager.getInstance().getFloatFormat(), amount);
    }

    /**
     * The ISO 4217 number of a currency code: "RUB" gives 643; 0 for an unknown code.
     */
    public static int getCurrencyCode(String currencyCode) {
        try {
            // Currency.getInstance throws on a null or unknown code, and catching RuntimeException
            // turns both into 0.
            return Currency.getInstance(currencyCode).getNumericCode();
        } catch (RuntimeException e) {
            return 0;
        }
    }

    // Reads the number of decimals from a format such as "%.2f"
    public static int parseDecimals(String value) {
        if (value == null || value.isEmpty()) return 0;
        Matcher matcher = decimalsPattern.matcher(value);
        // matches() needs the whole string to fit, so "%.2f" gives 2 but "%.2f %s" or "%d" give 0;
        // a digit run too long for an int fails in parseInt, is logged and also gives 0.
        if (matcher.matches() && matcher.groupCount() == 1) {
            try {
                String decimals = matcher.group(1);
                if (decimals != null && !decimals.isEmpty()) {
                    return Integer.parseInt(decimals);
                }
            } catch (Exception ex) {
                ErrorLogger.getInstance().logError(ex);
            }
        }
        return 0;
    }

    private static double getRoundingStep() {
        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
        if (clientInfo != null) {
            return clientInfo.getRoundingStep();
        }
        // A step of 1.0 is used when there is no current client.
        return 1.0;
    }

    private static double roundDown(double amount) {
        // Caps the amount at the preliminary cost, then cuts it to a multiple of the step:
        // preliminary 430, amount 455, step 50 gives 430 minus 30, so 400. With no preliminary
        // cost the cap is 0, and a step of 0 or less skips the cut.
        double roundedAmount = Math.min(FareCalculator.getPreliminaryCost(), amount);
        double roundingStep = FareCalculator.getRoundingStep();
        if (roundingStep > 0) {
            roundedAmount = roundedAmount - (roundedAmount % roundingStep);
        }
        return roundedAmount;
    }

    private static double getPreliminaryCost() {
        // Returns 0 unless a preliminary cost has been calculated and both the preliminary info
        // and a selected crew type exist.
        if (OrderManager.getInstance().isPreliminaryCostCalculated()) {
            OrderPreliminaryInfo orderPreliminaryInfo = OrderManager.getInstance().getPreliminaryInfo();
            CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();
            if (orderPreliminaryInfo != null && crewType != null) {
                OrderPreliminaryInfo.Cost cost = orderPreliminaryInfo.getCost(crewType);
                return cost.getCost();
            }
        }
        return 0;
    }

    public static double limitPrice(double amount, double originalAmount) {
        double resultAmount = amount;
        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
        // Only a client step above 1 limits the amount; otherwise it comes back unchanged.
        // Example: amount 420, original 455, preliminary 430, step 50 gives min(400, 420) = 400.
        if (clientInfo != null && paymentOptions != null && clientInfo.getRoundingStep() > 1) {
            double roundedOriginalAmount = roundDown(originalAmount);
            resultAmount = Math.min(roundedOriginalAmount, amount);
        }
        return resultAmount;
    }
}
