package ru.zenrenix.taxophone.provider.payment_provider.models;

/**
 * Addresses a Google Pay transaction at the payment gateway: the transaction, the order it belongs
 * to (-1 for none) and the access token to call with.
 */
public class PaymentGate {

    private final long orderId;
    private final String transactionId;
    private final String token;

    public PaymentGate(long orderId, String transactionId, String token) {
        this.orderId = orderId;
        this.transactionId = transactionId;
        this.token = token;
    }

    public long getOrderId() {
        return orderId;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getToken() {
        return token;
    }
}
