/*
 * osmdroid route map that uses LocationManager's alternate tile source config. It builds one
 * OsmTileProvider from that config and wraps it in a MapTilesOverlay. The same provider backs both
 * the map and its tiles overlay, and configureTileProvider runs only after both are installed.
 */
package ru.zenrenix.taxophone.view.view.map.maps;

import android.content.Context;

import tileprovider.OsmTileProvider;

import org.osmdroid.views.MapView;

import osm.MapTilesOverlay;

import tilesource.TileSourceConfig;

import location.LocationManager;

public class OsmDroidAltMapView extends OsmRouteMapView {

	public OsmDroidAltMapView(Context context) {
		super(context);
	}

	@Override
	protected void applyTileSource(MapView mapView) {
		TileSourceConfig tileSourceConfig = LocationManager.getInstance().getAltTileSourceConfig();
		OsmTileProvider tileProvider = new OsmTileProvider(getContext(), tileSourceConfig);
		MapTilesOverlay tilesOverlay = new MapTilesOverlay(tileProvider, getContext());
		mapView.setTileProvider(tileProvider);
		mapView.getOverlayManager().setTilesOverlay(tilesOverlay);
		configureTileProvider();
	}

}
