/*
 * Holds one client account as Gson builds it in ClientInfoApi.getClients, and as the placeholder
 * list entries in AdditionalClientItems. Each field name is its JSON key, because that Gson
 * builder sets no naming policy and no field here has @SerializedName. Renaming a field therefore
 * silently stops it being read, and @Keep stops the shrinker from renaming the fields. Some
 * getters derive a result from several fields or from null and empty checks. Equality and hashing
 * use only id.
 */
package ru.zenrenix.taxophone.provider.client_info_provider.models;

import androidx.annotation.Keep;

import java.util.ArrayList;
import java.util.List;

/**
 * One client account of the user, as the client info request returns it. Most getters read one
 * field.
 */
@Keep
public class ClientInfo {

    /**
     * Gson matches enum constants by name, so the JSON value must be exactly "INDIVIDUAL" or
     * "ENTITY". An unknown name gives null, and then isEntity and isIndividual both return false.
     */
    public enum ClientType {
        INDIVIDUAL,
        ENTITY
    }

    private int id;
    /**
     * Gson calls the private no-argument constructor, so this default survives when the JSON has
     * no "type" key. The placeholder constructor also gets it.
     */
    private ClientType type = ClientType.INDIVIDUAL;
    private String name;
    private String phone;
    private String email;
    private String birthday;
    private boolean useEmailInforming;
    private String mailingId;
    private String uuid;
    /** Owner id of the client's cards at the payment gateway. */
    private String cardClientId;
    private double rating;

    private boolean active;
    private boolean enabled;
    private boolean archived;
    private boolean verified;
    private boolean confirmed;
    private boolean blocked;
    private boolean current;
    private boolean main;
    private boolean assigned;
    private boolean delivery;
    private boolean fullAccess;
    private boolean paymentEnabled;

    /**
     * A single amount backs getBalance, getCashBalance and getCashlessBalance, so the three always
     * return the same value.
     */
    private double balance;
    private boolean balanceVisible;
    private boolean balanceLimited;
    private double balanceLimit;
    private double minBalance;
    private double defaultSum;
    private double roundingStep;
    /**
     * One flag backs isCashlessAllowed, isAccountPayment and isMainBalanceEnabled, and also gates
     * isCashlessAvailableShown.
     */
    private boolean cashless;
    private boolean cashlessLimited;
    private boolean cards;
    private boolean ownCards;
    private boolean cardBindingAllowed;
    private boolean tipsAllowed;
    private boolean fundsAllowed;
    private double fundsAmount;

    private double bonusBalance;
    private boolean bonusAllowed;
    private boolean bonusVisible;
    private double bonusLimit;
    private double bonusMinLimit;
    private double bonusSumRounding;
    private double maxBonusBalance;
    private double maxBonusPayment;
    private boolean bonusStepHintShown;
    private boolean maxBonusBalanceShown;
    private boolean awardEnabled;

    private boolean referralEnabled;
    /** The client's own code to invite friends with. */
    private String referralCode;
    private boolean promoCodeEnabled;
    private boolean referralUsed;
    private boolean promotionAvailable;
    private boolean promotionActive;
    private int invitesCount;
    private int tripsCount;
    private double friendsBonusAmount;

    private boolean familyAvailable;
    private boolean familyOwner;
    /** Set for a family member: the owner's card owner id. */
    private String familyOwnerId;
    private String familyCardId;
    private boolean familyUseCashless;
    private boolean familyUseBonus;
    private boolean familyUseCard;
    private boolean giftBonus;
    private boolean specialBonus;
    /**
     * This is null when the JSON has no employees. Callers should prefer hasFamily, which checks
     * for null, before iterating.
     */
    private List<Employee> employees;

    private boolean crewGroupRestricted;
    private int personalGroupId;
    /**
     * getAssignedGroups returns this as is, possibly null. getCrewGroupIds gives a non-null list
     * instead.
     */
    private List<Integer> assignedGroups;
    private boolean specialGroupAllowed;
    private List<Integer> allowedMarkerIndexes;
    private boolean specialTransportAllowed;
    private List<Integer> specialTransportIds;
    private boolean bundlesHistoryAvailable;

    private List<Favourite> favourites;

    /**
     * Kept for Gson, which creates instances reflectively through it so that the field
     * initializers above run.
     */
    private ClientInfo() {
    }

