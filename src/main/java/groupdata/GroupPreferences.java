package groupdata;

import android.content.Context;
import android.content.SharedPreferences;

import cities.City;

import companies.TaxiCompany;

import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * The taxi company (group) and city the user chose, kept across launches.
 */
public class GroupPreferences {

    private static final String FILE_NAME = "group_preferences";
    private static final String KEY_COMPANY = "company_id";
    private static final String KEY_CITY = "city_id";
    private static final String KEY_ENABLED = "group_selection_enabled";

    private GroupPreferences() {
    }

    private static SharedPreferences preferences() {
        return TaxophoneApplication.instance().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static void saveCompany(TaxiCompany company) {
        preferences().edit().putString(KEY_COMPANY, String.valueOf(company.getId())).apply();
    }

    public static void saveCity(City city) {
        preferences().edit().putString(KEY_CITY, String.valueOf(city.getId())).apply();
    }

    /**
     * The stored company id, or null when none is stored.
     */
    public static String getStoredGroup() {
        return preferences().getString(KEY_COMPANY, null);
    }

    public static boolean hasStoredGroup() {
        return getStoredGroup() != null;
    }

    /**
     * Whether choosing a company is on; it is unless switched off in the stored settings.
     */
    public static boolean isEnabled() {
        return preferences().getBoolean(KEY_ENABLED, true);
    }

    public static void clear() {
        preferences().edit().remove(KEY_COMPANY).remove(KEY_CITY).apply();
    }

    /**
     * Writes the saved choice to disk now instead of in the background.
     */
    public static void flush() {
        preferences().edit().commit();
    }
}
