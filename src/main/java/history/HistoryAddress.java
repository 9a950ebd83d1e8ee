/*
 * Holds one saved or recently used address: coordinates, display texts, usage stats and a SHA-1
 * identity hash. It can be built from a stored address, a client favourite or an Address2. Each of
 * these constructors hashes title plus subtitle. equals and hashCode rely on that hash together
 * with title, subtitle, coordinates and use count. Two nested comparators order lists by name or
 * by most recent use.
 */
package history;

import java.security.MessageDigest;
import java.util.Comparator;
import java.util.Date;

import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;

import geo.GeoPoint;
import geo.NamedPlace;

import address.Address2;

import logging.ErrorLogger;

import storage.StoredAddress;

public class HistoryAddress implements GeoPoint, NamedPlace {
    private String hash;
    private String name;
    private String title;
    private String comment;
    private String subtitle;
    private String entrance;
    private double latitude;
    private double longitude;
    private Date lastUsed;
    private int useCount;
    /**
     * 0 marks a plain address and 1 a point of interest, as isPoi reads it.
     */
    private int addressType = 0;
    private Integer remoteId;

    public HistoryAddress() {

    }

    /**
     * Keeps the stored use count and last-use date, while remoteId stays null and the type stays
     * 0.
     */
    public HistoryAddress(StoredAddress address2) {
        this.title = address2.getTitle();
        this.subtitle = address2.getSubtitle();
        this.entrance = address2.getEntrance();
        this.latitude = address2.getLatitude();
        this.longitude = address2.getLongitude();
        this.comment = address2.getComment();
        this.useCount = address2.getUseCount();
        this.lastUsed = address2.getLastUsed();
        // A null title or subtitle is concatenated as the text "null", so a hash is still
        // produced.
        this.hash = computeSha1(this.title + this.subtitle);
    }

    public HistoryAddress(ClientInfo.Favourite favourite) {
        // A null or empty favourite leaves every field at its default: null texts and hash, zero
        // coordinates and a use count of 0.
        if (favourite == null || favourite.isEmptyAddress()) {
            return;
        }

        if (favourite.isPoi()) {
            this.title = favourite.getTitleFromPoiAddress();
            this.subtitle = favourite.getSubtitleFromPoiAddress();
            this.entrance = favourite.getEntrance();
            this.latitude = favourite.getLatitude();
            this.longitude = favourite.getLongitude();
            this.name = favourite.getName();
            this.useCount = 1;
            this.lastUsed = new Date();
            this.hash = computeSha1(this.title + this.subtitle);
            this.addressType = 1;
        } else {
            // Plain favourites are read crosswise: the favourite's subtitle becomes the title and
            // its title the subtitle, and the hash input follows that order.
            this.title = favourite.getSubtitle();
            this.subtitle = favourite.getTitle();
            this.entrance = favourite.getEntrance();
            this.latitude = favourite.getLatitude();
            this.longitude = favourite.getLongitude();
            this.name = favourite.getName();
            this.useCount = 1;
            this.lastUsed = new Date();
            this.hash = computeSha1(this.title + this.subtitle);
            this.addressType = 0;
        }
    }

    /**
     * A freshly picked address counts as used once, now, and carries over the source's remote id
     * and POI flag.
     */
    public HistoryAddress(Address2 address2) {
        this.title = address2.getTitle();
        this.subtitle = address2.getSubtitle();
        this.entrance = address2.getEntrance();
        this.latitude = address2.getLatitude();
        this.longitude = address2.getLongitude();
        this.comment = address2.getComment();
        this.useCount = 1;
        this.lastUsed = new Date();
        this.hash = computeSha1(this.title + this.subtitle);
        this.remoteId = address2.getRemoteId();
        this.addressType = address2.isPoi() ? 1 : 0;
    }

    // Hex-encoded SHA-1 digest of the text, or null if hashing fails
    private String computeSha1(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            // getBytes with a charset name declares a checked exception, which the catch below
            // handles along with a missing SHA-1 algorithm.
            md.update(text.getBytes("UTF-8"));
            byte[] digest = md.digest();

            StringBuilder sb = new StringBuilder();

            for (byte b : digest) {
                // Adding 0x100 forces three hex digits, and dropping the first leaves a
                // zero-padded pair. Example: byte 0x0a gives 0x10a, then "10a", then "0a", and
                // 0xff gives "1ff", then "ff".
                String hex = Integer.toString((b & 0xff) + 0x100, 16).substring(1);
                sb.append(hex);
            }

            return sb.toString();

        } catch (Exception ex) {
            ErrorLogger.getInstance().logError(ex);
        }

