/*
 * Holds one crew's server fields and derives display values from them: the words of the name, the
 * car title, the hours and minutes of the arrival estimate and the favourite flag. The copy
 * constructor takes every field over but gives the copy its own queue of AnimatedPosition points,
 * so draining one crew's animation queue leaves the other's queue whole; the strings are shared,
 * which is harmless because they are immutable. Equality and hashing use only id, so a copy with
 * moved coordinates or a new photo still matches its original in sets and lists. The static
 * helpers look up drawables through the application instance, so they need the application to
 * exist first.
 */
package crews;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.core.content.ContextCompat;

import java.util.LinkedList;
import java.util.Queue;

import crewdata.AnimatedPosition;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;

/**
 * A crew (car and driver) as the server describes it, on the map or assigned to an order.
 * favouriteKind is the client's list for the crew: "usual", "favourite" or "black". Photos come
 * as URLs or Base64 data; "No photo" marks a crew without one. (0, 0) stands for "no position".
 */
@Keep
public class Crew {

    /**
     * The default list kind, which a new crew starts in through favouriteKind's initializer.
     */
    private static final String KIND_USUAL = "usual";
    /**
     * The only kind isFavorite recognizes, and the match is exact and case-sensitive.
     */
    private static final String KIND_FAVOURITE = "favourite";

    private int id;
    private long code;
    private String number;
    private int crewTypeId;
    private int carId;
    private int driverId;
    private String name;
    private String phone;
    private String carMark;
    private String carModel;
    private String carColor;
    private String carNumber;
    private String carDescription;
    private String description;
    private String driverInfo;
    private String partnerInfo;
    private String partnerName;
    private String partnerPhone;
    private String photo;
    private String crewPhoto;
    private String photoUrl;
    private long photoTimestamp;
    private double rating;
    private double estimate;
    private int etaMinutes;
    private int seatsCount;
    private int state;
    private boolean available;
    /**
     * -1 marks "no scale", and getIconScale returns it unchanged, so callers must check for it
     * before scaling.
     */
    private float iconScale = -1;
    private String favouriteKind = KIND_USUAL;
    private double latitude;
    private double longitude;
    /**
     * setPositions can still store null here, and getPositions then replaces it lazily with an
     * empty queue.
     */
    private Queue<AnimatedPosition> positions = new LinkedList<>();

    /**
     * Leaves iconScale at -1, favouriteKind at the usual kind and positions as an empty queue, all
     * from the field initializers.
     */
    public Crew() {
    }

    /** A copy, so the original keeps its own position queue. */
    public Crew(Crew other) {
        this.id = other.id;
        this.code = other.code;
        this.number = other.number;
        this.crewTypeId = other.crewTypeId;
        this.carId = other.carId;
        this.driverId = other.driverId;
        this.name = other.name;
        this.phone = other.phone;
        this.carMark = other.carMark;
        this.carModel = other.carModel;
        this.carColor = other.carColor;
        this.carNumber = other.carNumber;
        this.carDescription = other.carDescription;
        this.description = other.description;
        this.driverInfo = other.driverInfo;
        this.partnerInfo = other.partnerInfo;
        this.partnerName = other.partnerName;
        this.partnerPhone = other.partnerPhone;
        this.photo = other.photo;
        this.crewPhoto = other.crewPhoto;
        this.photoUrl = other.photoUrl;
        this.photoTimestamp = other.photoTimestamp;
        this.rating = other.rating;
        this.estimate = other.estimate;
        this.etaMinutes = other.etaMinutes;
        this.seatsCount = other.seatsCount;
        this.state = other.state;
        this.available = other.available;
        this.iconScale = other.iconScale;
        this.favouriteKind = other.favouriteKind;
        this.latitude = other.latitude;
        this.longitude = other.longitude;
        // Goes through getPositions, so a null queue on the source becomes an empty queue in the
        // copy instead of a NullPointerException.
        this.positions = new LinkedList<>(other.getPositions());
    }

    public static Drawable getDefaultAvatar() {
        return ContextCompat.getDrawable(TaxophoneApplication.instance(), R.drawable.ic_profile_default);
    }

    public static int getDefaultDriverIcon() {
        return R.drawable.ic_driver;
    }

    /** The icon of a special transport type: available or not. */
    public static Drawable getDefaultIcon(CrewType crewType) {
        // A null type counts as unavailable and gets the unavailable icon.
        int icon = crewType != null && crewType.isAvailable() ? R.drawable.ic_tech_available : R.drawable.ic_tech_unavailable;
        return ContextCompat.getDrawable(TaxophoneApplication.instance(), icon);
    }

    public static Drawable getCrewTypeDrawable(CrewType crewType) {
        // Unlike getDefaultIcon, this needs a non-null type, and the type's marker index picks the
        // drawable.
        return CrewType.getIconDrawable(crewType.getMarkerIndex());
    }

