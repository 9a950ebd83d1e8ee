/*
 * Bundles what is needed to open a Google Pay transaction into an immutable object: every field is
 * final, set once by the constructor and read back through getters.
 */
package ru.zenrenix.taxophone.provider.payment_provider.models;

/**
 * The data for opening a Google Pay transaction at the payment gateway. The order id is null for
 * a payment not tied to an order.
 */
public class GpayRequest {
    private final double amount;
    private final String vtmKey;
    private final String phone;
    private final String email;
    private final String payToken;
    private final String paymentSystem;
    private final String currency;
    private final String token;
    /**
     * A boxed Long so it can be null; unboxing a null into a long throws NullPointerException.
     */
    private final Long orderId;

    /**
     * Stores the arguments as given without checks, so null strings or a zero or negative amount
     * pass through unchanged.
     */
    public GpayRequest(double amount, String vtmKey, String phone, String email, String payToken,
                       String paymentSystem, String currency, String token, Long orderId) {
        this.amount = amount;
        this.vtmKey = vtmKey;
        this.phone = phone;
        this.email = email;
        this.payToken = payToken;
        this.paymentSystem = paymentSystem;
        this.currency = currency;
        this.token = token;
        this.orderId = orderId;
    }

    public double getAmount() {
        return amount;
    }

    public String getVtmKey() {
        return vtmKey;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    public String getPayToken() {
        return payToken;
    }

    public String getPaymentSystem() {
        return paymentSystem;
    }

    public String getCurrency() {
        return currency;
    }

    /**
     * The gateway access token.
     */
    public String getToken() {
        return token;
    }

    /**
     * May return null, unlike PaymentGate, which keeps a primitive long and uses -1 for no order.
     */
    public Long getOrderId() {
        return orderId;
    }
}
