package markerbuilder;

import java.util.Comparator;

import app.map.CrewMarkerFactory;
import geo.MapObjectDescriptor;

/**
 * Marker helpers for the 2GIS map view, shared with the other map views through CrewMarkerFactory.
 */
public class MapMarkerDescriptorBuilder {

    /** Orders markers by the time of their first key point. */
    public static Comparator<MapObjectDescriptor> byTimeComparator() {
        return CrewMarkerFactory.byTimeComparator();
    }

    /** The marker index used for the selected crew when its descriptor has none. */
    public static int getSelectedCrewMapIconId() {
        return CrewMarkerFactory.getDefaultCrewIndex();
    }
}
