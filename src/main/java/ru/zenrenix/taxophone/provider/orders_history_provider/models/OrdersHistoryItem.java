/*
 * Holds one past order as the server sends it, and answers questions about it by comparing the
 * stored strings and enum values. The state and kind checks test fixed texts, the pay checks test
 * the enum, and the finish time is reparsed into an ISO-like form. Details arrive later through
 * setHistoryItemDetails, and both getFeedback and isDetailsLoaded depend on that call. The track
 * is set on its own, and the tips requirement is looked up from the crew group through
 * RequirementsManager.
 */
package ru.zenrenix.taxophone.provider.orders_history_provider.models;

import androidx.annotation.Keep;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import address.Address;
import crews.Crew;
import geo.MapPoint;
import app.models.OrderRequirement;
import requirements.RequirementsManager;
import requirementstates.RequirementState;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.Feedback;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

/**
 * One order of the client's history. Times are server strings in the form yyyyMMddHHmmss.
 */
@Keep
public class OrdersHistoryItem {

    /** How a cashless order was paid. */
    public enum PaySystem {
        CARD,
        GOOGLE_PAY,
        APPLE_PAY,
        QR
    }

    /**
     * Each check calls equals on the constant, so a null state or kind gives false instead of
     * throwing.
     */
    private static final String STATE_FINISHED = "finished";
    private static final String STATE_ABORTED = "aborted";
    private static final String KIND_NORMAL = "normal";
    private static final String KIND_FAMILY_OWNER = "family_owner";
    private static final String KIND_FAMILY_MEMBER = "family_member";

    private long orderId;
    private String createTime;
    private String finishTime;
    /** "finished" or "aborted". */
    private String state;
    /** "normal", "family_owner" (ordered for a family member) or "family_member". */
    private String orderKind;
    private String clientName;
    private Address departureAddress;
    private Address arrivalAddress;
    private List<Address> stopsAddress;
    private Crew assignedCrew;
    private CrewType crewGroup;
    private PaySystem paySystem;
    private OrderPaymentSummary paymentOptions;
    private List<OrderRequirement> requirements;
    private List<String> requirementsList;
    private OrdersHistoryDetails historyItemDetails;
    /**
     * Transient, so serialization leaves it out; only setOrderTrack fills it.
     */
    private transient ArrayList<MapPoint> orderTrack;

    /** The state of the given requirement among the order's states, or null. */
    public static RequirementState getTheSameRequirementForState(List<RequirementState> states, Requirement requirement) {
        // A null list or requirement returns null without scanning.
        if (states == null || requirement == null) {
            return null;
        }
        // Matches on id alone, and the first matching state wins; null entries are skipped, so for
        // [null, state with id 7] and requirement 7 the second element is returned.
        for (RequirementState state : states) {
            if (state != null && state.getRequirementId() == requirement.getRequirementId()) {
                return state;
            }
        }
        return null;
    }

    public long getOrderId() {
        return orderId;
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getFinishTime() {
        return finishTime;
    }

    /** The finish time as yyyy-MM-dd'T'HH:mm:ss, or null when it is missing or malformed. */
    public String getFinishTimeIso() {
        if (finishTime == null) {
            return null;
        }
        try {
            // New formatters are made on each call because SimpleDateFormat keeps mutable state.
            // Locale.US keeps the digits and separators independent of the device locale. The 14
            // digits, year through second, come back with dashes, a T and colons. Parsing is
            // lenient by default, so an out-of-range field rolls over instead of failing.
            SimpleDateFormat server = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            return iso.format(server.parse(finishTime));
        } catch (ParseException e) {
            return null;
        }
    }

    public boolean isFinished() {
        return STATE_FINISHED.equals(state);
    }

    public boolean isAborted() {
        return STATE_ABORTED.equals(state);
    }

    public boolean isNormalOrder() {
        // A missing kind counts as normal, while the two family checks need the exact text.
        return orderKind == null || KIND_NORMAL.equals(orderKind);
    }

    public boolean isFamilyOwnerOrder() {
        return KIND_FAMILY_OWNER.equals(orderKind);
    }

    public boolean isFamilyMemberOrder() {
        return KIND_FAMILY_MEMBER.equals(orderKind);
    }

    public String getClientName() {
        return clientName;
    }

    public Address getDepartureAddress() {
        return departureAddress;
    }

    public Address getArrivalAddress() {
        return arrivalAddress;
    }

    public List<Address> getStopsAddress() {
        return stopsAddress;
    }

    public Crew getAssignedCrew() {
        return assignedCrew;
    }

    public CrewType getCrewGroup() {
        return crewGroup;
    }

    public boolean isCardPayUsed() {
        return paySystem == PaySystem.CARD;
    }

    public boolean isGooglePayUsed() {
        return paySystem == PaySystem.GOOGLE_PAY;
    }

    public boolean isApplePayUsed() {
        return paySystem == PaySystem.APPLE_PAY;
    }

    public boolean isQrPayUsed() {
        return paySystem == PaySystem.QR;
    }

    public OrderPaymentSummary getPaymentOptions() {
        return paymentOptions;
    }

    public List<OrderRequirement> getRequirements() {
        return requirements;
    }

    /** Display lines of the order's requirements. */
    public List<String> getRequirementsList() {
        return requirementsList;
    }

    /** The tips requirement of the order's crew group. */
    public Requirement getTipsRequirement() {
        // Looked up from the shared RequirementsManager on every call; crewGroup may be null.
        return RequirementsManager.getInstance().getTipsRequirement(crewGroup);
    }

    public boolean isDetailsLoaded() {
        // True only after setHistoryItemDetails has stored a non-null object.
        return historyItemDetails != null;
    }

    public OrdersHistoryDetails getHistoryItemDetails() {
        return historyItemDetails;
    }

    public void setHistoryItemDetails(OrdersHistoryDetails historyItemDetails) {
        this.historyItemDetails = historyItemDetails;
    }

    public Feedback getFeedback() {
        // Null until details are loaded, and also when the details carry none.
        return historyItemDetails != null ? historyItemDetails.getFeedback() : null;
    }

    public ArrayList<MapPoint> getOrderTrack() {
        return orderTrack;
    }

    public void setOrderTrack(ArrayList<MapPoint> orderTrack) {
        this.orderTrack = orderTrack;
    }
}
