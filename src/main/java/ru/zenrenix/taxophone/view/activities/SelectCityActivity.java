/*
 * Lets the user pick a city from the selectable list, or has one found from the device location,
 * and commits it through GarlaVexManager. onCreate builds the top bar and the list, fills the
 * list, and asks for the current location when both location permissions are granted. A tapped row
 * goes through selectCity. It checks that the city is selectable, then opens company selection,
 * asks about active orders, or saves the city, logs out data sync and restarts from
 * InitialActivity. The static isInitialSetup flag, set by the start methods, decides whether a
 * city found by location is also written as the selection.
 */
package ru.zenrenix.taxophone.view.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import app.sybera.SybeRaManager;

import app.order.OrderManager;

import app.sync.DataSyncManager;

import app.garlavex.GarlaVexManager;

import history.HistoryAddress;

import location.LocationManager;

import logging.ErrorLogger;

import topbar.BarBackgroundType;

import analytics.Analytics;

import screens.Screens;

import geo.GeoUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import ru.zenrenix.taxophone.view.activities.base.BaseCityActivity;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;
import ru.zenrenix.taxophone.view.adapters.CityListAdapter;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

import cities.City;

public class SelectCityActivity extends BaseCityActivity {
    /**
     * The field is static, so every instance shares it and it keeps whatever value the last start
     * method set. startForSetup and startForChange set it to true; startWithLocationReset sets it
     * to false.
     */
    private static boolean isInitialSetup = false;

    /**
     * Holds the favorites subscription from updateDynamicShortcuts. onDestroy disposes it and sets
     * the field to null.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    private RecyclerView cityRecycler;
    private CityListAdapter cityAdapter;
    private TextView manualTitleView;
    private TopBarView topBarView;
    /**
     * Holds the list last loaded by refreshCityList. Row positions from the adapter are used as
     * indexes into it.
     */
    private List<City> cities;

    private void setupTopBar() {
        topBarView.setBackgroundType(BarBackgroundType.WHITE);
        topBarView.setBackBackgroundType(BarBackgroundType.WHITE);
        topBarView.setTitleLargeStyle();
        topBarView.setShouldShowTitle(true);
        // setupTitle, called next, replaces this gravity with CENTER_HORIZONTAL and refreshes the
        // bar.
        topBarView.setTitleGravity(Gravity.START);
        setupTitle();
        // In single mode the back arrow is shown and a click on the bar goes back. In any other
        // mode there is no back arrow.
        if (GarlaVexManager.getInstance().isSingleMode()) {
            topBarView.setBackButtonVisibility(true, false);
            topBarView.setClickListener(this::onTopBarClick);
        } else {
            topBarView.setBackButtonVisibility(false, false);
        }
        topBarView.refresh();
    }

    private void setupRecycler() {
        cityAdapter = new CityListAdapter();

        final GarlaVexManager garlaVexManager = GarlaVexManager.getInstance();
        // The manager instance is captured once here and reused for every row click.
        cityAdapter.setOnItemClickListener(selectedItem -> onCityClicked(garlaVexManager, selectedItem));

        cityRecycler.setLayoutManager(new LinearLayoutManager(this));
        cityRecycler.setAdapter(cityAdapter);
    }

    private void findViews() {
        cityRecycler = findViewById(R.id.select_city_recycler);
        manualTitleView = findViewById(R.id.select_city_activity_manual_selection_title);
        topBarView = findViewById(R.id.select_city_activity_top_bar);
    }

    private void onTopBarClick(View view) {
        onBackPressed();
    }

    private void onCityClicked(GarlaVexManager garlaVexManager, int selectedItem) {
        City city = cities.get(selectedItem);
        // The tapped city is swapped for the manager's matching item before it is selected.
        City matchedCity = garlaVexManager.matchItemInGroup(city);
        selectCity(matchedCity);
    }

    private void applyCityChange(City city) {
        saveAndFinish(city);
    }

