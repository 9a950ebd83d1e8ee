/*
 * A mutable, serializable bean with the details of one past order. It holds the rating, trip time,
 * tip, feedback, payment summary, ordered items, route, fare, comment, cancel reason, crew type
 * and client. Callers fill it through the setters and read it back through the getters.
 * cancelReason and clientId have getters only here. Because the class relies on Java
 * serialization, every non-transient field value must itself be serializable at runtime, or
 * serializing throws NotSerializableException.
 */
package ru.zenrenix.taxophone.provider.orders_history_provider.models;

import orderinfo.OrderItem;

import java.io.Serializable;
import java.util.List;

import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.Feedback;

public class OrdersHistoryDetails implements Serializable {
    private int rating;
    private int tripTime;
    private int tip;
    private Feedback feedback;
    /**
     * OrderPaymentSummary is Serializable, so storing it here keeps this object serializable.
     */
    private OrderPaymentSummary payment;
    /**
     * The list is stored and returned as the same instance, so changes a caller makes to it show
     * up here. The list object must be serializable for this object to serialize.
     */
    private List<OrderItem> items;

    private String comment;
    private int fare;
    private String destination;
    private String origin;
    /** Why an aborted order was cancelled, as the server words it. */
    private String cancelReason;
    private int crewTypeId;
    /** The family member the order was made for; 0 when none. */
    private int clientId;

    public String getCancelReason() {
        return cancelReason;
    }

    public int getCrewTypeId() {
        return crewTypeId;
    }

    /**
     * This is a plain assignment; nothing checks the crew type id against known types.
     */
    public void setCrewTypeId(int crewTypeId) {
        this.crewTypeId = crewTypeId;
    }

    public int getClientId() {
        return clientId;
    }

    public String getComment() {
        return comment;
    }

    public int getFare() {
        return fare;
    }

    public String getDestination() {
        return destination;
    }

    public String getOrigin() {
        return origin;
    }

    public int getRating() {
        return rating;
    }

    public int getTripTime() {
        return tripTime;
    }

    public int getTip() {
        return tip;
    }

    public Feedback getFeedback() {
        return feedback;
    }

    public OrderPaymentSummary getPayment() {
        return payment;
    }

    public List<OrderItem> getItems() {
        return items;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setFare(int fare) {
        this.fare = fare;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public void setTripTime(int tripTime) {
        this.tripTime = tripTime;
    }

    public void setTip(int tip) {
        this.tip = tip;
    }

    public void setFeedback(Feedback feedback) {
        this.feedback = feedback;
    }

    public void setPayment(OrderPaymentSummary payment) {
        this.payment = payment;
    }

    public void setItems(List<OrderItem> items) {
        this.items = items;
    }
}
