package model;

import java.util.List;

import address.Address2;

/**
 * A ready route the pre-screen offers, such as home to work: its points from departure to
 * arrival.
 */
public class OrderTemplate {
    private List<Address2> addresses;

    public List<Address2> getAddresses() {
        return addresses;
    }
}
