package roadevent;

import events.RoadEventType;
import geo.MapPoint;

/**
 * A road event reported on the map: its kind, texts and place.
 */
public class RoadEvent {
    private long id;
    private RoadEventType type;
    private String title;
    private String description;
    private MapPoint location;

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

    public MapPoint getLocation() {
        return location;
    }
}
