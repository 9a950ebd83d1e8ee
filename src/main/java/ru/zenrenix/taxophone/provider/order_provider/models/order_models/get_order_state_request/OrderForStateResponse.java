/*
 * Holds one order's state as a plain data object. Fields are read through getters, and only the
 * crew key, the arrival time and the order track can be set from outside. The protected copy
 * constructor lets a subclass start from a received state and keep all its values, sharing the
 * lists, arrays and nested objects rather than duplicating them. Most getters return the stored
 * value itself, so a caller that changes a returned list or array changes this state. Numeric and
 * boolean fields read as zero and false, and reference fields as null, whenever nothing has set
 * them.
 */
package ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request;

import java.util.ArrayList;
import java.util.List;

import address.Address;
import cost.OrderCost;
import crews.Crew;
import geo.MapPoint;
import mapdata.Route;
import ordercache.IndexedItem;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import tips.TipItem;

/**
 * One order as the server reports its state. Order builds on it and adds what the client keeps.
 * <p>
 * status and state use the same words: new, waiting_confirm, driver_refused, in_queue,
 * crew_assigned, moving_to_source_address, crew_at_place, client_inside, calc_completed,
 * pay_type_defined, finished, aborted. addresses run from the departure through the stops to the
 * arrival. Tracks are the crew's way to the departure and the trip from it. Times are the
 * server's date strings. paymentType is one of cash, card, gPay, qr, cashless, cashless_n_cash.
 */
public class OrderForStateResponse {

    /**
     * Messages the server attached to the state; none means the state is complete.
     */
    public static class Errors {
        /**
         * Stays null when nothing has set it, so callers must check for null before iterating.
         */
        private List<String> messages;

        /**
         * Returns the stored list itself, not a copy.
         */
        public List<String> getMessages() {
            return messages;
        }
    }

    /**
     * Whether the server could load everything it reports for the order.
     */
    public static class LoadState {
        /**
         * Defaults to false, so a LoadState with nothing set reads as unsuccessful.
         */
        private boolean successful;

        public boolean isSuccessful() {
            return successful;
        }
    }

    /**
     * The fields are protected so that a subclass built through the copy constructor can read and
     * change them directly.
     */
    protected long orderId;
    protected String vtmKey;
    protected String status;
    protected String state;
    protected boolean available;
    protected boolean archived;
    protected boolean preOrder;
    protected boolean accelerable;
    protected boolean privateOrder;
    protected boolean sharedRide;
    protected boolean corporateAccount;
    protected int clientId;
    protected String clientName;
    protected String firstName;
    protected String lastName;
    protected long consumerId;
    protected String consumer;
    protected String payerId;
    protected String recipientPhone;
    protected String comment;
    protected String flightNumber;
    protected String cancelReason;
    protected String reviewCode;
    protected long hotspotId;
    protected int crewId;
    protected int crewTypeId;
    protected int crewGroupId;
    protected Crew crewInfo;
    protected String carInfo;
    protected long crewPhotoTime;
    protected List<Address> addresses;
    protected List<Integer> intermediateIds;
    /**
     * The route points and both tracks are arrays that stay null until something sets them; unlike
     * orderTrack, they have no setter in this class.
     */
    protected MapPoint[] routePoints;
    protected MapPoint[] trackToPickup;
    protected MapPoint[] trackFromPickup;
    protected ArrayList<MapPoint> orderTrack;
    protected Route route;
    protected String orderTime;
    protected String creationDate;
    protected String deliveryDate;
    protected String arrivalTime;
    protected String crewArrivalTime;
    protected String queueArrivalTime;
    protected boolean timeExpired;
    protected String finishTime;
    protected long duration;
    /**
     * The amounts are primitives and read as 0 when unset. priceOffer is a boxed Double that stays
     * null, so a missing offer can be told apart from an offer of 0.
     */
    protected double cost;
    protected double priceLimit;
    protected Double priceOffer;
    protected double paidAmount;
    protected double bonusAmount;
    protected OrderCost orderCost;
    protected String paymentType;
    protected String cardId;
    protected AutoPaymentForState autoPayment;
    protected boolean smsInform;
    protected boolean chatEnabled;
    protected int waitingTime;
    protected List<Requirement> requirements;
    protected List<IndexedItem> services;
    protected List<IndexedItem> feedbackOptions;
    protected List<TipItem> tips;
    protected Feedback feedback;
    protected Errors errors;
    protected LoadState loadState;

    /**
     * Leaves every field at its default, so a state built this way has orderId 0 and null lists
     * until something fills them.
     */
    public OrderForStateResponse() {
    }

