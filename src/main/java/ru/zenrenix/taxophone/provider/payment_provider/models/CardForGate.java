/*
 * Builds the request body for adding a bank card to a payment gate. The constructor takes the card
 * data and fills in the owner details from app singletons: the stored device id as owner id, a
 * fixed "client" owner type, the selected group name as taxi id, the client's email and the login
 * phone reduced to digits. Gson writes the annotated fields under their JSON keys. The three
 * authorization fields are set through setters, and the type decides whether the next step happens
 * in the app or in a web form.
 */
package ru.zenrenix.taxophone.provider.payment_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import auth.AuthProvider;

import app.clientinfo.ClientInfoRepository;

import app.garlavex.GarlaVexManager;

import app.sync.DataSyncManager;

@Keep
public class CardForGate implements GateCard {

    /**
     * This is the only authorizationType value that routes to web authorization. Any other value,
     * null included, means app authorization.
     */
    public static final String AUTH_TYPE_WEB_FORM = "web_form";
    @SerializedName("owner_id")
    private String ownerId;
    @SerializedName("owner_type")
    private String ownerType;
    @SerializedName("taxi_id")
    private String taxiId;

    @SerializedName("card_number")
    private  String number;
    @SerializedName("card_holder")
    private  String holder;
    @SerializedName("card_expiry")
    private  String expiry;
    @SerializedName("card_cvv")
    private  String cvv;

    @SerializedName("email")
    private String email;
    @SerializedName("phone")
    private String phone;

    private String authorizationId;
    private String authorizationType;
    private String authorizationPath;

    public CardForGate(String number,
                       String holder,
                       String expiry,
                       String cvv) {

        // The constructor reads four singletons, so they must be ready before a card is built.
        // number and the phone from AuthProvider must be non-null, or replaceAll throws.
        this.ownerId = DataSyncManager.getInstance().getStoredDeviceId();
        this.ownerType = "client";

        this.taxiId = GarlaVexManager.getInstance().getSelectedGroupName();
        // Only dashes are removed: "4111-1111-1111-1111" becomes "4111111111111111", while spaces
        // stay.
        this.number = number.replaceAll("-", "");
        this.holder = holder;
        this.expiry = expiry;
        this.cvv = cvv;

        this.email = ClientInfoRepository.getInstance().getEmail();
        // Every non-digit is stripped: "+1 (555) 010-2030" becomes "15550102030".
        this.phone = AuthProvider.getInstance().getPhone().replaceAll("[^0-9]","");
    }

    public String getAuthorizationId() {
        return authorizationId;
    }

    public String getAuthorizationPath() {
        return authorizationPath;
    }

    public String getCvv() {
        return cvv;
    }

    public String getEmail() {
        return email;
    }

    public String getExpiry() {
        return expiry;
    }

    public String getHolder() {
        return holder;
    }

    public String getNumber() {
        return number;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public String getOwnerType() {
        return ownerType;
    }

    public String getPhone() {
        return phone;
    }

    public String getTaxiId() {
        return taxiId;
    }

    /**
     * This is always the negation of requiresWebAuthorization, so an unset type counts as app
     * authorization.
     */
    public boolean requiresAppAuthorization() {
        return !AUTH_TYPE_WEB_FORM.equals(authorizationType);
    }

    public boolean requiresWebAuthorization() {
        return AUTH_TYPE_WEB_FORM.equals(authorizationType);
    }

    public void setAuthorizationId(String authorizationId) {
        this.authorizationId = authorizationId;
    }

    public void setAuthorizationPath(String authorizationPath) {
        this.authorizationPath = authorizationPath;
    }

    public void setAuthorizationType(String authorizationType) {
        this.authorizationType = authorizationType;
    }
}
