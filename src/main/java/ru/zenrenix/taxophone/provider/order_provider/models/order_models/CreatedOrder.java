/*
 * Holds an editable copy of an order's route, crew choice, time, payment and requirements, and
 * converts between the Address2 entries of the route list and RoutePoint objects. Every stop
 * accessor adds one to the stop index to reach the list position, so list position 0 is the
 * departure. The RoutePoint getters build a new RoutePoint on each call, and the RoutePoint
 * setters store a fresh Address2 filled field by field from the point. The copy constructor and
 * fillFrom copy the lists they take, so adding or removing items stays local, but they share the
 * list elements and orderOptions. getDate parses orderTime anew on each call.
 */
package ru.zenrenix.taxophone.provider.order_provider.models.order_models;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import address.Address;
import address.Address2;
import crewtypes.CrewTypeManager;
import options.OrderOptions;
import ordercache.IndexedItem;
import paymentmethods.PaymentMethod;
import requirementstates.RequirementState;
import route.OrderStop;
import route.RoutePoint;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

/**
 * A working copy of a created order that the order screen edits before sending the changes.
 * addresses holds the route: the departure first, then the stops, the arrival last. Stop indexes
 * count from the first address after the departure, so stop index -1 is the departure and the
 * last stop index is the arrival. Order times are server strings in the form yyyyMMddHHmmss.
 */
public class CreatedOrder {

    /** What the server says to an order check; code 135 means the order cannot be created. */
    public static class CheckResult {
        public int code;
        public String message;
        public boolean canCreateOrder;
    }

    /** Options an order can carry. */
    public enum Filter {
    }

    /** The parts of an order the client can change. */
    public enum RequirementType {
        ADDRESSES
    }

    /**
     * A four-digit year, then two digits each for month, day, 24-hour hour, minute and second,
     * with no separators.
     */
    private static final String TIME_FORMAT = "yyyyMMddHHmmss";

    /**
     * Set only by the constructors, and the copy constructor keeps it.
     */
    private final long id;
    /**
     * Never null, because it is initialised here and setAddresses turns null into an empty list.
     * Entries may be null, since setArrivalAddress pads with null and the setters accept null.
     */
    private List<Address2> addresses = new ArrayList<>();
    private List<OrderStop> orderStops;
    /**
     * Defaults to -1, which the stop-index rule maps to the departure.
     */
    private int editedAddressIndex = -1;
    /**
     * Boxed, so null means no crew type is chosen; getCrewType then returns null.
     */
    private Integer crewTypeId;
    private Integer crewGroupId;
    private int crewId;
    private String comment;
    /**
     * Both setPhone and setRecipientPhone write this field, and getPhone reads it.
     */
    private String recipientPhone;
    /** The name the recipient's phone is saved under. */
    private String phoneName;
    private String orderTime;
    private boolean preOrder;
    /**
     * Stays null until setSourceTimeNow is first called.
     */
    private Boolean sourceTimeNow;
    private String flightNumber;
    private PaymentMethod paymentMethod;
    private double priceLimit;
    private boolean cardPayment;
    private boolean cashless;
    private List<IndexedItem> tariffs;
    private List<IndexedItem> services;
    private List<Requirement> requirements;
    /**
     * The copy constructor passes on this same instance, so both copies share the options.
     */
    private OrderOptions orderOptions = new OrderOptions();
    /**
     * Final, so callers change it only through getOptions. The copy constructor adds the other
     * order's contents instead of replacing the set.
     */
    private final Set<Filter> options = EnumSet.noneOf(Filter.class);
    private int position;

    public CreatedOrder(long id) {
        this.id = id;
    }

