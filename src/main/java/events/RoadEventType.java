package events;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * A kind of road event the client can report or see on the map, as the server lists them. The
 * code names the kind ("accident", "camera", "police", "road_works"); any other code gets the
 * generic icon.
 */
public class RoadEventType {
    private int id;
    private String code;
    private String title;

    /**
     * Marker bitmap for an event of the given code; null when it cannot be decoded.
     */
    public static Bitmap getIcon(String code) {
        return BitmapFactory.decodeResource(TaxophoneApplication.instance().getResources(), iconFor(code));
    }

    private static int iconFor(String code) {
        if (code == null) {
            return android.R.drawable.ic_dialog_info;
        }
        switch (code) {
            case "accident":
                return android.R.drawable.ic_dialog_alert;
            case "camera":
                return android.R.drawable.ic_menu_camera;
            case "police":
                return android.R.drawable.ic_menu_myplaces;
            case "road_works":
                return android.R.drawable.ic_menu_manage;
            default:
                return android.R.drawable.ic_dialog_info;
        }
    }

    public int getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public String getTitle() {
        return title;
    }

    public int getIconRes() {
        return iconFor(code);
    }
}
