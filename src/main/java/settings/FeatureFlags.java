package settings;

import android.text.TextUtils;

import branding.CustomizationManager;

/**
 * Payment features the company switches on in its customization options.
 */
public class FeatureFlags {

    private static boolean flag(String key) {
        return CustomizationManager.getInstance().getBoolean(key);
    }

    /** An absent or unreadable number counts as 0. */
    private static double number(String key) {
        String value = CustomizationManager.getInstance().getString(key);
        if (TextUtils.isEmpty(value)) {
            return 0;
        }
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Whether a ride can be opened and paid while it is under way. */
    public static boolean isEnabled() {
        return flag("ride_payment_enabled");
    }

    public static boolean isGpayActive() {
        return flag("gpay_active");
    }

    public static boolean isGpayFlagEnabled() {
        return flag("gpay_enabled");
    }

    public static String getMerchantId() {
        return CustomizationManager.getInstance().getString("gpay_merchant_id");
    }

    public static boolean isCardAllowed() {
        return flag("card_payment_allowed");
    }

    public static boolean isQrAllowed() {
        return flag("qr_payment_allowed");
    }

    public static boolean isOnlinePaymentEnabled() {
        return flag("online_payment_enabled");
    }

    public static boolean isPaymentAvailable() {
        return flag("payments_available");
    }

    /** The most a cashless part of a mixed payment may be; 0 means no limit. */
    public static double getCashlessLimit() {
        return number("cashless_limit");
    }

    public static double getCashbackRate() {
        return number("cashback_rate");
    }

    public static double getPaymentsLimit() {
        return number("payments_limit");
    }

    public static double getTipsLimit() {
        return number("tips_limit");
    }
}
