/*
 * One shared instance holds the option object and a CacheInfo that names the company the options
 * came from. loadCustomization fetches and replaces both when it is subscribed to, and clear
 * empties them, so shouldUpdate is true again. Each typed getter goes through get, which treats an
 * absent key and a JSON null alike.
 */
package branding;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

import api.OrderApi;

import app.garlavex.GarlaVexManager;

import cache.CacheInfo;

import companies.TaxiCompany;

import io.reactivex.Completable;

/**
 * The selected company's options (getTaxiInfoRequest's "data"), read by key. A missing option
 * reads as false, 0 or null. Loaded once per company in a run, like the crew types.
 */
public class CustomizationManager {

    private static CustomizationManager instance;

    private JsonObject options = new JsonObject();
    private CacheInfo cacheInfo;

    public static CustomizationManager getInstance() {
        if (instance == null) {
            instance = new CustomizationManager();
        }
        return instance;
    }

    /** True unless the options were loaded for this company in this run. */
    public static boolean shouldUpdate(CacheInfo cacheInfo, TaxiCompany company) {
        // A null cacheInfo, before any load or after clear, always asks for a load.
        return cacheInfo == null || !cacheInfo.isLoadedFor(company);
    }

    public CacheInfo getCacheInfo() {
        return cacheInfo;
    }

    public void setCacheState(CacheInfo.State state) {
        // Before the first load there is no CacheInfo, so the state is dropped.
        if (cacheInfo != null) {
            cacheInfo.setState(state);
        }
    }

    public Completable loadCustomization() {
        return Completable.fromAction(() -> {
            TaxiCompany company = GarlaVexManager.getInstance().getSelectedGroup();
            // With no selected company, the request goes out with a null id.
            JsonElement data = OrderApi.readData(OrderApi.getInstance()
                    .getTaxiInfo(company != null ? String.valueOf(company.getId()) : null));
            // Data that is absent or is not an object, such as an array, leaves no options, so
            // every getter returns its default; the company is still marked LOADED.
            options = data != null && data.isJsonObject() ? data.getAsJsonObject() : new JsonObject();
            cacheInfo = new CacheInfo(company, CacheInfo.State.LOADED);
        });
    }

    public void clear() {
        options = new JsonObject();
        cacheInfo = null;
    }

    public boolean getBoolean(String key) {
        JsonElement value = get(key);
        return value != null && value.getAsBoolean();
    }

    public int getInt(String key) {
        JsonElement value = get(key);
        return value != null ? value.getAsInt() : 0;
    }

    public String getString(String key) {
        JsonElement value = get(key);
        return value != null ? value.getAsString() : null;
    }

    private JsonElement get(String key) {
        JsonElement value = options.get(key);
        return value == null || value.isJsonNull() ? null : value;
    }
}
