package device;

import app.preferences.Preferences;

/**
 * The id the server knows this installation by: the account uuid it last reported, kept in the
 * app preferences.
 */
public class DeviceIdStorage {

    private static final String KEY = "device_id";

    private DeviceIdStorage() {
    }

    public static void saveId(String deviceId) {
        Preferences.putString(KEY, deviceId);
    }

    /** "" when no id has been saved. */
    public static String getId() {
        return Preferences.getString(KEY);
    }

    public static void clearIds() {
        Preferences.putString(KEY, "");
    }
}
