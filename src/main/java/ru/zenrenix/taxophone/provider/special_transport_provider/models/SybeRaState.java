package ru.zenrenix.taxophone.provider.special_transport_provider.models;

import androidx.annotation.Keep;

import java.util.ArrayList;
import java.util.List;

/**
 * The special transport order being put together: the chosen crew types and the server's verdict
 * on its attributes.
 */
@Keep
public class SybeRaState implements SpecialTransportInfo {

    private List<CrewTypeItem> crewTypes = new ArrayList<>();
    /** The server's text for invalid order attributes; null when they are valid. */
    private String attributeError;
    /** False once the server no longer lets the client change the items and times. */
    private boolean enabled = true;

    /** Never null; callers add and remove items in place. */
    public List<CrewTypeItem> getCrewTypes() {
        if (crewTypes == null) {
            crewTypes = new ArrayList<>();
        }
        return crewTypes;
    }

    public String getAttributeError() {
        return attributeError;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    public boolean hasAttributeError() {
        return attributeError != null && !attributeError.isEmpty();
    }
}
