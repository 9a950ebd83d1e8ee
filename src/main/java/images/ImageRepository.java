package images;

import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import api.endpoint.RouteInterceptor;

import branding.CustomizationManager;

import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;

import logging.ErrorLogger;

import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * The guide pages and the discount image the company shows, from its customization options
 * ("guide_images", comma separated, "guide_background", "discount_image", "discount_background").
 * A relative address is on the taxi server. refresh downloads them into the app cache (images/),
 * where the screens look first.
 */
public class ImageRepository {

    private static ImageRepository instance;

    private volatile boolean loaded;

    public static ImageRepository getInstance() {
        if (instance == null) {
            instance = new ImageRepository();
        }
        return instance;
    }

    private static String option(String key) {
        String value = CustomizationManager.getInstance().getString(key);
        return value != null ? value.trim() : "";
    }

    /** The guide page addresses; never null. */
    public List<String> getPages() {
        List<String> pages = new ArrayList<>();
        for (String page : option("guide_images").split(",")) {
            if (!page.trim().isEmpty()) {
                pages.add(page.trim());
            }
        }
        return pages;
    }

    public boolean hasGuides() {
        return !getPages().isEmpty();
    }

    public boolean isGuidesEnabled() {
        return CustomizationManager.getInstance().getBoolean("guides_enabled");
    }

    /** "" for a page that does not exist. */
    public String getGuideUrl(int page) {
        List<String> pages = getPages();
        return page >= 0 && page < pages.size() ? resolveUrl(pages.get(page)) : "";
    }

    public String getGuideFallbackUrl() {
        return resolveUrl(option("guide_background"));
    }

    public String getDiscountUrl() {
        return resolveUrl(option("discount_image"));
    }

    public String getDiscountFallbackUrl() {
        return resolveUrl(option("discount_background"));
    }

    /** A relative address is taken from the taxi server; "" stays "". */
    public String resolveUrl(String url) {
        if (TextUtils.isEmpty(url) || url.startsWith("http://") || url.startsWith("https://")) {
            return url;
        }
        String base = new RouteInterceptor().buildBaseUrl();
        return base + (url.startsWith("/") ? url.substring(1) : url);
    }

    public String getCacheKey(String url) {
        return UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)).toString();
    }

    private static File file(String key) {
        return new File(TaxophoneApplication.instance().getCacheDir(), "images/" + key);
    }

    /** A file:// address. */
    public String getFilePath(String key) {
        return "file://" + file(key).getAbsolutePath();
    }

    public boolean isCached(String key) {
        return file(key).exists();
    }

    /** All images are in the cache. */
    public boolean isLoaded() {
        return loaded;
    }

    /** Downloads the images not cached yet, in the background. */
    public void refresh() {
        List<String> urls = new ArrayList<>();
        for (String page : getPages()) {
            urls.add(resolveUrl(page));
        }
        urls.addAll(Arrays.asList(getGuideFallbackUrl(), getDiscountUrl(), getDiscountFallbackUrl()));
        Completable.fromAction(() -> {
            for (String url : urls) {
                if (!TextUtils.isEmpty(url) && !isCached(getCacheKey(url))) {
                    download(url, file(getCacheKey(url)));
                }
            }
            loaded = true;
        }).subscribeOn(Schedulers.io()).subscribe(() -> {}, ErrorLogger.getInstance()::logError);
    }

    private static void download(String url, File file) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            file.getParentFile().mkdirs();
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            // A broken download must not count as cached.
            file.delete();
            throw e;
        } finally {
            connection.disconnect();
        }
    }
}
