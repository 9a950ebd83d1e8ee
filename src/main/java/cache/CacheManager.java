package cache;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

import app.garlavex.GarlaVexManager;

import crewgroups.CrewGroup;

import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * Keeps the crew types the server last sent for each company, as JSON in the app preferences, so
 * the map can show them before the next load finishes.
 */
public class CacheManager {

    private static final String CREW_GROUPS = "cache_crew_groups_";

    private static CacheManager instance;

    public static CacheManager getInstance() {
        if (instance == null) {
            instance = new CacheManager();
        }
        return instance;
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(TaxophoneApplication.instance());
    }

    private static String key() {
        return CREW_GROUPS + GarlaVexManager.getInstance().getSelectedGroupName();
    }

    /** The selected company's crew types; null when none are cached. */
    public CrewGroup getCrewGroups() {
        String json = prefs().getString(key(), null);
        return json != null ? new Gson().fromJson(json, CrewGroup.class) : null;
    }

    public void saveCrewGroups(CrewGroup crewGroup) {
        prefs().edit().putString(key(), new Gson().toJson(crewGroup)).apply();
    }

    /** Forgets what is cached for the company with this key (its name). */
    public void clearCache(String groupKey) {
        prefs().edit().remove(CREW_GROUPS + groupKey).apply();
    }
}
