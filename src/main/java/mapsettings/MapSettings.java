package mapsettings;

import geo.MapPoint;
import location.LocationManager;

/**
 * The map configuration the map views are created with, read from LocationManager.
 */
public class MapSettings {

    /** The map providers a map view can be built for. */
    public enum MapProviderType {
        NONE,
        GOOGLE,
        GOOGLE_SATELLITE,
        YANDEX,
        OSM,
        CUSTOM,
        DOUBLE_GIS,
        DOUBLE_GIS_VECTOR
    }

    /** Marker style of a departure drawn as a pin. */
    private static final int DEPARTURE_STYLE_PIN = 1;
    /** Marker style of a departure drawn as a plain point. */
    private static final int DEPARTURE_STYLE_POINT = 2;

    private static MapSettings instance;

    public static MapSettings getInstance() {
        if (instance == null) {
            instance = new MapSettings();
        }
        return instance;
    }

    /** The configured provider; NONE when there is none. */
    public MapProviderType getMapType() {
        LocationManager.MapProviderType type = LocationManager.getInstance().getMapProviderType();
        return type != null ? MapProviderType.valueOf(type.name()) : MapProviderType.NONE;
    }

    /** OSM, CUSTOM and DOUBLE_GIS use the alternative view when an alternative tile source is set. */
    public boolean isAlternativeMapProvider() {
        return LocationManager.getInstance().getAltTileSourceConfig() != null;
    }

    /** Where the map opens: the default point of the current city. */
    public MapPoint getInitialPosition() {
        LocationManager locationManager = LocationManager.getInstance();
        return new MapPoint(locationManager.getDefaultLatitude(), locationManager.getDefaultLongitude());
    }

    public int getDepartureMarkerStyle(boolean pin) {
        return pin ? DEPARTURE_STYLE_PIN : DEPARTURE_STYLE_POINT;
    }
}
