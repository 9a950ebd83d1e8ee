package settings;

import android.content.Context;
import android.content.SharedPreferences;

import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * The payment settings of the company, kept in the "payments" preferences under the keys below.
 * Until the company's settings are stored there, the defaults describe a gateway in application
 * mode that takes cards and cash in roubles, with Google Pay off.
 */
public class PaymentsPrefs {
    private static final String FILE = "payments";

    private static SharedPreferences prefs() {
        return TaxophoneApplication.instance().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    private static boolean flag(String key, boolean defaultValue) {
        return prefs().getBoolean(key, defaultValue);
    }

    private static String text(String key, String defaultValue) {
        return prefs().getString(key, defaultValue);
    }

    public static boolean isPaymentsAvailable() {
        return flag("payments_available", true);
    }

    /**
     * Payments are switched off for the company altogether.
     */
    public static boolean isDisabled() {
        return flag("disabled", false);
    }

    /**
     * The client may not change how the order is paid.
     */
    public static boolean isLocked() {
        return flag("locked", false);
    }

    /**
     * Only the rider's company (entity) accounts are offered.
     */
    public static boolean isEntityOnly() {
        return flag("entity_only", false);
    }

    public static boolean isCardsEnabled() {
        return flag("cards_enabled", true);
    }

    public static boolean isCashAllowed() {
        return flag("cash_allowed", true);
    }

    public static boolean isCashlessAllowed() {
        return flag("cashless_allowed", false);
    }

    /**
     * Riders without bonuses or full access may use the app only within the company's limits.
     */
    public static boolean isRestricted() {
        return flag("restricted", false);
    }

    /**
     * An order paid this way needs a destination with coordinates and a title.
     */
    public static boolean isArrivalRequired() {
        return flag("arrival_required", false);
    }

    public static boolean isUserAuthorized() {
        return flag("user_authorized", false);
    }

    public static boolean isCardAgreementRequired() {
        return flag("card_agreement_required", false);
    }

    public static boolean isGpaySettingEnabled() {
        return flag("gpay_setting_enabled", false);
    }

    public static boolean isGpayDefault() {
        return flag("gpay_default", false);
    }

    public static boolean isSandbox() {
        return flag("sandbox", false);
    }

    public static boolean isPaymentsSandbox() {
        return flag("payments_sandbox", false);
    }

    public static boolean isTestEnvironment() {
        return flag("test_environment", false);
    }

    /**
     * "application" (cards are entered in the app) or "webform" (on the gateway's page).
     */
    public static String getIntegrationType() {
        return text("integration_type", "application");
    }

    public static int getPaymentsMode() {
        return prefs().getInt("payments_mode", 0);
    }

    public static String getPaymentsCode() {
        return text("payments_code", "");
    }

    public static String getPaymentsCurrency() {
        return text("payments_currency", "rub");
    }

    public static String getPaymentsCurrencyCode() {
        return text("payments_currency_code", "%.0f ₽");
    }

    /**
     * The pattern amounts are formatted with, such as "%.0f ₽".
     */
    public static String getPaymentsKey() {
        return text("payments_key", "%.0f ₽");
    }

    /**
     * The fee the gateway takes for a card payment, as shown by each card; "0" when there is none.
     */
    public static String getPaymentsLang() {
        return text("payments_lang", "0");
    }

    public static String getPaymentsEnv() {
        return text("payments_env", "production");
    }

    public static String getPaymentsRegion() {
        return text("payments_region", "RU");
    }

    public static String getPaymentsChannel() {
        return text("payments_channel", "app");
    }
}
