package ru.zenrenix.taxophone.provider.special_transport_provider.models;

import androidx.annotation.Keep;

import java.util.ArrayList;
import java.util.List;

/**
 * A kind of special transport the client can order as a bundle.
 */
@Keep
public class SpecialTransport {

    private int id;
    private String name;
    /** Whether the bundle is extended by itself when its time runs out. */
    private boolean automaticExtension;
    /** Hours one extension adds to the finish time. */
    private int offsetHours;
    private boolean ready;
    /** The vehicles chosen for this transport. */
    private List<SpecialTransportItem> items = new ArrayList<>();

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isAutomaticExtension() {
        return automaticExtension;
    }

    public int getOffsetHours() {
        return offsetHours;
    }

    /** Whether an order of this transport can be sent as it is. */
    public boolean isReady() {
        return ready;
    }

    public List<SpecialTransportItem> getItems() {
        return items;
    }
}
