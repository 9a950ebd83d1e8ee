package addressutils;

/**
 * Limits of the address search: a typed query starts a search only from this many characters.
 */
public class AddressConfig {

    private static final int MIN_QUERY_LENGTH = 3;

    public static int getMinQueryLength() {
        return MIN_QUERY_LENGTH;
    }
}
