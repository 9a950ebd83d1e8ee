package ru.zenrenix.taxophone.provider.special_transport_provider.models;

import androidx.annotation.Keep;

import java.util.Date;

import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;

/**
 * One vehicle of a special transport order with its work time.
 */
@Keep
public class SpecialTransportItem {

    public boolean available;
    public CrewType crewType;
    public Date startTime;
    public Date finishTime;
}
