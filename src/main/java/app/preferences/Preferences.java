package app.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * The app's general key-value settings, kept in one SharedPreferences file. init must run before
 * any other call; the application does that in onCreate.
 */
public class Preferences {

    public static final String FILE_NAME = "taxophone_preferences";

    private static SharedPreferences preferences;

    private Preferences() {
    }

    public static void init() {
        preferences = TaxophoneApplication.instance().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /** "" when the key has no value. */
    public static String getString(String key) {
        return preferences.getString(key, "");
    }

    public static void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public static int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public static void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public static void clear() {
        preferences.edit().clear().apply();
    }

    @SuppressWarnings("deprecation")
    public static int getAppVersionCode(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
    }
}
