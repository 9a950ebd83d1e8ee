package ru.zenrenix.taxophone.provider.payment_provider.models;

import android.text.TextUtils;

/**
 * A bank card the client linked at the payment gateway. paymentSystem names the card's scheme,
 * such as "visa" or "mastercard"; the number is only known masked.
 */
public class BankCard implements GateCard {
    private String cardId;
    private String title;
    private String maskedNumber;
    private String paymentSystem;
    private boolean familyAvailable;
    private transient boolean selected;

    public String getId() {
        return cardId;
    }

    public String getTitle() {
        return title;
    }

    public String getMaskedNumber() {
        return maskedNumber;
    }

    /**
     * The card's title, or its masked number when it has none.
     */
    public String getDisplayName() {
        return !TextUtils.isEmpty(title) ? title : maskedNumber;
    }

    public boolean isVisa() {
        return "visa".equalsIgnoreCase(paymentSystem);
    }

    public boolean isMastercard() {
        return "mastercard".equalsIgnoreCase(paymentSystem);
    }

    /**
     * The owner lets family members pay with the card.
     */
    public boolean isFamilyAvailable() {
        return familyAvailable;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
