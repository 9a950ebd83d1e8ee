package ru.zenrenix.taxophone.provider.payment_provider.models;

/**
 * Tips paid by card through the payment gateway, with where the client confirms them.
 */
public class TipsTransaction extends BaseTransaction {
    private String paymentId;
    private Status status;
    private String confirmation;
    private String confirmationPath;

    /**
     * Built from the gateway's record of the tips payment; a missing part leaves its fields empty.
     */
    public TipsTransaction(Refill refill) {
        if (refill != null) {
            this.paymentId = refill.getPaymentId();
            Attributes attrs = refill.getAttributes();
            if (attrs != null) {
                this.status = getFromString(attrs.getStatus());
            }
            Meta meta = refill.getMeta();
            if (meta != null) {
                this.confirmation = meta.getConfirmation();
                this.confirmationPath = meta.getConfirmationPath();
            }
        }
    }

    public String getPaymentId() {
        return paymentId;
    }

    @Override
    public Status getStatus() {
        return status;
    }

    public String getConfirmation() {
        return confirmation;
    }

    public String getConfirmationPath() {
        return confirmationPath;
    }
}
