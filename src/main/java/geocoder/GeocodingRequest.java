package geocoder;

import geo.MapPoint;

/**
 * A reverse geocoding request for a map point. Its id is the time the point was touched, so a
 * result can be matched to the latest touch.
 */
public class GeocodingRequest {
    private final double latitude;
    private final double longitude;
    private final long requestId;

    public GeocodingRequest(MapPoint point) {
        this.latitude = point.getLatitude();
        this.longitude = point.getLongitude();
        this.requestId = point.lastTouchTime;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public long getRequestId() {
        return requestId;
    }
}
