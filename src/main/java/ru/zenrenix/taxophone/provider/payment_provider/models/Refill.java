package ru.zenrenix.taxophone.provider.payment_provider.models;

import androidx.annotation.Keep;

/**
 * A payment as the payment gateway returns it: the "data" object of its answer.
 */
@Keep
public class Refill {

    private String id;
    private String type;
    private Attributes attributes;
    private Meta meta;

    public String getPaymentId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public Attributes getAttributes() {
        return attributes;
    }

    public Meta getMeta() {
        return meta;
    }
}
