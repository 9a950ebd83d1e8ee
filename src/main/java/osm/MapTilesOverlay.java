package osm;

import android.content.Context;

import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.views.overlay.TilesOverlay;

/**
 * Draws the tiles of the app's tile provider under the other overlays.
 */
public class MapTilesOverlay extends TilesOverlay {

    public MapTilesOverlay(MapTileProviderBase tileProvider, Context context) {
        super(tileProvider, context);
    }
}
