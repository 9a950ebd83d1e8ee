package roadevents;

import java.util.ArrayList;
import java.util.List;

import branding.CustomizationManager;

import events.RoadEventSelection;

import roadevent.RoadEvent;

/**
 * The road events (accidents, works, ...) drawn on the map where the company enables them, the
 * event type picked for a report, and the map's refresh flags.
 */
public class RoadEventManager {

    private static RoadEventManager instance;

    private final List<RoadEvent> events = new ArrayList<>();
    private RoadEventSelection selection;
    private boolean updatePending;
    private boolean roadEventActive;
    private boolean refreshRequired;

    public static RoadEventManager getInstance() {
        if (instance == null) {
            instance = new RoadEventManager();
        }
        return instance;
    }

    public boolean isEnabled() {
        return CustomizationManager.getInstance().getBoolean("road_events_enabled");
    }

    /** Never null. */
    public List<RoadEvent> getEvents() {
        return events;
    }

    public void setEvents(List<RoadEvent> events) {
        this.events.clear();
        this.events.addAll(events);
        // The map views read the change under three names: OsmRouteMapView roadEventActive,
        // YandexMapView refreshRequired, GoogleMapView updatePending.
        updatePending = roadEventActive = refreshRequired = true;
    }

    /** The event type picked for a new report; null when none is. */
    public RoadEventSelection getSelection() {
        return selection;
    }

    /** The road event markers are out of date and are to be drawn again. */
    public boolean isUpdatePending() {
        return updatePending;
    }

    public void setUpdatePending(boolean updatePending) {
        this.updatePending = updatePending;
    }

    /** The same change as isUpdatePending, read by the osmdroid view. */
    public boolean isRoadEventActive() {
        return roadEventActive;
    }

    public void setRoadEventActive(boolean roadEventActive) {
        this.roadEventActive = roadEventActive;
    }

    public boolean isRefreshRequired() {
        return refreshRequired;
    }

    public void setRefreshRequired(boolean refreshRequired) {
        this.refreshRequired = refreshRequired;
    }
}
