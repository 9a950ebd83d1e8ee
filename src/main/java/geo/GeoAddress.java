package geo;

import android.text.TextUtils;

import androidx.annotation.Keep;

/**
 * An address as the address editor shows it: title, subtitle, entrance and position. (0, 0)
 * stands for "no coordinates".
 */
@Keep
public class GeoAddress {

    protected String title;
    protected String subtitle;
    protected String entrance;
    protected double latitude;
    protected double longitude;

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getEntrance() {
        return entrance;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /** A point picked on the map that has no address text. */
    public boolean isOnlyCoordinates() {
        return TextUtils.isEmpty(title) && (latitude != 0 || longitude != 0);
    }
}
