package ru.zenrenix.taxophone.provider.cacheable_tile_provider;

import android.text.TextUtils;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import branding.CustomizationManager;

import logging.ErrorLogger;

import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * Tiles for a Google map drawn from another tile server. The URL template is the company's
 * "tiles_url_&lt;name&gt;" option with {z}, {x} and {y} in it; each tile is kept in the app cache
 * under tiles/&lt;name&gt;, so it is downloaded once. Without a template there are no tiles.
 */
public class CacheableTileProvider implements TileProvider {

    private final String name;
    private final int width;
    private final int height;

    public CacheableTileProvider(String name, int width, int height) {
        this.name = name;
        this.width = width;
        this.height = height;
    }

    @Override
    public Tile getTile(int x, int y, int zoom) {
        String template = CustomizationManager.getInstance().getString("tiles_url_" + name);
        if (TextUtils.isEmpty(template)) {
            return NO_TILE;
        }
        File file = new File(TaxophoneApplication.instance().getCacheDir(),
                "tiles/" + name + "/" + zoom + "_" + x + "_" + y);
        try {
            if (!file.exists()) {
                download(template.replace("{z}", String.valueOf(zoom))
                        .replace("{x}", String.valueOf(x))
                        .replace("{y}", String.valueOf(y)), file);
            }
            return new Tile(width, height, Files.readAllBytes(file.toPath()));
        } catch (IOException e) {
            ErrorLogger.getInstance().logError(e);
            return NO_TILE;
        }
    }

    private static void download(String url, File file) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        File tmp = null;
        try (InputStream in = connection.getInputStream()) {
            file.getParentFile().mkdirs();
            tmp = File.createTempFile(file.getName(), ".part", file.getParentFile());
            Files.copy(in, tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
            Files.move(tmp.toPath(), file.toPath(),
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            // A broken download must not stay in the cache.
            if (tmp != null) {
                tmp.delete();
            }
            throw e;
        } finally {
            connection.disconnect();
        }
    }
}
