/*
 * Bundle status screen built around the SybeRaManager singleton, which holds the bundle, its
 * active item and the active flag that this screen reads and changes. onCreate builds the top bar,
 * the map and the cancel button, then shows whatever item is already active. From onResume to
 * onPause a poll feeds onItemsUpdated, which may choose the active item before the panel and map
 * are redrawn. Both the cancel action and Back leave through onBackPressed, which clears the
 * active flag and returns to the main screen.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Date;
import java.util.List;

import app.fragments.CrewInfoFragment;
import app.map.SpecialTransportMapSetup;
import app.sybera.SybeRaManager;
import dates.DateFormatter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import logging.ErrorLogger;
import mapdata.MapMode;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.BundleItem;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SybeRa;
import ru.zenrenix.taxophone.view.activities.base.BaseFragmentActivity;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase;
import topbar.BarBackgroundType;
import utils.DateUtils;
import cities.City;
import geo.MapPoint;
import geo.MapObjectDescriptor;

/**
 * The state of the current special transport order (a bundle): the work address and the assigned
 * vehicles on the map, and the active vehicle's state and card below. The vehicles are polled
 * every 10 s while the screen is shown.
 */
public class BundlesStatusActivity extends BaseFragmentActivity implements MapViewBase.MapListener {

    /**
     * What the bottom panel of a bundle shows: nothing extra, the order state, or its attributes.
     */
    public enum DisplayMode {
        NONE,
        STATE,
        ATTRS
    }

    /**
     * Stays null when the map setup returns no view; every later use checks for that.
     */
    private MapViewBase mapView;
    private ProgressBar progressBar;
    private CrewInfoFragment crewInfoFragment;
    /**
     * Held apart from the other subscriptions so that onPause can stop only the poll.
     */
    private Disposable pollSubscription;

    public static void start(Context context) {
        context.startActivity(new Intent(context, BundlesStatusActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bundles_status);
        // Must be found before showActiveItem, which sets its visibility.
        progressBar = findViewById(R.id.bundles_status_progress);
        setupTopBar();
        setupMap();
        findViewById(R.id.bundles_status_cancel).setOnClickListener(view -> cancelBundle());
        showActiveItem();
    }

    /**
     * Cancels the active vehicle's order; with the bundle's list loaded anew, the rider goes back
     * to the main screen.
     */
    private void cancelBundle() {
        SybeRaManager manager = SybeRaManager.getInstance();
        // Only the error path hides the spinner again; on success the screen finishes instead.
        progressBar.setVisibility(View.VISIBLE);
        // With andThen, the bundle map loads only after clearing completes, and a failure in
        // either step goes to the error handler and keeps the user here.
        compositeDisposable.add(manager.clearOrderAsync()
                .andThen(manager.loadBundleMap())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(bundles -> onBackPressed(), throwable -> {
                    progressBar.setVisibility(View.GONE);
                    ErrorLogger.getInstance().logError(throwable);
                }));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A fresh subscription on each resume. An error is logged and ends the stream, so polling
        // stays stopped until the next resume.
        pollSubscription = SybeRaManager.getInstance().pollBundleItems()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onItemsUpdated, ErrorLogger.getInstance()::logError);
    }

    @Override
    protected void onPause() {
        if (pollSubscription != null) {
            // Without this, updates would keep reaching the views after the screen leaves the
            // foreground.
            pollSubscription.dispose();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mapView != null) {
            mapView.release();
        }
        super.onDestroy();
    }

    /**
     * Back leaves the bundle for the main screen.
     */
    @Override
    public void onBackPressed() {
        // Cleared before leaving, so later screens no longer see a bundle as active.
        SybeRaManager.getInstance().setActive(false);
        MainActivity.start(this);
        finish();
    }

    private void setupTopBar() {
        TopBarView topBarView = findViewById(R.id.bundles_status_top_bar);
        topBarView.setShouldShowTitle(true);
        // The bundle's start, moved by its offset, as "date at time" (as the bundles list shows it).
        SybeRa bundle = SybeRaManager.getInstance().getSybeRa();
        // If there is no bundle or its start time does not parse, the title setters are skipped
        // and the bar keeps its layout's title.
        Date start = bundle != null ? DateUtils.parseDate(bundle.getStartTime()) : null;
        if (start != null) {
            start = DateFormatter.getInstance().applyOffset(start, bundle.getTimeOffset()).getTime();
            topBarView.setTitle(getString(R.string.special_transport_state_view_header,
                    DateFormatter.getInstance().format(start, "dd.MM.yyyy"), DateFormatter.getInstance().format(start, "HH:mm")));
        }
        topBarView.setBackgroundType(BarBackgroundType.WHITE);
        topBarView.setBackBackgroundType(BarBackgroundType.WHITE);
        topBarView.setBackButtonVisibility(true, false);
        topBarView.setClickListener(view -> onBackPressed());
        // Called last, so that all the settings above take effect together.
        topBarView.updateView();
    }

    private void setupMap() {
        mapView = new SpecialTransportMapSetup().initMap(this, this);
        if (mapView != null) {
            // Markers show the work address and the assigned vehicles.
            mapView.setMarkersDisplayingType(MapMode.WORK_ADDRESS_WITH_ASSIGNED_TECH);
            showContent(R.id.map_container, mapView);
        }
    }

    private void showActiveItem() {
        BundleItem item = SybeRaManager.getInstance().getActiveItem();
        // With no active item yet, as on a first open before the poll answers, the spinner shows
        // and cancel is hidden, since there is no order to cancel.
        progressBar.setVisibility(item == null ? View.VISIBLE : View.GONE);
        findViewById(R.id.bundles_status_cancel).setVisibility(item == null ? View.GONE : View.VISIBLE);
        if (item == null) {
            return;
        }
        // The state reads as the bundles history shows it.
        ((TextView) findViewById(R.id.bundles_status_state)).setText(BundleItem.getStatusText(item.getStatus()));
        // The card is created with the id of the first item shown; later calls only ask it to
        // refresh, so the same fragment is kept rather than replaced.
        if (crewInfoFragment == null) {
            crewInfoFragment = CrewInfoFragment.newInstance(item.getId());
            replaceFragment(R.id.bundles_status_crew_container, crewInfoFragment, false);
        } else {
            crewInfoFragment.refreshCrewInfo();
        }
    }

    /**
     * The first vehicle becomes the active one when none is chosen yet; its state and card show
     * once there is one.
     */
    private void onItemsUpdated(List<BundleItem> items) {
        SybeRaManager manager = SybeRaManager.getInstance();
        // A null or empty list leaves the active item unset, so the spinner stays on.
        if (manager.getActiveItem() == null && items != null && !items.isEmpty()) {
            manager.setActiveItem(items.get(0));
        }
        showActiveItem();
        if (mapView != null) {
            // Redraws the markers from the data the poll has just updated.
            mapView.refresh();
        }
    }

    /**
     * This screen only displays the map and ignores its events, so each map callback below is left
     * empty.
     */
    @Override
    public void onPreliminaryInfo(City city) {
    }

    @Override
    public void onMarkerSelected(MapObjectDescriptor marker) {
    }

    @Override
    public void onPinPositionChanged(MapPoint point) {
    }

    @Override
    public void onAddressChanged() {
    }

    @Override
    public void onMapInteraction() {
    }

    @Override
    public void onGeocodingStarted() {
    }

    @Override
    public void onAddressUpdated() {
    }

    @Override
    public void onGeocodingFinished() {
    }

    @Override
    public void onPreScreenCrewsShown() {
    }
}
