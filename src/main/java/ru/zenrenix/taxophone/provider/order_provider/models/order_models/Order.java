package ru.zenrenix.taxophone.provider.order_provider.models.order_models;

import android.location.Location;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import address.Address;
import address.Address2;
import addresses.OrderAddress;
import crews.Crew;
import geo.MapPoint;
import mapdata.Route;
import options.OrderOptions;
import ordercache.IndexedItem;
import paymentmethods.PaymentMethod;
import route.RoutePoint;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.Feedback;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import tips.TipItem;
import utils.DateUtils;

/**
 * A created order: the server's state of it plus what the client keeps beside it (the chosen
 * payment method, extra tariffs, known car and driver positions, route change flags).
 * Orders sort by id.
 */
public class Order extends OrderForStateResponse implements OrderListItem, CurrentOrder, Comparable<Order> {
    private static final List<String> ACTIVE_STATUSES = Collections.unmodifiableList(Arrays.asList(
            "new", "waiting_confirm", "driver_refused", "in_queue", "crew_assigned",
            "moving_to_source_address", "crew_at_place", "client_inside"));
    private static final List<String> WAITING_STATUSES = Collections.unmodifiableList(Arrays.asList(
            "new", "waiting_confirm", "driver_refused", "in_queue"));
    private static final List<String> DRIVER_ASSIGNED_STATUSES = Collections.unmodifiableList(Arrays.asList(
            "crew_assigned", "moving_to_source_address", "crew_at_place", "client_inside"));
    private static final List<String> CANCELABLE_STATUSES = Collections.unmodifiableList(Arrays.asList(
            "new", "waiting_confirm", "driver_refused", "in_queue", "crew_assigned",
            "moving_to_source_address", "crew_at_place"));
    private static final List<String> COMPLETED_STATUSES = Collections.unmodifiableList(Arrays.asList(
            "calc_completed", "pay_type_defined", "finished", "aborted"));
    private static final List<String> FINAL_STATUSES = Collections.unmodifiableList(Arrays.asList(
            "finished", "aborted"));

    /**
     * A point given as lat and lon.
     */
    public static class Point {
        private final double lat;
        private final double lon;

        Point(double lat, double lon) {
            this.lat = lat;
            this.lon = lon;
        }

        public double getLat() {
            return lat;
        }

        public double getLon() {
            return lon;
        }
    }

    private transient PaymentMethod paymentMethod;
    private transient List<IndexedItem> tariffs;
    private transient OrderOptions orderOptions;
    private transient Crew requestedCrew;
    private transient Location carLocation;
    private transient Location driverLocation;
    private transient Location fromLocation;
    private transient Location toLocation;
    private transient RoutePoint[] additionalPoints;
    private transient String details;
    private transient int positionNumber;
    private transient boolean changed;
    /** When the client last changed the order on this device. */
    private transient Date changeDate;
    private transient boolean routeChanged;
    private transient boolean routeEdited;
    private transient boolean pickupChanged;
    private transient boolean addressesChanged;

    public Order() {
    }

    public Order(OrderForStateResponse response) {
        super(response);
    }

    /**
     * Statuses of an order that is not over yet.
     */
    public static List<String> getActiveStatuses() {
        return ACTIVE_STATUSES;
    }

    /**
     * Statuses while no crew is on the order yet.
     */
    public static List<String> getWaitingStatuses() {
        return WAITING_STATUSES;
    }

    /**
     * Statuses while a crew drives the order.
     */
    public static List<String> getDriverAssignedStatuses() {
        return DRIVER_ASSIGNED_STATUSES;
    }

    /**
     * Statuses in which the client may still change the order.
     */
    public static List<String> getEditableStatuses() {
        return ACTIVE_STATUSES;
    }

    /**
     * Statuses in which the client may cancel; once the client is inside it is too late.
     */
    public static List<String> getCancelableStatuses() {
        return CANCELABLE_STATUSES;
    }

    /**
     * Statuses in which another crew may still be chosen.
     */
    public static List<String> getCrewChangeStatuses() {
        return WAITING_STATUSES;
    }

    /**
     * Statuses of a trip that is over, paid for or not.
     */
    public static List<String> getCompletedStatuses() {
        return COMPLETED_STATUSES;
    }

    /**
     * Statuses after which nothing more happens to the order.
     */
    public static List<String> getFinalStatuses() {
        return FINAL_STATUSES;
    }

    @Override
    public long getId() {
        return orderId;
    }

    public void setId(long id) {
        this.orderId = id;
    }

    @Override
    public Type getType() {
        return Type.CREATED;
    }

