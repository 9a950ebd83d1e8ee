package tracks;

import java.util.List;

import address.Address2;

/**
 * A route from the client's trip history that a new order can be filled from.
 */
public class TrackItem {

    private List<Address2> addresses;

    public List<Address2> getAddresses() {
        return addresses;
    }
}