    /**
     * Bookmarks from the selected city are sorted by date, and the first five that have a name
     * become shortcuts. Each shortcut id is the bookmark's remote id as a string. Example: seven
     * favorites, one with an empty name, give five shortcuts, taken from the first five of the six
     * named ones. With no favorites, all dynamic shortcuts are removed.
     */
    private void updateShortcuts(SavedAddressesProvider savedAddressesProvider, List shortcuts, ShortcutManager shortcutManager, List addresses) throws Exception {
        if (addresses != null && !addresses.isEmpty()) {
            List<HistoryAddress> bookmarks = savedAddressesProvider.filterByCity(addresses, GarlaVexManager.getInstance().getSelectedItem());
            Collections.sort(bookmarks, new HistoryAddress.DateComparator());
            for (HistoryAddress bookmark : bookmarks) {
                String name = bookmark.getName();
                if (name != null && !name.isEmpty() && shortcuts.size() < 5) {
                    shortcuts.add(new ShortcutInfo.Builder(SelectCityActivity.this, "" + bookmark.getRemoteId())
                            .setShortLabel(name)
                            .setIcon(Icon.createWithResource(SelectCityActivity.this, R.drawable.ic_bookmark))
                            .setIntent(createShortcutIntent(bookmark.getRemoteId().intValue()))
                            .build());
                }
            }
            // The old dynamic shortcuts are removed before the new set is installed.
            shortcutManager.removeAllDynamicShortcuts();
            shortcutManager.setDynamicShortcuts(shortcuts);
        } else {
            shortcutManager.removeAllDynamicShortcuts();
        }
    }

