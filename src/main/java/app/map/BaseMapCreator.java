/*
 * Template for building a map view. initMap picks a MapViewBase subclass from the configured map
 * provider, lets the subclass configure it, then calls initViews on it and returns it. The view
 * lives in the package-private map field, which subclasses read in configureMap. The field is null
 * when no map should be shown, so configureMap implementations and callers of initMap have to
 * handle null.
 */
package app.map;

import android.content.Context;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.view.view.map.maps.CustomTileMapView;
import ru.zenrenix.taxophone.view.view.map.maps.GisMapView;
import ru.zenrenix.taxophone.view.view.map.maps.GoogleMapView;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase;
import ru.zenrenix.taxophone.view.view.map.maps.OsmDroidAltMapView;
import ru.zenrenix.taxophone.view.view.map.maps.OsmDroidMapView;
import ru.zenrenix.taxophone.view.view.map.maps.OsmRouteMapView;
import ru.zenrenix.taxophone.view.view.map.maps.OsmMapView;
import ru.zenrenix.taxophone.view.view.map.maps.YandexMapView;
import ru.zenrenix.taxophone.view.view.map.maps.AllaLinMapView;

import location.LocationManager;
import mapsettings.MapSettings;

public abstract class BaseMapCreator {

    /**
     * Set by createMapView and read by configureMap implementations; null means there is no map.
     */
    MapViewBase map;

    private void releaseMap() {
        // Only a created map gets initViews; when map is null nothing happens.
        if (map != null) {
            map.initViews();
        }
    }

    private void createMapView(Context context) {
        MapSettings.MapProviderType mapProvider = MapSettings.getInstance().getMapType();

        // The 2GIS vector map cannot be created without an API key
        String allaLinApiKey = TaxophoneApplication.instance().getString(R.string.double_gis_map_api_key);
        if (mapProvider == MapSettings.MapProviderType.DOUBLE_GIS_VECTOR && allaLinApiKey.isEmpty()) {
            map = null;
            return;
        }

        // The alternative flag switches OSM, CUSTOM and DOUBLE_GIS to their other view class. For
        // example, OSM with the flag set yields OsmRouteMapView and without it OsmMapView; the
        // other providers ignore the flag.
        boolean alternativeMapProvider = MapSettings.getInstance().isAlternativeMapProvider();
        switch (mapProvider) {
            case NONE:
                map = null;
                break;
            case YANDEX:
                map = new YandexMapView(context);
                break;
            case OSM:
                if (alternativeMapProvider) {
                    map = new OsmRouteMapView(context);
                } else {
                    map = new OsmMapView(context);
                }
                break;
            case CUSTOM:
                if (alternativeMapProvider) {
                    map = new OsmDroidMapView(context);
                } else {
                    map = new CustomTileMapView(context);
                }
                break;
            case DOUBLE_GIS:
                if (alternativeMapProvider) {
                    map = new OsmDroidAltMapView(context);
                } else {
                    map = new GisMapView(context);
                }
                break;
            case GOOGLE:
            case GOOGLE_SATELLITE:
                map = new GoogleMapView(context);
                break;
            case DOUBLE_GIS_VECTOR:
                map = new AllaLinMapView(context);
                break;
        }
        // The view gets the location manager's provider type (the same value), so GOOGLE and
        // GOOGLE_SATELLITE share one view class but keep their own map type.
        if (map != null) {
            map.setMapType(LocationManager.getInstance().getMapProviderType());
        }
    }

    public MapViewBase initMap(Context context, MapViewBase.MapListener mapListener) {
        // Order matters: configureMap reads the field this call sets, and initViews runs only
        // after the listener, flags and position are configured.
        createMapView(context);
        configureMap(mapListener);
        releaseMap();
        return map;
    }

    protected abstract void configureMap(MapViewBase.MapListener mapListener);
}
