package ru.zenrenix.taxophone.provider.special_transport_provider.models;

import androidx.annotation.Keep;

import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;

/**
 * A crew type chosen for a special transport order, with the zone it works in.
 */
@Keep
public class CrewTypeItem {

    public CrewType crewType;
    public String zone;

    public CrewTypeItem(CrewType crewType) {
        this.crewType = crewType;
    }
}
