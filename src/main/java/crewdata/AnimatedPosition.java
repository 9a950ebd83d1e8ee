package crewdata;

import android.location.Location;

import androidx.annotation.Keep;

import com.google.android.gms.maps.model.LatLng;

import java.util.Calendar;
import java.util.Date;

/**
 * One key point of a crew's movement: where the crew was at a moment (time in epoch ms) and how
 * long the marker takes to move on to it. startTime and remainingDuration track the running
 * animation, so an interrupted move can be resumed. (0, 0) stands for "no position".
 */
@Keep
public class AnimatedPosition {

    /** The step length used when a point carries no duration of its own, in ms. */
    private static final long FALLBACK_DURATION = 1000;

    private double latitude;
    private double longitude;
    private long time;
    private long duration;
    private transient long startTime;
    private transient long remainingDuration;

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public LatLng getLatLng() {
        return new LatLng(latitude, longitude);
    }

    public void setLatLng(LatLng latLng) {
        this.latitude = latLng.latitude;
        this.longitude = latLng.longitude;
    }

    /** Moves the point to where the running animation has got to. */
    public void updatePosition(LatLng latLng) {
        setLatLng(latLng);
    }

    public Date getTime() {
        return new Date(time);
    }

    public Calendar getTimestamp() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return calendar;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getFallbackDuration() {
        return FALLBACK_DURATION;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getRemainingDuration() {
        return remainingDuration;
    }

    public void setRemainingDuration(long remainingDuration) {
        this.remainingDuration = remainingDuration;
    }

    /** A point with a position can be animated to. */
    public boolean isValid() {
        return latitude != 0 || longitude != 0;
    }

    public boolean isMoving() {
        return isValid();
    }

    /** Both points lie within about a metre (five decimals). */
    public boolean isSamePosition(AnimatedPosition other) {
        return other != null
                && Math.round(latitude * 1e5) == Math.round(other.latitude * 1e5)
                && Math.round(longitude * 1e5) == Math.round(other.longitude * 1e5);
    }

    public boolean hasSamePosition(AnimatedPosition other) {
        return isSamePosition(other);
    }

    /** The next point is already where this one is, so there is nothing to animate. */
    public boolean isReachedBy(AnimatedPosition next) {
        return isSamePosition(next);
    }

    /** Distance in metres, or -1 when either point has no position. */
    public float distanceTo(AnimatedPosition other) {
        if (other == null || !isValid() || !other.isValid()) {
            return -1f;
        }
        float[] results = new float[1];
        Location.distanceBetween(latitude, longitude, other.latitude, other.longitude, results);
        return results[0];
    }

    /** Initial bearing in degrees towards the other point, or -1 when either has no position. */
    public float getBearingTo(AnimatedPosition other) {
        if (other == null || !isValid() || !other.isValid()) {
            return -1f;
        }
        float[] results = new float[2];
        Location.distanceBetween(latitude, longitude, other.latitude, other.longitude, results);
        return results[1];
    }

    public float bearingTo(AnimatedPosition other) {
        return getBearingTo(other);
    }

    /** The same key point: same moment and position. */
    @Override
    public boolean equals(Object o) {
        return o instanceof AnimatedPosition && ((AnimatedPosition) o).time == time
                && isSamePosition((AnimatedPosition) o);
    }

    @Override
    public int hashCode() {
        return Long.hashCode(time);
    }
}
