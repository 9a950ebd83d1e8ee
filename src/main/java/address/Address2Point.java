package address;

import geo.MapPoint;

/**
 * An address that is only a map point, used when geocoding gave nothing for it.
 */
public class Address2Point extends Address2 {

    public Address2Point(MapPoint point) {
        setLatitude(point.getLatitude());
        setLongitude(point.getLongitude());
        setSource("point");
    }
}