    @Override
    public int compareTo(Order other) {
        return Long.compare(orderId, other.orderId);
    }

    public boolean isActive() {
        return status != null && ACTIVE_STATUSES.contains(status);
    }

    public boolean isInactive() {
        return !isActive();
    }

    public boolean isEditable() {
        return status != null && ACTIVE_STATUSES.contains(status);
    }

    public boolean isCompleted() {
        return status != null && COMPLETED_STATUSES.contains(status);
    }

    public boolean isAborted() {
        return "aborted".equals(status);
    }

    /**
     * Cancelled with a reason; the reason is shown to the client once.
     */
    public boolean isCancelled() {
        return !TextUtils.isEmpty(cancelReason);
    }

    public boolean hasCancelNotification() {
        return !TextUtils.isEmpty(cancelReason);
    }

    public String getCancelReason() {
        return cancelReason;
    }

    public void setCancelReason(String cancelReason) {
        this.cancelReason = cancelReason;
    }

    public boolean isCrewConfirmed() {
        return status != null && DRIVER_ASSIGNED_STATUSES.contains(status);
    }

    public boolean isCrewArrived() {
        return "crew_at_place".equals(status);
    }

    public boolean isApproachCompleted() {
        return "crew_at_place".equals(status) || "client_inside".equals(status);
    }

    public boolean isClientInCarOnWay() {
        return "client_inside".equals(status);
    }

    /**
     * The client may still pick or confirm a crew.
     */
    public boolean isInteractionAllowed() {
        return status == null || WAITING_STATUSES.contains(status);
    }

    /**
     * No crew is on the order yet, so the map may show the free crews around.
     */
    public boolean isCrewsAllowed() {
        return status == null || WAITING_STATUSES.contains(status);
    }

    public boolean isArchived() {
        return archived;
    }

    public boolean isPreOrder() {
        return preOrder;
    }

    public boolean hasPreOrderTime() {
        return !TextUtils.isEmpty(orderTime);
    }

    public boolean isAccelerable() {
        return accelerable;
    }

    public boolean isPrivate() {
        return privateOrder;
    }

    public boolean isSharedRide() {
        return sharedRide;
    }

    public boolean isCorporateAccount() {
        return corporateAccount;
    }

    public int getClientId() {
        return clientId;
    }

