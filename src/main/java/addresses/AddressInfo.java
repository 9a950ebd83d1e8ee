package addresses;

/**
 * An address of a past order as the history shows it. It is recognized when the server matched it
 * to a known place, that is when it has coordinates.
 */
public class AddressInfo {
    private String title;
    private double latitude;
    private double longitude;

    public String getTitle() {
        return title;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public boolean isRecognized() {
        return latitude != 0.0 || longitude != 0.0;
    }
}
