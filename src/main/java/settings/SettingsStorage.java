package settings;

import branding.CustomizationManager;

/**
 * Display settings the company sets on the server, read from the loaded customization options.
 */
public class SettingsStorage {

    private static SettingsStorage instance;

    public static SettingsStorage getInstance() {
        if (instance == null) {
            instance = new SettingsStorage();
        }
        return instance;
    }

    public int getInt(String key) {
        return CustomizationManager.getInstance().getInt(key);
    }

    public boolean getBoolean(String key) {
        return CustomizationManager.getInstance().getBoolean(key);
    }
}
