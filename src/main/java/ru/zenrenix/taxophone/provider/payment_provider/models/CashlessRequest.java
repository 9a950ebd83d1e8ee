package ru.zenrenix.taxophone.provider.payment_provider.models;

import crews.Crew;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;

/**
 * A Google Pay payment to send to the payment gateway: a balance top-up for a client, or a tip
 * for the crew of an order.
 */
public class CashlessRequest {

    private final double preliminaryAmount;
    private final String vtmKey;
    private final String phone;
    private final String email;
    private final String payToken;
    private final String paymentSystem;
    private final String currency;
    private final String token;
    private final Crew crew;
    private final ClientInfo client;
    private final double amount;
    private final PaymentOptions.GpayCardInfo cardInfo;
    private final Long orderId;

    public CashlessRequest(double preliminaryAmount, String vtmKey, String phone, String email, String payToken,
                           String paymentSystem, String currency, String token, Crew crew, ClientInfo client,
                           double amount, PaymentOptions.GpayCardInfo cardInfo, Long orderId) {
        this.preliminaryAmount = preliminaryAmount;
        this.vtmKey = vtmKey;
        this.phone = phone;
        this.email = email;
        this.payToken = payToken;
        this.paymentSystem = paymentSystem;
        this.currency = currency;
        this.token = token;
        this.crew = crew;
        this.client = client;
        this.amount = amount;
        this.cardInfo = cardInfo;
        this.orderId = orderId;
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

    /** The sum to pay, not the order's preliminary cost. */
    public double getAmount() {
        return amount;
    }

    public PaymentOptions.GpayCardInfo getCardInfo() {
        return cardInfo;
    }

    /** The client whose balance is topped up, or -1 without one. */
    public int getReceiverId() {
        return client != null ? client.getId() : -1;
    }

    /** The crew a tip goes to, or null without one. */
    public Integer getAccountId() {
        return crew != null ? crew.getId() : null;
    }

    public Long getOrderId() {
        return orderId;
    }
}
