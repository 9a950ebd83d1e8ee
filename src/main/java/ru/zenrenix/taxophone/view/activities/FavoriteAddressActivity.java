/*
 * Shows the user's saved favorite addresses and lets them add, edit or delete one, switching
 * between a LIST mode (the recycler) and a NEW mode (a name field, an address editor and a map
 * tab). The mode lives in displayType, updateModeUi redraws the screen for it, and the add button
 * either enters NEW mode or saves. The address being edited is SavedAddressesProvider's selected
 * address, set by list taps and editor callbacks and cleared by clearEditing. Saves and deletes
 * run through the provider on the io scheduler, then reload the list, push favorites to the client
 * profile and rebuild launcher shortcuts; every Rx subscription goes into one CompositeDisposable
 * that onDestroy disposes.
 */
package ru.zenrenix.taxophone.view.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.location.Location;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.AutoTransition;
import androidx.transition.ChangeBounds;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import address.Address2;
import analytics.Analytics;
import cities.City;
import app.clientinfo.ClientInfoRepository;
import search.AddressService;
import history.HistoryAddress;
import location.LocationManager;
import logging.ErrorLogger;
import app.map.FavoriteAddressMapSetup;
import addresslist.AddressKind;
import topbar.BarBackgroundType;
import geo.MapPoint;
import geo.MapObjectDescriptor;
import app.order.OrderManager;
import app.sybera.SybeRaManager;
import region.RegionProvider;
import screens.Screens;
import app.sync.DataSyncManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.activities.base.BaseCityActivity;
import ru.zenrenix.taxophone.view.view.ColoredTabLayout;
import ru.zenrenix.taxophone.view.view.PinView;
import ru.zenrenix.taxophone.view.view.main_menu.NonSelectionCustomEditText;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;
import ru.zenrenix.taxophone.view.view.main_menu.AddressSuggestionsView;
import ru.zenrenix.taxophone.view.view.map.maps.GoogleMapView;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase;
import ru.zenrenix.taxophone.view.adapters.FavoriteAddresseeAdapter;

