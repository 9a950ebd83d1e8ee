package mapconfig;

/**
 * Zoom settings of the vector map: the starting scale and the zoom range it is held to.
 */
public class NativeMapConfig {

    private static final float MAP_SCALE = 16f;
    private static final int MIN_ZOOM = 10;
    private static final int MAX_ZOOM = 19;

    private static NativeMapConfig instance;

    public static NativeMapConfig getInstance() {
        if (instance == null) {
            instance = new NativeMapConfig();
        }
        return instance;
    }

    public float getMapScale() {
        return MAP_SCALE;
    }

    public int getMinZoom() {
        return MIN_ZOOM;
    }

    public int getMaxZoom() {
        return MAX_ZOOM;
    }

    public boolean isZoomLimited() {
        return true;
    }
}
