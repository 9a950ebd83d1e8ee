package storage;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Date;

import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * The login state kept across restarts, in the app preferences under "auth_" keys: the token the
 * server issued, the phone and SMS code it was issued for, the time the last code was asked for,
 * and what an auth deep link brought.
 */
public class AuthStorage {

    private static final String TOKEN = "auth_token";
    private static final String PHONE = "auth_phone";
    private static final String CODE = "auth_code";
    private static final String CODE_REQUEST_DATE = "auth_code_request_date";

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(TaxophoneApplication.instance());
    }

    /** "" when none. */
    public static String getAuthToken() {
        return prefs().getString(TOKEN, "");
    }

    public static void setAuthToken(String token) {
        prefs().edit().putString(TOKEN, token).apply();
    }

    /** "" when none. */
    public static String getPhone() {
        return prefs().getString(PHONE, "");
    }

    public static void setPhone(String phone) {
        prefs().edit().putString(PHONE, phone).apply();
    }

    public static void setAuthCode(String code) {
        prefs().edit().putString(CODE, code).apply();
    }

    /** Null when no code was ever asked for. */
    public static Date getCodeRequestDate() {
        long time = prefs().getLong(CODE_REQUEST_DATE, 0L);
        return time != 0L ? new Date(time) : null;
    }

    public static void setCodeRequestDate(Date date) {
        prefs().edit().putLong(CODE_REQUEST_DATE, date != null ? date.getTime() : 0L).apply();
    }

    /** "" when none. */
    public static String getString(String key) {
        return prefs().getString(key, "");
    }

    public static void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public static void remove(String... keys) {
        SharedPreferences.Editor editor = prefs().edit();
        for (String key : keys) {
            editor.remove(key);
        }
        editor.apply();
    }
}
