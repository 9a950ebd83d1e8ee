package storage;

import java.util.Date;

/**
 * An address the user went to, as kept in the address history.
 */
public class StoredAddress {

    private String title;
    private String subtitle;
    private String entrance;
    private String comment;
    private double latitude;
    private double longitude;
    private int useCount;
    private Date lastUsed;

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getEntrance() {
        return entrance;
    }

    public String getComment() {
        return comment;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /** How many orders went to or from it. */
    public int getUseCount() {
        return useCount;
    }

    public Date getLastUsed() {
        return lastUsed;
    }
}