    /**
     * A placeholder entry of the client list, such as the family or unassigned item.
     */
    ClientInfo(int id) {
        // Every other field keeps its Java default: null strings and lists, false flags and zero
        // amounts. A placeholder therefore reports isAnonymous as true and hasFamily as false, and
        // it equals only another instance with the same id.
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public ClientType getType() {
        return type;
    }

    public boolean isEntity() {
        return type == ClientType.ENTITY;
    }

    public boolean isIndividual() {
        return type == ClientType.INDIVIDUAL;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    public String getBirthday() {
        return birthday;
    }

    public boolean isUseEmailInforming() {
        return useEmailInforming;
    }

    public String getMailingId() {
        return mailingId;
    }

    public String getUuid() {
        return uuid;
    }

    public String getCardClientId() {
        return cardClientId;
    }

    public double getRating() {
        return rating;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isArchived() {
        return archived;
    }

    public boolean isVerified() {
        return verified;
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public boolean isCurrent() {
        return current;
    }

    public boolean isMain() {
        return main;
    }

    public boolean isAssigned() {
        return assigned;
    }

    /** A client without a phone has not signed in with one. */
    public boolean isAnonymous() {
        // An empty string counts the same as null, so phone "" makes the client anonymous and
        // isRegistered false.
        return phone == null || phone.isEmpty();
    }

    public boolean isRegistered() {
        return !isAnonymous();
    }

    public boolean isDelivery() {
        return delivery;
    }

    public boolean hasFullAccess() {
        return fullAccess;
    }

    public boolean isPaymentEnabled() {
        return paymentEnabled;
    }

    public double getBalance() {
        return balance;
    }

    public double getCashBalance() {
        return balance;
    }

    public double getCashlessBalance() {
        return balance;
    }

    public boolean isBalanceVisible() {
        return balanceVisible;
    }

    public boolean isBalanceLimited() {
        return balanceLimited;
    }

    public double getBalanceLimit() {
        return balanceLimit;
    }

    public double getMinBalance() {
        return minBalance;
    }

    public boolean isMinLimitShown() {
        // A minimum of 0 or a negative value hides the limit. Only a strictly positive minBalance
        // shows it.
        return minBalance > 0;
    }

    public double getDefaultSum() {
        return defaultSum;
    }

    public double getRoundingStep() {
        return roundingStep;
    }

    public boolean isCashlessAllowed() {
        return cashless;
    }

    public boolean isAccountPayment() {
        return cashless;
    }

    public boolean isMainBalanceEnabled() {
        return cashless;
    }

    public boolean isCashlessLimited() {
        return cashlessLimited;
    }

    public boolean isCashlessAvailableShown() {
        // Both flags are needed. For example, cashless true with cashlessLimited false gives
        // false.
        return cashless && cashlessLimited;
    }

    public boolean isCardPaymentAllowed() {
        return cards;
    }

    public boolean isCardPaymentAvailable() {
        // Either flag is enough. For example, cards false with ownCards true still gives true.
        return cards || ownCards;
    }

    public boolean hasOwnCards() {
        return ownCards;
    }

    /** Cards are loaded for a client that owns them under its own owner id. */
    public boolean isCardsLoadAllowed() {
        // Null and "" both mean no card owner id, so cards are not loaded.
        return cardClientId != null && !cardClientId.isEmpty();
    }

    public boolean isCardBindingAllowed() {
        return cardBindingAllowed;
    }

    public boolean isTipsAllowed() {
        return tipsAllowed;
    }

    public boolean isFundsAllowed() {
        return fundsAllowed;
    }

    public double getFundsAmount() {
        return fundsAmount;
    }

    public double getBonusBalance() {
        return bonusBalance;
    }

    public boolean hasBonuses() {
        return bonusBalance > 0;
    }

    public boolean isBonusAllowed() {
        return bonusAllowed;
    }

    public boolean isBonusAvailable() {
        // Permission alone is not enough. For example, bonusAllowed true with bonusBalance 0 gives
        // false, while isBonusAllowed still returns true.
        return bonusAllowed && bonusBalance > 0;
    }

    public boolean isBonusVisible() {
        return bonusVisible;
    }

    public double getBonusLimit() {
        return bonusLimit;
    }

    public double getBonusMinLimit() {
        return bonusMinLimit;
    }

    public double getBonusSumRounding() {
        return bonusSumRounding;
    }

    public double getMaxBonusBalance() {
        return maxBonusBalance;
    }

    public double getMaxBonusPayment() {
        return maxBonusPayment;
    }

    public boolean showBonusStepHint() {
        return bonusStepHintShown;
    }

    public boolean showMaxBonusBalance() {
        return maxBonusBalanceShown;
    }

    public boolean isAwardEnabled() {
        return awardEnabled;
    }

    public boolean isReferralEnabled() {
        return referralEnabled;
    }

    public String getReferralCode() {
        return referralCode;
    }

    public boolean isPromoCodeEnabled() {
        return promoCodeEnabled;
    }

    public boolean hasUsedReferral() {
        return referralUsed;
    }

    public boolean isPromotionAvailable() {
        return promotionAvailable;
    }

    public boolean isPromotionActive() {
        return promotionActive;
    }

    public int invitesCount() {
        return invitesCount;
    }

    public int tripsCount() {
        return tripsCount;
    }

    public double friendsBonusAmount() {
        return friendsBonusAmount;
    }

    public boolean isFamilyAllowed() {
        return familyAvailable;
    }

    public boolean isFamilyDisabled() {
        return !familyAvailable;
    }

    public boolean isFamilyOwner() {
        return familyOwner;
    }

    public boolean hasFamily() {
        // An owner with a null or empty employee list has no family here. A non-owner never has
        // one, whatever its list holds.
        return familyOwner && employees != null && !employees.isEmpty();
    }

    public boolean hasCardLink() {
        return familyCardId != null && !familyCardId.isEmpty();
    }

    /** A family member pays from the account of the owner it belongs to. */
    public boolean isFamily() {
        // Null and an empty owner id both mean the client is not a family member.
        return familyOwnerId != null && !familyOwnerId.isEmpty();
    }

    public String getFamilyOwnerId() {
        return familyOwnerId;
    }

    public String getFamilyCardId() {
        return familyCardId;
    }

    public boolean isFamilyCashlessAllowed() {
        return familyUseCashless;
    }

    public boolean canUseFamilyBonuses() {
        return familyUseBonus;
    }

    public boolean canUseFamilyCards() {
        return familyUseCard;
    }

    public boolean isGiftBonus() {
        return giftBonus;
    }

    public boolean isSpecialBonus() {
        return specialBonus;
    }

    public List<Employee> getEmployees() {
        return employees;
    }

    public boolean isCrewGroupRestricted() {
        return crewGroupRestricted;
    }

    public int getPersonalGroupId() {
        return personalGroupId;
    }

    public List<Integer> getAssignedGroups() {
        return assignedGroups;
    }

    public List<Integer> getCrewGroupIds() {
        // When no groups were sent, each call returns a new empty list. Adding to that list does
        // not change this client.
        return assignedGroups != null ? assignedGroups : new ArrayList<>();
    }

    public boolean isSpecialGroupAllowed() {
        return specialGroupAllowed;
    }

    public boolean hasAllowedMarkerIndexes() {
        return allowedMarkerIndexes != null && !allowedMarkerIndexes.isEmpty();
    }

    public List<Integer> getAllowedMarkerIndexes() {
        return allowedMarkerIndexes;
    }

    public boolean hasSpecialTransportAccess() {
        return specialTransportAllowed;
    }

    /** Never null: an absent list means no restriction by id. */
    public List<Integer> getSpecialTransportIds() {
        // The empty list returned for a missing field is new on each call and is not stored, so
        // changes to it are lost.
        return specialTransportIds != null ? specialTransportIds : new ArrayList<>();
    }

    public boolean isBundlesHistoryAvailable() {
        return bundlesHistoryAvailable;
    }

    public List<Favourite> getFavourites() {
        return favourites;
    }

    /** Clients are the same account when their ids match. */
    @Override
    public boolean equals(Object o) {
        // Only the id is compared, so two loads of the same account with different balances are
        // equal. This matches hashCode, which keeps them as one entry in sets and maps.
        return o instanceof ClientInfo && ((ClientInfo) o).id == id;
    }

    @Override
    public int hashCode() {
        // The int id serves directly as the hash, which is consistent with equals. For example,
        // the family placeholder hashes to -100.
        return id;
    }

    /**
     * Gson fills this through its implicit no-argument constructor, and its field names are the
     * JSON keys.
     */
    @Keep
    public static class Employee {
        private int id;
        private String name;
        private String phone;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getPhone() {
            return phone;
        }
    }

    /**
     * A saved address of the client. title is the label, subtitle the street address; a POI
     * favourite also carries the POI's name.
     */
    @Keep
    public static class Favourite {
        private String title;
        private String subtitle;
        private String entrance;
        private String name;
        private double latitude;
        private double longitude;
        private boolean poi;

        public String getTitle() {
            return title;
        }

        public String getSubtitle() {
            return subtitle;
        }

        public String getEntrance() {
            return entrance;
        }

        public String getName() {
            return name;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public boolean isPoi() {
            return poi;
        }

        /** The POI's name leads, or the street address when it has none. */
        public String getTitleFromPoiAddress() {
            // For example, name "Airport" and subtitle "Main st 1" give "Airport". With a null or
            // empty name the result is "Main st 1".
            return name != null && !name.isEmpty() ? name : subtitle;
        }

        public String getSubtitleFromPoiAddress() {
            // Paired with getTitleFromPoiAddress, so the two together never show the same text
            // twice. With a name, this gives the street. Without one, the label moves here because
            // the street already leads.
            return name != null && !name.isEmpty() ? subtitle : title;
        }

        /** Empty when it has neither text nor coordinates. */
        public boolean isEmptyAddress() {
            // The coordinates must be exactly 0. A favourite with no text but any non-zero
            // latitude or longitude is not empty.
            return (title == null || title.isEmpty()) && (subtitle == null || subtitle.isEmpty())
                    && latitude == 0 && longitude == 0;
        }
    }
}
