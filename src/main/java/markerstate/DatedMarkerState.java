package markerstate;

/**
 * Whether the map's dated markers (road events shown for a date range) must be replaced on the
 * next update even while their range is current. The map clears the request once it acted on it.
 */
public class DatedMarkerState {
    private static final DatedMarkerState INSTANCE = new DatedMarkerState();

    private boolean refreshRequested;

    public static DatedMarkerState getInstance() {
        return INSTANCE;
    }

    public boolean isRefreshRequested() {
        return refreshRequested;
    }

    public void setRefreshRequested(boolean refreshRequested) {
        this.refreshRequested = refreshRequested;
    }
}
