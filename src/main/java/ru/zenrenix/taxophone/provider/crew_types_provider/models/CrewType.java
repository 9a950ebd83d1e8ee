package ru.zenrenix.taxophone.provider.crew_types_provider.models;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Base64;

import crewtypes.CrewTypeManager;
import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * A tariff (crew group) the client can order, as the server lists it.
 * <p>
 * costType says how the price is known: "fixed" and "flat" are exact, "preliminary" is an
 * estimate before the trip, "metered" is counted on the way, "hidden" is not shown. kind names
 * what the tariff is for: "taxi", "delivery", "parcel", "rental", "airport", "technical" or
 * "special" (special vehicles). A packet tariff belongs to the packet group named by
 * packetGroupName; a group member belongs to the super group superGroupId.
 */
public class CrewType {

    /**
     * How the tariff is shown among the others.
     */
    public enum CrewGroupProperties {
        NORMAL, SUPER_GROUP, PARTNER, HIDE, FRAME_PARTNER
    }

    private static final int[] MARKER_COLORS = {
            Color.rgb(255, 193, 7), Color.rgb(33, 150, 243), Color.rgb(76, 175, 80),
            Color.rgb(244, 67, 54), Color.rgb(156, 39, 176), Color.rgb(96, 125, 139)
    };
    private static final int MARKER_SIZE_PX = 48;

    private Integer id;
    private Integer groupId;
    private Integer superGroupId;
    private Integer tariffId;
    private String name;
    private String groupName;
    private String packetGroupName;
    private String description;
    private String htmlDescription;
    private String cars;
    private String text;
    private String data;
    private String imageUrl = "";
    private String iconUrl;
    private String imageData;
    private int icon;
    private int markerIndex = 1;
    private double minCost;
    private double baseCost;
    private String costType;
    private String kind;
    private CrewGroupProperties groupProperties = CrewGroupProperties.NORMAL;
    private boolean enabled = true;
    private boolean available = true;
    private boolean defaultType;
    private boolean packetGroup;
    private boolean optional;
    private boolean deselectable;
    private boolean singleOption;
    private boolean singleGroup;
    private boolean confirmRequired;
    private boolean refreshRequired;
    private boolean temporary;
    private boolean crewsHidden;
    private boolean arrivalDisabled;
    private boolean autoShift;
    private boolean apartmentUsed;
    private boolean favorite;
    private boolean trackCapable;
    private boolean trackEnabled;
    private boolean trackRequired;
    /**
     * Whether the order would be created for now rather than for later; the client sets it on the
     * placeholder type before its cost is looked up.
     */
    private transient boolean createdNow;

