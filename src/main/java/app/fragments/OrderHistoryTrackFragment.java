package app.fragments;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.base.BaseFragment;
import data.DataManager;
import app.map.MapFactory;
import mapdata.MapMode;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;

/**
 * Shows a map made by MapFactory inside a container and brings the map to the front of that
 * container. A touch layer, with long press off, passes forwarded touches to the container, while
 * taps and long presses are ignored. setupDriverTracking switches the map to driver-location
 * markers and turns off geocoding, and does this only when the map exists and DataManager has a
 * driver location. onPause refreshes markers and prepares the map, and onDestroyView drops the map
 * reference.
 */
public class OrderHistoryTrackFragment extends BaseFragment implements MapViewTouchableLayer.MapTouchListener {
    private FrameLayout mapContainer;
    private MapViewBase map;

    /**
     * Removing and then adding places child last among the container's children, so it is drawn on
     * top; for a view already in this container it also avoids adding a child that has a parent.
     */
    private void moveToFront(ViewGroup parent, View child) {
        parent.removeView(child);
        parent.addView(child);
        parent.requestLayout();
    }

    private void bindViews(View view) {
        this.mapContainer = view.findViewById(R.id.map_view_container);

        MapViewTouchableLayer mapTouchableView = view.findViewById(R.id.map_touchable_layer);
        mapTouchableView.setListener(this);
        mapTouchableView.setMapUserInteractionEnabled(true);
        mapTouchableView.setLongPressable(false);
    }

    private void createMap() {
        MapFactory factory = new MapFactory();

        // Every later use checks the result for null, because the factory may return no map.
        this.map = factory.create(getContext(), null);

        if (this.map != null) {
            Resources r = TaxophoneApplication.instance().getResources();

            int bottomPadding = (int) r.getDimension(R.dimen.standard_map_padding);

            this.map.setBottomPadding(bottomPadding);
            // Correction is on by default; setupDriverTracking turns it off for driver tracking.
            this.map.setShouldUseCoordinatesCorrection(true);
        }

        if (this.mapContainer != null && this.map != null) {
            moveToFront(this.mapContainer, this.map);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_order_history_track, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        bindViews(view);
        createMap();
    }

    @Override
    public void onDestroyView() {
        // Later calls such as setupDriverTracking and onPause then do nothing until a new view
        // creates a map.
        map = null;
        super.onDestroyView();
    }

    private void refreshMap() {
        if (this.map != null) {
            this.map.onViewReady();
        }
    }

    public void setupDriverTracking() {
        if (this.map != null && DataManager.getInstance().getDriverLocation() != null) {
            this.map.setShouldUseCoordinatesCorrection(false);
            this.map.setMarkersDisplayingType(MapMode.DRIVER_LOCATION);
            this.map.setCanGeocodeFromCurrentPosition(false);
            this.map.setCanGeocodeFromMapPosition(false);
            // post runs onViewReady after the view's pending work, once the new settings are
            // applied.
            this.map.post(this::refreshMap);
        }
    }

    @Override
    public void onPause() {
        if (this.map != null) {
            this.map.refreshMarkers();
            this.map.prepareMap();
        }

        super.onPause();
    }

    /**
     * Taps are ignored; long press is also turned off on the touch layer in bindViews.
     */
    @Override
    public void onTap(MotionEvent event) {

    }

    @Override
    public void onLongPress(MotionEvent event) {

    }

    @Override
    public void onTouchForwarded(MotionEvent event) {
        // Passes forwarded touches to the container so the map inside it gets the gestures.
        if (mapContainer != null) {
            mapContainer.dispatchTouchEvent(event);
        }
    }
}
