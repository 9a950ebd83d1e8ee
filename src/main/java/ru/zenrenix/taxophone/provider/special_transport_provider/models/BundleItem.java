package ru.zenrenix.taxophone.provider.special_transport_provider.models;

import java.util.List;

import crews.Crew;
import geo.GeoPoint2;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * One vehicle's work within a bundle: the crew doing it, its status and, once loaded, the track
 * the crew has driven.
 */
public class BundleItem {
    private long id;
    private String status;
    private Crew crew;
    private transient List<GeoPoint2> history;

    /**
     * The text shown for a status; "aborted" has its own, other statuses show as they come.
     */
    public static String getStatusText(String status) {
        if ("aborted".equals(status)) {
            return TaxophoneApplication.instance().getString(R.string.special_transport_work_status_client_aborted);
        }
        return status;
    }

    public long getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }

    public Crew getCrew() {
        return crew;
    }

    public void setHistory(List<GeoPoint2> history) {
        this.history = history;
    }

    /**
     * The driven track, or null before the history is loaded.
     */
    public GeoPoint2[] getTrack() {
        return history != null ? history.toArray(new GeoPoint2[0]) : null;
    }
}
