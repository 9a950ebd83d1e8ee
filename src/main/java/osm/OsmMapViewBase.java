package osm;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

/**
 * A map marker that also keeps the size, in px, its round icon is drawn at.
 */
public class OsmMapViewBase extends Marker {

    private int iconSize;

    public OsmMapViewBase(MapView mapView) {
        super(mapView);
    }

    public int getIconSize() {
        return iconSize;
    }

    public void setIconSize(int iconSize) {
        this.iconSize = iconSize;
    }
}
