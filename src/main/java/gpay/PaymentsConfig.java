package gpay;

/**
 * What Google Pay is set up with: the gateway's payments code, the currency and the merchant name
 * shown to the user (null for none).
 */
public class PaymentsConfig {

    private final String paymentsCode;
    private final String currency;
    private final String merchantName;

    public PaymentsConfig(String paymentsCode, String currency, String merchantName) {
        this.paymentsCode = paymentsCode;
        this.currency = currency;
        this.merchantName = merchantName;
    }

    public String getPaymentsCode() {
        return paymentsCode;
    }

    public String getCurrency() {
        return currency;
    }
}
