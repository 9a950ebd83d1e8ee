/*
 * Wraps an osmdroid MapView through OsmMapViewBase and adds an integer zoom level, starting at 0,
 * that this class only stores and returns.
 */
package ru.zenrenix.taxophone.view.view.map.maps;

import org.osmdroid.views.MapView;

import osm.OsmMapViewBase;

public class ExtendedMapView extends OsmMapViewBase {

	private int zoomLevel;

	public ExtendedMapView(MapView mapView) {
		super(mapView);
	}

	public int getZoomLevel() {
		return zoomLevel;
	}

	public void setZoomLevel(int zoomLevel) {
		this.zoomLevel = zoomLevel;
	}

}