    /** A copy whose lists can change without touching the original. */
    public CreatedOrder(CreatedOrder other) {
        this.id = other.id;
        // Adding or removing addresses in the copy leaves the original's list alone, but both
        // lists hold the same Address2 objects.
        this.addresses = new ArrayList<>(other.addresses);
        this.orderStops = other.orderStops != null ? new ArrayList<>(other.orderStops) : null;
        this.editedAddressIndex = other.editedAddressIndex;
        this.crewTypeId = other.crewTypeId;
        this.crewGroupId = other.crewGroupId;
        this.crewId = other.crewId;
        this.comment = other.comment;
        this.recipientPhone = other.recipientPhone;
        this.orderTime = other.orderTime;
        this.preOrder = other.preOrder;
        this.sourceTimeNow = other.sourceTimeNow;
        this.flightNumber = other.flightNumber;
        this.paymentMethod = other.paymentMethod;
        this.priceLimit = other.priceLimit;
        this.cardPayment = other.cardPayment;
        this.cashless = other.cashless;
        this.tariffs = other.tariffs != null ? new ArrayList<>(other.tariffs) : null;
        this.services = other.services != null ? new ArrayList<>(other.services) : null;
        this.requirements = other.requirements != null ? new ArrayList<>(other.requirements) : null;
        this.orderOptions = other.orderOptions;
        // The set is final, so the other order's options are added to the empty set this order
        // starts with.
        this.options.addAll(other.options);
        this.position = other.position;
    }

    /** Takes over the order's crew type, requirements and tariffs. */
    public void fillFrom(Order order) {
        // Order.getCrewTypeId returns an int, so after this call crewTypeId is never null.
        this.crewTypeId = order.getCrewTypeId();
        this.requirements = order.getRequirements() != null ? new ArrayList<>(order.getRequirements()) : null;
        this.tariffs = order.getTariffs() != null ? new ArrayList<>(order.getTariffs()) : null;
    }

    public List<Address2> getAddresses() {
        return addresses;
    }

    public void setAddresses(List<Address2> addresses) {
        // The caller's list is copied, so later changes to it do not alter the route.
        this.addresses = addresses != null ? new ArrayList<>(addresses) : new ArrayList<>();
    }

    public Address2 getDepartureAddress() {
        return addresses.isEmpty() ? null : addresses.get(0);
    }

    public void setDepartureAddress(Address2 departure) {
        // With an empty list the departure is appended and becomes position 0; otherwise position
        // 0 is replaced.
        if (addresses.isEmpty()) {
            addresses.add(departure);
        } else {
            addresses.set(0, departure);
        }
    }

    public void updateDepartureAddress(Address2 departure) {
        setDepartureAddress(departure);
    }

    public RoutePoint getDeparture() {
        return toRoutePoint(getDepartureAddress());
    }

    public void setDeparture(RoutePoint departure) {
        setDepartureAddress(toAddress2(departure));
    }

    public void updateDeparture(RoutePoint departure) {
        setDeparture(departure);
    }

    /** The last address after the departure, or null when there is none. */
    public Address2 getArrivalAddress() {
        // A route holding only the departure gives null here, not the departure.
        return addresses.size() > 1 ? addresses.get(addresses.size() - 1) : null;
    }

    public void setArrivalAddress(Address2 arrival) {
        // Example: on an empty list, null is added first and then the arrival, giving [null,
        // arrival], so getDepartureAddress returns null. With [dep] the result is [dep, arrival].
        // With two or more entries only the last one is replaced.
        if (addresses.size() > 1) {
            addresses.set(addresses.size() - 1, arrival);
        } else {
            if (addresses.isEmpty()) {
                addresses.add(null);
            }
            addresses.add(arrival);
        }
    }

    public void setDestination(Address2 destination) {
        setArrivalAddress(destination);
    }

    /** The last stop that is not empty, or null. */
    public Address2 getLastAddress() {
        // The loop stops before position 0, so the departure is never returned. Null and empty
        // entries are skipped; for [dep, A, empty] the result is A.
        for (int i = addresses.size() - 1; i > 0; i--) {
            Address2 address = addresses.get(i);
            if (address != null && !address.isEmpty()) {
                return address;
            }
        }
        return null;
    }

