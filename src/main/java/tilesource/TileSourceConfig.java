package tilesource;

/**
 * A company tile server for the OSM maps: a name for the tile cache and the server's base URL.
 */
public class TileSourceConfig {

    private final String name;
    private final String url;

    public TileSourceConfig(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
