package auth;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import api.OrderApi;

import app.clientinfo.ClientInfoRepository;
import app.garlavex.GarlaVexManager;
import app.preferences.Preferences;

import branding.CustomizationManager;

import cities.City;

import io.reactivex.Single;

import logging.ErrorLogger;

import referral.ReferralInfo;

import retrofit2.Response;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.auth_provider.internal.AuthRequests;
import ru.zenrenix.taxophone.provider.auth_provider.internal.PhoneNumberFormatter;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;

import storage.AuthStorage;

/**
 * The rider's login: the token the server issued for a phone and SMS code (kept in AuthStorage),
 * the phone format of the company, what deep links brought (auth login, referral and activation
 * codes) and the launch state (first launch, update, privacy policy version).
 */
public class AuthProvider {

    private static final String LOGIN = "auth_link_login";
    private static final String PENDING_LOGOUT = "auth_pending_logout";
    private static final String REFERRAL_INFO = "auth_referral_info";
    private static final String REFERRAL_CODE = "auth_referral_code";
    private static final String ACTIVATION_CODE = "auth_activation_code";
    private static final String NEWS_VERSION = "auth_news_version";
    private static final String PRIVACY_VERSION = "auth_privacy_version";

    private static AuthProvider instance;

    private boolean firstLaunch;
    private boolean updated;
    private boolean clientSelectionPending;
    private String userName;

    public static AuthProvider getInstance() {
        if (instance == null) {
            instance = new AuthProvider();
        }
        return instance;
    }

    /**
     * Reads the launch state once per run: a first launch has never shown the news, an update
     * showed them for an older version.
     */
    public void init() {
        String shownVersion = AuthStorage.getString(NEWS_VERSION);
        firstLaunch = shownVersion.isEmpty();
        updated = !firstLaunch && Integer.parseInt(shownVersion) < getAppVersionCode();
    }

    /** Drops what this run cached; the stored login stays. */
    public void dispose() {
        userName = null;
        clientSelectionPending = false;
    }

    // ---- session ----

    /** Null when the rider is not logged in. */
    public String getToken() {
        String token = AuthStorage.getAuthToken();
        return token.isEmpty() ? null : token;
    }

    public boolean isAuthorized() {
        return getToken() != null;
    }

    /** The account phone, "" when none. */
    public String getPhone() {
        return AuthStorage.getPhone();
    }

    /** The current client's id, null without a current client. */
    public String getClientId() {
        ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();
        return client != null ? String.valueOf(client.getId()) : null;
    }

    /** The current client's name, read once and kept until refreshState or clearUserName. */
    public String getUserName() {
        if (userName == null) {
            userName = ClientInfoRepository.getInstance().getCurrentName();
        }
        return userName;
    }

    /** Called by AuthRequests once a new token, phone and code are stored. */
    public void onAuthorized() {
        AuthStorage.remove(LOGIN, PENDING_LOGOUT);
        userName = null;
        clientSelectionPending = true;
    }

    /** Asks the server whether the stored token is still good; code 109 fails with AuthTokenInvalidException. */
    public Single<Boolean> checkAuthorization() {
        return Single.fromCallable(() -> new AuthRequests().checkAuthorization());
    }

    /**
     * Asks the server to delete the account. True for code 0; code 159 (blocked) and 160 (active
     * order) fail with AuthBlockedException and AuthRejectedException.
     */
    public Single<Boolean> requestAccountDeletion() {
        return Single.fromCallable(() -> {
            Response<JsonObject> response = OrderApi.getService().deleteAccount(getToken());
            if (response == null || !response.isSuccessful() || response.body() == null) {
                return false;
            }
            int code = response.body().get("code").getAsInt();
            new AuthRequests().checkErrorCode(code);
            return code == 0;
        });
    }

    public void logout() {
        clearToken();
        userName = null;
    }

    public void clearToken() {
        AuthStorage.setAuthToken("");
    }

    public void clearTokens() {
        AuthStorage.setAuthToken("");
        AuthStorage.setAuthCode("");
    }

    public void clearUserName() {
        userName = null;
    }

