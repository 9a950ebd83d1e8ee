package tc;

import android.content.Context;

import org.osmdroid.views.overlay.Overlay;

/**
 * An overlay that draws nothing. The map adds some first so that the overlays added later sit
 * at fixed positions in the overlay list.
 */
public class MapDecorOverlay extends Overlay {

    public MapDecorOverlay(Context context) {
        super(context);
    }
}
