/*
 * Collects the inputs for a preliminary cost request through setters, which store each value as
 * given without any check. Only isDepartureExists reads anything back, and it looks only at the
 * first address.
 */
package ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models;

import java.util.List;

import address.Address2;

/**
 * What the server needs to estimate an order's cost; sent as JSON.
 */
public class OrderPreliminaryCostRequest {
    /**
     * The list is kept by reference, not copied, and its first element is taken as the departure.
     */
    private List<Address2> addresses;
    private boolean sourceTimeIsNow;
    private String orderTime;
    private String comment;
    /**
     * The crew group id and the client id are boxed, so they can stay null. The boolean flags
     * default to false until they are set.
     */
    private Integer crewGroupId;
    private List<Integer> crewGroupsIds;
    private Integer clientId;
    private boolean clientUseBonus;
    private boolean clientUseBankCard;
    private boolean cashless;
    private String promoCode;
    /**
     * Both need flags stay false unless their setters are called.
     */
    private boolean needRoute;
    private boolean needEstimatedSourceTime;

    public void setAddresses(List<Address2> addresses) {
        this.addresses = addresses;
    }

    /**
     * True when the first address has a point to estimate the car's arrival at.
     */
    public boolean isDepartureExists() {
        // The checks run in order so nothing is read from a null or empty list: a null list, then
        // an empty list, then a null first element, then hasCoordinates. For example, an empty
        // list gives false without ever calling get(0).
        return addresses != null && !addresses.isEmpty() && addresses.get(0) != null
                && addresses.get(0).hasCoordinates();
    }

    public void setSourceTimeIsNow(boolean sourceTimeIsNow) {
        this.sourceTimeIsNow = sourceTimeIsNow;
    }

    public void setOrderTime(String orderTime) {
        this.orderTime = orderTime;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setCrewGroupId(Integer crewGroupId) {
        this.crewGroupId = crewGroupId;
    }

    public void setCrewGroupsIds(List<Integer> crewGroupsIds) {
        this.crewGroupsIds = crewGroupsIds;
    }

    public void setClientId(Integer clientId) {
        this.clientId = clientId;
    }

    public void setClientUseBonus(boolean clientUseBonus) {
        this.clientUseBonus = clientUseBonus;
    }

    public void setClientUseBankCard(boolean clientUseBankCard) {
        this.clientUseBankCard = clientUseBankCard;
    }

    public void setCashless(boolean cashless) {
        this.cashless = cashless;
    }

    public void setPromoCode(String promoCode) {
        this.promoCode = promoCode;
    }

    public void setNeedRoute(boolean needRoute) {
        this.needRoute = needRoute;
    }

    public void setNeedEstimatedSourceTime(boolean needEstimatedSourceTime) {
        this.needEstimatedSourceTime = needEstimatedSourceTime;
    }
}
