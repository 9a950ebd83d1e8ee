/*
 * Styles a Google map from a raw resource and lays one tile overlay, fed by a provider each
 * subclass supplies, at z-index 0. When the map is configured the style goes on first, then the
 * overlay. cancelUpdateDelay clears the overlay's tile cache and drops it before calling the
 * parent.
 */
package ru.zenrenix.taxophone.view.view.map.maps;

import android.content.Context;
import android.content.res.Resources;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;

import logging.ErrorLogger;

import ru.zenrenix.taxophone.R;

public abstract class CacheableTileMapView extends GoogleMapView {

	protected TileOverlay tileOverlay;

	public CacheableTileMapView(Context context) {
		super(context);
	}

	/**
	 * Failures are logged, not thrown: a false result from setMapStyle logs a warning, and a
	 * missing resource logs an error.
	 */
	protected void applyMapStyle(GoogleMap googleMap) {
		try {
			boolean success = googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(
					getContext(), R.raw.google_map_style));
			if (!success) {
				ErrorLogger.getInstance().logWarning(CacheableTileMapView.class, "Style parsing failed");
			}
		} catch (Resources.NotFoundException e) {
			ErrorLogger.getInstance().logError(e);
		}
	}

	@Override
	protected void onMapConfigured(GoogleMap googleMap) {
		applyMapStyle(googleMap);
		tileOverlay = googleMap.addTileOverlay(
				new TileOverlayOptions().tileProvider(getTileProvider()).zIndex(0));
	}

	@Override
	public void cancelUpdateDelay() {
		try {
			// Locks on the class object, so every instance of every subclass shares this one lock.
			synchronized (CacheableTileMapView.class) {
				if (tileOverlay != null) {
					tileOverlay.clearTileCache();
					// Once nulled, a repeat call skips the clear; only onMapConfigured creates a
					// new overlay.
					tileOverlay = null;
				}
			}
		} catch (Throwable e) {
			ErrorLogger.getInstance().logError(e);
		}
		super.cancelUpdateDelay();
	}

	protected abstract TileProvider getTileProvider();

}
