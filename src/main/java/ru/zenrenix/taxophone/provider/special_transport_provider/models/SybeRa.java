package ru.zenrenix.taxophone.provider.special_transport_provider.models;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import address.Address;
import app.trip.TripDetails;
import paymentmethods.PaymentMethod;

/**
 * An order for special vehicles (a bundle): which transport, where it works, when it starts and
 * for how many hours. The start time is the server's date string; timeOffset is the hours the
 * work place's time differs from the server's. state is NEW until the order is taken on; the
 * server also names the state in stateName. Two bundles are the same when their ids are.
 */
public class SybeRa {

    public enum State {
        NEW
    }

    private long id;
    private int number;
    private int specialTransportId;
    private State state;
    private String stateName;
    private String startTime;
    private int timeOffset;
    private int duration;
    private List<Address> addresses;
    private transient PaymentMethod paymentMethod;
    private transient String details;

    /**
     * A new bundle as the client planned it, not sent yet.
     */
    public SybeRa(TripDetails trip) {
        this.state = State.NEW;
        this.startTime = trip.getStartDateText();
        this.paymentMethod = trip.getPayment();
        this.addresses = new ArrayList<>();
        if (trip.firstStop() != null) {
            this.addresses.add(trip.firstStop());
        }
        if (trip.getSpecialTransport() != null) {
            this.specialTransportId = trip.getSpecialTransport().getId();
        }
        Calendar start = trip.getStartDate();
        Calendar end = trip.getEndDate();
        if (start != null && end != null) {
            this.duration = (int) ((end.getTimeInMillis() - start.getTimeInMillis()) / 3_600_000L);
        }
    }

    public long getId() {
        return id;
    }

    public int getNumber() {
        return number;
    }

    public int getSpecialTransportId() {
        return specialTransportId;
    }

    public State getState() {
        return state;
    }

    public String getStateName() {
        return stateName;
    }

    public String getStartTime() {
        return startTime;
    }

    public int getTimeOffset() {
        return timeOffset;
    }

    /**
     * The hours the vehicles are ordered for.
     */
    public int getDuration() {
        return duration;
    }

    public List<Address> getAddresses() {
        return addresses;
    }

    public PaymentMethod getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(PaymentMethod paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    /**
     * The details line the orders list shows; worked out once, on first display.
     */
    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SybeRa && ((SybeRa) o).id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }
}
