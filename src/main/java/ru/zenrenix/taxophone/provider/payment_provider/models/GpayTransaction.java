package ru.zenrenix.taxophone.provider.payment_provider.models;

/**
 * A Google Pay transaction opened at the payment gateway; kept with the order as JSON.
 */
public class GpayTransaction {
    private String id;
    private String cardId;

    public GpayTransaction(GpayTransactionResponse response) {
        this.id = response.getId();
        this.cardId = response.getCardId();
    }

    public String getId() {
        return id;
    }

    public String getCardId() {
        return cardId;
    }
}