        return null;
    }

    @Override
    public boolean hasCoordinates() {
        // A point at exactly 0,0 counts as having no coordinates.
        return latitude != 0 || longitude != 0;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public int getType() {
        return this.addressType;
    }

    public boolean isPoi() {
        return this.addressType == 1;
    }

    public int getUseCount() {
        return useCount;
    }

    public Date getLastUsed() {
        return lastUsed;
    }

    @Override
    public double getLatitude() {
        return latitude;
    }

    @Override
    public double getLongitude() {
        return longitude;
    }

    public String getEntrance() {
        return entrance;
    }

    public String getComment() {
        return comment;
    }

    public String getName() {
        return name;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public Integer getRemoteId() {
        return remoteId;
    }

    public double latitudeValue() {
        return latitude;
    }

    public double longitudeValue() {
        return longitude;
    }

    public void setUseCount(int useCount) {
        this.useCount = useCount;
    }

    public void setLastUsed(Date lastUsed) {
        this.lastUsed = lastUsed;
    }

    public void setEntrance(String entrance) {
        this.entrance = entrance;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setRemoteId(Integer remoteId) {
        this.remoteId = remoteId;
    }

    public String getHash() {
        return hash;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public void setType(int type) {
        this.addressType = type;
    }

    public void setTitle(String title) {
        this.title = title;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || HistoryAddress.class != o.getClass()) return false;

        HistoryAddress addressObj = (HistoryAddress) o;

        // remoteId, entrance and comment match when either side is null. Title, subtitle and hash
        // must be non-null here and equal, so an instance with a null title equals only itself
        // through the identity check.
        boolean remoteIdEquals = remoteId == null || addressObj.remoteId == null || remoteId.equals(addressObj.remoteId);
        boolean titleEquals = title != null && title.equals(addressObj.title);
        boolean subTitleEquals = subtitle != null && subtitle.equals(addressObj.subtitle);
        boolean entranceEquals = entrance == null || addressObj.entrance == null || entrance.equals(addressObj.entrance);
        // Double.compare treats 0.0 and -0.0 as different and NaN as equal to NaN, in step with
        // the doubleToLongBits values hashed below.
        boolean latitudeEquals = Double.compare(latitude, addressObj.latitude) == 0;
        boolean longitudeEquals = Double.compare(longitude, addressObj.longitude) == 0;
        boolean commentEquals = comment == null || addressObj.comment == null || comment.equals(addressObj.comment);
        boolean useCountEquals = useCount == addressObj.useCount;
        boolean hashEquals = hash != null && hash.equals(addressObj.hash);

        return remoteIdEquals &&
                titleEquals &&
                subTitleEquals &&
                entranceEquals &&
                latitudeEquals &&
                longitudeEquals &&
                commentEquals &&
                useCountEquals &&
                hashEquals;
    }

    @Override
    public int hashCode() {
        // Uses only fields that equals always requires to match.
        int result = title != null ? title.hashCode() : 0;
        result = 31 * result + (subtitle != null ? subtitle.hashCode() : 0);
        long bits = Double.doubleToLongBits(latitude);
        // Folds the 64-bit pattern into an int in the same way as Double.hashCode.
        result = 31 * result + (int) (bits ^ (bits >>> 32));
        bits = Double.doubleToLongBits(longitude);
        result = 31 * result + (int) (bits ^ (bits >>> 32));
        result = 31 * result + useCount;
        result = 31 * result + (hash != null ? hash.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "HistoryAddress{" +
                "title='" + title + '\'' +
                ", subtitle='" + subtitle + '\'' +
                '}';
    }

    public static class NameComparator implements Comparator<HistoryAddress> {
        @Override
        public int compare(HistoryAddress left, HistoryAddress right) {
            // A null item or null name compares equal to anything, so such entries are not ordered
            // by name.
            if (left == null || right == null || left.name == null || right.name == null) {
                return 0;
            }

            return left.name.compareTo(right.name);
        }
    }

    public static class DateComparator implements Comparator<HistoryAddress> {
        @Override
        public int compare(HistoryAddress left, HistoryAddress right) {
            if (left == null || right == null || left.lastUsed == null || right.lastUsed == null) {
                return 0;
            }

            // Operands are swapped so the most recently used address sorts first. Null items or
            // dates compare equal to anything.
            return right.lastUsed.compareTo(left.lastUsed);
        }
    }

}
