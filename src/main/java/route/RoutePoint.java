/*
 * Extends GeoAddress with a favourite name and an origin tag; a point is built empty, from an
 * Address (optionally tagged with a source) or as a field-by-field copy of another point. Equality
 * and hashing look only at the title and at coordinates rounded to millionths of a degree, so two
 * points that differ only in name, subtitle, entrance or source are equal.
 */
package route;

import android.text.TextUtils;

import androidx.annotation.Keep;

import address.Address;
import geo.GeoAddress;

/**
 * A point of the order route being edited. source tells where it came from ("search", "map", ...);
 * a favourite point carries the favourite's name.
 */
@Keep
public class RoutePoint extends GeoAddress {

    private String name;
    private String source;

    public RoutePoint() {
    }

    /**
     * Name comes from the address's favourite title, so a point made from a favourite address
     * reports isFavorite; source stays null here.
     */
    public RoutePoint(Address address) {
        this.title = address.getTitle();
        this.subtitle = address.getSubtitle();
        this.entrance = address.getEntrance();
        this.latitude = address.getLatitude();
        this.longitude = address.getLongitude();
        this.name = address.getFavoriteTitle();
    }

    public RoutePoint(Address address, String source) {
        this(address);
        this.source = source;
    }

    /**
     * Copies all seven fields one by one, so later setters on either point do not touch the other.
     */
    public RoutePoint(RoutePoint other) {
        this.title = other.title;
        this.subtitle = other.subtitle;
        this.entrance = other.entrance;
        this.latitude = other.latitude;
        this.longitude = other.longitude;
        this.name = other.name;
        this.source = other.source;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setEntrance(String entrance) {
        this.entrance = entrance;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getName() {
        return name;
    }

    public boolean isFavorite() {
        return !TextUtils.isEmpty(name);
    }

    /** Neither text nor coordinates. */
    public boolean isEmptyAddress() {
        // A point with no title at exactly 0,0 counts as empty, as a new RoutePoint() does.
        return TextUtils.isEmpty(title) && latitude == 0 && longitude == 0;
    }

    /** The same place: equal titles and positions equal to six decimals. */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof RoutePoint)) {
            return false;
        }
        RoutePoint other = (RoutePoint) o;
        // Latitudes 55.7512344 and 55.7512341 both round to 55751234 and match; 55.751234 and
        // 55.751235 do not.
        return TextUtils.equals(title, other.title)
                && Math.round(latitude * 1e6) == Math.round(other.latitude * 1e6)
                && Math.round(longitude * 1e6) == Math.round(other.longitude * 1e6);
    }

    @Override
    public int hashCode() {
        // Longitude is left out, which stays consistent with equals: equal points always share
        // title and rounded latitude, and points differing only in longitude simply share a hash.
        return 31 * (title != null ? title.hashCode() : 0) + Long.hashCode(Math.round(latitude * 1e6));
    }
}
