package addresses;

/**
 * The role an address plays where an address view shows it.
 */
public enum AddressDisplayType {
    DEPARTURE,
    ARRIVAL,
    STOP,
    FAVORITE,
    SUGGESTED
}
