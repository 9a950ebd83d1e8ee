package app.map;

import address.Address2;

/**
 * index is package-private. In CrewMarkerFactory.createMarkers, index 0 gets the departure
 * marker style.
 */
public class IndexedLocation {

    public IndexedLocation(Address2 location, int index) {
        this.location = location;
        this.index = index;
    }

    public Address2 location;
    int index;
}
