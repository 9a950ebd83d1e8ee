/*
 * Google tile map whose overlay comes from a new CacheableTileProvider built with arguments
 * "custom", 512 and 512 on each getTileProvider call.
 */
package ru.zenrenix.taxophone.view.view.map.maps;

import android.content.Context;

import com.google.android.gms.maps.model.TileProvider;

import ru.zenrenix.taxophone.provider.cacheable_tile_provider.CacheableTileProvider;

public class CustomTileMapView extends CacheableTileMapView {

	public CustomTileMapView(Context context) {
		super(context);
	}

	@Override
	protected TileProvider getTileProvider() {
		return new CacheableTileProvider("custom", 512, 512);
	}

}
