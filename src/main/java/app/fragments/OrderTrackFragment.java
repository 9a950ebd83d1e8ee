/*
 * Hosts a map that shows the selected history order in orders-history marker mode. onViewCreated
 * binds a touch layer, whose forwarded touches go to the map container, then builds the map
 * through MapFactory and makes it the container's top child. showOrdersTrack does nothing unless
 * the map exists and DataManager has a selected history item; it then positions the map or
 * schedules a refresh depending on the map provider. The map field is cleared in onDestroyView,
 * and every posted refresh checks it first.
 */
package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.map.MapFactory;

import data.DataManager;

import app.base.BaseFragment;

import geo.MapPoint;
import mapdata.MapMode;

import location.LocationManager;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.MapUtils;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;

public class OrderTrackFragment extends BaseFragment implements MapViewTouchableLayer.MapTouchListener {
    private MapViewBase map;
    private FrameLayout mapContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_order_history_track,
                container,
                false);
    }

    @Override
    public void onDestroyView() {
        if (map != null) {
            // Resources and the listener are released before the field is cleared, so refreshes
            // still queued on the map find null and return.
            map.releaseResources();
            map.setListener(null);
        }
        map = null;

        super.onDestroyView();
    }

    @Override
    public void onPause() {
        if (map != null) {
            map.refreshMarkers();
            map.prepareMap();
        }

        super.onPause();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        bindViews(view);
        createMap();
    }

    private void bindViews(View rootView) {
        mapContainer = rootView.findViewById(R.id.map_view_container);

        MapViewTouchableLayer touchableLayer = rootView.findViewById(R.id.map_touchable_layer);
        touchableLayer.setListener(this);
        touchableLayer.setMapUserInteractionEnabled(true);
        touchableLayer.setLongPressable(false);
    }

    private void createMap() {
        MapFactory factory = new MapFactory();
        // The factory may return null; every later use of the map checks for that.
        map = factory.create(getContext(), null);

        if (map != null) {
            map.setBottomPadding(0);
            map.setShouldUseCoordinatesCorrection(false);
        }

        if (mapContainer != null && map != null) {
            moveToFront(mapContainer, map);
        }
    }

    private void moveToFront(ViewGroup container, View child) {
        // Removing then adding makes the map the container's last child, so it is drawn above the
        // views already there.
        container.removeView(child);
        container.addView(child);
        container.requestLayout();
    }

    public void showOrdersTrack() {
        if (map == null || DataManager.getInstance().getSelectedHistoryItem() == null) {
            return;
        }

        LocationManager.MapProviderType providerType =
                LocationManager.getInstance().getMapProviderType();

        // Providers other than DOUBLE_GIS_VECTOR are set to the default position and refreshed on
        // the next pass of the map's message queue; DOUBLE_GIS_VECTOR only gets a refresh after
        // 250 ms.
        if (providerType != LocationManager.MapProviderType.DOUBLE_GIS_VECTOR) {
            MapPoint location = MapUtils.getDefaultPosition();
            map.setMarkersDisplayingType(MapMode.ORDERS_HISTORY);
            map.setMapInitialPosition(location);
            map.moveCameraToPosition(location, false);
            map.post(this::refreshMapAfterLayout);
            return;
        }

        map.postDelayed(this::refreshMapAfterDelay, 250);
    }

    private void refreshMapAfterLayout() {
        // Posted runnables can run after onDestroyView, which nulls the map.
        if (map == null) {
            return;
        }
        map.refresh();
    }

    private void refreshMapAfterDelay() {
        if (map == null) {
            return;
        }
        map.refresh();
    }

    @Override
    public void onTap(MotionEvent event) {

    }

    @Override
    public void onLongPress(MotionEvent event) {

    }

    @Override
    public void onTouchForwarded(MotionEvent event) {
        // Pass the event down to the map container.
        mapContainer.dispatchTouchEvent(event);
    }
}