    /** Forgets the phone and what the last auth link brought. */
    public void clearSession() {
        AuthStorage.setPhone("");
        AuthStorage.remove(LOGIN, PENDING_LOGOUT);
        clientSelectionPending = false;
    }

    /** Forgets the rider's own data: name, referral and activation codes, shown versions. */
    public void clearUserData() {
        userName = null;
        AuthStorage.remove(REFERRAL_INFO, REFERRAL_CODE, ACTIVATION_CODE, NEWS_VERSION, PRIVACY_VERSION);
    }

    public void clearCredentials() {
        AuthStorage.setAuthToken("");
        AuthStorage.setPhone("");
        AuthStorage.setAuthCode("");
        userName = null;
    }

    public boolean isClientSelectionPending() {
        return clientSelectionPending;
    }

    public void setClientSelectionPending(boolean pending) {
        clientSelectionPending = pending;
    }

    /** A switch to another client makes the next client selection a pending one. */
    public void setClientSwitching(boolean switching) {
        clientSelectionPending = switching;
    }

    // ---- start routing ----

    /** Whether the company lets riders order only after logging in. */
    public boolean isAuthRequired() {
        return CustomizationManager.getInstance().getBoolean("auth_required");
    }

    /** Whether a client without a phone must log in again. */
    public boolean isClientAuthRequired() {
        return CustomizationManager.getInstance().getBoolean("client_auth_required");
    }

    public boolean hasAccount() {
        return !getPhone().isEmpty();
    }

    /** A phone is known but its token was dropped. */
    public boolean isSessionExpired() {
        return hasAccount() && !isAuthorized();
    }

    /** The login an auth link brought, "" when none. */
    public String getLogin() {
        return AuthStorage.getString(LOGIN);
    }

    public boolean hasAuthLink(Intent intent) {
        Uri data = intent != null ? intent.getData() : null;
        return data != null && data.isHierarchical() && !TextUtils.isEmpty(data.getQueryParameter("login"));
    }

    /**
     * Takes from a deep link: "login" (an auth link; a login other than the stored phone makes the
     * stored credentials go), "referral" (a friend's referral code), "promo" (a referral code) and
     * "activation_code".
     */
    public void handleDeepLink(Uri uri) {
        if (uri == null || !uri.isHierarchical()) {
            return;
        }
        String login = uri.getQueryParameter("login");
        if (!TextUtils.isEmpty(login)) {
            AuthStorage.putString(LOGIN, login);
            if (hasAccount() && !login.equals(getPhone())) {
                AuthStorage.putString(PENDING_LOGOUT, "true");
            }
        }
        storeParameter(uri, "referral", REFERRAL_INFO);
        storeParameter(uri, "promo", REFERRAL_CODE);
        storeParameter(uri, "activation_code", ACTIVATION_CODE);
    }

    private static void storeParameter(Uri uri, String name, String key) {
        String value = uri.getQueryParameter(name);
        if (!TextUtils.isEmpty(value)) {
            AuthStorage.putString(key, value);
        }
    }

    public boolean hasPendingLogout() {
        return "true".equals(AuthStorage.getString(PENDING_LOGOUT));
    }

    public void resetLogoutFlag() {
        AuthStorage.remove(PENDING_LOGOUT);
    }

    /** The stored session goes on, so the login of an earlier auth link is no longer needed. */
    public void restoreSession() {
        AuthStorage.remove(LOGIN);
    }

    /** The user name is read again from the current client. */
    public void refreshState() {
        userName = null;
    }

    public boolean isFirstLaunch() {
        return firstLaunch;
    }

    public boolean isUpdated() {
        return updated;
    }

    /** The news of this version have been shown. */
    public void markNewsShown() {
        AuthStorage.putString(NEWS_VERSION, String.valueOf(getAppVersionCode()));
        firstLaunch = false;
        updated = false;
    }

    /** The company's privacy policy version is newer than the one the rider accepted. */
    public boolean isPrivacyUpdated() {
        int accepted = 0;
        String stored = AuthStorage.getString(PRIVACY_VERSION);
        if (!stored.isEmpty()) {
            accepted = Integer.parseInt(stored);
        }
        return CustomizationManager.getInstance().getInt("privacy_version") > accepted;
    }

