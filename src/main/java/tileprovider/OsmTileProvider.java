package tileprovider;

import android.content.Context;

import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.tilesource.XYTileSource;

import tilesource.TileSourceConfig;

/**
 * The osmdroid tile provider of the OSM maps: tiles from the company's tile server ("z/x/y.png"
 * under its base URL), or the standard OSM tiles when the company has none (a null config).
 */
public class OsmTileProvider extends MapTileProviderBasic {

    public OsmTileProvider(Context context, TileSourceConfig config) {
        super(context, toTileSource(config));
    }

    private static ITileSource toTileSource(TileSourceConfig config) {
        if (config == null) {
            return TileSourceFactory.DEFAULT_TILE_SOURCE;
        }
        return new XYTileSource(config.getName(), 0, 19, 256, ".png", new String[]{config.getUrl()});
    }
}
