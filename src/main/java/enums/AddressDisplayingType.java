package enums;

/**
 * Which end of the route the address selection screen is choosing.
 */
public enum AddressDisplayingType {
    SELECTING_DEPARTURE_ADDRESS,
    SELECTING_ARRIVAL_ADDRESS
}