    public void acceptPrivacyPolicy() {
        AuthStorage.putString(PRIVACY_VERSION, String.valueOf(CustomizationManager.getInstance().getInt("privacy_version")));
    }

    private static int getAppVersionCode() {
        try {
            return Preferences.getAppVersionCode(TaxophoneApplication.instance());
        } catch (PackageManager.NameNotFoundException e) {
            ErrorLogger.getInstance().logError(e);
            return 0;
        }
    }

    // ---- referral ----

    /** The referral a friend's link brought, null when none. */
    public ReferralInfo getReferralInfo() {
        String code = AuthStorage.getString(REFERRAL_INFO);
        return code.isEmpty() ? null : new ReferralInfo(code);
    }

    public void clearReferralInfo() {
        AuthStorage.remove(REFERRAL_INFO);
    }

    /** "" when none. */
    public String getReferralCode() {
        return AuthStorage.getString(REFERRAL_CODE);
    }

    public void clearReferralCode() {
        AuthStorage.remove(REFERRAL_CODE);
    }

    /** "" when none. */
    public String getActivationCode() {
        return AuthStorage.getString(ACTIVATION_CODE);
    }

    // ---- phone format ----

    /**
     * The company's phone mask, '#' standing for a digit, e.g. "+7 (###) ###-##-##"; null when the
     * company set none.
     */
    public String getPhoneMask() {
        String mask = CustomizationManager.getInstance().getString("phone_mask");
        return TextUtils.isEmpty(mask) ? null : mask;
    }

    /** The fixed start of every number: the mask's '+' and digits before its first '#'. */
    public String getPhonePrefix() {
        String mask = getPhoneMask();
        if (mask == null) {
            return "";
        }
        int end = mask.indexOf('#');
        return (end >= 0 ? mask.substring(0, end) : mask).replaceAll("[^0-9+]", "");
    }

    /** The company's country. */
    public String getSelectedCountry() {
        return CustomizationManager.getInstance().getString("phone_country");
    }

    /** One phone country is served at a time, so its sign is the mask's prefix. */
    public String getPhoneCountrySign(String country) {
        return getPhonePrefix();
    }

    /** How many digits the mask still expects; 0 for a complete number. */
    public int validatePhone(String phone) {
        return new PhoneNumberFormatter().countMissingDigits(phone, getPhoneMask());
    }

    /** A number with exactly as many digits as the mask asks for; any digits without a mask. */
    public boolean isPhoneValid(String phone) {
        if (TextUtils.isEmpty(phone)) {
            return false;
        }
        int digits = phone.replaceAll("[^0-9]", "").length();
        String mask = getPhoneMask();
        if (mask == null) {
            return digits > 0;
        }
        return digits == mask.replaceAll("[^0-9#]", "").length();
    }

    /** Whether the number may be dialled for an order, e.g. one typed into the order note. */
    public boolean isPhoneAllowed(String phone) {
        return isPhoneValid(normalizePhone(phone));
    }

    public String normalizePhone(String phone) {
        return new PhoneNumberFormatter().normalizePhone(phone);
    }

    /** The number with the prefix in front, e.g. "9991234567" gives "+79991234567". */
    public String getFullPhone(String phone) {
        if (phone == null) {
            return null;
        }
        String prefix = getPhonePrefix();
        return phone.startsWith(prefix) ? phone : prefix + phone.replaceAll("[^0-9]", "");
    }

    // ---- addresses from deep links ----

    /** Deep-link addresses are within the selected city: "City, ". */
    public String getDeepLinkPrefix() {
        City city = GarlaVexManager.getInstance().getSelectedItem();
        return city != null && !TextUtils.isEmpty(city.getName()) ? city.getName() + ", " : "";
    }

    /** URL-decodes a deep-link value; an undecodable one is returned as it is. */
    public String decodeDeepLink(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return value;
        }
    }

    /** Decodes and collapses the spaces of an address, e.g. "Main+St,%20%201" gives "Main St, 1". */
    public String normalizeAddress(String address) {
        return decodeDeepLink(address).replaceAll("\\s+", " ").trim();
    }
}
