package ru.zenrenix.taxophone.provider.payment_provider.models;

import androidx.annotation.Keep;

/**
 * The payment gateway's answer to a new Google Pay transaction: the "data" object.
 */
@Keep
public class GpayTransactionResponse {

    private String id;
    private String type;
    private Attributes attributes;

    public String getId() {
        return id;
    }

    public String getCardId() {
        return attributes != null ? attributes.getCardId() : null;
    }
}