    private boolean isLocationPermissionMissing() {
        // Before Android M, permissions are granted at install time, so the method returns false
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean fineLocationGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            boolean coarseLocationGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            // Both fine and coarse location must be granted; lacking either one counts as missing.
            return !fineLocationGranted || !coarseLocationGranted;
        }
        return false;
    }

    /**
     * Walks getSelectableItems(false) in order and applies the first city that GeoUtils.isNear
     * places close to the fix, then stops. If no city is near, nothing changes.
     */
    private void onLocationReceived(Location location) {
        City currentCity = null;
        List<City> selectableItems = GarlaVexManager.getInstance().getSelectableItems(false);
        for (City city : selectableItems) {
            boolean inRadius = GeoUtils.isNear(location.getLatitude(), location.getLongitude(), city.getLatitude(), city.getLongitude());
            if (inRadius) {
                // a default city is applied right away
                if (city.isDefault()) {
                    applyNearestCity(city);
                    return;
                }
                currentCity = city;
            }
            if (currentCity != null) {
                applyNearestCity(city);
                break;
            }
        }
    }

    private void refreshCityList() {
        // The list is loaded with getSelectableItems(true), while location matching uses false.
        // This result also backs the row clicks.
        cities = GarlaVexManager.getInstance().getSelectableItems(true);
        cityAdapter.setCities(cities);
        cityAdapter.notifyDataSetChanged();
    }

    private void requestLocation() {
        requestCurrentLocation(this::onLocationReceived, true);
    }

    private void logScreenOpened() {
        Analytics.getInstance().trackScreen(this, Screens.SELECT_CITY, getClass(), new Bundle());
    }

    private void selectCity(City selectedCity) {
        // If the last known location lies inside the chosen city, and that city has enabled
        // restrictions, any pending location request is cancelled.
        Location location = LocationManager.getInstance().getLastLocation();
        if (location != null && selectedCity != null) {
            City.CityRestrictions range = selectedCity.getRestrictions();
            boolean inRange = (range != null && range.isEnabled()) && GeoUtils.isInsideCity(location, selectedCity, false);
            if (inRange) {
                LocationManager.getInstance().cancelRequest();
            }
        }

        // When the list is null this check is skipped entirely.
        List<City> selectableItems = GarlaVexManager.getInstance().getSelectableItems(true);
        if (selectableItems != null && !selectableItems.contains(selectedCity)) {
            // can't select city that is not selectable
            return;
        }

        // The city is set as selected and marked as a manual choice before any of the branches
        // below run.
        GarlaVexManager.getInstance().setSelectedItem(selectedCity);
        LocationManager.getInstance().setManualSelection(true);

        // There are three outcomes. If the city has several companies, SelectVtmActivity opens. If
        // the city's company differs from the selected group while orders exist, a dialog asks
        // first and the change is applied only from its callback. Otherwise the city is saved at
        // once.
        if (GarlaVexManager.getInstance().hasMultipleGroupsForSelected()) {
            SelectVtmActivity.startWithCompanyFlag(this);
            finish();
        } else if (selectedCity.getCompany() != null && GarlaVexManager.getInstance().findSelectedGroup() != null
                && !selectedCity.getCompany().equals(GarlaVexManager.getInstance().findSelectedGroup())
                && OrderManager.getInstance().getOrderCount() > 0) {
            showActiveOrdersDialog(() -> applyCityChange(selectedCity));
        } else {
            saveAndFinish(selectedCity);
        }

        // Shortcuts are refreshed on API 25 and above, where ShortcutManager exists. This runs
        // after every branch above, but not after the early return.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            updateDynamicShortcuts();
        }
    }

    /**
     * Stores the city, picks the single group, logs out data sync and restarts the app flow from
     * InitialActivity. It then finishes this screen.
     */
    private void saveAndFinish(City selectedCity) {
        GarlaVexManager.getInstance().selectItem(selectedCity);
        GarlaVexManager.getInstance().selectSingleGroup();
        DataSyncManager.getInstance().logout();
        InitialActivity.startInitialActivity(this);
        finish();
    }

    /**
     * A city found by location is written as the selection only during setup. In every case with a
     * non-null city, the list is reloaded.
     */
    private void applyNearestCity(City city) {
        if (city != null) {
            if (isInitialSetup) {
                GarlaVexManager.getInstance().setSelectedItem(city);
                GarlaVexManager.getInstance().selectItem(city);
            }
            refreshCityList();
        }
    }

    /**
     * Both startForSetup and startForChange set isInitialSetup. startForChange also turns single
     * mode off, which hides the top bar's back arrow.
     */
    public static void startForSetup(Context context) {
        isInitialSetup = true;
        Intent intent = new Intent(context, SelectCityActivity.class);
        context.startActivity(intent);
    }

    public static void startForChange(Context context) {
        isInitialSetup = true;
        GarlaVexManager.getInstance().setSingleMode(false);
        Intent intent = new Intent(context, SelectCityActivity.class);
        context.startActivity(intent);
    }

    /**
     * Clears the location state and turns single mode on. The screen then shows a back arrow, and
     * a location fix only refreshes the list.
     */
    public static void startWithLocationReset(Context context) {
        isInitialSetup = false;
        LocationManager.getInstance().reset();
        GarlaVexManager.getInstance().setSingleMode(true);
        Intent intent = new Intent(context, SelectCityActivity.class);
        context.startActivity(intent);
    }

    private void showManualHint() {
        if (manualTitleView != null) {
            manualTitleView.setText(R.string.select_city_manual_hint);
        }
    }

    private void setupTitle() {
        if (topBarView != null) {
            topBarView.setTitle(getString(R.string.activity_select_city_title));
            topBarView.setTitleGravity(Gravity.CENTER_HORIZONTAL);
            topBarView.refresh();
        }
    }

    private void updateDynamicShortcuts() {
        // Shortcuts are rebuilt only when ordering is enabled and SybeRaManager is not active.
        if (OrderManager.getInstance().isOrderEnabled() && !SybeRaManager.getInstance().isActive()) {
            ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
            List shortcuts = new ArrayList<>();
            SavedAddressesProvider savedAddressesProvider = SavedAddressesProvider.getInstance();
            // Favorites are read on the io scheduler and the shortcuts are set on the main thread.
            // Errors go to ErrorLogger.
            Disposable disposable = savedAddressesProvider.getFavorites()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(addresses -> {
                                updateShortcuts(savedAddressesProvider, shortcuts, shortcutManager, addresses);
                            },
                            ErrorLogger.getInstance()::logError);
            disposables.add(disposable);
        }
    }

    @Override
    public void onBackPressed() {
        // Cancels any pending location request before the normal back handling.
        LocationManager.getInstance().cancelRequest();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_city);

        findViews();
        showManualHint();

        setupTopBar();
        setupRecycler();
        refreshCityList();

        // Location is requested only when both permissions are granted. Otherwise no request is
        // made, and the list stays as loaded.
        boolean isLocationMissing = isLocationPermissionMissing();
        if (!isLocationMissing) {
            requestLocation();
        }
    }

    @Override
    protected void onDestroy() {
        // The null check is needed because the field is set to null after disposal.
        if (disposables != null) {
            disposables.dispose();
            disposables = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        logScreenOpened();
        super.onResume();
    }
}