    /**
     * Takes over every field of the given state.
     */
    protected OrderForStateResponse(OrderForStateResponse other) {
        // Any field added to the class must also be assigned here, or the subclass copy will
        // silently drop it.
        orderId = other.orderId;
        vtmKey = other.vtmKey;
        status = other.status;
        state = other.state;
        available = other.available;
        archived = other.archived;
        preOrder = other.preOrder;
        accelerable = other.accelerable;
        privateOrder = other.privateOrder;
        sharedRide = other.sharedRide;
        corporateAccount = other.corporateAccount;
        clientId = other.clientId;
        clientName = other.clientName;
        firstName = other.firstName;
        lastName = other.lastName;
        consumerId = other.consumerId;
        consumer = other.consumer;
        payerId = other.payerId;
        recipientPhone = other.recipientPhone;
        comment = other.comment;
        flightNumber = other.flightNumber;
        cancelReason = other.cancelReason;
        reviewCode = other.reviewCode;
        hotspotId = other.hotspotId;
        crewId = other.crewId;
        crewTypeId = other.crewTypeId;
        crewGroupId = other.crewGroupId;
        crewInfo = other.crewInfo;
        carInfo = other.carInfo;
        crewPhotoTime = other.crewPhotoTime;
        // Each assignment copies a reference, so both objects share the same addresses list,
        // arrays, crewInfo and other nested objects. Adding a stop through one shows up in the
        // other.
        addresses = other.addresses;
        intermediateIds = other.intermediateIds;
        routePoints = other.routePoints;
        trackToPickup = other.trackToPickup;
        trackFromPickup = other.trackFromPickup;
        orderTrack = other.orderTrack;
        route = other.route;
        orderTime = other.orderTime;
        creationDate = other.creationDate;
        deliveryDate = other.deliveryDate;
        arrivalTime = other.arrivalTime;
        crewArrivalTime = other.crewArrivalTime;
        queueArrivalTime = other.queueArrivalTime;
        timeExpired = other.timeExpired;
        finishTime = other.finishTime;
        duration = other.duration;
        cost = other.cost;
        priceLimit = other.priceLimit;
        priceOffer = other.priceOffer;
        paidAmount = other.paidAmount;
        bonusAmount = other.bonusAmount;
        orderCost = other.orderCost;
        paymentType = other.paymentType;
        cardId = other.cardId;
        autoPayment = other.autoPayment;
        smsInform = other.smsInform;
        chatEnabled = other.chatEnabled;
        waitingTime = other.waitingTime;
        requirements = other.requirements;
        services = other.services;
        feedbackOptions = other.feedbackOptions;
        tips = other.tips;
        feedback = other.feedback;
        errors = other.errors;
        loadState = other.loadState;
    }

    public long getOrderId() {
        return orderId;
    }

    public String getVtmKey() {
        return vtmKey;
    }

    /**
     * Stores the key as given, with no check; passing null clears it.
     */
    public void setVtmKey(String vtmKey) {
        this.vtmKey = vtmKey;
    }

    public String getStatus() {
        return status;
    }

    public String getState() {
        return state;
    }

    /**
     * False for an order this device may not show while only one order at a time is allowed.
     */
    public boolean isAvailable() {
        return available;
    }

    public int getCrewId() {
        return crewId;
    }

    public Crew getCrewInfo() {
        return crewInfo;
    }

    public String getCarInfo() {
        return carInfo;
    }

    public long getCrewPhotoTime() {
        return crewPhotoTime;
    }

    /**
     * Set once the crew's position is known, so its arrival time can be worked out.
     */
    public boolean hasCrewCoordinates() {
        // Treats a latitude or longitude of exactly 0.0 as unknown. For example, crewInfo at
        // 55.75, 0.0 gives false, as does a null crewInfo. Only when both values are non-zero is
        // the result true.
        return crewInfo != null && crewInfo.getLatitude() != 0.0 && crewInfo.getLongitude() != 0.0;
    }

    /**
     * Stores the string as given, without parsing or checking it.
     */
    public void setArrivalTime(String arrivalTime) {
        this.arrivalTime = arrivalTime;
    }

    public MapPoint[] getRoutePoints() {
        return routePoints;
    }

    public Route getRoute() {
        return route;
    }

    /**
     * Returns the stored list itself, so adding points to it changes this state's track.
     */
    public ArrayList<MapPoint> getOrderTrack() {
        return orderTrack;
    }

    /**
     * Keeps the passed list by reference, not as a copy, so later changes the caller makes to it
     * show up here.
     */
    public void setOrderTrack(ArrayList<MapPoint> orderTrack) {
        this.orderTrack = orderTrack;
    }

    public String getFinishTime() {
        return finishTime;
    }

    public String getReviewCode() {
        return reviewCode;
    }

    public double getCost() {
        return cost;
    }

    public double getPaidAmount() {
        return paidAmount;
    }

    public double getBonusAmount() {
        return bonusAmount;
    }

    public OrderCost getOrderCost() {
        return orderCost;
    }

    public String getPaymentType() {
        return paymentType;
    }

    public String getCardId() {
        return cardId;
    }

    public AutoPaymentForState getAutoPayment() {
        return autoPayment;
    }

    public boolean getSmsInform() {
        return smsInform;
    }

    public boolean getChatEnabled() {
        return chatEnabled;
    }

    public int getWaitingTime() {
        return waitingTime;
    }

    /**
     * Both this and the load state are null when never set, so check them before calling
     * getMessages or isSuccessful.
     */
    public Errors getErrors() {
        return errors;
    }

    public LoadState getLoadState() {
        return loadState;
    }
}
