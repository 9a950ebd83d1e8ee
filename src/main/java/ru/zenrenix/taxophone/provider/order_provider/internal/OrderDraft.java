/*
 * Holds the state of an order being prepared, plus the server's answer to a create request, as
 * plain fields with setters and getters that do no validation. OrderUtils.fillCreationState fills
 * a draft from the active order, the selected crew type's requirements and the payment settings.
 * The is...Error predicates then read the stored create result to report which part of the request
 * the server rejected. isUnset reports whether a draft still holds the defaults it was constructed
 * with.
 */
package ru.zenrenix.taxophone.provider.order_provider.internal;

import java.util.Date;
import java.util.List;

import crews.Crew;
import address.Address2;

import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

public class OrderDraft
{
    /**
     * Server reply to the create request. It is null until one is stored, and every is...Error
     * predicate returns false while it is null.
     */
    private OrderForCreatingResponse.Data createResult;
    private String comment;
    private String orderNote;
    /**
     * The setter keeps the list reference it is given. fillCreationState passes a freshly built
     * copy of the active order's addresses here.
     */
    private List<Address2> selectedOptions;
    /**
     * Starts as the construction time. setSourceTime replaces null with the current time, so this
     * field never becomes null.
     */
    private Date sourceTime = new Date();
    private boolean bonusAllowed;
    private boolean cashAllowed;
    private boolean cardAllowed;
    private boolean qrAllowed;
    private String feedbackText;
    private String vtmKey;
    private List<Requirement> requirements;
    private Crew favourite;
    private int rating;
    private String cancelReason;
    private boolean canCreateOrder;

    public void setSourceTime( Date date )
    {
        // A null argument means "now" rather than clearing the time, which keeps getSourceTime
        // non-null for callers.
        this.sourceTime = date == null ? new Date() : date;
    }

    public void setCreateResult( OrderForCreatingResponse.Data createResult )
    {
        this.createResult = createResult;
    }

    public void setCancelReason( String cancelReason )
    {
        this.cancelReason = cancelReason;
    }

    public void setFeedbackText( String feedbackText )
    {
        this.feedbackText = feedbackText;
    }

    public void setRequirements( List<Requirement> requirements )
    {
        this.requirements = requirements;
    }

    public void setPaymentMethod( String method )
    {
    }

    public void setFavourite( Crew favourite )
    {
        this.favourite = favourite;
    }

    public void setQrAllowed( boolean qrAllowed )
    {
        this.qrAllowed = qrAllowed;
    }

    public void setCashAllowed( boolean cashAllowed )
    {
        this.cashAllowed = cashAllowed;
    }

    public void setCardAllowed( boolean cardAllowed )
    {
        this.cardAllowed = cardAllowed;
    }

    public void setBonusAllowed( boolean bonusAllowed )
    {
        this.bonusAllowed = bonusAllowed;
    }

    public void setVtmKey( String vtmKey )
    {
        this.vtmKey = vtmKey;
    }

    public List<Address2> getSelectedOptions()
    {
        return this.selectedOptions;
    }

    public String getOrderNote()
    {
        return this.orderNote;
    }

    public String getComment()
    {
        return this.comment;
    }

    public int getRating()
    {
        return this.rating;
    }

    public Date getSourceTime()
    {
        return this.sourceTime;
    }

    public String getCancelReason()
    {
        return this.cancelReason;
    }

    public String getFeedbackText()
    {
        return this.feedbackText;
    }

    public List<Requirement> getRequirements()
    {
        return this.requirements;
    }

    public Crew getFavourite()
    {
        return this.favourite;
    }

    public String getVtmKey()
    {
        return this.vtmKey;
    }

    public boolean isCanCreateOrder()
    {
        return this.canCreateOrder;
    }

    public boolean isUnset()
    {
        // True only while every field listed here still has its default of null, zero or false.
        // favourite, sourceTime and canCreateOrder are not checked, so a draft carrying only those
        // still counts as unset. Example: after setRating(3) this returns false, but after only
        // setFavourite(crew) it still returns true.
        return this.orderNote == null && this.vtmKey == null &&
                this.rating == 0 && this.selectedOptions == null && this.comment == null &&
                this.feedbackText == null && this.cancelReason == null && this.requirements == null &&
                this.createResult == null && this.cashAllowed == false &&
                this.cardAllowed == false && this.qrAllowed == false && this.bonusAllowed == false;
    }

    public boolean isQrAllowed()
    {
        return this.qrAllowed;
    }

    public boolean isCashAllowed()
    {
        return this.cashAllowed;
    }

    public boolean isCardAllowed()
    {
        return this.cardAllowed;
    }

    public boolean isBonusAllowed()
    {
        return this.bonusAllowed;
    }

    public boolean isAttributesError()
    {
        // Each error predicate compares errorSource with a single constant, so at most one of them
        // is true for a given result. All of them are false when there is no result or its
        // errorSource matches none of the six checked constants.
        return this.createResult != null &&
                this.createResult.errorSource == OrderForCreatingResponse.ErrorSource.ATTRIBUTES;
    }

    public boolean isClientError()
    {
        return this.createResult != null &&
                this.createResult.errorSource == OrderForCreatingResponse.ErrorSource.CLIENT;
    }

    public boolean isCrewGroupError()
    {
        return this.createResult != null &&
                this.createResult.errorSource == OrderForCreatingResponse.ErrorSource.CREW_GROUP;
    }

    public boolean isDestinationAddressError()
    {
        return this.createResult != null &&
                this.createResult.errorSource == OrderForCreatingResponse.ErrorSource.DESTINATION_ADDRESS;
    }

    public boolean isSourceAddressError()
    {
        return this.createResult != null &&
                this.createResult.errorSource == OrderForCreatingResponse.ErrorSource.SOURCE_ADDRESS;
    }

    public boolean isSourceTimeError()
    {
        return this.createResult != null &&
                this.createResult.errorSource == OrderForCreatingResponse.ErrorSource.SOURCE_TIME;
    }

    public void setSelectedOptions( List<Address2> selectedOptions )
    {
        this.selectedOptions = selectedOptions;
    }

    /**
     * fillCreationState copies this from the create result's canCreateOrder flag, and sets false
     * when the result carries no data.
     */
    public void setCanCreateOrder( boolean canCreateOrder )
    {
        this.canCreateOrder = canCreateOrder;
    }

    public void setComment( String comment )
    {
        this.comment = comment;
    }

    public void setRating( int rating )
    {
        this.rating = rating;
    }
}
