package ru.zenrenix.taxophone.provider.order_provider.models.order_models;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import address.Address2;
import crews.Crew;
import model.OrderTemplate;
import paymentmethods.PaymentMethod;

/**
 * The order the client is putting together and has not sent yet.
 * <p>
 * Its points are one list, the stops: the departure first, the arrival last, stops between.
 * "Arrival addresses" are all points after the departure; "stop addresses" only those between.
 * The order is immediate unless the client set a time for it. The fields are protected so that
 * the order manager's draft can fill in what the screens set through it.
 */
public class ActiveOrder implements OrderListItem {
    protected List<Address2> stops = new ArrayList<>();
    protected boolean immediate = true;
    protected Date date;
    protected TimeZone timeZone = TimeZone.getDefault();
    protected String flightNumber;
    protected String comment;
    protected String feedbackText;
    protected String cancelReason;
    protected String pendingState;
    protected Crew selectedCrew;
    protected Crew favourite;
    protected int selectedCrewTypeId;
    protected PaymentMethod paymentMethod;

    /**
     * A draft has no id until the server creates the order.
     */
    @Override
    public long getId() {
        return 0;
    }

    @Override
    public Type getType() {
        return Type.UNCREATED;
    }

    /**
     * Empties the draft: no points, no time, nothing chosen.
     */
    public void reset() {
        stops = new ArrayList<>();
        immediate = true;
        date = null;
        flightNumber = null;
        comment = null;
        feedbackText = null;
        cancelReason = null;
        pendingState = null;
        selectedCrew = null;
        favourite = null;
        selectedCrewTypeId = 0;
        paymentMethod = null;
    }

    /**
     * Takes the template's points in place of the current ones.
     */
    public void applyTemplate(OrderTemplate template) {
        if (template.getAddresses() != null) {
            stops = new ArrayList<>(template.getAddresses());
        }
    }

    public void setStops(List<Address2> stops) {
        this.stops = stops;
    }

    public List<Address2> getAddresses() {
        return stops;
    }

    public Address2 getAddressAt(int index) {
        return index >= 0 && index < stops.size() ? stops.get(index) : null;
    }

    public void setAddressAt(Address2 address, int index) {
        if (index >= 0 && index < stops.size()) {
            stops.set(index, address);
        } else if (index == stops.size()) {
            stops.add(address);
        }
    }

    public Address2 getDepartureAddress() {
        return stops.isEmpty() ? null : stops.get(0);
    }

    public Address2 getLastAddress() {
        return stops.isEmpty() ? null : stops.get(stops.size() - 1);
    }

    public void setDepartureAddress(Address2 address) {
        if (stops.isEmpty()) {
            stops.add(address);
        } else {
            stops.set(0, address);
        }
    }

    /**
     * The last point, when there is more than the departure.
     */
    public Address2 getArrivalAddress() {
        return stops.size() > 1 ? stops.get(stops.size() - 1) : null;
    }

    /**
     * Sets the last point; with only a departure (or none) the point is added after it. Null
     * drops the arrival.
     */
    public void setArrivalAddress(Address2 address) {
        if (address == null) {
            if (stops.size() > 1) {
                stops.remove(stops.size() - 1);
            }
            return;
        }
        if (stops.isEmpty()) {
            stops.add(new Address2());
        }
        if (stops.size() == 1) {
            stops.add(address);
        } else {
            stops.set(stops.size() - 1, address);
        }
    }

    public void setArrival(Address2 address) {
        setArrivalAddress(address);
    }

    /**
     * The points after the departure: the stops and the arrival.
     */
    public int getArrivalAddressesCount() {
        return Math.max(stops.size() - 1, 0);
    }

    /**
     * The point after the departure at the given index: 0 is the first stop, or the arrival when
     * there are no stops. None before it: the arrival row of a route that has only its departure
     * asks for index -1.
     */
    public Address2 getArrivalAddress(int index) {
        return index >= 0 ? getAddressAt(index + 1) : null;
    }

    /**
     * The points between the departure and the arrival.
     */
    public List<Address2> getStopAddresses() {
        if (stops.size() < 3) {
            return new ArrayList<>();
        }
        return new ArrayList<>(stops.subList(1, stops.size() - 1));
    }

    /**
     * The points after the departure, so that it is also the stop index one past the last point.
     */
    public int getStopsCount() {
        return Math.max(stops.size() - 1, 0);
    }

    /**
     * The stop at the given index among the stops between departure and arrival, or null.
     */
    public Address2 getStopAddress(int index) {
        return index >= 0 && index < stops.size() - 2 ? stops.get(index + 1) : null;
    }

    /**
     * Removes the point after the departure at the given index.
     */
    public void removeStop(int index) {
        if (index >= 0 && index + 1 < stops.size()) {
            stops.remove(index + 1);
        }
    }

    public boolean isImmediate() {
        return immediate;
    }

    public void setImmediate(boolean immediate) {
        this.immediate = immediate;
    }

    public boolean isScheduled() {
        return !immediate;
    }

    /**
     * The time the client wants the car, or null for now.
     */
    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    /**
     * The zone the order time was chosen in.
     */
    public TimeZone getTimeZone() {
        return timeZone;
    }

    public String getFlightNumber() {
        return flightNumber;
    }

    public void setFlightNumber(String flightNumber) {
        this.flightNumber = flightNumber;
    }

    public String getComment() {
        return comment;
    }

    public String getFeedbackText() {
        return feedbackText;
    }

    public String getCancelReason() {
        return cancelReason;
    }

    /**
     * What the order check left to do before the order may be sent; null when nothing.
     */
    public void setPendingState(String pendingState) {
        this.pendingState = pendingState;
    }

    public Crew getSelectedCrew() {
        return selectedCrew;
    }

    /**
     * A favourite driver the client asks for.
     */
    public Crew getFavourite() {
        return favourite;
    }

    public int getSelectedCrewTypeId() {
        return selectedCrewTypeId;
    }

    public PaymentMethod getPaymentMethod() {
        return paymentMethod;
    }
}