    /** The number of addresses after the departure. */
    public int getAddressCount() {
        // Math.max keeps an empty list at 0 instead of -1.
        return Math.max(addresses.size() - 1, 0);
    }

    /** The address at a stop index; -1 gives the departure. */
    public Address2 getAddressAt(int index) {
        // Example: with [dep, A, B], index -1 gives dep, index 1 gives B, and index 2 gives null
        // because it is out of range.
        int position = index + 1;
        return position >= 0 && position < addresses.size() ? addresses.get(position) : null;
    }

    public void setAddressAt(int index, Address2 address) {
        int position = index + 1;
        // An out-of-range index is ignored without error, so this cannot append a new stop.
        if (position >= 0 && position < addresses.size()) {
            addresses.set(position, address);
        }
    }

    public Address2 getStopAddress(int index) {
        return getAddressAt(index);
    }

    public void setStopAddress(Address2 address, int index) {
        setAddressAt(index, address);
    }

    public RoutePoint getStop(int index) {
        return toRoutePoint(getAddressAt(index));
    }

    public void setStop(RoutePoint stop, int index) {
        // A null stop stores null at that position.
        setAddressAt(index, toAddress2(stop));
    }

    public List<OrderStop> getOrderStops() {
        return orderStops;
    }

    public void setOrderStops(List<OrderStop> orderStops) {
        // Stored as given, unlike setAddresses, which copies its list.
        this.orderStops = orderStops;
    }

    public void setEditedAddressIndex(int index) {
        this.editedAddressIndex = index;
    }

    /** The stop index of the address being edited; -1 is the departure. */
    public int getCurrentStopIndex() {
        return editedAddressIndex;
    }

    /** The stop being edited, or -1 when it is the departure or the arrival. */
    public int getSelectedStopIndex() {
        // Example: with [dep, A, B, C] the address count is 3, so indexes 0 and 1 (A and B) are
        // returned. Index 2 (C, the arrival) and -1 both give -1.
        return editedAddressIndex >= 0 && editedAddressIndex < getAddressCount() - 1 ? editedAddressIndex : -1;
    }

    public Integer getCrewTypeId() {
        return crewTypeId;
    }

    public CrewType getCrewType() {
        // Looks the id up in the CrewTypeManager singleton on every call.
        return crewTypeId != null ? CrewTypeManager.getInstance().getCrewTypeById(crewTypeId) : null;
    }

    public Integer getCrewGroupId() {
        return crewGroupId;
    }

    public void setCrewGroupId(Integer crewGroupId) {
        this.crewGroupId = crewGroupId;
    }

