package ru.zenrenix.taxophone.provider.payment_provider.models;

/**
 * A payment at the payment gateway, seen through its status.
 */
public abstract class BaseTransaction {

    public enum Status {
        IN_PROGRESS,
        WAITING_CONFIRM,
        SUCCESS,
        FAILED,
        CANCELLED,
        UNKNOWN
    }

    public abstract Status getStatus();

    /**
     * Maps the gateway's status text ("in_progress", "waiting_confirm", "success", "failed",
     * "cancelled"); anything else, null included, is UNKNOWN.
     */
    protected static Status getFromString(String status) {
        if (status != null) {
            for (Status value : Status.values()) {
                if (value.name().equalsIgnoreCase(status)) {
                    return value;
                }
            }
        }
        return Status.UNKNOWN;
    }

    /** The gateway sends amounts as text; null or malformed text gives 0. */
    protected static double getDoubleFromString(String value) {
        if (value == null) {
            return 0;
        }
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