    public static Drawable getDefaultCrewTypeDrawable() {
        return ContextCompat.getDrawable(TaxophoneApplication.instance(), R.drawable.ic_tech_available);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public long getCode() {
        return code;
    }

    /** The crew's call number. */
    public String getNumber() {
        return number;
    }

    public int getCrewTypeId() {
        return crewTypeId;
    }

    public int getCarId() {
        return carId;
    }

    public int getDriverId() {
        return driverId;
    }

    /** The driver's full name, first name first. */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The words of the driver's name; empty without a name. */
    public String[] getNameParts() {
        // Trims first so that leading spaces do not give an empty first word; for example "  one
        // two three " gives [one, two, three].
        return TextUtils.isEmpty(name) ? new String[0] : name.trim().split("\\s+");
    }

    public String getFirstName() {
        String[] parts = getNameParts();
        // Returns null, not an empty string, when the crew has no name.
        return parts.length > 0 ? parts[0] : null;
    }

    public String getLastName() {
        String[] parts = getNameParts();
        // Returns the last word only when there are at least two, so a one-word name gives null
        // and is never reported as both first and last name.
        return parts.length > 1 ? parts[parts.length - 1] : null;
    }

    public String getPhone() {
        return phone;
    }

    public String getCarMark() {
        return carMark;
    }

    public String getCarModel() {
        return carModel;
    }

    public String getCarColor() {
        return carColor;
    }

    public String getCarNumber() {
        return carNumber;
    }

    /** Make and model, as the car's title. */
    public String getTitle() {
        // Missing parts become empty strings before the join, and trim removes the space they
        // leave; with only a model "X5" the result is "X5", and with neither part it is empty.
        return TextUtils.join(" ", new String[]{carMark != null ? carMark : "", carModel != null ? carModel : ""}).trim();
    }

    public String getCarDescription() {
        return carDescription;
    }

    public void setCarDescription(String carDescription) {
        this.carDescription = carDescription;
    }

    public String getDescription() {
        return description;
    }

    public boolean hasDescription() {
        return !TextUtils.isEmpty(description);
    }

    public String getDriverInfo() {
        return driverInfo;
    }

    public String getPartnerInfo() {
        return partnerInfo;
    }

    public String getPartnerName() {
        return partnerName;
    }

    public String getPartnerPhone() {
        return partnerPhone;
    }

    /** The driver photo as Base64 data (the chat's top bar shows it). */
    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getCrewPhoto() {
        return crewPhoto;
    }

    /** The car photo as Base64 data (the crew's picture; the order keeps it while the car stays). */
    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public void setPhotoTimestamp(long photoTimestamp) {
        this.photoTimestamp = photoTimestamp;
    }

    public double getRating() {
        return rating;
    }

    public double getEstimate() {
        return estimate;
    }

    public int getEtaHours() {
        // Integer division, so 135 minutes gives 2 hours, and getEtaMinutes then gives 15.
        return etaMinutes / 60;
    }

    public int getEtaMinutes() {
        // The remainder after whole hours, so 135 gives 15, not the total.
        return etaMinutes % 60;
    }

    public int getSeatsCount() {
        return seatsCount;
    }

    public int getState() {
        return state;
    }

    public boolean isAvailable() {
        return available;
    }

    /** -1 means the crew has no scale of its own. */
    public float getIconScale() {
        return iconScale;
    }

    public String getListType() {
        return favouriteKind;
    }

    /**
     * Shares favouriteKind with setStatus, so either setter overwrites what the other stored.
     */
    public void setListType(String listType) {
        this.favouriteKind = listType;
    }

    public String getStatus() {
        return favouriteKind;
    }

    public void setStatus(String status) {
        this.favouriteKind = status;
    }

    public boolean isFavorite() {
        // The comparison starts from the constant, so a null kind gives false.
        return KIND_FAVOURITE.equals(favouriteKind);
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public boolean isValid() {
        // True once either coordinate is non-zero, and only (0, 0) counts as no position.
        return latitude != 0 || longitude != 0;
    }

    /** The key points the crew's marker moves through; never null. */
    public Queue<AnimatedPosition> getPositions() {
        // Replaces a null queue, which setPositions(null) can leave, so callers can poll and add
        // without a null check.
        if (positions == null) {
            positions = new LinkedList<>();
        }
        return positions;
    }

    public void setPositions(Queue<AnimatedPosition> positions) {
        // Stores the caller's own queue, so later changes through either reference act on the same
        // animation points.
        this.positions = positions;
    }

    /** The same crew: equal ids. */
    @Override
    public boolean equals(Object o) {
        // Only id counts, so two crews whose id was never set (both 0) compare equal.
        return o instanceof Crew && ((Crew) o).id == id;
    }

    @Override
    public int hashCode() {
        // Agrees with equals, since equal ids give equal hashes.
        return id;
    }
}
