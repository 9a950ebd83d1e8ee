package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import address.Address2;
import addresslist.AddressKind;
import api.OrderApi;
import app.address.OrderEvent;
import auth.AuthProvider;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import crews.Crew;
import roadevent.RoadEvent;
import roadevents.RoadEventManager;
import io.reactivex.Single;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import ru.zenrenix.taxophone.api.zenrenix.helpers.TaxophoneApiParamsKeeper;
import settings.AppSettings;
import app.formatting.CompanyFormatter;
import app.map.CreateOrderMapSetup;
import app.order.OrderManager;
import app.sybera.SybeRaManager;
import cities.City;
import geo.MapPoint;
import geo.MapObjectDescriptor;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import logging.ErrorLogger;
import mapdata.MapMode;
import menustate.ScreenState;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationCallbacks;
import ru.zenrenix.taxophone.view.activities.base.MenuActivity;
import ru.zenrenix.taxophone.view.view.main_menu.MainMenuView;
import ru.zenrenix.taxophone.view.view.main_menu.MainMenuView2;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;

/**
 * The main map screen: the map with the departure pin and free cars, the bottom menu where the
 * order is put together, and the drawer. Placing the order runs the order checks first; a created
 * order opens the active order screen.
 */
public class MainActivity extends MenuActivity implements MapViewBase.MapListener, MapViewTouchableLayer.MapTouchListener {

    private MapViewBase mapView;
    private MainMenuView mainMenuView;
    private boolean routeFromHistory;

    /**
     * Brings the main screen to the front, closing the screens above it.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    /**
     * Opens a fresh main screen as the only screen, after a login or a change that the whole
     * screen must show.
     */
    public static void startAsOnlyScreen(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setMenuMode(MenuMode.MAIN_ACTIVITY);
        initLayout(R.layout.activity_main);

        mapView = new CreateOrderMapSetup().initMap(this, this);
        if (mapView != null) {
            showContent(R.id.map_container, mapView);
            mapView.setMarkersDisplayingType(MapMode.MAIN_SCREEN_CREWS);
        }
        MapViewTouchableLayer touchableLayer = findViewById(R.id.map_touchable_layer);
        touchableLayer.setListener(this);
        touchableLayer.setMapUserInteractionEnabled(true);

        mainMenuView = new MainMenuView(this);
        mainMenuView.setListener(new MenuListener());
        showContent(R.id.main_menu_container, mainMenuView);
        OrderManager.getInstance().setPreliminaryVisible(true);
        calculatePreliminaryCost();
    }

    /**
     * A trip taken from the orders history (repeated, the way back, from or to its address) has
     * changed the draft's route: the menu shows it and prices it once this screen is back.
     */
    @Override
    protected OrdersHistoryActivity.ExitCallback getOrdersHistoryCallback() {
        return () -> routeFromHistory = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (routeFromHistory) {
            routeFromHistory = false;
            // Posted: a screen coming back is visible only after its resume, and hidden views
            // skip a refresh.
            mainMenuView.post(() -> {
                onAddressChanged();
                calculatePreliminaryCost();
            });
        }
    }

    @Override
    protected void onDestroy() {
        if (mapView != null) {
            mapView.release();
        }
        mainMenuView.releaseResources();
        super.onDestroy();
    }

    /**
     * The favourites screen (FavoriteAddressActivity.startForResult) tells of a change: the address search lists them anew.
     * The car picking (SelectCrewActivity.startForCrewPick) gives the car picked: the order is created with it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 457 && data != null && data.getBooleanExtra("change", false)) {
            mainMenuView.showComboAddresses();
        }
        if (requestCode == SelectCrewActivity.REQUEST_CREW_PICK && resultCode == RESULT_OK) {
            createOrder();
        } else if (requestCode == SelectCrewActivity.REQUEST_CREW_PICK) {
            mainMenuView.setBottomMenuLoading(false);
        }
    }

    /**
     * Back first closes the drawer, then steps back inside the menu; only then it leaves.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout != null && drawerLayout.isDrawerOpen(android.view.Gravity.START)) {
            closeDrawer();
        } else if (!mainMenuView.handleBackPress()) {
            super.onBackPressed();
        }
    }

    /** The entrance dialog's fill: the departure's entrance input opens, as a tap on its entrance does. */
    @Override
    public void onOrderEvent(OrderEvent orderEvent) {
        if (orderEvent == OrderEvent.DEPARTURE) {
            mainMenuView.onEntranceSelected();
        }
    }