    public void setCrewId(int crewId) {
        this.crewId = crewId;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setPhone(String phone) {
        this.recipientPhone = phone;
    }

    public void setRecipientPhone(String recipientPhone) {
        this.recipientPhone = recipientPhone;
    }

    public String getPhone() {
        return recipientPhone;
    }

    public String getPhoneName() {
        return phoneName;
    }

    public String getOrderTime() {
        return orderTime;
    }

    public void setOrderTime(String orderTime) {
        this.orderTime = orderTime;
    }

    /**
     * Writes the same field as setOrderTime.
     */
    public void setDateTime(String orderTime) {
        this.orderTime = orderTime;
    }

    /** The order time as a date, or null when it is not set or malformed. */
    public Date getDate() {
        if (orderTime == null) {
            return null;
        }
        try {
            // A new formatter is built per call, because SimpleDateFormat keeps parse state and is
            // not thread-safe. Locale.US keeps the digits independent of the device language. The
            // formatter is lenient by default, so out-of-range fields roll over instead of
            // failing.
            return new SimpleDateFormat(TIME_FORMAT, Locale.US).parse(orderTime);
        } catch (ParseException e) {
            return null;
        }
    }

    public Date getPreOrderDate() {
        // Returns the same value as getDate.
        return getDate();
    }

    public boolean isPreOrder() {
        return preOrder;
    }

    public void setPreOrder(boolean preOrder) {
        this.preOrder = preOrder;
    }

    /** Whether the car is wanted now; null while unknown. */
    public Boolean isImmediate() {
        return sourceTimeNow;
    }

    /**
     * Takes a primitive, so once this is called isImmediate no longer returns null.
     */
    public void setSourceTimeNow(boolean sourceTimeNow) {
        this.sourceTimeNow = sourceTimeNow;
    }

    public String getFlightNumber() {
        return flightNumber;
    }

    public void setFlightNumber(String flightNumber) {
        this.flightNumber = flightNumber;
    }

    public PaymentMethod getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(PaymentMethod paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public void setPriceLimit(double priceLimit) {
        this.priceLimit = priceLimit;
    }

    public boolean isCardPayment() {
        return cardPayment;
    }

    public void setCardPayment(boolean cardPayment) {
        this.cardPayment = cardPayment;
    }

    public boolean isCashless() {
        return cashless;
    }

    public void setCashless(boolean cashless) {
        this.cashless = cashless;
    }

    public List<IndexedItem> getTariffs() {
        return tariffs;
    }

    public void setTariffs(List<IndexedItem> tariffs) {
        this.tariffs = tariffs;
    }

    public List<Integer> getTariffIds() {
        // Builds a new list on each call, in the order of tariffs. The list is empty when tariffs
        // is null.
        List<Integer> ids = new ArrayList<>();
        if (tariffs != null) {
            for (IndexedItem tariff : tariffs) {
                ids.add(tariff.getIndex());
            }
        }
        return ids;
    }

    public void setServices(List<IndexedItem> services) {
        this.services = services;
    }

    public List<Requirement> getRequirements() {
        return requirements;
    }

    public void setRequirements(List<Requirement> requirements) {
        this.requirements = requirements;
    }

    /** One of the order's requirements is an acceleration: the rider accepts a raised price. */
    public boolean isAccelerable() {
        if (requirements != null) {
            for (Requirement requirement : requirements) {
                if (requirement.isAcceleration()) return true;
            }
        }
        return false;
    }

    /** The values of the order's requirements that carry one. */
    public List<RequirementState> getRequirementStates() {
        List<RequirementState> states = new ArrayList<>();
        if (requirements != null) {
            for (Requirement requirement : requirements) {
                // A requirement is skipped when it is null, has no value, or its value has no
                // current value.
                if (requirement != null && requirement.getValue() != null && requirement.getValue().getCurrentValue() != null) {
                    states.add(new RequirementState(requirement));
                }
            }
        }
        return states;
    }

    public List<RequirementState> getAllRequirementStates() {
        List<RequirementState> states = new ArrayList<>();
        if (requirements != null) {
            for (Requirement requirement : requirements) {
                // Unlike getRequirementStates, this also keeps requirements without a current
                // value, skipping only null entries.
                if (requirement != null) {
                    states.add(new RequirementState(requirement));
                }
            }
        }
        return states;
    }

    public OrderOptions getOrderOptions() {
        return orderOptions;
    }

    public Set<Filter> getOptions() {
        // Returns the live set, so changes made by callers change this order.
        return options;
    }

    public int getPosition() {
        return position;
    }

    private static RoutePoint toRoutePoint(Address2 address) {
        // The address's confirmed flag is passed into the Address.
        return address != null ? new RoutePoint(new Address(address, address.isConfirmed())) : null;
    }

    private static Address2 toAddress2(RoutePoint point) {
        if (point == null) {
            return null;
        }
        // Only the title, subtitle, entrance, coordinates and name are carried over. Every other
        // field keeps what a new Address2 holds.
        Address2 address = new Address2();
        address.setTitle(point.getTitle());
        address.setSubtitle(point.getSubtitle());
        address.setEntrance(point.getEntrance());
        address.setLatitude(point.getLatitude());
        address.setLongitude(point.getLongitude());
        address.setName(point.getName());
        return address;
    }
}
