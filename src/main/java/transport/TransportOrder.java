package transport;

import address.Address;

/**
 * A special transport order from the history, shown on the map at its work address.
 */
public class TransportOrder {
    private Address address;

    public Address getAddress() {
        return address;
    }
}
