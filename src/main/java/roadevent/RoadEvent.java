package roadevent;

import events.RoadEventType;
import geo.GeoPoint2;

/**
 * A road event reported on the map: its kind, texts and place.
 */
public class RoadEvent {
    private long id;
    private RoadEventType type;
    private String title;
    private String description;
    private GeoPoint2 location;

    public long getId() {
        return id;
    }

    public RoadEventType getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public GeoPoint2 getLocation() {
        return location;
    }
}
