package ru.zenrenix.taxophone.provider.payment_provider.models;

/**
 * The payment gateway's state of an order payment. status is one of new, pending, auth_required,
 * authorized, paid, failed. When authorization is required, authType says how: "amount" (the
 * client enters the held amount) or "web_form" (a page at authUrl). Amounts arrive as strings.
 */
public class PaymentResult {
    private String paymentId;
    private String status;
    private String authType;
    private String authUrl;
    private String amount;
    private String calculatedSum;
    private String paymentInfo;

    public String getPaymentId() {
        return paymentId;
    }

    public String getStatus() {
        return status;
    }

    public String getAuthType() {
        return authType;
    }

    public String getAuthUrl() {
        return authUrl;
    }

    public String getAmount() {
        return amount;
    }

    /**
     * The sum the gateway worked out for the order, or null before it is known.
     */
    public String getCalculatedSum() {
        return calculatedSum;
    }

    /**
     * What the gateway tells about the payment, kept with the order once it went through.
     */
    public String getPaymentInfo() {
        return paymentInfo;
    }

    public boolean isValid() {
        return paymentId != null && status != null;
    }

    public boolean isPending() {
        return "pending".equals(status);
    }

    public boolean isAuthRequired() {
        return "auth_required".equals(status);
    }

    public boolean isAuthorized() {
        return "authorized".equals(status);
    }

    public boolean isFailed() {
        return "failed".equals(status);
    }

    /**
     * Not settled yet: neither paid nor failed.
     */
    public boolean isInProgress() {
        return "new".equals(status) || isPending() || isAuthRequired() || isAuthorized();
    }
}
