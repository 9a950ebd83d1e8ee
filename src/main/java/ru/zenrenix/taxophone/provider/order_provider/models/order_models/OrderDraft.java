package ru.zenrenix.taxophone.provider.order_provider.models.order_models;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import address.Address;
import address.Address2;
import app.address.OrderEvent;
import crews.Crew;
import io.reactivex.processors.PublishProcessor;
import model.OrderTemplate;
import paymentmethods.PaymentMethod;
import route.RoutePoint;
import tracks.TrackItem;

/**
 * The order manager's draft: the active order the screens fill in before it is created, with the
 * choices that only the draft keeps. Addresses are set by their index in the route (0 is the
 * source) or by arrival index (0 is the first point after the source). The pre-order time goes to
 * the server in the form yyyyMMddHHmmss. Every change of the route is announced on the change
 * relay.
 */
public class OrderDraft extends ActiveOrder {

    private static final String STATUS_NEW = "new";

    private final transient PublishProcessor<Boolean> changeRelay = PublishProcessor.create();
    private String note;
    private String recipientPhone;
    private OrderEvent highlightedSlot;
    private Address2 trackStop;
    private UUID requestId;
    private int seatCount;
    private boolean roundTrip;
    private boolean routeRequired = true;
    private boolean forOther;
    private boolean payByBonus;

    public PublishProcessor<Boolean> getChangeRelay() {
        return changeRelay;
    }

    /** A draft is new until it is turned into an order. */
    public String getStatus() {
        return STATUS_NEW;
    }

    public boolean isEditable() {
        return true;
    }

    /** Empties the draft and takes the template's route, when there is one. */
    public void clear(OrderTemplate template) {
        reset();
        if (template != null) {
            applyTemplate(template);
        }
        changeRelay.onNext(true);
    }

    /** Takes the route of a past trip. */
    public void fillFrom(TrackItem item) {
        setAddresses(item.getAddresses());
    }

    public void setAddresses(List<Address2> addresses) {
        setStops(addresses != null ? new ArrayList<>(addresses) : new ArrayList<>());
        changeRelay.onNext(true);
    }

    /** Sets the address at a route index; the route grows when the index is past its end. */
    public void setAddress(int index, Address2 address) {
        while (stops.size() <= index) {
            stops.add(new Address2());
        }
        stops.set(index, address);
        changeRelay.onNext(true);
    }

    public Address2 getAddress() {
        return getDepartureAddress();
    }

    public void setSourceAddressText(String text) {
        Address2 source = getDepartureAddress();
        if (source == null) {
            source = new Address2();
            setAddress(0, source);
        }
        source.setTitle(text);
    }

    public void setDestinationAddress(Address2 destination) {
        setArrivalAddress(destination);
        changeRelay.onNext(true);
    }

    public void setDestinationAddressText(String text) {
        Address2 destination = getArrivalAddress();
        if (destination == null) {
            destination = new Address2();
            setDestinationAddress(destination);
        }
        destination.setTitle(text);
    }

    /** The number of points after the source. */
    public int getStopCount() {
        return getArrivalAddressesCount();
    }

    public int getRoutePointsCount() {
        return stops.size();
    }

    /** The point at an arrival index, for the address editor. */
    public RoutePoint getAddress(int index) {
        Address2 address = getArrivalAddress(index);
        return address != null ? new RoutePoint(new Address(address, address.isConfirmed())) : null;
    }

    /** Puts the point at an arrival index, replacing what was there. */
    public void insertAddress(RoutePoint point, int index) {
        Address2 address = new Address2();
        address.setTitle(point.getTitle());
        address.setSubtitle(point.getSubtitle());
        address.setEntrance(point.getEntrance());
        address.setLatitude(point.getLatitude());
        address.setLongitude(point.getLongitude());
        address.setName(point.getName());
        setAddress(index + 1, address);
    }

    /** Sets the stop at a stop index (0 is the first point after the source). */
    public void setStopAddress(Address2 address, int index) {
        setAddress(index + 1, address);
    }

    /** Adds a point at the end of the route; null makes an empty row to fill in. */
    public void addStop(Address2 address) {
        if (stops.isEmpty()) {
            stops.add(new Address2());
        }
        stops.add(address);
        changeRelay.onNext(true);
    }

    public void removeAddress(int index) {
        removeStop(index);
        changeRelay.onNext(true);
    }

    /** The stop picked from the track list and not placed yet; null for none. */
    public void setTrackStop(Address2 trackStop) {
        this.trackStop = trackStop;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setPaymentMethod(PaymentMethod paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public void setSelectedCrew(Crew selectedCrew) {
        this.selectedCrew = selectedCrew;
    }

    public String getNote() {
        return note;
    }

    public String getRecipientPhone() {
        return recipientPhone;
    }

    public void setRecipientPhone(String recipientPhone) {
        this.recipientPhone = recipientPhone;
    }

    public void setForOther(boolean forOther) {
        this.forOther = forOther;
    }

    public void setPayByBonus(boolean payByBonus) {
        this.payByBonus = payByBonus;
    }

    public OrderEvent getHighlightedSlot() {
        return highlightedSlot;
    }

    public void setHighlightedSlot(OrderEvent highlightedSlot) {
        this.highlightedSlot = highlightedSlot;
    }

    public void setRequestId(UUID requestId) {
        this.requestId = requestId;
    }

    /** Sets the pre-order time; null means the car is wanted now. */
    public void setOrderTime(Date orderTime) {
        this.date = orderTime;
        this.immediate = orderTime == null;
    }

    /** The pre-order time for the server, or null when the car is wanted now. */
    public String getOrderTime() {
        return !immediate && date != null ? new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(date) : null;
    }

    public boolean isSourceTimeNow() {
        return immediate;
    }

    /** The zone of the departure, which the order times are given in. */
    public TimeZone getDepartureZone() {
        return timeZone;
    }

    public int getSeatCount() {
        return seatCount;
    }

    public boolean isRoundTrip() {
        return roundTrip;
    }

    /** Whether a route has to be calculated once the draft has a destination. */
    public boolean isRouteRequired() {
        return routeRequired;
    }
}
