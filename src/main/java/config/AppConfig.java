package config;

import android.content.Context;

import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * Build-time settings of the app, kept as string resources and looked up by name.
 */
public class AppConfig {

    private static AppConfig instance;

    public static AppConfig getInstance() {
        if (instance == null) {
            instance = new AppConfig();
        }
        return instance;
    }

    /**
     * "" when the app has no string resource of that name.
     */
    public String getString(String key) {
        Context context = TaxophoneApplication.instance();
        int id = context.getResources().getIdentifier(key, "string", context.getPackageName());
        return id != 0 ? context.getString(id) : "";
    }
}
