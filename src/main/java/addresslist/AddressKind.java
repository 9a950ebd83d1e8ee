package addresslist;

/**
 * Which address of the order the client is choosing.
 */
public enum AddressKind {
    DEPARTURE, ARRIVAL, DEPARTURE_ENTRANCE_IN_FOCUS,
    /** No address is being picked by moving the map. */
    NONE
}
