package app.map;

import android.content.Context;

import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase;

/**
 * Map for the order track screens: the view for the configured provider (see BaseMapCreator),
 * ready and without geocoding. The screens set the padding, the markers mode and the position.
 */
public class MapFactory extends BaseMapCreator {

    /**
     * Returns null when no map can be made for the configured provider.
     */
    public MapViewBase create(Context context, MapViewBase.MapListener mapListener) {
        return initMap(context, mapListener);
    }

    @Override
    protected void configureMap(MapViewBase.MapListener mapListener) {
        if (map != null) {
            map.setListener(mapListener);
            // A display type must be set: the pin margin switches on it.
            map.setDisplayType(MapViewBase.DisplayType.CREATE_ORDER);
            map.markReady();
        }
    }
}
