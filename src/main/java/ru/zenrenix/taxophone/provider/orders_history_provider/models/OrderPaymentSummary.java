/*
 * Holds the amounts paid for one finished order and how long the trip took. The constructor stores
 * the total, cash, cashless, bonus, card and commission parts, then picks a single payment type
 * label from whichever parts are above zero. formatCommission and formatDuration turn the stored
 * numbers into display text; the duration text is built from the application's string resources.
 */
package ru.zenrenix.taxophone.provider.orders_history_provider.models;

import android.content.Context;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

import helpers.DecimalFormats;

public class OrderPaymentSummary implements Serializable {
    private String paymentType;
    private String description;
    /** The bank card the order was paid with; null for other methods. */
    private String cardId;

    private final double total;
    private final double cash;
    private final double cashless;
    private final double bonus;
    private final double card;
    private final double commission;

    private final long durationSeconds;


    /**
     * The numeric arguments are positional and two of them swap order against the fields:
     * durationSeconds comes before commission.
     */
    public OrderPaymentSummary(double total,
                               double cash,
                               double cashless,
                               double bonus,
                               double card,
                               long durationSeconds,
                               double commission,
                               OrdersHistoryItem.PaySystem paySystem,
                               boolean isEntity) {
        this.total = total;
        this.cash = cash;
        this.cashless = cashless;
        this.bonus = bonus;
        this.card = card;
        this.durationSeconds = durationSeconds;
        this.commission = commission;

        // This runs last because it reads card, cash and cashless, which must already be set.
        resolvePaymentType(paySystem);
    }

    /**
     * The checks run in priority order. Any card part wins and becomes "qr" when the pay system is
     * QR, otherwise "card". Cash and cashless together give "cashless_n_cash", and cashless alone
     * gives "cashless". Everything else becomes "cash", including a bonus-only payment or all
     * zeros. Example: card 0, cash 200, cashless 300 gives "cashless_n_cash".
     */
    private void resolvePaymentType(OrdersHistoryItem.PaySystem paySystem) {
        if (card > 0) {
            paymentType = paySystem == OrdersHistoryItem.PaySystem.QR ? "qr" : "card";
        } else if (cash > 0 && cashless > 0) {
            paymentType = "cashless_n_cash";
        } else if (cashless > 0) {
            paymentType = "cashless";
        } else {
            paymentType = "cash";
        }
    }

    public double getBonus() {
        return bonus;
    }

    public double getCard() {
        return card;
    }

    public double getCash() {
        return cash;
    }

    public double getCashless() {
        return cashless;
    }

    public String getPaymentType() {
        return paymentType;
    }

    public String getDescription() {
        return description;
    }

    public String getCardId() {
        return cardId;
    }

    public double getTotal() {
        return total;
    }

    public double getCommission() {
        return commission;
    }

    public String formatCommission() {
        // The commission is rounded before it is formatted.
        return DecimalFormats.format(DecimalFormats.round(commission));
    }

    public long getDurationSeconds() {
        return durationSeconds;
    }

    public String formatDuration() {

        long hours = TimeUnit.SECONDS.toHours(durationSeconds);
        // These are the minutes left after whole hours. For 3725 s: hours 1, total minutes 62, 62
        // - 60 = 2; the leftover 5 seconds are dropped.
        long minutes = TimeUnit.SECONDS.toMinutes(durationSeconds) - (TimeUnit.SECONDS.toHours(durationSeconds)* 60);

        String text;
        // The application instance supplies the Context needed to resolve the string resources.
        Context context = TaxophoneApplication.instance();
        // Under one hour only minutes are shown, so 600 s gives the minutes string with 10.
        // Otherwise both numbers are passed.
        if (hours == 0) {
            text = context.getString(R.string.time_minutes_abbr, minutes);
        } else {
            text = context.getString(R.string.time_hours_minutes_abbr, hours, minutes);
        }

        return text;
    }
}
