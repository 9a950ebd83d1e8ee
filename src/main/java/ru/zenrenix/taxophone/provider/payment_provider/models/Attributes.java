/*
 * Carries a gateway transaction's attributes as raw strings behind read-only getters. Nothing is
 * parsed here: turning the amount or commission into numbers and the status into an enum is left
 * to callers such as BaseTransaction's helpers.
 */
package ru.zenrenix.taxophone.provider.payment_provider.models;

/**
 * The attributes part of a payment gateway transaction. Amount and commission arrive as strings,
 * created and finished as date strings.
 */
public class Attributes {
    private String amount;
    private String cardId;
    private String commission;
    private String created;
    private String currency;
    private String description;
    private String failedReason;
    private String finished;
    private String paymentAggregator;
    private String status;

    /**
     * Text as sent; BaseTransaction.getDoubleFromString turns null or malformed text into 0.
     */
    public String getAmount() {
        return amount;
    }

    public String getCardId() {
        return cardId;
    }

    public String getCommission() {
        return commission;
    }

    public String getCreated() {
        return created;
    }

    public String getCurrency() {
        return currency;
    }

    public String getDescription() {
        return description;
    }

    public String getFailedReason() {
        return failedReason;
    }

    public String getFinished() {
        return finished;
    }

    public String getPaymentAggregator() {
        return paymentAggregator;
    }

    /**
     * Compared case-insensitively against the enum names by BaseTransaction.getFromString, where
     * any unmatched text becomes UNKNOWN.
     */
    public String getStatus() {
        return status;
    }
}