    public String getClientName() {
        return clientName;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getConsumer() {
        return consumer;
    }

    public long getConsumerId() {
        return consumerId;
    }

    public String getPayerId() {
        return payerId;
    }

    public String getRecipientPhone() {
        return recipientPhone;
    }

    public String getComment() {
        return comment;
    }

    public String getFlightNumber() {
        return flightNumber;
    }

    public long getHotspotId() {
        return hotspotId;
    }

    public int getCrewTypeId() {
        return crewTypeId;
    }

    public int getCrewGroupId() {
        return crewGroupId;
    }

    public Crew getCrew() {
        return crewInfo;
    }

    public void setCrew(Crew crew) {
        this.crewInfo = crew;
    }

    public boolean hasCrew(Crew crew) {
        return crewInfo != null && crew != null && crewInfo.equals(crew);
    }

    /**
     * The crew the client asked for; the server may still assign another.
     */
    public void setRequestedCrew(Crew crew) {
        this.requestedCrew = crew;
    }

    public Crew getRequestedCrew() {
        return requestedCrew;
    }

    public Location getCarLocation() {
        return carLocation;
    }

    public void setCarLocation(Location carLocation) {
        this.carLocation = carLocation;
    }

    public Location getDriverLocation() {
        return driverLocation;
    }

    public void setDriverLocation(Location driverLocation) {
        this.driverLocation = driverLocation;
    }

    /**
     * The car's last known position, else the driver's.
     */
    public Location getCrewLocation() {
        return carLocation != null ? carLocation : driverLocation;
    }

    public Location getFromLocation() {
        return fromLocation;
    }

    public void setFromLocation(Location fromLocation) {
        this.fromLocation = fromLocation;
    }

    public Location getToLocation() {
        return toLocation;
    }

    public void setToLocation(Location toLocation) {
        this.toLocation = toLocation;
    }

    public List<Address> getAddresses() {
        return addresses;
    }

    /**
     * Takes the addresses over; draft addresses are converted.
     */
    public void setAddresses(List<? extends OrderAddress> orderAddresses) {
        List<Address> list = new ArrayList<>();
        for (OrderAddress address : orderAddresses) {
            list.add(address instanceof Address2 ? new Address((Address2) address, ((Address2) address).isConfirmed())
                    : (Address) address);
        }
        this.addresses = list;
    }

    public void setAddressesChanged(boolean addressesChanged) {
        this.addressesChanged = addressesChanged;
    }

    /**
     * The addresses as the client edits them.
     */
    public List<Address2> getEditableAddresses() {
        List<Address2> list = new ArrayList<>();
        if (addresses != null) {
            for (Address address : addresses) {
                list.add(new Address2(address));
            }
        }
        return list;
    }

    public Address getDepartureAddress() {
        return addresses != null && !addresses.isEmpty() ? addresses.get(0) : null;
    }

    /**
     * The last address, when there is more than the departure.
     */
    public Address getArrivalAddress() {
        return addresses != null && addresses.size() > 1 ? addresses.get(addresses.size() - 1) : null;
    }

    /**
     * The addresses between the departure and the arrival.
     */
    public List<Address> getStops() {
        if (addresses == null || addresses.size() < 3) {
            return new ArrayList<>();
        }
        return new ArrayList<>(addresses.subList(1, addresses.size() - 1));
    }

    /**
     * Every address after the departure.
     */
    public List<Address> getDestinations() {
        if (addresses == null || addresses.size() < 2) {
            return new ArrayList<>();
        }
        return new ArrayList<>(addresses.subList(1, addresses.size()));
    }

    public Point getDestinationPoint() {
        Address arrival = getArrivalAddress();
        return arrival != null && arrival.hasCoordinates()
                ? new Point(arrival.getLatitude(), arrival.getLongitude()) : null;
    }

    /**
     * The pickup point, where the track to it meets the track from it.
     */
    public MapPoint getIntermediatePoint() {
        Address departure = getDepartureAddress();
        return departure != null ? new MapPoint(departure) : null;
    }

    public List<Integer> getIntermediateIds() {
        return intermediateIds;
    }

    public void setIntermediateIds(List<Integer> intermediateIds) {
        this.intermediateIds = intermediateIds;
    }

    public RoutePoint[] getAdditionalPoints() {
        return additionalPoints;
    }

    public void setAdditionalPoints(RoutePoint[] additionalPoints) {
        this.additionalPoints = additionalPoints;
    }

    public void setPositionNumber(int positionNumber) {
        this.positionNumber = positionNumber;
    }

    public void setPickupChanged(boolean pickupChanged) {
        this.pickupChanged = pickupChanged;
    }

    /**
     * The planned route through the addresses.
     */
    @Override
    public MapPoint[] getRoutePoints() {
        return routePoints;
    }

    public void setRoutePoints(MapPoint[] routePoints) {
        this.routePoints = routePoints;
    }

    public void setRoute(Route route) {
        this.route = route;
    }

    /**
     * Whether the order leaves through stops, so a route must be drawn through them.
     */
    @Override
    public boolean isRouteMode() {
        return !getStops().isEmpty();
    }

    public boolean needsRoute() {
        Address arrival = getArrivalAddress();
        return arrival != null && arrival.hasCoordinates();
    }

    public void setRouteChanged(boolean routeChanged) {
        this.routeChanged = routeChanged;
    }

    public boolean isRouteCleared() {
        return routeChanged;
    }

    /**
     * Set when the destination moved, so the track from the pickup is stale.
     */
    public void setRouteEdited(boolean routeEdited) {
        this.routeEdited = routeEdited;
    }

    public boolean isReleaseRouteCleared() {
        return routeEdited;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    public void setChangeDate(Date changeDate) {
        this.changeDate = changeDate;
    }

    /**
     * The crew's way to the pickup; with withCrew the crew's own position leads it.
     */
    public MapPoint[] getTrackToPickup(boolean withCrew) {
        if (!withCrew || trackToPickup == null || crewInfo == null
                || (crewInfo.getLatitude() == 0.0 && crewInfo.getLongitude() == 0.0)) {
            return trackToPickup;
        }
        MapPoint[] track = new MapPoint[trackToPickup.length + 1];
        track[0] = new MapPoint(crewInfo);
        System.arraycopy(trackToPickup, 0, track, 1, trackToPickup.length);
        return track;
    }

    public MapPoint[] getDepartureTrack(boolean withCrew) {
        return getTrackToPickup(withCrew);
    }

    public MapPoint[] getDepartureRoute() {
        return getTrackToPickup(false);
    }

    /**
     * The trip from the pickup to the arrival.
     */
    public MapPoint[] getTrackFromPickup() {
        return trackFromPickup;
    }

    /**
     * The trip from the pickup; with withCrew, once the client is inside, it starts at the crew.
     */
    public MapPoint[] getArrivalRoute(boolean withCrew) {
        if (!withCrew || !isClientInCarOnWay() || trackFromPickup == null || crewInfo == null
                || (crewInfo.getLatitude() == 0.0 && crewInfo.getLongitude() == 0.0)) {
            return trackFromPickup;
        }
        MapPoint[] track = new MapPoint[trackFromPickup.length + 1];
        track[0] = new MapPoint(crewInfo);
        System.arraycopy(trackFromPickup, 0, track, 1, trackFromPickup.length);
        return track;
    }

    public MapPoint[] getReleaseRoutePoints(boolean withCrew) {
        return getArrivalRoute(withCrew);
    }

    /**
     * The trip from the pickup, as getArrivalRoute; getRoutePoints() without an argument is the
     * planned route.
     */
    public MapPoint[] getRoutePoints(boolean withCrew) {
        return getArrivalRoute(withCrew);
    }

    public String getOrderTime() {
        return orderTime;
    }

    /**
     * The time the car is ordered for, or null when it is not set or not readable.
     */
    public Date getPreOrderDate() {
        return orderTime != null ? DateUtils.parseDate(orderTime) : null;
    }

    public String getCreationDate() {
        return creationDate;
    }

    public String getDeliveryDate() {
        return deliveryDate;
    }

    public String getArrivalTime() {
        return arrivalTime;
    }

    public String getCrewArrivalTime() {
        return crewArrivalTime;
    }

    public String getQueueArrivalTime() {
        return queueArrivalTime;
    }

    public boolean hasQueueArrivalTime() {
        return !TextUtils.isEmpty(queueArrivalTime);
    }

    /**
     * The crew is later than the time it was given.
     */
    public boolean isTimeExpired() {
        return timeExpired;
    }

    /**
     * The trip length in seconds.
     */
    public long getDuration() {
        return duration;
    }

    public double getPrice() {
        return cost;
    }

    /**
     * What the client pays in all, once the cost is split; before that the trip cost.
     */
    public double getTotalCost() {
        return orderCost != null ? orderCost.getTotalSum() : cost;
    }

    public double getPriceLimit() {
        return priceLimit;
    }

    /**
     * A price the server offers instead of the estimate, or null.
     */
    public Double getPriceOffer() {
        return priceOffer;
    }

    public boolean isPaid() {
        return paidAmount > 0.0 && paidAmount >= getTotalCost();
    }

    public boolean isPaymentCalculated() {
        return "calc_completed".equals(status) || "pay_type_defined".equals(status) || "finished".equals(status);
    }

    public boolean isPaymentRequired() {
        return !isPaid() && !isAborted();
    }

    public boolean isAutoPaymentRequired() {
        return autoPayment != null;
    }

    public boolean requiresPaymentToken() {
        return isGooglePay() && !isPaid();
    }

    public boolean isCardPayment() {
        return "card".equals(paymentType) || isGooglePay();
    }

    public boolean isGooglePay() {
        return "gPay".equals(paymentType);
    }

    public boolean isCashlessPayment() {
        return "cashless".equals(paymentType) || "cashless_n_cash".equals(paymentType);
    }

    public PaymentMethod getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(PaymentMethod paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public List<IndexedItem> getTariffs() {
        return tariffs;
    }

    public void setTariffs(List<IndexedItem> tariffs) {
        this.tariffs = tariffs;
    }

    public void setOrderOptions(OrderOptions orderOptions) {
        this.orderOptions = orderOptions;
    }

    public List<IndexedItem> getServices() {
        return services;
    }

    /** The order's extra services are dropped (a crew type without services was chosen). */
    public void clearServices() {
        services = new ArrayList<>();
    }

    public List<Requirement> getRequirements() {
        return requirements;
    }

    public void setRequirements(List<Requirement> requirements) {
        this.requirements = requirements;
    }

    public void setSmsInform(boolean smsInform) {
        this.smsInform = smsInform;
    }

    public void setChatEnabled(boolean chatEnabled) {
        this.chatEnabled = chatEnabled;
    }

    public boolean isChatSupported() {
        return chatEnabled;
    }

    public void setWaitingTime(int waitingTime) {
        this.waitingTime = waitingTime;
    }

    public Feedback getFeedback() {
        return feedback;
    }

    public List<IndexedItem> getFeedbackOptions() {
        return feedbackOptions;
    }

    public List<TipItem> getTipItems() {
        return tips;
    }

    /**
     * The details line the orders list shows is worked out once, on first display.
     */
    public boolean hasNoDetails() {
        return details == null;
    }

    public void setDetails(String details) {
        this.details = details;
    }
}
