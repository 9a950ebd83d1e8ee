package groupdata;

import android.preference.PreferenceManager;

import com.google.gson.Gson;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.GarlaVexInfo;

/**
 * Keeps the last company list the server sent, as JSON in the app preferences.
 */
public class GroupStorage {

    private static final String KEY_GROUP_INFO = "group_info";

    public static void save(GarlaVexInfo info) {
        PreferenceManager.getDefaultSharedPreferences(TaxophoneApplication.instance())
                .edit()
                .putString(KEY_GROUP_INFO, info != null ? new Gson().toJson(info) : null)
                .apply();
    }
}
