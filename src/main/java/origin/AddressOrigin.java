package origin;

/**
 * Where an address came from.
 */
public class AddressOrigin {

    /**
     * The geocoder that found an address. LOCAL is the client's own history and favourites.
     */
    public enum GeocoderSource {
        LOCAL, TAXI_MASTER, TM_GEO_SERVICE, GOOGLE, DOUBLE_GIS
    }
}