public class FavoriteAddressActivity extends BaseCityActivity implements FavoriteAddresseeAdapter.FavoriteClickListener,
        TabLayout.OnTabSelectedListener, MapViewBase.MapListener, MapViewTouchableLayer.MapTouchListener, AddressSuggestionsView.FavoriteListener {

    /**
     * Shared by every list, tab and mode switch: beginDelayedTransition animates the bounds
     * changes caused by the visibility edits that follow it, over 250 ms.
     */
    private static final Transition listTransition = new ChangeBounds().setDuration(250L);

    /**
     * Used only around error-text changes, so the error line fades and the layout around it shifts
     * together.
     */
    private static final Transition newTransition = new AutoTransition().setDuration(250L);

    /**
     * Holds the load, save, delete, sync, map-delay and entrance subscriptions so onDestroy can
     * stop all of them at once.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    private ConstraintLayout rootLayout;
    private TopBarView topBar;
    private ColoredTabLayout tabLayout;
    private TextView emptyText;
    private RecyclerView addressesRecycler;
    private NonSelectionCustomEditText nameEdit;
    private TextView errorText;
    private MapViewBase mapView;
    private PinView mapPin;
    private Button addButton;
    private Group addNewTitleGroup;
    private AddressSuggestionsView addressesView;

    /**
     * Null until the first non-empty load; the adapter is given this same reference, and
     * removeAddress edits it in place.
     */
    private List<HistoryAddress> savedAddresses;
    /**
     * Remote id of the address last reported by onFavoriteSaved; saveEditedFavorite passes it to
     * updateFavorite.
     */
    private Integer addressId;
    /**
     * Null while adding a new favorite; set to the tapped favorite by editAddress or replaced by
     * onFavoriteSaved, and nulled by clearEditing and resetToList.
     */
    private HistoryAddress editedAddress;
    /**
     * Becomes true on any edit, save or delete and is reported back through setResultChanged.
     */
    private boolean changed;

    /**
     * Latest entrance and name seen in NEW mode; both must be non-empty to enable saving when an
     * entrance is required.
     */
    private String typedEntrance;
    private String typedName;
    @NonNull private DisplayType displayType = DisplayType.LIST;

    /**
     * Handler and pendingRunnable are set and cleared together, so a non-null pair means a delayed
     * pin-address reveal is still queued.
     */
    private Handler handler;
    private Runnable pendingRunnable;

    private FavoriteAddresseeAdapter addressesAdapter;

    public static void start(@NonNull Context context) {
        Intent intent = new Intent(context, FavoriteAddressActivity.class);
        context.startActivity(intent);
    }

    /**
     * The context is cast to AppCompatActivity, so it must be one or the cast throws; the caller
     * gets request code 457 back in onActivityResult.
     */
    public static void startForResult(@NonNull Context context) {
        Intent intent = new Intent(context, FavoriteAddressActivity.class);
        ((AppCompatActivity) context).startActivityForResult(intent, 457);
    }

    /**
     * Passes NEW's ordinal, 1, which readIntent turns back into NEW through
     * DisplayType.fromOrdinal, so the screen opens straight into the add form.
     */
    public static void startInNewMode(@NonNull Context context) {
        Intent intent = new Intent(context, FavoriteAddressActivity.class);
        intent.putExtra("display_type", DisplayType.NEW.ordinal());
        context.startActivity(intent);
    }

    /**
     * Always reports RESULT_OK; the caller reads the "change" boolean to learn whether anything
     * was added, edited or removed.
     */
    public void setResultChanged() {
        Intent intent = new Intent();
        intent.putExtra("change", changed);
        setResult(Activity.RESULT_OK, intent);
    }

    /**
     * Highlights the tab, applies its mode by tag ("manual" or "map"), then logs the choice.
     */
    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        tabLayout.setTabHighlighted(tab, true);
        onTabSelected(tab.getTag());
        trackTab(tab);
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        tabLayout.setTabHighlighted(tab, false);
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {}

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // readIntent must run before setupList, because setupList switches to the add form when
        // displayType is already NEW; bindViews must run before everything that touches views,
        // including observeEntrance, which needs addressesView.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorite_addressees);

        readIntent();
        bindViews();
        setupTopBar();
        setupNameWatcher();
        setupTabs();
        resetPin();
        // The spinner stays up until onAddressesLoaded hides it, whether the load succeeds or
        // fails.
        setLoading(true);
        setupAddButton();
        setupFavoriteIcon();
        setupMap();
        setupTouchLayer();
        setupList();

        loadAddresses();

        trackOpenFavorites();

        observeEntrance();
    }

    @Override
    public void onDestroy() {
        // Disposing first stops pending callbacks from touching views or the map after they are
        // released below.
        if (!disposables.isDisposed()) {
            disposables.dispose();
        }

        if (addressesView != null) {
            addressesView.releaseSubscriptions();
        }

        if (mapView != null) {
            mapView.releaseResources();
            mapView.setListener(null);
            // Nulling mapView makes the map checks in onPause and the other handlers skip any late
            // callback.
            mapView = null;
        }

        showErrorText(null);

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Drops a queued pin reveal so it can't run while the screen is paused; onTouchForwarded
        // queues a fresh one on the next finger lift.
        if (handler != null && pendingRunnable != null) {
            handler.removeCallbacks(pendingRunnable);
            handler = null;
            pendingRunnable = null;
        }

        // Geocoding is cancelled here and resumed in onResume under the same condition, so it runs
        // only while the add form's map tab is visible.
        if (mapView != null && this.displayType == DisplayType.NEW && isMapTabSelected()) {
            mapView.cancelGeocoding();
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mapView != null && this.displayType == DisplayType.NEW && isMapTabSelected()) {
            mapView.subscribeToGeocoding();
        }

        trackScreen();
    }

    /**
     * Left empty: pin moves need no action here, as the resolved address arrives through
     * onAddressUpdated.
     */
    @Override
    public void onPinPositionChanged(MapPoint position) {

    }

    @Override
    public void onAddressUpdated() {
        // Ignored in LIST mode. On the map tab a hidden pin address is revealed and then
        // refreshed; a pin already showing it is refreshed after 250 ms. The suggestions view is
        // refreshed and its spinner, started in onGeocodingStarted, is hidden.
        if (this.displayType == DisplayType.NEW) {
            if (mapPin != null) {
                if (isMapTabSelected()) {
                    if (mapPin.isAddressHidden()) {
                        mapPin.showAddress(() -> mapPin.refresh());
                    } else {
                        new Handler().postDelayed(() -> {
                            mapPin.refresh();
                        }, 250);
                    }
                }
            }

            if (addressesView != null) {
                addressesView.refreshView();
                addressesView.setProgressBarVisibility(false);
            }
        }
    }

    @Override
    public void onGeocodingStarted() {
        // Shows the suggestions spinner while the map resolves an address; onAddressUpdated hides
        // it again.
        if (this.displayType == DisplayType.NEW) {
            if (addressesView != null) {
                addressesView.setProgressBarVisibility(true);
            }
        }
    }

    @Override
    public void onGeocodingFinished() {

    }

    @Override
    public void onAddressChanged() {

    }

    @Override
    public void onTap(MotionEvent e) {

    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public void onMarkerSelected(MapObjectDescriptor mapItemDescriptor) {

    }

    @Override
    public void onPreliminaryInfo(City city) {

    }

    @Override
    public void onMapInteraction() {

    }

    /**
     * Reveals the pin's address label, if hidden, and refreshes it once the reveal has run.
     */
    @Override
    public void onPreScreenCrewsShown() {
        if (mapPin.isAddressHidden()) {
            mapPin.showAddress(() -> {
                mapPin.refresh();
            });
        }
    }

    @Override
    public void onTouchForwarded(MotionEvent e) {
        // On finger down, any queued reveal is cancelled, the pin label hides and the map is
        // allowed to geocode its new camera position; marking the touch time is done on the map
        // view.
        if (mapPin != null && e.getAction() == MotionEvent.ACTION_DOWN) {
            if (handler != null && pendingRunnable != null) {
                handler.removeCallbacks(pendingRunnable);
                handler = null;
                pendingRunnable = null;
            }

            if (!mapPin.isAddressHidden()) {
                mapPin.hideAddress(true);
            }

            if (mapView != null) {
                mapView.setCanGeocodeFromMapPosition(true);
                mapView.markTouchTime();
            }
        } else if (mapPin != null && e.getAction() == MotionEvent.ACTION_UP) {
            // On finger up, the reveal runs after 250 ms unless another touch cancels it first;
            // moves and other actions only pass through to the map.
            handler = new Handler();
            // Shows the pin address once the finger has been lifted for a short while
            pendingRunnable = () -> {
                // If the label is hidden, it is revealed only when geocoding is running or an
                // address is selected; after the reveal, a selected address with no geocoding just
                // refreshes, no geocoding and no address does nothing, and geocoding in progress
                // shows the progress state.
                if (mapPin.isAddressHidden()) {
                    if (AddressService.getInstance().isGeocodingInProgress()
                            || SavedAddressesProvider.getInstance().getSelectedAddress() != null) {
                        mapPin.showAddress(() -> {
                            if (SavedAddressesProvider.getInstance().getSelectedAddress() != null
                                    && !AddressService.getInstance().isGeocodingInProgress()) {
                                mapPin.refresh();
                                return;
                            } else if (!AddressService.getInstance().isGeocodingInProgress()) {
                                return;
                            }
                            mapPin.showAddressProgress();
                        });
                    }
                } else {
                    mapPin.showAddressProgress();
                }
            };
            handler.postDelayed(pendingRunnable, 250);
        }

        // Every forwarded event, whatever its action, reaches the map container so panning and
        // zooming still work under the touch layer.
        findViewById(R.id.map_container).dispatchTouchEvent(e);
    }

    @Override
    public void onBackPressed() {
        // In NEW mode back leaves the add form and returns to the list instead of closing the
        // screen.
        if (this.displayType == DisplayType.NEW) {
            clearEditing();

            this.displayType = DisplayType.LIST;
            updateModeUi();
        } else {
            // Closing from the list first lets the suggestions view apply its selection, and sets
            // the result only if the screen was started for a result, when getCallingActivity is
            // non-null.
            if (addressesView != null) {
                addressesView.applySelection();
            }

            if (getCallingActivity() != null) {
                setResultChanged();
            }

            super.onBackPressed();
        }
    }

    @Override
    public void onFavoriteClick(HistoryAddress favoriteAddressee, int position) {
        // Removal runs on the io scheduler; the row is dropped only on success, by its adapter
        // position, and a failure shows the delete error instead.
        Disposable subscription = SavedAddressesProvider.getInstance().removeFavorite(favoriteAddressee)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> deleteAddress(position),
                        throwable -> showDeleteError(throwable));
        disposables.add(subscription);
        // Set straight away, without waiting for the removal result.
        changed = true;
    }

    @Override
    public void onFavoriteSaved(Address2 address) {
        // Wraps the editor's address, makes it the selected address and keeps its remote id for
        // updateFavorite.
        HistoryAddress saved = new HistoryAddress(address);
        SavedAddressesProvider.getInstance().setSelectedAddress(address);
        addressId = address.getRemoteId();
        // When editing a favorite that already has a remote id, that id and its entrance carry
        // over to the new wrapper so the save updates the same record.
        if (editedAddress != null) {
            if (editedAddress.getRemoteId() != null) {
                saved.setRemoteId(editedAddress.getRemoteId());
                saved.setEntrance(editedAddress.getEntrance());
            }
        }
        editedAddress = saved;
        // A chosen address clears any shown error and enables saving.
        addButton.setEnabled(true);
        showErrorText(null);
    }

    @Override
    public void onFavoriteCleared() {
        // Clearing the selection and reloading the suggestions view resets the editor to empty.
        SavedAddressesProvider.getInstance().setSelectedAddress(null);
        if (addressesView != null) {
            addressesView.reload();
        }
    }

    /**
     * Tab index and code line up: 0 is "manual", 1 is "map"; isMapTabSelected and
     * updateTabTypeface rely on these positions. The tabs stay hidden until showAddMode reveals
     * them.
     */
    private void setupTabs() {
        tabLayout.setVisibility(View.GONE);

        String[] tabTitles = new String[] {
            getResources().getString(R.string.addresses_tabs_title_search),
                    getResources().getString(R.string.select_address_from_map_label)
        };

        String[] tabCodes = new String[] { "manual", "map" };
        Drawable[] tabIcons = new Drawable[] {
                ContextCompat.getDrawable(this, R.drawable.ic_history),
                ContextCompat.getDrawable(this, R.drawable.ic_nearest)
        };
        tabLayout.initTabs(tabTitles, tabCodes, tabIcons);
        tabLayout.addOnTabSelectedListener(this);

        selectTab(tabLayout.getTabAt(0));
        updateTabTypeface(0);
    }

    /**
     * Puts the pin in its hidden starting state; showMapSelection makes it visible when the map
     * tab opens.
     */
    private void resetPin() {
        if (mapPin != null) {
            mapPin.setVisibility(View.GONE);
            mapPin.hideAddressWithAnimation(false, null);
            mapPin.setPoint(3);
            mapPin.setShowPencil(false);
        }
    }

    private void bindViews() {
        rootLayout = findViewById(R.id.root);
        topBar = findViewById(R.id.favor_addr_top_bar_view);
        tabLayout = findViewById(R.id.new_favor_addr_tab_layout);

        emptyText = findViewById(R.id.addresses_empty);
        addNewTitleGroup = findViewById(R.id.add_new_favorite_title_group);

        addressesRecycler = findViewById(R.id.favor_addr_recycler);
        nameEdit = findViewById(R.id.favorite_name);
        errorText = findViewById(R.id.favorite_error);

        mapPin = findViewById(R.id.position_pin);
        addButton = findViewById(R.id.add_new_favor_addr);

        // The suggestions view is built here, not in a setup step of onCreate, so that
        // observeEntrance and the mode methods can use it.
        setupAddressesView();
    }

    private void setupNameWatcher() {
        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Typing is ignored outside NEW mode, where nameEdit is not part of the form.
                if (displayType != DisplayType.NEW) {
                    return;
                }

                typedName = s.toString();

                // With an entrance required, both fields must be filled: name "Home" with an empty
                // entrance keeps the button disabled and shows the entrance warning, while name
                // "Home" with entrance "2" enables it and clears the error.
                if (OrderManager.getInstance().isEntranceRequired()) {
                    addButton.setEnabled(!TextUtils.isEmpty(typedEntrance) && !TextUtils.isEmpty(typedName));
                    if (!TextUtils.isEmpty(typedName)) {
                        if (TextUtils.isEmpty(typedEntrance)) {
                            showEntranceWarning();
                        } else {
                            showErrorText(null);
                        }
                    }
                } else {
                    // Without the entrance rule a non-empty name enables saving; an emptied name
                    // disables it but leaves any shown error in place.
                    addButton.setEnabled(!TextUtils.isEmpty(typedName));
                    if (!TextUtils.isEmpty(typedName)) {
                        showErrorText(null);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void setupAddButton() {
        addButton.setText(R.string.favorite_addr_activity_add_new_addr);
        addButton.setOnClickListener(this::onAddClicked);
    }

    private void setupFavoriteIcon() {
        ImageView favoriteIcon = findViewById(R.id.favorite_icon);
        // The star is tinted with the disabled-marker color; the title group holding it stays
        // hidden until the add form is shown.
        favoriteIcon.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.icon_favorites,
                R.color.disabled_marker_color));
        addNewTitleGroup.setVisibility(View.GONE);
        nameEdit.setHint(R.string.favorite_addr_activity_new_addr_title);
    }

    private void setupTouchLayer() {
        MapViewTouchableLayer touchableLayer = findViewById(R.id.map_touchable_layer);
        touchableLayer.setListener(this);
        // The touch layer sits over the map and sends events to onTouchForwarded, which passes
        // them on to the map container.
        touchableLayer.setMapUserInteractionEnabled(true);
    }

    private void setupList() {
        addressesAdapter = new FavoriteAddresseeAdapter();
        addressesAdapter.setListener(this);
        // A row click opens that favorite for editing, while the favorite-icon click reaches
        // onFavoriteClick and deletes it.
        addressesAdapter.setOnItemClickListener(this::editAddress);
        addressesRecycler.setAdapter(addressesAdapter);
        addressesRecycler.setLayoutManager(new LinearLayoutManager(this));

        if (this.displayType == DisplayType.NEW) {
            updateModeUi();
        }
    }

    private void setupMap() {
        findViewById(R.id.map_container).setVisibility(View.GONE);

        // initMap can return null; then the map container stays hidden and every map call below
        // and elsewhere is skipped.
        this.mapView = new FavoriteAddressMapSetup().initMap(this, this);
        if (mapView != null) {
            showContent(R.id.map_container, mapView);
            // Centers the map on the last fix without animation.
            mapView.moveCameraToPosition(getLastPosition(), false);
            mapView.setFavoriteAddressEditListener(this);
        }
    }

    /**
     * The last known fix as a map point; null before any fix.
     */
    private MapPoint getLastPosition() {
        Location location = LocationManager.getInstance().getLastLocation();
        return location != null ? new MapPoint(location) : null;
    }

    private void setupAddressesView() {
        // The suggestions view edits a departure-kind address in its new-favorite display; it is
        // editable only when OrderManager reports an advanced order.
        addressesView = new AddressSuggestionsView(this);
        addressesView.setSelectionType(AddressKind.DEPARTURE);
        addressesView.setDisplayType(AddressSuggestionsView.DisplayType.NEW_FAVORITE);
        addressesView.setFavoriteAddressEditListener(this);
        addressesView.setEditable(OrderManager.getInstance().isAdvancedOrder());
        showContent(R.id.addresses_container, addressesView);
    }

    private void setupTopBar() {
        topBar.setShouldShowTitle(true);
        topBar.setBackButtonVisibility(true, false);
        topBar.setBackgroundType(BarBackgroundType.WHITE);
        topBar.setBackBackgroundType(BarBackgroundType.WHITE);
        topBar.setTitleLargeStyle();
        // refresh runs once after the style setters and again after the title is set so both
        // changes are drawn.
        topBar.refresh();
        topBar.setClickListener(this::onBackClicked);
        topBar.setTitle(getString(R.string.menu_item_favorite_addresses));
        topBar.setTitleSingleLine();
        topBar.refresh();
    }

    private void observeEntrance() {
        // Each entrance edit in the suggestions view reaches onEntranceChanged on the main thread;
        // errors are only logged.
        Disposable subscription = addressesView.getEntranceChangeObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onEntranceChanged, ErrorLogger.getInstance()::logError);
        disposables.add(subscription);
    }

    private void readIntent() {
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        Bundle args = intent.getExtras();
        if (args == null) {
            return;
        }

        // Read with args.get and cast to Integer, so the extra must hold an int; fromOrdinal maps
        // 1 to NEW and any other value to LIST.
        Object displayType = args.get("display_type");
        if (displayType != null) {
            this.displayType = DisplayType.fromOrdinal((Integer)displayType);
        }
    }

    private void loadAddresses() {
        // Fetched on the io scheduler; called again after each save so the list shows the new
        // data.
        Disposable subscription = SavedAddressesProvider.getInstance().getFavorites()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onAddressesLoaded, this::onLoadError);
        disposables.add(subscription);
    }

    private void onAddressesLoaded(List<HistoryAddress> addresses) {
        setLoading(false);

        // A null or empty result keeps the previous savedAddresses and adapter data and only shows
        // the empty message.
        if (addresses == null || addresses.isEmpty()) {
            showEmptyList();
        } else {
            savedAddresses = addresses;
            addressesAdapter.setFavorites(savedAddresses);
            addressesAdapter.notifyDataSetChanged();
        }
    }

    /**
     * A failed load is logged and then handled like an empty one, so the spinner still stops.
     */
    private void onLoadError(Throwable e) throws Exception {
        ErrorLogger.getInstance().logError(e);
        onAddressesLoaded(null);
    }

    private void showEmptyList() {
        // The empty message is shown only in LIST mode so it doesn't appear over the add form.
        if (this.displayType == DisplayType.LIST) {
            emptyText.setVisibility(View.VISIBLE);
            emptyText.setText(R.string.favorite_addr_activity_empty_list_msg);
        }
    }

    private void setLoading(boolean loading) {
        ProgressBar loadProgress = findViewById(R.id.load_progress);
        loadProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
        // The accent tint is applied on every call, whether the spinner is being shown or hidden.
        loadProgress.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.accent), PorterDuff.Mode.SRC_IN);
    }

    private void onTabSelected(Object position) {
        // Tabs with no tag are ignored.
        if (position == null) {
            return;
        }

        TransitionManager.beginDelayedTransition(rootLayout, listTransition);

        String code = position.toString();

        // Every code other than "map" opens the manual tab
        switch (code) {
            case "manual":
            default:
                showManualMode();
                updateTabTypeface(0);
                break;
            case "map":
                // The map tab clears any error and enables the button, because the address is
                // taken from the pin rather than typed.
                showMapSelection();
                showErrorText(null);
                updateTabTypeface(1);
                addButton.setEnabled(true);
                break;
        }
    }

    private void updateTabTypeface(int selected) {
        // Walks the TabLayout's internal views: its first child holds one ViewGroup per tab, and
        // every TextView inside the tab at index selected turns bold while all others go normal.
        // For example, selected 1 makes the "map" title bold and the "manual" title normal.
        ViewGroup favouriteTypes = (ViewGroup) tabLayout.getChildAt(0);
        for (int i = 0, length = favouriteTypes.getChildCount(); i < length; i++) {
            ViewGroup typeView = (ViewGroup) favouriteTypes.getChildAt(i);
            for (int j = 0, typeLength = typeView.getChildCount(); j < typeLength; j++) {
                View typeChild = typeView.getChildAt(j);
                if (typeChild instanceof TextView) {
                    ((TextView) typeChild).setTypeface(null, i == selected ? Typeface.BOLD : Typeface.NORMAL);
                }
            }
        }
    }

    private void showErrorText(String error) {
        TransitionManager.beginDelayedTransition(rootLayout, newTransition);
        // Null clears the message and hides the view as INVISIBLE, keeping its space; any message
        // also disables saving until cleared.
        if (error == null) {
            errorText.setText(null);
            errorText.setVisibility(View.INVISIBLE);
        } else {
            errorText.setVisibility(View.VISIBLE);
            errorText.setText(error);

            addButton.setEnabled(false);
        }
    }

    /**
     * Same as showErrorText for a string resource; it always disables the button.
     */
    private void showErrorRes(int resId) {
        TransitionManager.beginDelayedTransition(rootLayout, newTransition);
        errorText.setVisibility(View.VISIBLE);
        errorText.setText(resId);

        addButton.setEnabled(false);
    }

    private void updateModeUi() {
        switch (displayType) {
            case LIST:
                // LIST mode hides the keyboard and pin, recenters the map on the last fix and
                // leaves the editor expanded for the next add.
                hideKeyboard(nameEdit);
                showListState();
                if (mapPin != null) {
                    if (!mapPin.isAddressHidden()) {
                        mapPin.hideAddress(false);
                    }

                    mapPin.setVisibility(View.GONE);
                }

                if (mapView != null) {
                    mapView.moveCameraToPosition(getLastPosition(), false);
                }

                showErrorText(null);
                if (addressesView != null) {
                    addressesView.expandEditor();
                }

                break;
            case NEW:
                // NEW mode always starts on the manual tab.
                selectTab(tabLayout.getTabAt(0));
                showAddMode();
                showErrorText(null);
                break;
        }
        // Runs after either branch, so the button starts enabled and the text watchers decide its
        // state from then on.
        addButton.setEnabled(true);
        topBar.refresh();
    }

    private void showListState() {
        TransitionManager.beginDelayedTransition(rootLayout, listTransition);
        addressesRecycler.setVisibility(View.VISIBLE);
        tabLayout.setVisibility(View.GONE);
        addNewTitleGroup.setVisibility(View.GONE);
        addressesView.setViewExpanded(true);

        findViewById(R.id.map_container).setVisibility(View.GONE);

        topBar.setTitle(getString(R.string.menu_item_favorite_addresses));
        addButton.setText(R.string.favorite_addr_activity_add_new_addr);
    }

    private void showAddMode() {
        TransitionManager.beginDelayedTransition(rootLayout, listTransition);

        // The button and title tell adding apart from updating by whether editedAddress is set.
        if (editedAddress == null) {
            addButton.setText(R.string.favorite_addr_activity_new_addr_add);
            topBar.setTitle(getString(R.string.favorite_addr_activity_add_new_addr));
        } else {
            addButton.setText(R.string.deprecated_version_dialog_negative_btn);
            topBar.setTitle(getString(R.string.favorite_addr_activity_update_addr));
        }

        tabLayout.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.GONE);
        addressesRecycler.setVisibility(View.GONE);
        addressesView.refreshView();
        addressesView.setViewExpanded(true);
        addNewTitleGroup.setVisibility(View.VISIBLE);

        // The name field is filled from the edited favorite only when an address is also selected.
        if (SavedAddressesProvider.getInstance().getSelectedAddress() != null) {
            if (editedAddress != null) {
                nameEdit.setText(editedAddress.getName());
            }
        }

        // This compares against getFavoritesMaxCount, while isLimitReached uses getFavoritesLimit.
        // The logged exception's message is chosen so errorMessageRes maps it to the limit-reached
        // text.
        if (savedAddresses != null && savedAddresses.size() >= SavedAddressesProvider.getInstance().getFavoritesMaxCount()) {
            Exception e = new Exception("Favorites list limit reached");
            ErrorLogger.getInstance().logError(e);
            showErrorRes(errorMessageRes(e));
        }
    }

    /**
     * True once the saved count reaches the limit; for example a limit of 10 with 10 saved returns
     * true and the save is refused.
     */
    private boolean isLimitReached() {
        return savedAddresses != null && savedAddresses.size() >= SavedAddressesProvider.getInstance().getFavoritesLimit();
    }

    private void showMapSelection() {
        hideKeyboard(nameEdit);
        addNewTitleGroup.setVisibility(View.GONE);

        if (mapPin != null) {
            mapPin.hideAddress(false);
            mapPin.setVisibility(View.VISIBLE);
        }

        findViewById(R.id.map_container).setVisibility(View.VISIBLE);

        if (mapView != null) {
            // Geocoding starts as soon as the map is shown; showManualMode turns off geocoding
            // from the map position again.
            mapView.subscribeToGeocoding();
            final Address2 current = SavedAddressesProvider.getInstance().getSelectedAddress();
            Disposable subscription;
            // With a selected address, after 300 ms the camera animates to it and its label shows,
            // then after another 300 ms it animates there again. The second observeOn is needed
            // because delay emits on a scheduler other than the main thread.
            if (current != null) {
                final MapPoint position = new MapPoint(current.getLatitude(),
                        current.getLongitude());
                subscription = Completable.timer(300, TimeUnit.MILLISECONDS)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnComplete(() -> onMapLocationLoaded(position))
                    .delay(300, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(() -> onMapLocationSet(position), ErrorLogger.getInstance()::logError);
            } else {
                // With nothing selected the camera moves to the last fix only for a GoogleMapView;
                // for other map types the method returns before any subscription is added.
                if (!(mapView instanceof GoogleMapView)) {
                    return;
                }
                final MapPoint position = getLastPosition();
                subscription = Completable.timer(100, TimeUnit.MILLISECONDS)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(() -> onMapLocationShown(position), ErrorLogger.getInstance()::logError);
            }
            disposables.add(subscription);
        }
    }

    private void onMapLocationShown(MapPoint position) throws Exception {
        mapView.moveCameraToPosition(position, false);
    }

    private void onMapLocationSet(MapPoint position) throws Exception {
        mapView.moveCameraToPosition(position, true);
    }

    private void onMapLocationLoaded(MapPoint position) throws Exception {
        mapView.moveCameraToPosition(position, true);
        if (mapPin != null && mapPin.isAddressHidden()) {
            mapPin.showAddress(() -> mapPin.refresh());
        }
    }

    private void showManualMode() {
        if (mapView != null) {
            // Stops the map from geocoding its camera position while the address is typed, so the
            // map can't replace it.
            mapView.setCanGeocodeFromMapPosition(false);
        }

        addNewTitleGroup.setVisibility(View.VISIBLE);

        findViewById(R.id.map_container).setVisibility(View.GONE);

        if (mapPin != null) {
            // The pin is hidden only after its label has hidden, in the callback.
            mapPin.hideAddressWithAnimation(false, () -> mapPin.setVisibility(View.GONE));
        }

        if (addressesView != null) {
            addressesView.refreshView();
        }
    }

    private void showEmptyNameError() {
        selectTab(tabLayout.getTabAt(0));
        // Focus is posted so it runs after the tab switch and layout, and the keyboard opens only
        // because selectTab has already left the map tab.
        nameEdit.post(this::focusName);
        showKeyboardIfNeeded();
        showErrorRes(R.string.favorite_addr_activity_empty_name_error_msg);
    }

    private void showEntranceWarning() {
        // The warning belongs to the add form only; in LIST mode it is skipped.
        if (this.displayType != DisplayType.NEW) {
            return;
        }

        showErrorText(getString(R.string.entrance_required_warning,
            getString(R.string.address_editable_entrance)));
    }

    private void focusName() {
        nameEdit.requestFocus();
    }

    private void showKeyboardIfNeeded() {
        // The keyboard opens only on the manual tab of the add form.
        if (!isMapTabSelected() && displayType != DisplayType.LIST) {
            super.showKeyboard(nameEdit);
        }
    }

    private boolean isMapTabSelected() {
        // Index 1 is the "map" tab set up in setupTabs.
        return tabLayout != null && tabLayout.getSelectedTabPosition() == 1;
    }

    private void onBackClicked(View view) {
        onBackPressed();
    }

    private void onAddClicked(View view) {
        // The same button opens the add form in LIST mode and saves in NEW mode.
        if (this.displayType == DisplayType.LIST) {
            this.displayType = DisplayType.NEW;
            updateModeUi();
            trackAdd();
        } else if (this.displayType == DisplayType.NEW) {
            onSaveClicked();
        }
    }

    private void onSaveClicked() {
        // Checks run in order: empty name, missing required entrance, no selected address, then
        // the favorites limit; the first failure shows its error and stops.
        if (TextUtils.isEmpty(nameEdit.getText())) {
            showEmptyNameError();
            return;
        }

        // A missing entrance sends the user back to the manual tab with focus on the entrance
        // field of the suggestions view.
        if (isCurrentAddressIncomplete()) {
            if (tabLayout.getSelectedTabPosition() != 0) {
                selectTab(tabLayout.getTabAt(0));
            }

            showEntranceWarning();
            if (addressesView != null) {
                addressesView.markEntranceFocus();
                addressesView.refreshView();
                showKeyboardIfNeeded();
            }
            return;
        }

        Address2 current = SavedAddressesProvider.getInstance().getSelectedAddress();
        if (current == null) {
            showNoAddressError();
            return;
        }

        // An edited favorite with a remote id is updated, checking the limit only when it has no
        // name; anything else is added as new after the limit check.
        if (editedAddress != null && editedAddress.getRemoteId() != null) {
            if (editedAddress != null && editedAddress.getName() == null) {
                if (isLimitReached()) {
                    showLimitReached();
                    return;
                }
            }
            // The spinner stays until resetToList or onSaveError handles the result.
            setLoading(true);
            saveEditedFavorite(current);
        } else {
            if (isLimitReached()) {
                showLimitReached();
                return;
            }
            setLoading(true);
            saveNewFavorite(current);
        }
    }

    private void saveEditedFavorite(Address2 address) {
        // Starts from the selected address, keeps the edited favorite's remote id and name, then
        // replaces the name with the trimmed field text, so "  Home " is stored as "Home".
        HistoryAddress favorite = new HistoryAddress(address);

        favorite.setRemoteId(editedAddress.getRemoteId());
        favorite.setName(editedAddress.getName());

        if (nameEdit.getText() != null) {
            favorite.setName(nameEdit.getText().toString().trim());
        }

        // Updated by addressId; on success resetToList returns to the list and reloads it.
        Disposable subscription = SavedAddressesProvider.getInstance().updateFavorite(favorite, addressId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::resetToList, this::onSaveError);
        disposables.add(subscription);
        changed = true;
    }

    private void saveNewFavorite(Address2 address) {
        HistoryAddress favorite = new HistoryAddress(address);

        // The new favorite gets the trimmed name from the field; onSaved handles success.
        if (nameEdit.getText() != null) {
            favorite.setName(nameEdit.getText().toString().trim());
        }

        Disposable subscription = SavedAddressesProvider.getInstance().addFavorite(favorite)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onSaved, this::onSaveError);
        disposables.add(subscription);
        changed = true;
    }

    private boolean isCurrentAddressIncomplete() {
        Address2 current = SavedAddressesProvider.getInstance().getSelectedAddress();
        // True only when an entrance is required and a selected address has an empty one; no
        // selection counts as complete and is caught later by the no-address check.
        return OrderManager.getInstance().isEntranceRequired() && current != null && TextUtils.isEmpty(current.getEntrance());
    }

    private void showNoAddressError() {
        if (addressesView != null) {
            // Resets the editor so the user picks an address again before the error is shown.
            addressesView.resetEditor();
        }
        showKeyboardIfNeeded();
        showErrorRes(R.string.favorite_addr_activity_no_address_error_msg);
    }

    private void showLimitReached() {
        // The snackbar appears only while the activity is active; its action just dismisses it.
        if (isActivityActive()) {
            Snackbar limitSnackbar = Snackbar.make(rootLayout, R.string.favorite_addresses_limit_reached_msg, Snackbar.LENGTH_SHORT);
            limitSnackbar.setAction(R.string.app_error_dialog_btn, view -> limitSnackbar.dismiss());
            limitSnackbar.show();
        }
    }

    private int errorMessageRes(Throwable error) {
        // Fallback text for a missing or unmatched message.
        int defaultEx = R.string.dialog_about_unable_to_cancel_order_title;

        String message;
        if (error == null || error.getMessage() == null || error.getMessage().isEmpty()) {
            return defaultEx;
        } else {
            message = error.getMessage();
        }

        // Matches exact message strings: "Item with the same name exists" maps to the
        // duplicate-name text and "Favorites list limit reached" to the limit text; anything else
        // gets the fallback.
        switch (message) {
            case "Item with the same name exists":
                return R.string.favorite_addr_activity_name_exists_error_msg;
            case "Favorites list limit reached":
                return R.string.favorite_addr_activity_limit_reached_error_msg;
            default:
                return defaultEx;
        }
    }

    private void deleteAddress(int position) throws Exception {
        removeAddress(position);
    }

    private void onSaved() {
        resetToList();
        startFavoritesSync();
        // ShortcutManager exists only from API 25, which this check and the @TargetApi markers
        // reflect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            updateShortcutsIfAllowed();
        }
        trackSaved();
    }

    @TargetApi(Build.VERSION_CODES.N_MR1)
    private void updateShortcutsIfAllowed() {
        final OrderManager orderManager = OrderManager.getInstance();
        // Shortcuts are rebuilt only when ordering is enabled and SybeRaManager is not active;
        // otherwise existing shortcuts stay as they are.
        if (orderManager.isOrderEnabled() && !SybeRaManager.getInstance().isActive()) {
            final ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
            // A fresh list per call, filled by updateShortcuts once the favorites arrive.
            final List<ShortcutInfo> shortcuts = new ArrayList<>();

            SavedAddressesProvider addressesProvider = SavedAddressesProvider.getInstance();
            Disposable subscription = addressesProvider.getFavorites()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        addresses -> updateShortcuts(addressesProvider, shortcuts, shortcutManager, addresses),
                        ErrorLogger.getInstance()::logError
                    );
            disposables.add(subscription);
        }
    }

    @TargetApi(Build.VERSION_CODES.N_MR1)
    private void updateShortcuts(SavedAddressesProvider addressesProvider,
                                 List<ShortcutInfo> shortcuts,
                                 ShortcutManager shortcutManager,
                                 List<HistoryAddress> addresses) throws Exception {
        // No favorites means no shortcuts, so all dynamic ones are removed.
        if (addresses == null || addresses.isEmpty()) {
            shortcutManager.removeAllDynamicShortcuts();
            return;
        }

        // Keeps the favorites that filterAddresses returns for the current region and sorts them
        // with DateComparator, then takes the first five that have a name. For example, 8 matches
        // with 2 unnamed give 5 shortcuts, and the last named one is skipped.
        List<HistoryAddress> mainAddresses = addressesProvider
                .filterAddresses(addresses, RegionProvider.getInstance().getCurrentRegion());
        Collections.sort(mainAddresses, new HistoryAddress.DateComparator());
        for (HistoryAddress favorite : mainAddresses) {
            final String addressName = favorite.getName();
            if (addressName == null || addressName.isEmpty() || shortcuts.size() >= 5) {
                continue;
            }

            // The shortcut id is the remote id as text, so saving again under the same id replaces
            // that shortcut rather than adding a second one.
            final ShortcutInfo shortcutInfo = new ShortcutInfo.Builder(this, favorite.getRemoteId() + "")
                    .setShortLabel(addressName)
                    .setIcon(Icon.createWithResource(this, R.drawable.ic_bookmark))
                    .setIntent(createShortcutIntent(favorite.getRemoteId()))
                    .build();
            shortcuts.add(shortcutInfo);
        }
        // Removing all dynamic shortcuts first makes the new set replace the old one completely.
        shortcutManager.removeAllDynamicShortcuts();
        shortcutManager.setDynamicShortcuts(shortcuts);
    }

    private void onSaveError(Throwable th) {
        // Stops the spinner and shows the mapped error, which also disables saving until the input
        // changes.
        setLoading(false);
        ErrorLogger.getInstance().logError(th);
        showErrorRes(errorMessageRes(th));
    }

    private void resetToList() {
        // editedAddress is nulled before updateModeUi so the add-mode labels won't treat the next
        // form as an edit.
        editedAddress = null;
        displayType = DisplayType.LIST;
        updateModeUi();
        clearEditing();
        loadAddresses();
        startFavoritesSync();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            updateShortcutsIfAllowed();
        }
    }

    private void removeAddress(int position) {
        trackRemove();

        // Removes from the same list the adapter shows, then rebinds the rows after it so their
        // positions stay right: removing index 1 of 4 leaves 3 items and rebinds from index 1.
        savedAddresses.remove(position);
        addressesAdapter.notifyItemRemoved(position);
        addressesAdapter.notifyItemRangeChanged(position, savedAddresses.size());

        if (savedAddresses.isEmpty()) {
            showEmptyList();
        }

        // The profile sync and shortcuts are refreshed from the provider's data after removal.
        startFavoritesSync();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            updateShortcutsIfAllowed();
        }
    }

    private void clearEditing() {
        editedAddress = null;
        nameEdit.setText(null);
        // Clearing the selected and new favorite in the provider leaves no address carried into
        // the next add form.
        SavedAddressesProvider.getInstance().setSelectedAddress(null);
        SavedAddressesProvider.getInstance().setNewFavorite(null);

        if (addressesView != null) {
            addressesView.collapseEditor();
        }
    }

    // Uploads the saved favorites to the client profile, then reloads the profile
    private void startFavoritesSync() {
        // Favorites are read and uploaded on the io scheduler; a failure shows a retry snackbar
        // and ends the chain in onSyncError. On success the client list is reloaded and its result
        // is not used.
        Disposable subscription = SavedAddressesProvider.getInstance().getFavorites()
                .subscribeOn(Schedulers.io())
                .flatMap(this::syncFavorites)
                .doOnError(this::showSyncFailure)
                .subscribeOn(Schedulers.io())
                .flatMap(FavoriteAddressActivity::loadFavorites)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(FavoriteAddressActivity::onFavoritesSynced, FavoriteAddressActivity::onSyncError);
        disposables.add(subscription);
    }

    /**
     * Converts the favorites to the profile format and uploads them.
     */
    private SingleSource<Boolean> syncFavorites(List favorites) throws Exception {
        return uploadFavorites(toClientInfo(favorites));
    }

    /**
     * The upload flag is ignored; a profile reload follows any successful upload.
     */
    private static SingleSource<List<ClientInfo>> loadFavorites(Boolean isSuccessful) throws Exception {
        return ClientInfoRepository.getInstance().loadClients();
    }

    /**
     * The reloaded client list is not used here.
     */
    private static void onFavoritesSynced(List favorites) throws Exception {
    }

    /**
     * Failures are already logged and shown in showSyncFailure through doOnError, so nothing more
     * happens here.
     */
    private static void onSyncError(Throwable throwable) throws Exception {
    }

    /**
     * With no current client, no upload is attempted and an IllegalArgumentException is passed to
     * Single.error instead.
     */
    private Single<Boolean> uploadFavorites(List<ClientInfo.Favourite> favorites) {
        if (ClientInfoRepository.getInstance().getCurrentClient() == null) {
            return Single.error(new IllegalArgumentException());
        }
        // Only the stored device id and the favourites are sent; the other four profile fields are
        // passed as null.
        return ClientInfoRepository.getInstance().updateProfileWithFavourites(null, null, null,
                null, DataSyncManager.getInstance().getStoredDeviceId(), favorites);
    }

    private List<ClientInfo.Favourite> toClientInfo(List<HistoryAddress> addresses) {
        // Conversion is done by ClientInfoRepository.toFavourites.
        return ClientInfoRepository.getInstance().toFavourites(addresses);
    }

    private void showSyncFailure(Throwable throwable) {
        // The snackbar and error log appear only while the activity is active; its action reruns
        // the whole sync.
        if (isActivityActive()) {
            Snackbar failedSnackbar = Snackbar.make(rootLayout, R.string.favorite_address_sync_failure, Snackbar.LENGTH_SHORT);
            failedSnackbar.setAction(R.string.favorite_address_sync_repeat, this::retrySync);
            failedSnackbar.show();
            ErrorLogger.getInstance().logError(throwable);
        }
    }

    private void retrySync(View view) {
        startFavoritesSync();
    }

    /**
     * A failed removal is logged, leaves the row in place and shows a generic error, which
     * disables the add button.
     */
    private void showDeleteError(Throwable e) {
        ErrorLogger.getInstance().logError(e);
        showErrorRes(R.string.dialog_about_unable_to_cancel_order_title);
    }

    private void trackScreen() {
        Analytics.getInstance().trackScreen(this, Screens.FAVORITE_ADDRESSES, getClass(), new Bundle());
    }

    private void trackOpen() {
        Analytics.getInstance().logEvent("on_favorite_open", new Bundle());
    }

    private void trackOpenFavorites() {
        Analytics.getInstance().logEvent("on_favorites_open", new Bundle());
    }

    private void trackAdd() {
        Analytics.getInstance().logEvent("on_favorite_add", new Bundle());
    }

    private void trackSaved() {
        Analytics.getInstance().logFavoriteAdded();
    }

    private void trackRemove() {
        Analytics.getInstance().logEvent("on_favorite_remove", new Bundle());
    }

    private void trackTab(TabLayout.Tab tab) {
        // Logs an event only for the "manual" and "map" tags.
        if (tab.getTag().equals("manual")) {
            Analytics.getInstance().logEvent("on_favorite_tab_manual", new Bundle());
        } else if (tab.getTag().equals("map")) {
            Analytics.getInstance().logEvent("on_favorite_tab_map", new Bundle());
        }
    }

    private void editAddress(int position) {
        // The position must index savedAddresses; the favorite is copied into an Address2
        // selection and kept as editedAddress, so showAddMode shows the update labels and fills
        // its name.
        HistoryAddress favorite = savedAddresses.get(position);
        Address2 address = new Address2(favorite);
        SavedAddressesProvider.getInstance().setSelectedAddress(address);
        editedAddress = favorite;
        changed = true;
        displayType = DisplayType.NEW;
        updateModeUi();

        trackOpen();
    }

    private void onEntranceChanged(String entrance) {
        // Entrance edits outside the add form are ignored.
        if (displayType != DisplayType.NEW) {
            return;
        }

        typedEntrance = entrance;

        // With an entrance required, both fields must be filled for saving, and filling them
        // clears the warning; otherwise the name alone decides, as in the name watcher.
        if (OrderManager.getInstance().isEntranceRequired()) {
            addButton.setEnabled(!TextUtils.isEmpty(typedEntrance) && !TextUtils.isEmpty(typedName));
            if (addButton.isEnabled()) {
                showErrorText(null);
            }
        } else {
            addButton.setEnabled(!TextUtils.isEmpty(typedName));
        }
    }

    /**
     * Null-tolerant; the explicit highlight also covers an already selected tab, where the
     * listener receives onTabReselected rather than onTabSelected.
     */
    private void selectTab(TabLayout.Tab tab) {
        if (tab != null) {
            tab.select();
            tabLayout.setTabHighlighted(tab, true);
        }
    }

    /**
     * LIST shows the saved favorites; NEW shows the add or edit form. The order matters, because
     * readIntent and startInNewMode pass these values by ordinal.
     */
    private enum DisplayType {
        LIST, NEW;

        /**
         * Only 1 maps to NEW; 0 and any unknown value fall back to LIST.
         */
        static DisplayType fromOrdinal(int ordinal) {
            switch (ordinal) {
                case 1:
                    return NEW;
                default:
                    return LIST;
            }
        }
    }
}
