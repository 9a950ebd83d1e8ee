package ru.zenrenix.taxophone.provider.payment_provider.models;

/**
 * The meta part of a payment gateway transaction: where the client confirms the payment.
 */
public class Meta {
    private String confirmation;
    private String confirmationPath;

    public String getConfirmation() {
        return confirmation;
    }

    public String getConfirmationPath() {
        return confirmationPath;
    }
}
