package ru.zenrenix.taxophone.provider.special_transport_provider.models;

import android.content.Context;

import java.util.List;

import crews.Crew;
import geo.MapPoint;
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
    private transient List<MapPoint> history;

    /**
     * The text shown for a status, in the words the orders list gives it; a status it does not
     * know shows as it comes.
     */
    public static String getStatusText(String status) {
        if (status == null) {
            return null;
        }
        Context context = TaxophoneApplication.instance();
        switch (status) {
            case "aborted":
                return context.getString(R.string.special_transport_work_status_client_aborted);
            case "finished":
                return context.getString(R.string.order_list_state_complete);
            case "client_inside":
                return context.getString(R.string.available_crews_status_on_the_way);
            case "crew_assigned":
                return context.getString(R.string.on_order_status_moving_to_source_address);
            case "crew_at_place":
                return context.getString(R.string.available_crews_status_crew_arrived_to_departure_address);
            case "in_queue":
                return context.getString(R.string.order_in_queue);
            case "calc_completed":
            case "pay_type_defined":
                return context.getString(R.string.order_state_pay_type_defined_desc);
            case "moving_to_source_address":
                return context.getString(R.string.available_crews_time_to_arrive_now_2);
            case "new":
            case "waiting_confirm":
            case "driver_refused":
                return context.getString(R.string.order_list_state_auto_search);
            default:
                return status;
        }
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

    public void setHistory(List<MapPoint> history) {
        this.history = history;
    }

    /**
     * The driven track, or null before the history is loaded.
     */
    public MapPoint[] getTrack() {
        return history != null ? history.toArray(new MapPoint[0]) : null;
    }
}