    /**
     * The tariff image sent inline as Base64; null when it cannot be decoded.
     */
    public static Bitmap toBitmap(String imageData) {
        if (TextUtils.isEmpty(imageData)) {
            return null;
        }
        byte[] bytes = Base64.decode(imageData, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * The crew marker for a marker index: a round mark in the index's colour.
     */
    public static Bitmap getMarkerIcon(int markerIndex) {
        Bitmap bitmap = Bitmap.createBitmap(MARKER_SIZE_PX, MARKER_SIZE_PX, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(MARKER_COLORS[Math.floorMod(markerIndex, MARKER_COLORS.length)]);
        float radius = MARKER_SIZE_PX / 2f;
        new Canvas(bitmap).drawCircle(radius, radius, radius - 2, paint);
        return bitmap;
    }

    public static Bitmap getMarkerImage(int markerIndex) {
        return getMarkerIcon(markerIndex);
    }

    public static Bitmap getMarkerBitmap(CrewType type) {
        return getMarkerIcon(type != null ? type.getMarkerIndex() : 1);
    }

    /**
     * The marker of the tariff with the given id; the default marker when it is unknown.
     */
    public static Bitmap getMarkerBitmap(int crewTypeId) {
        return getMarkerBitmap(fromId(crewTypeId));
    }

    public static Bitmap getBitmap(Integer crewTypeId) {
        return getMarkerBitmap(crewTypeId != null ? fromId(crewTypeId) : null);
    }

    /**
     * The tariff with the given id among the loaded ones, or null.
     */
    public static CrewType fromId(int crewTypeId) {
        return CrewTypeManager.getInstance().getCrewTypeById(crewTypeId);
    }

    public static Drawable getIconDrawable(int icon) {
        return new BitmapDrawable(TaxophoneApplication.instance().getResources(), getMarkerIcon(icon));
    }

    public Integer getId() {
        return id;
    }

    public Integer getGroupId() {
        return groupId;
    }

    public Integer getTariffId() {
        return tariffId;
    }

    /**
     * Identifies the tariff among the pages of a pager.
     */
    public String getKey() {
        return String.valueOf(id);
    }

    public String getName() {
        return name;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getPacketGroupName() {
        return packetGroupName;
    }

    public String getDescription() {
        return description;
    }

    public String getHtmlDescription() {
        return htmlDescription;
    }

    public String getCars() {
        return cars;
    }

    public String getText() {
        return text;
    }

    public String getData() {
        return data;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getImageData() {
        return imageData;
    }

    public int getIcon() {
        return icon;
    }

    public int getMarkerIndex() {
        return markerIndex;
    }

    public double getMinimalCost() {
        return minCost;
    }

    public double getBaseCost() {
        return baseCost;
    }

    public CrewGroupProperties getGroupProperties() {
        return groupProperties;
    }

    public boolean isFixedCost() {
        return "fixed".equals(costType) || isFlat();
    }

    public boolean isFlat() {
        return "flat".equals(costType);
    }

    public boolean isPreliminaryCost() {
        return "preliminary".equals(costType);
    }

    public boolean isMetered() {
        return "metered".equals(costType);
    }

    public boolean isPriceHidden() {
        return "hidden".equals(costType);
    }

    public boolean isDelivery() {
        return "delivery".equals(kind);
    }

    public boolean isParcel() {
        return "parcel".equals(kind);
    }

    public boolean isRental() {
        return "rental".equals(kind);
    }

    public boolean isAirport() {
        return "airport".equals(kind);
    }

    public boolean isTechnical() {
        return "technical".equals(kind);
    }

    public boolean isSpecial() {
        return "special".equals(kind);
    }

    public boolean isHidden() {
        return groupProperties == CrewGroupProperties.HIDE;
    }

    public boolean isSuperGroup() {
        return groupProperties == CrewGroupProperties.SUPER_GROUP;
    }

    public boolean hasPartnerMode() {
        return groupProperties == CrewGroupProperties.PARTNER
                || groupProperties == CrewGroupProperties.FRAME_PARTNER;
    }

    public boolean isGroupMember() {
        return superGroupId != null;
    }

    public boolean isPacket() {
        return !TextUtils.isEmpty(packetGroupName);
    }

    public boolean isPacketGroup() {
        return packetGroup;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isDisabled() {
        return !enabled;
    }

    public boolean isAvailable() {
        return available;
    }

    public boolean isUnavailable() {
        return !available;
    }

    public boolean isActive() {
        return enabled && available;
    }

    public boolean isAllowed() {
        return enabled && !isHidden();
    }

    /**
     * The placeholder that stands for "no tariff chosen" has no id.
     */
    public boolean isUndefined() {
        return id == null;
    }

    public boolean isDefault() {
        return defaultType;
    }

    public boolean isOptional() {
        return optional;
    }

    public boolean isDeselectable() {
        return deselectable;
    }

    public boolean isSingleOption() {
        return singleOption;
    }

    public boolean isSingleGroup() {
        return singleGroup;
    }

    public boolean requiresConfirm() {
        return confirmRequired;
    }

    public boolean requiresRefresh() {
        return refreshRequired;
    }

    public boolean isTemporary() {
        return temporary;
    }

    public boolean isCrewsHidden() {
        return crewsHidden;
    }

    public boolean isArrivalDisabled() {
        return arrivalDisabled;
    }

    public boolean isAutoShift() {
        return autoShift;
    }

    public boolean usesApartment() {
        return apartmentUsed;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public boolean isTrackCapable() {
        return trackCapable;
    }

    public boolean isTrackEnabled() {
        return trackEnabled;
    }

    public boolean isTrackRequired() {
        return trackRequired;
    }

    public void setOrderCreatedNow(boolean createdNow) {
        this.createdNow = createdNow;
    }

    public void setOrderCreated(boolean createdNow) {
        this.createdNow = createdNow;
    }

    public void setCreatedNow(boolean createdNow) {
        this.createdNow = createdNow;
    }

    /**
     * Two tariffs are the same when their ids are.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CrewType)) {
            return false;
        }
        CrewType other = (CrewType) o;
        return id != null ? id.equals(other.id) : other.id == null;
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }
}
