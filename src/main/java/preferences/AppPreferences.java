package preferences;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import branding.CustomizationManager;

import promo.PromoCode;

import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * Per-user app state kept across launches: promo and referral codes, the card hold, the rate
 * and sharing prompts, and feature switches. Unset values read as empty, zero or off.
 */
public class AppPreferences {

    private static final String FILE_NAME = "app_preferences";

    private static final String KEY_PROMO_CODE = "promo_code";
    private static final String KEY_PROMO_CODES = "promo_codes";
    private static final String KEY_PROMO_CLIENT_ID = "promo_client_id";
    private static final String KEY_CLIENT_PROMO_CODE = "client_promo_code_";
    private static final String KEY_PROMO_ENABLED = "promo_enabled";
    private static final String KEY_PROMO_APPLIED = "promo_applied";
    private static final String KEY_REFERRAL_CODE = "referral_code";
    private static final String KEY_ACTIVATED_REFERRAL_CODE = "activated_referral_code";
    private static final String KEY_REFERRAL_ENABLED = "referral_enabled";
    private static final String KEY_REFERRAL_BALANCE = "referral_balance";
    private static final String KEY_HOLD_AMOUNT = "hold_amount";
    private static final String KEY_HOLD_ENABLED = "hold_enabled";
    private static final String KEY_HOLD_COMPLETED = "hold_completed";
    private static final String KEY_CASHLESS_BALANCE = "cashless_balance";
    private static final String KEY_RATE_DIALOG_DISABLED = "rate_dialog_disabled";
    private static final String KEY_SHARING_ENABLED = "sharing_enabled";
    private static final String KEY_SHARING_SHOWN = "sharing_shown";
    private static final String KEY_LAUNCH_COUNT = "launch_count";
    private static final String KEY_LAUNCH_DATA = "launch_data";
    private static final String KEY_ACTIVE = "active";
    private static final String KEY_LOCATION_DISABLED = "location_disabled";
    private static final String KEY_LOCATION_REQUESTED = "location_requested";
    private static final String KEY_ADDRESS_RESTORE = "address_restore_enabled";
    private static final String KEY_ADDRESS_FROM_ORDER = "address_from_order_enabled";
    private static final String KEY_BONUS_USAGE = "bonus_usage_allowed";
    private static final String KEY_PAYMENT_SUBTITLE = "payment_subtitle_enabled";
    private static final String KEY_PROMOTION_LINK = "promotion_link";

    /** Launches after which the app asks for a rating. */
    private static final int RATE_DIALOG_LAUNCHES = 5;
    /** Launches after which the app offers sharing, once. */
    private static final int SHARING_LAUNCHES = 3;

    private static AppPreferences instance;

    private AppPreferences() {
    }

    public static AppPreferences getInstance() {
        if (instance == null) {
            instance = new AppPreferences();
        }
        return instance;
    }

