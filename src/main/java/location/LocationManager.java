package location;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;
import java.util.Locale;

import address.Address2;

import app.garlavex.GarlaVexManager;

import branding.CustomizationManager;

import cities.City;

import geo.GeoAddress;
import geo.MapPoint;

import ru.zenrenix.taxophone.TaxophoneApplication;

import tilesource.TileSourceConfig;

/**
 * Where the rider is and which city that is, and how the map is set up. The position is the last
 * fix the app received, else the last one Android's LocationManager knows. A city's service area is
 * the circle of its restrictions; the map settings are the company's customization options.
 */
public class LocationManager {

    /** The map SDK the company's map is drawn with. */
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

    /** The map setup read before any map exists (at application start). */
    public static class MapSettings {
        private final MapProviderType mapProvider;
        private final boolean mapDisabled;

        MapSettings(MapProviderType mapProvider, boolean mapDisabled) {
            this.mapProvider = mapProvider;
            this.mapDisabled = mapDisabled;
        }

        public MapProviderType getMapProvider() {
            return mapProvider;
        }

        public boolean isMapDisabled() {
            return mapDisabled;
        }
    }

    private static final float DEFAULT_ZOOM = 16f;

    private static LocationManager instance;

    private Location currentLocation;
    private City detectedCity;
    private boolean detectionCancelled;
    private boolean manualSelection;
    private boolean initialLoadDone;

    public static LocationManager getInstance() {
        if (instance == null) {
            instance = new LocationManager();
        }
        return instance;
    }

    public static MapSettings getMapSettings() {
        return new MapSettings(getInstance().getMapProviderType(),
                CustomizationManager.getInstance().getBoolean("map_disabled"));
    }

    private static CustomizationManager options() {
        return CustomizationManager.getInstance();
    }

    // ---- position ----

    /**
     * Stores a fix. While detection is on, the city it falls in becomes the detected city.
     */
    public void setCurrentLocation(Location location) {
        currentLocation = location;
        if (location != null && !detectionCancelled) {
            City city = findCity(location.getLatitude(), location.getLongitude());
            if (city != null) {
                detectedCity = city;
            }
        }
    }

    /** The last fix the app received, else the system's last known one; null without either. */
    public Location getLocation() {
        return currentLocation != null ? currentLocation : getLastLocation();
    }

    /** The newest last known fix of the system's providers; null without permission or fix. */
    public Location getLastLocation() {
        android.location.LocationManager manager = (android.location.LocationManager)
                TaxophoneApplication.instance().getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return currentLocation;
        }
        Location best = currentLocation;
        try {
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (SecurityException e) {
            // No location permission: only the app's own fix is known.
        }
        return best;
    }

    /** The rider's latitude, the default point's without a fix. */
    public double getLatitude() {
        Location location = getLocation();
        return location != null ? location.getLatitude() : getDefaultLatitude();
    }

    public double getLongitude() {
        Location location = getLocation();
        return location != null ? location.getLongitude() : getDefaultLongitude();
    }

    /** The selected city's centre, (0, 0) without a city. */
    public double getDefaultLatitude() {
        City city = GarlaVexManager.getInstance().findFirstSelectedItem();
        return city != null ? city.getLatitude() : 0;
    }

    public double getDefaultLongitude() {
        City city = GarlaVexManager.getInstance().findFirstSelectedItem();
        return city != null ? city.getLongitude() : 0;
    }

    public MapPoint getDefaultPosition() {
        return new MapPoint(getDefaultLatitude(), getDefaultLongitude());
    }

    /** Stops using the pending fix for picking the city, e.g. once the rider picked one. */
    public void cancelRequest() {
        detectionCancelled = true;
    }

    // ---- cities ----

    private static float distance(double lat1, double lon1, double lat2, double lon2) {
        float[] results = new float[1];
        Location.distanceBetween(lat1, lon1, lat2, lon2, results);
        return results[0];
    }

    private static boolean isInside(City city, double latitude, double longitude) {
        City.CityRestrictions area = city.getRestrictions();
        return area != null && area.isEnabled()
                && distance(latitude, longitude, area.getLatitude(), area.getLongitude()) <= area.getRadiusMeters();
    }

    /** The city whose service area holds the point, else the nearest city; null with no cities. */
    private City findCity(double latitude, double longitude) {
        List<City> cities = GarlaVexManager.getInstance().getSelectableItems(true);
        for (City city : cities) {
            if (isInside(city, latitude, longitude)) {
                return city;
            }
        }
        return findNearestCity(latitude, longitude, cities);
    }

    /** The city whose name the text names; null when none does. */
    private static City findCityByName(String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        String lower = text.toLowerCase(Locale.ROOT);
        for (City city : GarlaVexManager.getInstance().getSelectableItems(true)) {
            if (!TextUtils.isEmpty(city.getName()) && lower.contains(city.getName().toLowerCase(Locale.ROOT))) {
                return city;
            }
        }
        return null;
    }

