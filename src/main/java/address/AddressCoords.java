package address;

/**
 * An address whose coordinates can be written, such as Address and Address2.
 */
public interface AddressCoords {

    void setLatitude(double latitude);

    void setLongitude(double longitude);
}