    private static SharedPreferences preferences() {
        return TaxophoneApplication.instance().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    private String getString(String key) {
        return preferences().getString(key, "");
    }

    private boolean getBoolean(String key) {
        return preferences().getBoolean(key, false);
    }

    // region Promo codes

    /** The promo code chosen for the next order, "" when none. */
    public String getPromoCode() {
        return getString(KEY_PROMO_CODE);
    }

    public void setPromoCode(String code) {
        preferences().edit().putString(KEY_PROMO_CODE, code).apply();
    }

    public void clearPromoCode() {
        preferences().edit().remove(KEY_PROMO_CODE).apply();
    }

    /** The first listed code, "" when there is none. */
    public String getDefaultPromoCode() {
        List<PromoCode> codes = getPromoCodes();
        return codes.isEmpty() || codes.get(0).getCode() == null ? "" : codes.get(0).getCode();
    }

    public List<PromoCode> getPromoCodes() {
        String json = preferences().getString(KEY_PROMO_CODES, null);
        if (json == null) {
            return new ArrayList<>();
        }
        return new Gson().fromJson(json, new TypeToken<List<PromoCode>>() {
        }.getType());
    }

    /**
     * Whether the code can be used: it has a code text.
     */
    public Boolean checkPromoCode(PromoCode code) {
        return code.getCode() != null && !code.getCode().isEmpty();
    }

    public String getPromoClientId() {
        return getString(KEY_PROMO_CLIENT_ID);
    }

    /** The promo code stored for the client, or null. */
    public PromoCode getPromoCode(String clientId) {
        String json = preferences().getString(KEY_CLIENT_PROMO_CODE + clientId, null);
        return json != null ? new Gson().fromJson(json, PromoCode.class) : null;
    }

    public boolean isPromoEnabled() {
        return getBoolean(KEY_PROMO_ENABLED);
    }

    public boolean isPromoActive() {
        return !getPromoCode().isEmpty();
    }

    public boolean isPromoApplied() {
        return getBoolean(KEY_PROMO_APPLIED);
    }

    /** The company's option, as isBonusUsageAllowed; nothing stored it here. */
    public String getPromotionLink() {
        return CustomizationManager.getInstance().getString(KEY_PROMOTION_LINK);
    }

    // endregion

    // region Referral

    /** The company's option, as isBonusUsageAllowed; nothing stored it here. */
    public boolean isReferralEnabled() {
        return CustomizationManager.getInstance().getBoolean(KEY_REFERRAL_ENABLED);
    }

    public String getReferralCode() {
        return getString(KEY_REFERRAL_CODE);
    }

    public void setReferralCode(String code) {
        preferences().edit().putString(KEY_REFERRAL_CODE, code).apply();
    }

    public String getActivatedReferralCode() {
        return getString(KEY_ACTIVATED_REFERRAL_CODE);
    }

    /** Records the current referral code as activated by an order. */
    public void saveReferralActivation() {
        preferences().edit().putString(KEY_ACTIVATED_REFERRAL_CODE, getReferralCode()).apply();
    }

    public boolean isReferralActive() {
        return !getReferralCode().isEmpty();
    }

    /** A referral code is entered but not activated yet. */
    public boolean isReferralPending() {
        return isReferralActive() && !getReferralCode().equals(getActivatedReferralCode());
    }

    public boolean isReferralUsed() {
        return !getActivatedReferralCode().isEmpty();
    }

    public double getReferralBalance() {
        return preferences().getFloat(KEY_REFERRAL_BALANCE, 0f);
    }

    // endregion

    // region Balance and hold

    /** The amount held on the card as text, "" when none. */
    public String getHoldAmount() {
        return getString(KEY_HOLD_AMOUNT);
    }

    public boolean isHoldEnabled() {
        return getBoolean(KEY_HOLD_ENABLED);
    }

    public boolean isHoldCompleted() {
        return getBoolean(KEY_HOLD_COMPLETED);
    }

    public double getCashlessBalance() {
        return preferences().getFloat(KEY_CASHLESS_BALANCE, 0f);
    }

    /** The company's option (its getTaxiInfoRequest data); nothing stored it here. */
    public boolean isBonusUsageAllowed() {
        return CustomizationManager.getInstance().getBoolean(KEY_BONUS_USAGE);
    }

    public boolean isPaymentSubtitleEnabled() {
        return getBoolean(KEY_PAYMENT_SUBTITLE);
    }

    // endregion

    // region Prompts and launches

    /** Counts the launch and keeps the data (deep link) it was started with. */
    public void saveLaunchIntent(Intent intent) {
        preferences().edit()
                .putInt(KEY_LAUNCH_COUNT, preferences().getInt(KEY_LAUNCH_COUNT, 0) + 1)
                .putString(KEY_LAUNCH_DATA, intent != null ? intent.getDataString() : null)
                .apply();
    }

    public boolean isRateDialogEnabled() {
        return !getBoolean(KEY_RATE_DIALOG_DISABLED);
    }

    public boolean isRateDialogDue() {
        return preferences().getInt(KEY_LAUNCH_COUNT, 0) >= RATE_DIALOG_LAUNCHES;
    }

    public void disableRateDialog() {
        preferences().edit().putBoolean(KEY_RATE_DIALOG_DISABLED, true).apply();
    }

    /** The company's option, as isBonusUsageAllowed; nothing stored it here. */
    public boolean isSharingEnabled() {
        return CustomizationManager.getInstance().getBoolean(KEY_SHARING_ENABLED);
    }

    public boolean isSharingDue() {
        return !getBoolean(KEY_SHARING_SHOWN) && preferences().getInt(KEY_LAUNCH_COUNT, 0) >= SHARING_LAUNCHES;
    }

    public void markSharingShown() {
        preferences().edit().putBoolean(KEY_SHARING_SHOWN, true).apply();
    }

    // endregion

    // region Location and addresses

    public boolean isLocationDisabled() {
        return getBoolean(KEY_LOCATION_DISABLED);
    }

    public void setLocationDisabled(boolean disabled) {
        preferences().edit().putBoolean(KEY_LOCATION_DISABLED, disabled).apply();
    }

    public boolean isLocationRequested() {
        return getBoolean(KEY_LOCATION_REQUESTED);
    }

    public boolean isAddressRestoreEnabled() {
        return getBoolean(KEY_ADDRESS_RESTORE);
    }

    public boolean isAddressFromOrderEnabled() {
        return getBoolean(KEY_ADDRESS_FROM_ORDER);
    }

    // endregion

    // region Clearing

    public void setActive(boolean active) {
        preferences().edit().putBoolean(KEY_ACTIVE, active).apply();
    }

    /** Drops the client's promo, referral and balance settings. */
    public void clearClientSettings() {
        SharedPreferences.Editor editor = preferences().edit();
        for (String key : preferences().getAll().keySet()) {
            if (key.startsWith(KEY_CLIENT_PROMO_CODE)) {
                editor.remove(key);
            }
        }
        editor.remove(KEY_PROMO_CODES)
                .remove(KEY_PROMO_CLIENT_ID)
                .remove(KEY_REFERRAL_BALANCE)
                .remove(KEY_CASHLESS_BALANCE)
                .apply();
    }

    /** Drops the client's current choices: the codes in use and the card hold. */
    public void clearClientState() {
        preferences().edit()
                .remove(KEY_PROMO_CODE)
                .remove(KEY_PROMO_APPLIED)
                .remove(KEY_REFERRAL_CODE)
                .remove(KEY_ACTIVATED_REFERRAL_CODE)
                .remove(KEY_HOLD_AMOUNT)
                .remove(KEY_HOLD_ENABLED)
                .remove(KEY_HOLD_COMPLETED)
                .apply();
    }

    public void clear() {
        preferences().edit().clear().apply();
    }

    // endregion
}
