/*
 * Configures a map for picking a favorite address. Departure selection by moving, geocoding and
 * coordinate correction are turned on, and the map is made visible, centered on the map settings'
 * initial position and then marked ready. Nothing happens when no map was created.
 */
package app.map;

import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase;

import addresslist.AddressKind;

import mapsettings.MapSettings;

public class FavoriteAddressMapSetup extends BaseMapCreator {

    @Override
    protected void configureMap(MapViewBase.MapListener mapListener) {
        if (map == null) {
            return;
        }

        map.setListener(mapListener);
        map.setDisplayType(MapViewBase.DisplayType.FAVORITE_ADDRESS);
        map.setAddressTypeToSelectByMoving(AddressKind.DEPARTURE);
        map.setShouldUseCoordinatesCorrection(true);
        map.setShouldUseGeocoding(true);
        map.setMapVisible(true);
        map.setMapInitialPosition(MapSettings.getInstance().getInitialPosition());
        map.markReady();
    }
}
