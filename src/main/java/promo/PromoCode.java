package promo;

import com.google.gson.annotations.SerializedName;

/**
 * A promo or referral code of the user, as the server lists it. type is "promo" or "referral";
 * a gift code has a validUntil date.
 */
public class PromoCode {

    @SerializedName("code")
    private String code;
    @SerializedName("value")
    private String value;
    @SerializedName("type")
    private String type;
    @SerializedName("bonus_balance")
    private double bonusBalance;
    @SerializedName("valid_until")
    private String validUntil;
    @SerializedName("payment_amount")
    private String paymentAmount;
    @SerializedName("counter")
    private int counter;

    public String getCode() {
        return code;
    }

    public String getValue() {
        return value;
    }

    public String getType() {
        return type;
    }

    public double getBonusBalance() {
        return bonusBalance;
    }

    public String getValidUntil() {
        return validUntil;
    }

    public String getPaymentAmount() {
        return paymentAmount;
    }

    /**
     * How many more times the code can be used.
     */
    public int getCounter() {
        return counter;
    }

    public String getCounterText() {
        return String.valueOf(counter);
    }
}
