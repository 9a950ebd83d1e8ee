/*
 * Configures the map for the order-creation screen. It sets the listener and geocoding flags, lets
 * the user select the departure by moving the map, and centers the map on the order's departure
 * address, the last device location or the location manager's default position.
 */
package app.map;

import android.location.Location;

import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase;

import addresslist.AddressKind;
import geo.MapPoint;

import app.order.OrderManager;

import location.LocationManager;

import preferences.AppPreferences;

import address.Address2;

public class CreateOrderMapSetup extends BaseMapCreator {

    /**
     * Prefers the last known device location and falls back to LocationManager's default position
     * when no location is known.
     */
    private MapPoint defaultLocation() {
        MapPoint mapInitialPosition;
        Location currentLocation = LocationManager.getInstance().getLastLocation();
        if (currentLocation != null) {
            mapInitialPosition = new MapPoint(currentLocation.getLatitude(), currentLocation.getLongitude());
        } else {
            mapInitialPosition = LocationManager.getInstance().getDefaultPosition();
        }
        return mapInitialPosition;
    }

    @Override
    protected void configureMap(MapViewBase.MapListener mapListener) {
        if (map != null) {
            map.setListener(mapListener);
            map.setDisplayType(MapViewBase.DisplayType.CREATE_ORDER);
            map.setAddressTypeToSelectByMoving(AddressKind.DEPARTURE);
            map.setShouldUseCoordinatesCorrection(true);
            map.setShouldUseGeocoding(true);
            // Here the map is marked ready before its initial position is set, whereas
            // FavoriteAddressMapSetup sets the position first.
            map.markReady();

            MapPoint defaultLocation;
            // When the order address is enabled but the departure is missing or has no
            // coordinates, the device or default location is used.
            if (!AppPreferences.getInstance().isAddressFromOrderEnabled()) {
                defaultLocation = defaultLocation();
                map.setMapInitialPosition(defaultLocation);
            } else {
                Address2 addressFrom = OrderManager.getInstance().getDepartureAddress();
                if (addressFrom != null && addressFrom.hasCoordinates()) {
                    defaultLocation = new MapPoint(addressFrom.getLatitude(), addressFrom.getLongitude());
                } else {
                    defaultLocation = defaultLocation();
                }
                map.setMapInitialPosition(defaultLocation);
            }
        }
    }
}
