package mapprefs;

/**
 * Map settings of this run: whether the map SDK key was set, and the zoom levels.
 */
public class MapPreferences {

    private static final float DEFAULT_ZOOM = 16f;

    private static MapPreferences instance;

    private boolean apiKeySet;

    public static MapPreferences getInstance() {
        if (instance == null) {
            instance = new MapPreferences();
        }
        return instance;
    }

    /**
     * The SDK takes its key once per process, so this stays true once set.
     */
    public boolean isApiKeySet() {
        return apiKeySet;
    }

    public void setApiKeySet(boolean apiKeySet) {
        this.apiKeySet = apiKeySet;
    }

    public float getDefaultZoom() {
        return DEFAULT_ZOOM;
    }

    /**
     * The zoom a newly created map starts at.
     */
    public float getSavedZoom() {
        return DEFAULT_ZOOM;
    }
}
