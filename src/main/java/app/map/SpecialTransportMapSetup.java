/*
 * Configures a map for special transport history. Markers are shown in SPECIAL_TRANSPORT_HISTORY
 * mode, the map is centered on the map settings' initial position, and all geocoding is turned off
 * while coordinate correction stays on. It reuses the CREATE_ORDER display type. A null map is
 * left alone.
 */
package app.map;

import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase;

import mapdata.MapMode;

import mapsettings.MapSettings;

public class SpecialTransportMapSetup extends BaseMapCreator {

    @Override
    protected void configureMap(MapViewBase.MapListener mapListener) {
        if (map != null) {
            map.setMarkersDisplayingType(MapMode.SPECIAL_TRANSPORT_HISTORY);
            map.setListener(mapListener);
            map.setCanGeocodeFromMapPosition(false);
            map.setCanGeocodeFromCurrentPosition(false);
            map.setDisplayType(MapViewBase.DisplayType.CREATE_ORDER);
            map.setShouldUseCoordinatesCorrection(true);
            map.setShouldUseGeocoding(false);
            map.setMapInitialPosition(MapSettings.getInstance().getInitialPosition());

            map.markReady();
        }
    }
}