    /**
     * The city of an address: by its coordinates, or by the city name in its text. Null when no
     * city matches.
     */
    public City findCity(Address2 address, boolean byCoordinates) {
        if (address == null) {
            return null;
        }
        if (byCoordinates && (address.getLatitude() != 0 || address.getLongitude() != 0)) {
            return findCity(address.getLatitude(), address.getLongitude());
        }
        return findCityByName(address.getTitle() + " " + address.getSubtitle());
    }

    /** A route point carries no readable coordinates, so it is matched by the city name in its text. */
    public City findCity(GeoAddress address, boolean byCoordinates) {
        return address != null ? findCityByName(address.getTitle() + " " + address.getSubtitle()) : null;
    }

    /** Null for an empty list. */
    public City findNearestCity(double latitude, double longitude, List<City> cities) {
        City nearest = null;
        float best = Float.MAX_VALUE;
        if (cities != null) {
            for (City city : cities) {
                float d = distance(latitude, longitude, city.getLatitude(), city.getLongitude());
                if (d < best) {
                    best = d;
                    nearest = city;
                }
            }
        }
        return nearest;
    }

    /** Inside the selected city's service area, or the city has none. */
    public boolean isInServiceArea(LatLng position) {
        City city = GarlaVexManager.getInstance().findFirstSelectedItem();
        City.CityRestrictions area = city != null ? city.getRestrictions() : null;
        return area == null || !area.isEnabled() || isInside(city, position.latitude, position.longitude);
    }

    /** Whether the rider is in the selected city's service area; without a fix, allowUnknown. */
    public boolean isInTaxiRadius(boolean allowUnknown) {
        Location location = getLocation();
        if (location == null) {
            return allowUnknown;
        }
        return isInServiceArea(new LatLng(location.getLatitude(), location.getLongitude()));
    }

    /** Whether ordering from here is possible; with requireFix, an unknown position is not. */
    public boolean isLocationEnabled(boolean requireFix) {
        return isInTaxiRadius(!requireFix);
    }

    /** The rider chose a city, or one is selected. */
    public boolean isCityChosen() {
        return manualSelection || GarlaVexManager.getInstance().findFirstSelectedItem() != null;
    }

    /** The first load is over and a city was found for the rider's position. */
    public boolean isCityResolved() {
        return initialLoadDone && detectedCity != null;
    }

    public void resetDetectedCity() {
        detectedCity = null;
    }

    public void setManualSelection(boolean manualSelection) {
        this.manualSelection = manualSelection;
    }

    public void setInitialLoadDone(boolean initialLoadDone) {
        this.initialLoadDone = initialLoadDone;
    }

    /** Picks the city from the position again. */
    public void reset() {
        manualSelection = false;
        detectedCity = null;
        detectionCancelled = false;
    }

    public void clear() {
        reset();
        initialLoadDone = false;
    }

    // ---- map ----

    /** NONE when the company names no provider. */
    public MapProviderType getMapProviderType() {
        String name = options().getString("map_provider");
        if (TextUtils.isEmpty(name)) {
            return MapProviderType.NONE;
        }
        try {
            return MapProviderType.valueOf(name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return MapProviderType.NONE;
        }
    }

    /** The zoom is held between getMinZoom and getMaxZoom. */
    public boolean isZoomLimited() {
        return getMaxZoom() > 0;
    }

    public int getMinZoom() {
        return options().getInt("map_min_zoom");
    }

    public int getMaxZoom() {
        return options().getInt("map_max_zoom");
    }

    public float getDefaultZoom() {
        int zoom = options().getInt("map_default_zoom");
        return zoom > 0 ? zoom : DEFAULT_ZOOM;
    }

    /** The camera is fitted to bounds exactly, without the corner offset. */
    public boolean isExactBounds() {
        return options().getBoolean("map_exact_bounds");
    }

    /** Crew markers glide between positions unless the company turned that off. */
    public boolean isMarkerAnimationEnabled(boolean crewsShown) {
        return crewsShown && !options().getBoolean("marker_animation_disabled");
    }

    /** The company's tile server for OSM maps; null for the default OSM tiles. */
    public TileSourceConfig getTileSourceConfig() {
        String url = options().getString("tiles_url");
        return TextUtils.isEmpty(url) ? null : new TileSourceConfig("company", url);
    }

    /** The alternative tile server; null when there is none. */
    public TileSourceConfig getAltTileSourceConfig() {
        String url = options().getString("tiles_alt_url");
        return TextUtils.isEmpty(url) ? null : new TileSourceConfig("company_alt", url);
    }
}