    /**
     * The checks may show dialogs and run again after the user's answer; the order is created
     * only once they all pass, where the company lets the rider pick the car, after the picking.
     */
    private void requestOrder() {
        runOrderChecks(passed -> {
            if (passed && OrderManager.getInstance().isCrewSelectionEnabled()) {
                SelectCrewActivity.startForCrewPick(this);
            } else if (passed) {
                createOrder();
            } else {
                // The footer the tap put in progress comes back for another try.
                mainMenuView.setBottomMenuLoading(false);
            }
        });
    }

    private void createOrder() {
        mainMenuView.setBottomMenuLoading(true);
        SybeRaManager bundleManager = SybeRaManager.getInstance();
        if (bundleManager.isSpecialTransportMode()) {
            // The special transport mode orders a bundle; once its orders are loaded, its status
            // screen follows it.
            compositeDisposable.add(bundleManager.createOrder()
                    .flatMap(response -> bundleManager.loadBundleMap())
                    .flatMap(bundles -> bundleManager.loadBundleItems(bundleManager.getBundleId()))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(items -> onBundleCreated(), this::onOrderError));
            return;
        }
        compositeDisposable.add(OrderManager.getInstance().createOrder()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onOrderCreated, this::onOrderError));
    }

    private void onOrderCreated(OrderForCreatingResponse response) {
        mainMenuView.setBottomMenuLoading(false);
        if (response.isSuccess()) {
            SelectCrewActivity.startWithHistory(this, null);
            finish();
        } else {
            Toast.makeText(this, R.string.order_create_error_msg, Toast.LENGTH_LONG).show();
        }
    }

    private void onBundleCreated() {
        mainMenuView.setBottomMenuLoading(false);
        SybeRaManager.getInstance().setLocked(false);
        BundlesStatusActivity.start(this);
        finish();
    }

    private void onOrderError(Throwable error) {
        mainMenuView.setBottomMenuLoading(false);
        ErrorLogger.getInstance().logError(error);
        Toast.makeText(this, R.string.order_create_error_msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Prices the draft's route for each crew type. The tariff list shows these costs, so the menu
     * shows its first view once the first pricing has come, or has failed (then without prices).
     */
    private void calculatePreliminaryCost() {
        compositeDisposable.add(OrderManager.getInstance().calculatePreliminary(null)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(info -> onPreliminaryCostCalculated(), this::onPreliminaryCostError));
    }

    private void onPreliminaryCostError(Throwable error) {
        ErrorLogger.getInstance().logError(error);
        onPreliminaryCostCalculated();
    }

    /** The free cars near the departure (getCrewsCoordsRequest), drawn on the map, and the cars to pick from. */
    private void loadCrews() {
        Address2 departure = OrderManager.getInstance().getDepartureAddress();
        if (departure == null) {
            return;
        }
        compositeDisposable.add(Single.fromCallable(() -> {
                    JsonElement data = OrderApi.readData(OrderApi.getInstance().get(TaxophoneApiParamsKeeper.getCrewsCoordsRequest(),
                            AuthProvider.getInstance().getToken(), OrderApi.params("lat", departure.getLatitude(), "lon", departure.getLongitude())));
                    List<Crew> crews = new Gson().fromJson(data.getAsJsonObject().get("crews"), new TypeToken<ArrayList<Crew>>() {
                    }.getType());
                    return crews != null ? crews : new ArrayList<Crew>();
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onCrewsLoaded, ErrorLogger.getInstance()::logError));
        if (RoadEventManager.getInstance().isEnabled()) {
            loadRoadEvents(departure);
        }
        if (OrderManager.getInstance().isCrewSelectionEnabled()) {
            loadOptimalCrews(departure);
        }
    }

    /** The cars offered for picking at the departure (getOptimalCrewsRequest): nearest, most rated, favourites. */
    private void loadOptimalCrews(Address2 departure) {
        Type type = new TypeToken<ArrayList<Crew>>() {
        }.getType();
        compositeDisposable.add(Single.fromCallable(() -> OrderApi.readData(OrderApi.getInstance().get(TaxophoneApiParamsKeeper.getOptimalCrewsRequest(),
                        AuthProvider.getInstance().getToken(), OrderApi.params("lat", departure.getLatitude(), "lon", departure.getLongitude()))).getAsJsonObject())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(data -> AppSettings.getInstance().setCrewLists(new Gson().fromJson(data.get("nearest"), type),
                        new Gson().fromJson(data.get("mostRated"), type), new Gson().fromJson(data.get("favourites"), type)),
                        ErrorLogger.getInstance()::logError));
    }

    /** The road events around the departure (getRoadEventsRequest), drawn on the map. */
    private void loadRoadEvents(Address2 departure) {
        compositeDisposable.add(Single.fromCallable(() -> {
                    JsonElement data = OrderApi.readData(OrderApi.getInstance().get(TaxophoneApiParamsKeeper.getRoadEventsRequest(),
                            AuthProvider.getInstance().getToken(), OrderApi.params("lat", departure.getLatitude(), "lon", departure.getLongitude())));
                    List<RoadEvent> events = new Gson().fromJson(data.getAsJsonObject().get("events"), new TypeToken<ArrayList<RoadEvent>>() {
                    }.getType());
                    return events != null ? events : new ArrayList<RoadEvent>();
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(events -> {
                    RoadEventManager.getInstance().setEvents(events);
                    if (mapView != null) {
                        mapView.refresh();
                    }
                }, ErrorLogger.getInstance()::logError));
    }

    private void onCrewsLoaded(List<Crew> crews) {
        AppSettings.getInstance().setCrews(crews);
        if (mapView != null) {
            mapView.refresh();
        }
    }

    private void onPreliminaryCostCalculated() {
        loadCrews();
        // With the route priced (or its pricing failed), the payment and options tabs come in.
        mainMenuView.getTabsAndButtonView().setUseAnimation(true);
        if (mainMenuView.getDisplayingType() == null) {
            mainMenuView.setDisplayingType(ScreenState.PRE_SCREEN);
            mainMenuView.refreshDisplay();
        } else {
            mainMenuView.refreshViews();
        }
    }

    private void callCompany() {
        String phone = CompanyFormatter.getInstance().getPhone();
        if (!TextUtils.isEmpty(phone)) {
            startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
        }
    }

    // --- MapViewTouchableLayer.MapTouchListener ---

    /**
     * The rider moves the map: where the pin stops is geocoded into the departure.
     */
    @Override
    public void onTouchForwarded(MotionEvent event) {
        if (mapView != null) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                mapView.setCanGeocodeFromMapPosition(true);
                mapView.markTouchTime();
            }
            mapView.dispatchTouchEvent(event);
        }
    }

    @Override
    public void onTap(MotionEvent event) {
    }

    @Override
    public void onLongPress(MotionEvent event) {
    }

    // --- MapViewBase.MapListener ---

    /**
     * The pin's address changed: the menu's views show it.
     */
    @Override
    public void onAddressChanged() {
        mainMenuView.refreshAllViews();
    }

    @Override
    public void onAddressUpdated() {
        mainMenuView.refreshDisplay();
    }

    @Override
    public void onPreliminaryInfo(City city) {
        calculatePreliminaryCost();
    }

    @Override
    public void onMarkerSelected(MapObjectDescriptor marker) {
    }

    @Override
    public void onPinPositionChanged(MapPoint point) {
    }

    @Override
    public void onMapInteraction() {
    }

    @Override
    public void onGeocodingStarted() {
        mainMenuView.setBottomMenuLoading(true);
    }

    @Override
    public void onGeocodingFinished() {
        mainMenuView.setBottomMenuLoading(false);
    }

    @Override
    public void onPreScreenCrewsShown() {
    }

    /**
     * The bottom menu's events. A separate object, since some of its names are also Activity
     * methods (onStop, onSearchRequested).
     */
    private final class MenuListener implements MainMenuView.MainMenuListener {

        @Override
        public void onOrderRequested() {
            requestOrder();
        }

        @Override
        public void onPreOrderRequested() {
            requestOrder();
        }

        @Override
        public void onLocationRequested() {
            requestCurrentLocation(location -> {
                if (mapView != null) {
                    mapView.moveCameraToPosition(new MapPoint(location), true);
                }
            }, true);
        }

        @Override
        public void onDisplayingTypeChanged(MapMode mode) {
            if (mapView != null) {
                mapView.setMarkersDisplayingType(mode);
            }
        }

        @Override
        public void onMenuHeightChanged(int height) {
            if (mapView != null) {
                mapView.setBottomPadding(height);
            }
        }

        /**
         * The map pin places the address being chosen.
         */
        @Override
        public void onAddressKindSelected(AddressKind kind, String value) {
            if (mapView != null) {
                mapView.setAddressTypeToSelectByMoving(kind);
            }
        }

        /**
         * The drawer opens from the logo only while the main screen is shown.
         */
        @Override
        public void onMainScreenChanged(boolean isMainScreen) {
            menuEnabled = isMainScreen;
            OrderManager.getInstance().setPreliminaryVisible(isMainScreen);
        }

        /**
         * A picked address changed the route: it is priced again.
         */
        @Override
        public void onRouteReady(City city) {
            calculatePreliminaryCost();
        }

        @Override
        public void onMenuOpened() {
            lockDrawerMenu();
        }

        @Override
        public void onMenuClosed() {
            unlockDrawerMenu();
        }

        @Override
        public void onMainMenuClosed() {
            unlockDrawerMenu();
        }

        @Override
        public void onCallRequested() {
            callCompany();
        }

        @Override
        public void onHelpRequested() {
            callCompany();
        }

        @Override
        public void onCloseRequested() {
            MainActivity.this.finish();
        }

        @Override
        public void onBackRequested() {
            MainActivity.this.onBackPressed();
        }

        @Override
        public void onBackPressed2() {
            MainActivity.this.onBackPressed();
        }

        @Override
        public void animateFromViews(View fromView, View toView, View targetView, View[] views, int offset,
                                     AnimationCallbacks.AnimationCallback callback) {
        }

        @Override
        public void animateToViews(View fromView, View toView, View targetView, View[] views, int fromOffset, int toOffset,
                                   AnimationCallbacks.AnimationCallback callback) {
        }

        @Override
        public void onSearchRequested() {
        }

        @Override
        public void onScreenStateChanged(ScreenState state) {
        }

        @Override
        public void onPanelExpanded() {
        }

        @Override
        public void onPaymentRequested() {
        }

        @Override
        public void onBonusRequested() {
        }

        @Override
        public void onAddressConfirmed2() {
        }

        @Override
        public void onCrewTypesShown() {
        }

        @Override
        public void onEntranceRequested() {
        }

        @Override
        public void onCommentRequested() {
        }

        @Override
        public void onTrackListRequested() {
            OrdersActivity.launch(MainActivity.this);
        }

        @Override
        public void onFinish() {
        }

        @Override
        public void onPhoneRequested() {
        }

        @Override
        public void onMenuDetached(MainMenuView2 menuView) {
        }

        @Override
        public void onRequirementsRequested() {
        }

        @Override
        public void onCrewInfoRequested() {
        }

        @Override
        public void onPromoCodeRequested() {
        }

        /** The menu is back on the main screen, maybe with a changed route: it is priced again. */
        @Override
        public void onBackToMain() {
            calculatePreliminaryCost();
        }

        @Override
        public void onSettingsRequested() {
        }

        @Override
        public void onCancelRequested() {
        }

        @Override
        public void onMenuAttached(MainMenuView2 menuView) {
        }

        @Override
        public void onAdditionalGroupHidden() {
        }

        @Override
        public void onAdditionalGroupShown() {
        }

        @Override
        public void onAddressConfirmed() {
        }

        @Override
        public void onAddressSelectionClosed() {
        }

        @Override
        public void onArrivalSelectionShown() {
        }

        @Override
        public void onArrivalSuggested() {
        }

        @Override
        public void onCancelled() {
        }

        @Override
        public void onCrewTypeUpdated() {
        }

        @Override
        public void onCrewTypesReset() {
        }

        /**
         * A detail screen closed: the menu shows its main screen again.
         */
        @Override
        public void onDataLoaded() {
            mainMenuView.resetMenu();
        }

        @Override
        public void onDepartureSuggested() {
        }

        @Override
        public void onDetailsBack() {
        }

        @Override
        public void onDismiss() {
        }

        @Override
        public void onMenuDragStarted() {
        }

        @Override
        public void onOrderRestored() {
        }

        @Override
        public void onReset() {
        }

        @Override
        public void onStop() {
        }
    }
}
