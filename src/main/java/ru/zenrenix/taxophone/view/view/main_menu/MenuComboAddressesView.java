/*
 * Drives the address-entry block of the main menu: one editable input (addressView) and one
 * read-only summary (compoundView) are moved between the departure and arrival containers
 * according to displayType and workMode. Typed text flows through an RxJava chain that debounces
 * it, queries AddressService and fills the suggestion recycler, while saved recent and favorite
 * addresses fill the same list when no search result is shown. Picking a suggestion or submitting
 * writes the address into the OrderManager draft in USUAL mode or into updatedOrder in ORDER_EDIT
 * mode, and applyAddressChanges then either warns about an unrecognized address or tells the host
 * to confirm or return to tracking. Subscriptions and the global layout listener are registered on
 * attach and released on detach, and refreshContent rebuilds containers, rows and buttons from the
 * current state each time it runs.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Keep;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import address.Address;
import address.AddressQuery;

import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import app.sybera.SybeRaManager;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.ActiveOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderDraft;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.utils.animation_utils.TransitionHelper;
import ru.zenrenix.taxophone.view.adapters.AddressSuggestionAdapter;
import ru.zenrenix.taxophone.view.view.base.BaseView;

import groups.GroupManager;

import history.HistoryAddress;

import logging.ErrorLogger;

import addresslist.AddressKind;
import addresslist.ListItem;

import analytics.Analytics;

import location.LocationManager;

import cities.City;

import search.AddressService;

import addressutils.AddressConfig;
import addressutils.AddressFilter;
import origin.AddressOrigin;
import addressutils.AddressTextUtils;

import app.order.OrderManager;

import flags.AppFlags;

import auth.AuthProvider;

import address.Address2;
import route.OrderStop;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Extends BaseView, which supplies isViewReady and hideKeyboard and declares the refreshContent
 * hook overridden below.
 */
public class MenuComboAddressesView extends BaseView {
    /**
     * USUAL reads and writes the shared OrderManager draft; ORDER_EDIT writes into updatedOrder,
     * hides the swap button and lets refreshContent run even while the view is not shown.
     */
    @Keep
    public enum WorkMode {
        USUAL,
        ORDER_EDIT
    }

    /**
     * Which address the input is editing. The display toggle and the swap flip DEPARTURE and
     * ARRIVAL into each other and leave STOP unchanged; STOP is entered through the add-stop
     * button or setDisplayType.
     */
    @Keep
    public enum DisplayType {
        DEPARTURE,
        STOP,
        ARRIVAL
    }

    /**
     * Callbacks to the hosting screen; every call site either checks listener for null or runs
     * after applyAddressChanges has already returned on a null listener.
     */
    public interface Listener {
        void onFavoritesRequested();

        /**
         * The first flag is true when the list can still scroll toward its end, and also when it
         * cannot scroll either way; the second is true when it can scroll back toward its start.
         * Detach sends both as true.
         */
        void onScrolled(boolean down, boolean up);

        void onConfirmAddress();
        void onAddressChanged();

        void onRouteReady(City city);

        void onSearchRequested(AddressKind addressKind, String query);

        void onReturnToTrack();

        void onOpenMapRequested();

        void onOrderSwapped();
    }

    /**
     * Read by nearly every method to decide where a save goes, which container holds the input and
     * which search kind is used.
     */
    private DisplayType displayType = DisplayType.DEPARTURE;
    private WorkMode workMode = WorkMode.USUAL;

    /**
     * When non-null, the address rows are filled from this order rather than from the OrderManager
     * draft, and ORDER_EDIT saves and clears are written into it.
     */
    private CreatedOrder updatedOrder;
    /**
     * Lets applyAddressChanges send onReturnToTrack after a departure edit too, provided the order
     * is not in draft mode and workMode is USUAL.
     */
    private boolean returnToTrack;

    /**
     * Holds every Rx subscription this view opens; detach calls clear rather than dispose, so the
     * same container accepts new subscriptions on the next attach.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Filled from SavedAddressesProvider by loadSavedAddresses and shown after favorites in
     * updateSuggestionsList.
     */
    private List<ListItem> recentAddresses;
    /**
     * Favorites already narrowed to the first selected group; listed before recents.
     */
    private List<ListItem> favoriteAddresses;

    /**
     * Full screen height set by the host; adjustBottomMargin subtracts the visible window frame
     * from it, so it stays 0 and yields a negative keyboard height until set.
     */
    private int screenHeight;

    private Listener listener;

    /**
     * Starts at -1 so that the first computed keyboard height, which is normally not -1, is
     * applied to the open-map margin.
     */
    private int lastKeyboardOffset = -1;

    private TransitionHelper transitionHelper;
    /**
     * Gates the onConfirmAddress and onReturnToTrack callbacks sent at the end of
     * applyAddressChanges.
     */
    private boolean canSendFinishViewEvent = true;

    private FrameLayout arrivalContainer;
    private FrameLayout departureContainer;
    private ImageButton swapButton;
    private ImageView favoriteButton;
    private ImageButton addButton;
    private FrameLayout openMapContainer;
    private TextView openMapButton;
    private RecyclerView addressRecycler;
    /**
     * Created in code, not inflated; shows the address that is not being edited and is added to a
     * container only in the draft layouts of updateAddressContainers.
     */
    private AddressPresentationView compoundView;
    /**
     * The editable field, created as an AddressInputView; its content, submit and clear
     * observables feed the three subscriptions opened on attach.
     */
    private AddressPresentationView addressView;
    private View arrivalDivider;

    private AddressSuggestionAdapter addressAdapter;

    /**
     * Set when the user picks a suggestion; while false, applyAddressChanges treats the input text
     * as typed and may save it as-is. Reset on every exit of applyAddressChanges.
     */
    private boolean addressSelected;

    /**
     * Street-scoped query built after a street suggestion was picked; searchAddresses drops it as
     * soon as the normalized text no longer contains its street.
     */
    private AddressQuery searchQuery;
    /**
     * True while searchAddress is a street from one of the accepted geocoder sources, which sends
     * the next search down the house-within-street path.
     */
    private boolean hasSearchAddress;

    /**
     * Last search results in display order. Null means no search result since the last apply; an
     * empty list means the search found nothing, which applyAddressChanges reports as an
     * unrecognized address.
     */
    private ArrayList<Address> suggestions;

    /**
     * Street picked from the suggestions; cleared when results arrive or a search error is
     * handled.
     */
    private Address searchAddress;

    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    /**
     * False while a search is in flight; applyAddressChanges does nothing until search results, a
     * search error or a saved-list refresh sets it back to true.
     */
    private boolean dataLoaded;

    /**
     * Wall-clock millis of the last submit that passed isNotRecentlyClicked.
     */
    private long lastClickTime;

    /**
     * Both constructors inflate the layout and wire the click handlers at once; the Rx
     * subscriptions and layout listener wait for onAttachedToWindow.
     */
    public MenuComboAddressesView(Context context) {
        super(context);
        initView();
    }

    public MenuComboAddressesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**
     * Only marks the input focusable; it does not request focus.
     */
    public void focusAddressView() {
        addressView.setFocusable(true);
    }

    /**
     * True only when a draft exists, the taxi meter is on, delivery is available, workMode is
     * USUAL and the draft holds exactly two stops. For example, stops [A, B] with the meter on
     * give true, and swapAddresses then rewrites them as A, B and an Address2 built from A.
     */
    public boolean isRoundTrip() {
        boolean roundTrip = false;

        ActiveOrder orderDraft = OrderManager.getInstance().getOrderDraft();
        if (orderDraft != null) {
            boolean hasTaximeter = OrderManager.getInstance().isTaxiMeterOn();
            boolean deliveryAvailable = OrderManager.getInstance().isDeliveryAvailable();

            List<Address2> stops = orderDraft.getAddresses();

            if (hasTaximeter && deliveryAvailable && workMode == WorkMode.USUAL && stops != null && stops.size() == 2) {
                roundTrip = true;
            }
        }

        return roundTrip;
    }

    /**
     * Reloads saved lists asynchronously; when autoFocus is true the whole view runs
     * refreshContent once both lists have arrived.
     */
    public void refreshAddresses(boolean autoFocus) {
        loadAddressLists(autoFocus);
    }

    @Override
    public void refreshContent() {
        // Skips while the view is not ready, and while it is hidden unless workMode is ORDER_EDIT.
        if (!isViewReady() || (!isShown() && workMode != WorkMode.ORDER_EDIT)) {
            return;
        }

        openMapButton.setText(R.string.open_map_button_text);

        updateFavoriteButton();
        // Must run before the two row setters below, because they fill whatever view now sits
        // first in each container.
        updateAddressContainers();

        // Passing true makes each row redraw itself after its address is set.
        setDepartureAddress(true);
        setArrivalAddress(true);

        updateAddButtonState();
        updateSwapButtonFromStops();
        // Replaces any search results on screen with favorites and recents.
        updateSuggestionsList();
        // Hiding is posted, so it runs after this method and overrides the visibilities that
        // updateAddressContainers just set.
        hideButtonsIfNeeded();
    }

    /**
     * Before returning, the stops of updatedOrder are passed through OrderManager.filterOrderStops
     * and written back into the same object; null or empty stop lists are left as they are.
     */
    public CreatedOrder getUpdatedOrder() {
        if (updatedOrder != null) {
            List<OrderStop> addresses = updatedOrder.getOrderStops();
            if (addresses != null && !addresses.isEmpty()) {
                List<OrderStop> validatedStops = OrderManager.getInstance()
                        .filterOrderStops(addresses);
                updatedOrder.setOrderStops(validatedStops);
            }
        }

        return updatedOrder;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        registerLayoutListener();

        // Each subscription is opened only when addressView is an AddressInputView; after a detach
        // cleared them, a new attach opens them again.
        subscribeContentChange();
        subscribeAddressSubmit();
        subscribeAddressClear();
    }

    @Override
    protected void onDetachedFromWindow() {
        // clear disposes the current subscriptions but keeps the container usable for the next
        // attach.
        if (disposables != null && !disposables.isDisposed()) {
            disposables.clear();
        }

        removeLayoutListener();

        if (listener != null) {
            // Sends a final scroll state with both flags true as the view leaves the window.
            listener.onScrolled(true, true);
        }

        // Drops the street selection set by onSuggestionClicked so it does not outlive this view.
        AddressService.getInstance().setSelectedStreet(null);
        super.onDetachedFromWindow();
    }

    public void setCanSendFinishViewEvent(boolean canSendFinishViewEvent) {
        this.canSendFinishViewEvent = canSendFinishViewEvent;
    }

    public void setDisplayType(DisplayType displayType) {
        this.displayType = displayType;
    }

    /**
     * Only forwards focusability to the input; the frame itself is left unchanged because super is
     * not called.
     */
    @Override
    public void setFocusable(boolean focusable) {
        if (addressView != null) {
            addressView.setFocusable(focusable);
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setReturnToTrack(boolean returnToTrack) {
        this.returnToTrack = returnToTrack;
    }

    public void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
    }

    public void setUpdatedOrder(CreatedOrder updatedOrder) {
        this.updatedOrder = updatedOrder;
    }

    /**
     * Keeps this view and both child views in the same work mode; the null checks cover the
     * children not yet existing.
     */
    public void setWorkMode(WorkMode workMode) {
        this.workMode = workMode;

        if (compoundView != null) {
            compoundView.setWorkMode(workMode);
        }

        if (addressView != null) {
            addressView.setWorkMode(workMode);
        }
    }

    /**
     * Finalizes the text in the input and notifies the host. Returns false when nothing was
     * applied: view not ready, no listener, a search still pending, or an arrival field cleared
     * while a stop is still stored. Returns true otherwise, including after an
     * unrecognized-address toast. Every exit resets suggestions and addressSelected.
     */
    public boolean applyAddressChanges() {
        if (!isViewReady() || listener == null || !dataLoaded) {
            suggestions = null;
            addressSelected = false;

            hideKeyboard(addressView);
            return false;
        }

        // The route city comes from OrderManager's destination address before this method saves
        // anything of its own; onSuggestionClicked saves before calling here, so its pick is
        // already included.
        Address2 destinationAddress = OrderManager.getInstance().getDestinationAddress();

        City city = LocationManager.getInstance().findCity(destinationAddress, true);
        if (city != null) {
            listener.onRouteReady(city);
        }

        OrderManager orderManager = OrderManager.getInstance();

        switch (displayType) {
            case DEPARTURE: {
                // Departure checks compare the input against OrderManager.getDestinationAddress.
                Address2 storedDeparture = orderManager.getDestinationAddress();

                // Text was typed, nothing with a title is stored, and the last search returned an
                // empty list rather than null: show a toast and stop without notifying the host.
                // Skipped while isLinkEnabled is true.
                if (!orderManager.isLinkEnabled()
                        && !TextUtils.isEmpty(addressView.getAddressTitle())
                        && (storedDeparture == null || TextUtils.isEmpty(storedDeparture.getTitle()))
                        && suggestions != null
                        && suggestions.isEmpty()) {
                    suggestions = null;
                    addressSelected = false;

                    showUnrecognizedDeparture();
                    return true;
                }

                // An emptied field stores a blank departure; saveDepartureAddress removes the
                // first stop instead when more stops follow it.
                if (TextUtils.isEmpty(addressView.getAddressTitle())) {
                    saveDepartureAddress(new Address(""));
                    break;
                }

                // Free text that was not picked from the list and differs from the stored title is
                // saved as typed, subject to the AppFlags checks in saveTypedAddress.
                if (!addressSelected
                        && storedDeparture != null
                        && storedDeparture.getTitle() != null
                        && !storedDeparture.getTitle().equals(addressView.getAddressTitle())) {
                    saveTypedAddress();
                }

                break;
            }
            case ARRIVAL:
            case STOP: {
                // Edits the selected stop or the one before the draft index, whichever is larger.
                // For example, selected -1 and draftIndex 3 give index 2; selected 4 and
                // draftIndex 3 give 4.
                int primaryIndex = Math.max(orderManager.getSelectedIndex(), orderManager.getDraftIndex() - 1);
                Address2 arrivalAddress = orderManager.getOrderDraft().getStopAddress(primaryIndex);

                // A negative index, such as selected -1 with draftIndex 0, skips all stop handling
                // and goes straight to the shared tail below.
                if (primaryIndex >= 0) {
                    // With delivery available in draft mode the link flag gates the unrecognized
                    // check; otherwise the comment flag does.
                    if (orderManager.isDeliveryAvailable() && orderManager.isDraftMode()) {
                        if (!orderManager.isLinkEnabled()
                                && !TextUtils.isEmpty(addressView.getAddressTitle())
                                && (arrivalAddress == null || TextUtils.isEmpty(arrivalAddress.getTitle()))
                                && suggestions != null
                                && suggestions.isEmpty()) {
                            suggestions = null;
                            addressSelected = false;

                            showUnrecognizedArrival();
                            return true;
                        }

                        // Cleared field while a titled stop is still stored (and shared orders are
                        // off): the stored stop is kept, the host is notified and false is
                        // returned.
                        if (!orderManager.isSharedOrderEnabled()
                                && TextUtils.isEmpty(addressView.getAddressTitle())
                                && arrivalAddress != null
                                && !TextUtils.isEmpty(arrivalAddress.getTitle())) {
                            hideKeyboard(addressView);

                            if (listener != null && canSendFinishViewEvent) {
                                if (!OrderManager.getInstance().isDraftMode()) {
                                    listener.onReturnToTrack();
                                } else {
                                    listener.onConfirmAddress();
                                }
                            }

                            suggestions = null;
                            addressSelected = false;
                            return false;
                        }
                    } else {
                        if (!orderManager.isCommentEnabled()
                                && !TextUtils.isEmpty(addressView.getAddressTitle())
                                && (arrivalAddress == null || TextUtils.isEmpty(arrivalAddress.getTitle()))
                                && suggestions != null
                                && suggestions.isEmpty()) {
                            suggestions = null;
                            addressSelected = false;

                            showUnrecognizedArrival();
                            return true;
                        }
                    }

                    // Text not picked from suggestions: empty text removes the stop and asks the
                    // host for a search with an empty query; otherwise a changed title is saved as
                    // typed when the link flag (draft) or the comment flag (not draft) allows it.
                    if (!addressSelected) {
                        if (TextUtils.isEmpty(addressView.getAddressTitle())) {
                            orderManager.getOrderDraft().removeStop(primaryIndex);

                            if (listener != null) {
                                listener.onSearchRequested(getSearchType(), "");
                            }
                        } else if (orderManager.isDraftMode()) {
                            if (orderManager.isLinkEnabled()
                                    && arrivalAddress != null
                                    && arrivalAddress.getTitle() != null
                                    && !arrivalAddress.getTitle().equals(addressView.getAddressTitle())) {
                                saveTypedAddress();
                            }
                        } else if (orderManager.isCommentEnabled()
                                && arrivalAddress != null
                                && arrivalAddress.getTitle() != null
                                && !arrivalAddress.getTitle().equals(addressView.getAddressTitle())) {
                            saveTypedAddress();
                        }
                    }
                }

                break;
            }
        }

        hideKeyboard(addressView);

        if (listener != null && canSendFinishViewEvent) {
            // Outside draft mode, USUAL work returns to tracking for arrival and stop edits, and
            // for departure edits when returnToTrack is set; every other case, ORDER_EDIT
            // included, confirms instead.
            boolean shouldReturn = !OrderManager.getInstance().isDraftMode()
                    && (returnToTrack || displayType != DisplayType.DEPARTURE)
                    && workMode == WorkMode.USUAL;

            if (shouldReturn) {
                listener.onReturnToTrack();
            } else {
                listener.onConfirmAddress();
            }
        }

        suggestions = null;
        addressSelected = false;
        return true;
    }

    /**
     * The analytics events carry an empty bundle, so only the event name tells them apart.
     */
    private void sendFavoriteClickEvent() {
        Analytics.getInstance().logEvent("on_favorite_btn_click", new Bundle());
    }

    private void sendSwapEvent() {
        Analytics.getInstance().logEvent("on_addresses_swap", new Bundle());
    }

    private void sendRoundTripEvent() {
        Analytics.getInstance().logEvent("on_round_trip", new Bundle());
    }

    /**
     * findViews must come first because the click handlers, the recycler setup and the scroll
     * listener all use the views it finds.
     */
    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_combo_addresses_view, this, true);

        findViews();

        setupClickListeners();

        transitionHelper = new TransitionHelper();

        setupRecycler();
        // Kept in a field because each evaluation of a method reference makes a new object, and
        // removeOnGlobalLayoutListener needs the same instance that was added.
        layoutListener = getLayoutListener();
        setupScrollListener();
        setupCompoundClick();
    }

    private void setupCompoundClick() {
        compoundView.setOnClickListener(v -> {
            onDisplayToggleClicked(v);
        });
    }

    private void setupClickListeners() {
        openMapContainer.setOnClickListener(v -> {
            onOpenMapClicked(v);
        });
        swapButton.setOnClickListener(v -> {
            onSwapClicked(v);
        });
        favoriteButton.setOnClickListener(v -> {
            onFavoriteClicked(v);
        });
        addButton.setOnClickListener(v -> {
            onAddStopClicked(v);
        });
    }

    /**
     * In a round trip the stops are rewritten as departure, arrival and an Address2 built from the
     * departure rather than exchanged; otherwise the first and last stops trade places. The swap
     * animation runs in every case, even when no draft exists.
     */
    private void swapAddresses() {
        ActiveOrder orderDraft = OrderManager.getInstance().getOrderDraft();

        if (orderDraft != null) {
            List<Address2> stops = orderDraft.getAddresses();

            if (isRoundTrip()) {
                // Round trip: departure, arrival, then back to the departure point
                List<Address2> stopsToSwap = new ArrayList<>();
                Address2 firstStop = orderDraft.getDepartureAddress();
                Address2 lastStop = orderDraft.getArrivalAddress();

                if (firstStop != null
                        && lastStop != null) {
                    stopsToSwap.add(firstStop);
                    stopsToSwap.add(lastStop);
                    // A separate Address2 built from the first stop closes the loop back to the
                    // departure point.
                    stopsToSwap.add(new Address2(firstStop));

                    orderDraft.setStops(stopsToSwap);

                    if (listener != null) {
                        listener.onOrderSwapped();
                    }
                    sendRoundTripEvent();
                }
            } else {
                // A null stop list is replaced in the draft by an empty one, but the local stops
                // stays null, so nothing is swapped.
                if (stops == null) {
                    orderDraft.setStops(new ArrayList<>());
                }

                if (stops != null && !stops.isEmpty()) {
                    Address2 firstStop = stops.get(0);
                    // With a single stop, for example [A], the departure becomes a blank Address2
                    // and A becomes the arrival.
                    Address2 lastStop = stops.size() > 1
                            ? stops.get(stops.size() - 1)
                            : new Address2();

                    orderDraft.setDepartureAddress(lastStop);
                    orderDraft.setArrivalAddress(firstStop);

                    sendSwapEvent();
                }
            }
        }

        // switchAddressMode is handed to the animation helper as its callback; it toggles
        // displayType and refreshes the view.
        transitionHelper.animateSwap(departureContainer, arrivalContainer, () -> {
            switchAddressMode();
        });
    }

    private void setupRecycler() {
        addressRecycler.setLayoutManager(new LinearLayoutManager(getContext()));

        addressAdapter = new AddressSuggestionAdapter();
        addressRecycler.setAdapter(addressAdapter);

        // Over-scroll effects are enabled only on API levels above 30.
        int overScroll = Build.VERSION.SDK_INT > 30
                ? View.OVER_SCROLL_ALWAYS
                : View.OVER_SCROLL_NEVER;

        addressRecycler.setOverScrollMode(overScroll);

        // The clicked position indexes into suggestions, which showSearchResults fills in the same
        // order as the adapter items.
        addressAdapter.setOnItemClickListener(position -> {
            onSuggestionClicked(position);
        });
    }

    /**
     * When SybeRaManager reports active, the swap button, arrival container and add button are
     * hidden through a posted runnable.
     */
    private void hideButtonsIfNeeded() {
        if (SybeRaManager.getInstance().isActive()) {
            arrivalContainer.post(() -> {
                hideActionButtons();
            });
        }
    }


    /**
     * compoundView and addressView are created in code, not found in the layout; both start
     * non-interactable and are put into containers later by updateAddressContainers.
     */
    private void findViews() {
        departureContainer = findViewById(R.id.departure_address_container);
        arrivalContainer = findViewById(R.id.arrival_address_container);

        swapButton = findViewById(R.id.addresses_swap_icon);
        swapButton.setImageDrawable(BitmapUtils.getSelectorDrawable(R.drawable.ic_address_swap, R.color.order_history_text_color, R.color.settings_text_color));

        favoriteButton = findViewById(R.id.add_favorite_address_btn);

        addButton = findViewById(R.id.addresses_add_icon);
        addButton.setImageDrawable(BitmapUtils.getSelectorDrawable(R.drawable.icon_add, R.color.accent, R.color.accent_darken));

        openMapContainer = findViewById(R.id.open_map_button_container);
        openMapButton = findViewById(R.id.open_map_button);
        openMapButton.setCompoundDrawablesWithIntrinsicBounds(BitmapUtils.loadDrawable(R.drawable.ic_address_from_map), null, null, null);

        compoundView = new CompoundSimpleTextView(getContext());
        ((CompoundSimpleTextView) compoundView).setDisplayMode(CompoundSimpleTextView.DisplayMode.COMBO_ADDR);
        compoundView.setInteractable(false);

        addressView = new AddressInputView(getContext());
        addressView.setInteractable(false);
        addressRecycler = findViewById(R.id.address_recycler);
        arrivalDivider = findViewById(R.id.add_arrival_address_divider);
    }

    /**
     * Departure is always editable and arrival only in draft mode; STOP, a null displayType and a
     * non-draft arrival all reach the final false.
     */
    private boolean canEditCurrentAddress() {
        if (displayType != null) {
            switch (displayType) {
                case DEPARTURE:
                    return true;
                case ARRIVAL: {
                    if (OrderManager.getInstance().isDraftMode()) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Every trimmed change updates service state at once; after 500 ms without typing, repeated
     * and too-short queries are dropped, the search state is reset and progress is shown.
     * observeOn is needed because debounce emits off the main thread. switchMapSingle drops any
     * earlier search still running, so only the newest query's results arrive. For example, typing
     * len, pausing, then quickly lenin runs one search for len and one for lenin.
     */
    private void subscribeContentChange() {
        if (addressView instanceof AddressInputView) {
            Disposable contentChangeDisposable = ((AddressInputView) addressView)
                    .getContentChangeObservable()
                    .onBackpressureLatest()
                    .map(String::trim)
                    .doOnNext(this::onSearchTextChanged)
                    .debounce(500L, TimeUnit.MILLISECONDS)
                    .distinctUntilChanged()
                    .filter(MenuComboAddressesView::isLongEnough)
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext(this::resetSearchState)
                    .doOnNext(this::onSearchStarted)
                    .switchMapSingle(this::searchAddresses)
                    .onErrorReturn(MenuComboAddressesView::emptyOnContentError)
                    .doOnNext(this::removeDuplicateSearchAddress)
                    .doOnNext(this::hideSearchProgress)
                    .subscribe(this::showSearchResults, this::onSearchError);
            // An upstream error becomes one empty result through onErrorReturn, after which this
            // chain completes and no further text is searched until the next attach.
            disposables.add(contentChangeDisposable);
        }
    }

    /**
     * Clear events are handled on the main thread; an error is logged and ends this subscription.
     */
    private void subscribeAddressClear() {
        if (addressView instanceof AddressInputView) {
            Disposable addressClearDisposable = ((AddressInputView) addressView)
                    .getAddressClearObservable()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onAddressCleared, ErrorLogger.getInstance()::logError);
            disposables.add(addressClearDisposable);
        }
    }

    /**
     * A disabled button is dimmed to 45% opacity and stops taking clicks and focus; a null button
     * is ignored.
     */
    private void setButtonEnabled(ImageButton button, boolean enabled) {
        if (button != null) {
            button.setEnabled(enabled);
            button.setClickable(enabled);
            button.setFocusable(enabled);
            button.setAlpha(enabled ? 1f : .45f);
        }
    }

    /**
     * In draft mode without shared orders a clear is ignored. Otherwise USUAL mode drops the
     * street selection and, for arrival, removes the draft arrival and disables the add button;
     * ORDER_EDIT nulls the departure or the selected stop of updatedOrder. The list is then
     * refilled from saved addresses.
     */
    private void onAddressCleared(Address address) throws Exception {
        boolean orderType = OrderManager.getInstance().isSharedOrderEnabled();

        if (OrderManager.getInstance().isDraftMode() && !orderType) {
            return;
        }

        if (workMode == WorkMode.USUAL) {
            AddressService.getInstance().setSelectedStreet(null);

            if (displayType == DisplayType.ARRIVAL) {
                ActiveOrder orderDraft = OrderManager.getInstance().getOrderDraft();
                if (orderDraft != null) {
                    orderDraft.setArrivalAddress(null);
                    OrderManager.getInstance().copyDraftAddresses();

                    if (OrderManager.getInstance().isTaxiMeterOn()) {
                        setAddButtonEnabled(false);
                        // INVISIBLE keeps the button's space in the layout while hiding it.
                        swapButton.setVisibility(View.INVISIBLE);
                    } else {
                        setSwapButtonEnabled(false);
                        setAddButtonEnabled(false);
                    }
                }
            }
        } else if (workMode == WorkMode.ORDER_EDIT && updatedOrder != null) {
            switch (displayType) {
                case DEPARTURE: {
                    updatedOrder.updateDepartureAddress(null);

                    break;
                }
                case ARRIVAL:
                case STOP: {
                    int stopIndex = updatedOrder.getSelectedStopIndex();
                    if (stopIndex >= 0) {
                        updatedOrder.setStopAddress(null, stopIndex);
                    }

                    break;
                }
            }
        }

        updateSuggestionsList();
    }

    private void setSwapButtonEnabled(boolean enabled) {
        setButtonEnabled(swapButton, enabled);
    }

    private void setAddButtonEnabled(boolean enabled) {
        setButtonEnabled(addButton, enabled);
    }

    // Ignores repeated submits within one second
    private boolean isNotRecentlyClicked(Address address) throws Exception {
        // The first submit passes because lastClickTime starts at 0. For example, submits at t and
        // t+800 ms: the second is dropped and lastClickTime stays at t.
        long now = new Date().getTime();
        if ((now - lastClickTime) > 1000) {
            lastClickTime = now;

            return true;
        }
        return false;
    }

    /**
     * An allowed address with an empty title passes without the validity check; any other allowed
     * address must also pass AddressFilter.isValid with the same editability flag.
     */
    private boolean isAddressValid(Address address) throws Exception {
        if (AddressFilter.isAllowed(address, canEditCurrentAddress())) {
            if (address.getTitle().isEmpty()) {
                return true;
            }

            return AddressFilter.isValid(address, canEditCurrentAddress(), false);
        }

        return false;
    }

    /**
     * An empty-titled address is replaced by a new Address built from an empty string, so the save
     * path receives a blank address instead of the submitted object.
     */
    private static Address replaceEmptyTitle(Address address) throws Exception {
        return address.getTitle().isEmpty() ? new Address("") : address;
    }

    /**
     * Repeated submits within one second and disallowed or invalid addresses are filtered out
     * before onAddressSubmitted. There is no observeOn, so handling runs on the thread the submit
     * observable emits on; an error is logged and ends the subscription.
     */
    private void subscribeAddressSubmit() {
        if (addressView instanceof AddressInputView) {
            Disposable addressSubmitDisposable = ((AddressInputView) addressView)
                    .getAddressSubmitObservable()
                    .filter(this::isNotRecentlyClicked)
                    .filter(this::isAddressValid)
                    .map(MenuComboAddressesView::replaceEmptyTitle)
                    .subscribe(
                            this::onAddressSubmitted,
                            MenuComboAddressesView::onSubmitError
                    );
            disposables.add(addressSubmitDisposable);
        }
    }

    /**
     * Wraps the address as an Address2 with source "search". A blank departure with two or more
     * stops drops the first stop instead, so [A, B, C] becomes [B, C]. Otherwise a non-blank
     * address, or any address when AppFlags allows empty ones, is written at index 0 unless it
     * equals the current destination address.
     */
    private void saveDepartureAddress(Address address) {
        Address2 departureAddress = new Address2(address, "search");
        ActiveOrder orderDraft = OrderManager.getInstance().getOrderDraft();

        List<Address2> stops = new ArrayList<>();
        if (orderDraft != null) {
            stops = orderDraft.getAddresses();
        }

        // An empty departure removes the first stop when more stops follow it
        if (stops != null && stops.size() > 1 && departureAddress.isEmpty()) {
            List<Address2> stopsWithoutFirst = stops.subList(1, stops.size());

            if (orderDraft != null) {
                orderDraft.setStops(stopsWithoutFirst);
            }
            return;
        }

        if (AppFlags.isEmptyAddressAllowed() || !departureAddress.isEmpty()) {
            Address2 storedDestination = OrderManager.getInstance().getDestinationAddress();
            // Compares with Address2.equals, so an equal address is not written again.
            boolean titlesMatch = storedDestination != null && storedDestination.equals(departureAddress);

            if (!titlesMatch) {
                OrderManager.getInstance().getOrderDraft().setAddress(0, departureAddress);
            }
        }
    }

    /**
     * Blank addresses are ignored in draft mode unless AppFlags allows empty ones. USUAL writes a
     * draft stop; ORDER_EDIT writes into updatedOrder and does nothing while it is null.
     */
    private void saveArrivalAddress(Address2 destinationAddress) {
        if (OrderManager.getInstance().isDraftMode() && !AppFlags.isEmptyAddressAllowed() && destinationAddress.isEmpty()) {
            return;
        }

        if (workMode == WorkMode.USUAL) {
            // No selection is clamped to the first stop: selected index -1 writes stop 0, selected
            // 2 writes stop 2.
            int stopIndex = Math.max(0, OrderManager.getInstance().getSelectedIndex());
            OrderManager.getInstance().getOrderDraft().setStopAddress(destinationAddress, stopIndex);
        } else if (workMode == WorkMode.ORDER_EDIT && updatedOrder != null) {
            int index = updatedOrder.getSelectedStopIndex();
            // -1 means no selected stop, so the arrival is written.
            if (index == -1) {
                updatedOrder.setArrivalAddress(destinationAddress);
            } else {
                updatedOrder.setStopAddress(destinationAddress, index);
            }
        }
    }

    /**
     * Saves the raw input text as an address carrying only a title and the "search" source.
     * Departure needs AppFlags.isTypedAddressAllowed; arrival needs that flag in draft mode or
     * isTypedArrivalAllowed outside it; STOP saves nothing here.
     */
    private void saveTypedAddress() {
        Address2 destinationAddress;

        if (displayType == DisplayType.DEPARTURE) {
            if (!TextUtils.isEmpty(addressView.getAddressTitle()) && AppFlags.isTypedAddressAllowed()) {
                saveDepartureAddress(new Address(addressView.getAddressTitle()));
            }
        } else if (displayType == DisplayType.ARRIVAL) {
            if (OrderManager.getInstance().isDraftMode()
                    && AppFlags.isTypedAddressAllowed()
                    && !TextUtils.isEmpty(addressView.getAddressTitle())) {
                destinationAddress = new Address2();
                destinationAddress.setSource("search");
                destinationAddress.setTitle(addressView.getAddressTitle());

                saveArrivalAddress(destinationAddress);
            } else if (!OrderManager.getInstance().isDraftMode()
                    && AppFlags.isTypedArrivalAllowed()
                    && !TextUtils.isEmpty(addressView.getAddressTitle())) {

                destinationAddress = new Address2();
                destinationAddress.setSource("search");
                destinationAddress.setTitle(addressView.getAddressTitle());

                saveArrivalAddress(destinationAddress);
            }
        }
    }

    private static void onSubmitError(Throwable throwable) throws Exception {
        ErrorLogger.getInstance().logError(throwable);
    }

    /**
     * Adding a stop is enabled only when the draft already has an arrival.
     */
    private void updateAddButtonState() {
        ActiveOrder orderDraft = OrderManager.getInstance().getOrderDraft();
        boolean isEnabled = orderDraft != null && orderDraft.getArrivalAddress() != null;
        setAddButtonEnabled(isEnabled);
    }

    /**
     * Saves by displayType, with STOP saving nothing here, and then runs applyAddressChanges in
     * every case.
     */
    private void onAddressSubmitted(Address address) throws Exception {
        switch (displayType) {
            case DEPARTURE:
                saveDepartureAddress(address);
                break;
            case ARRIVAL:
                Address2 arrivalAddress = new Address2(address, "search");
                saveArrivalAddress(arrivalAddress);
                break;
        }

        applyAddressChanges();
    }

    private void onOpenMapClicked(View v) {
        if (listener != null) {
            listener.onOpenMapRequested();
        }
    }

    private void onSwapClicked(View v) {
        swapAddresses();
    }

    /**
     * The analytics event is logged even when no listener is set.
     */
    private void onFavoriteClicked(View v) {
        if (listener != null) {
            hideKeyboard(addressView);
            listener.onFavoritesRequested();
        }

        sendFavoriteClickEvent();
    }

    /**
     * Switches to STOP and rebuilds the layout first, then sets the selected index to the current
     * stop count, so with 2 stops the index becomes 2 and the next save writes stop 2.
     */
    private void onAddStopClicked(View v) {
        setDisplayType(DisplayType.STOP);
        refreshContent();
        saveCurrentStopIndex();

        // Empties the input so the new stop starts blank.
        addressView.resetAddresses();
        addressView.refreshContent();
    }

    private void saveCurrentStopIndex() {
        ActiveOrder orderDraft = OrderManager.getInstance().getOrderDraft();
        if (orderDraft != null) {
            int stopsCount = orderDraft.getStopsCount();
            OrderManager.getInstance().setSelectedIndex(stopsCount);
        }
    }

    /**
     * STOP is left unchanged by the toggle; focus is requested after refreshContent has moved the
     * input into its new container.
     */
    private void onDisplayToggleClicked(View v) {
        if (displayType == DisplayType.DEPARTURE) {
            displayType = DisplayType.ARRIVAL;
        } else if (displayType == DisplayType.ARRIVAL) {
            displayType = DisplayType.DEPARTURE;
        }

        refreshContent();

        ((AddressInputView) addressView).getFocus();
    }

    private void onSearchStarted(String query) throws Exception {
        ((AddressInputView) addressView).setProgressVisible(true);
    }

    private ViewTreeObserver.OnGlobalLayoutListener getLayoutListener() {
        return this::adjustBottomMargin;
    }

    /**
     * Normalizes the text, then runs either a free-text search or a house search within the street
     * picked earlier. The house path builds a fresh AddressQuery from the picked street's name (or
     * the street taken from its subtitle), its title and the house part of the text, and shows
     * that street as the input subtitle. Both paths search on io, deliver on main and turn errors
     * into an empty list.
     */
    private SingleSource<ArrayList<Address>> searchAddresses(String query) throws Exception {
        query = AddressTextUtils.normalize(query);

        // The chosen street no longer matches the typed text
        if (searchQuery != null
                && !query.contains(searchQuery.getStreet())) {
            hasSearchAddress = false;
            searchQuery = null;
        }

        // searchAddress is cleared by showSearchResults and onSearchError, so this path needs a
        // street pick since the last result or error.
        if (searchAddress != null && hasSearchAddress) {
            String housePart = searchAddress.getStreetName();
            if (TextUtils.isEmpty(housePart)) {
                housePart = AddressTextUtils.extractStreet(searchAddress.getSubtitle());
            }

            searchQuery = new AddressQuery();
            searchQuery.setStreet(housePart);
            searchQuery.setTitle(searchAddress.getTitle());
            String cleanStreetQuery = AddressTextUtils.extractHouse(query);
            if (cleanStreetQuery != null && !cleanStreetQuery.isEmpty()) {
                searchQuery.setHouse(cleanStreetQuery);
            }

            if (TextUtils.isEmpty(searchAddress.getSubtitle())) {
                addressView.setSubtitle(housePart);
            } else {
                addressView.setSubtitle(searchAddress.getSubtitle());
            }

            return AddressService.getInstance()
                    .search(null, searchQuery, getSearchType())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .onErrorReturn(MenuComboAddressesView::emptyOnSearchError);
        } else {
            return AddressService.getInstance()
                    .search(query, null, getSearchType())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .onErrorReturn(MenuComboAddressesView::emptyOnSearchFallback);
        }
    }

    /**
     * Each error fallback returns a new empty list, which showSearchResults stores and
     * applyAddressChanges treats as nothing found.
     */
    private static ArrayList<Address> emptyOnContentError(Throwable throwable) throws Exception {
        return new ArrayList<>();
    }

    private static ArrayList emptyOnSearchError(Throwable throwable) throws Exception {
        return new ArrayList<>();
    }

    private static ArrayList emptyOnSearchFallback(Throwable throwable) throws Exception {
        return new ArrayList<>();
    }

    /**
     * Removes the picked street from house results. && binds tighter than ||, so any item with a
     * null type, hasSearchAddress false, or a non-house item titled differently from the picked
     * street ends the check. For example, with street S picked, [S, S 1 (house), S 2 (house)]
     * loses the S item; the last item titled like the street is the one removed.
     */
    private void removeDuplicateSearchAddress(ArrayList addresses) throws Exception {
        if (addresses == null || AddressService.getInstance().isDuplicatesAllowed()) {
            return;
        }

        boolean hasOnlyHouses = true;

        for (Address currentAddress : (ArrayList<Address>) addresses) {
            if (currentAddress.getType() == null || !hasSearchAddress
                    || !currentAddress.getType().equals(Address.AddressType.HOUSE) && searchAddress != null
                    && !currentAddress.getTitle().equals(searchAddress.getTitle())) {
                hasOnlyHouses = false;
                break;
            }
        }

        if (!hasOnlyHouses) {
            return;
        }

        Address duplicateAddress = null;

        for (Address currentAddress : (ArrayList<Address>) addresses) {
            if (searchAddress != null && currentAddress.getTitle().equals(searchAddress.getTitle())) {
                duplicateAddress = currentAddress;
            }
        }

        if (duplicateAddress != null) {
            addresses.remove(duplicateAddress);
        }
    }

    private void hideSearchProgress(ArrayList addresses) throws Exception {
        ((AddressInputView) addressView).setProgressVisible(false);
    }

    /**
     * Marks data as loaded even for a null list. An empty result hides the recycler but is still
     * stored in suggestions.
     */
    private void showSearchResults(ArrayList addresses) throws Exception {
        dataLoaded = true;

        if (addresses == null) {
            return;
        }

        suggestions = addresses;
        ArrayList<ListItem> addressItems = new ArrayList<>();

        for (Address address : (ArrayList<Address>) addresses) {
            addressItems.add(new ListItem(address));
        }

        addressAdapter.setAddresses(addressItems);
        addressAdapter.notifyDataSetChanged();
        addressRecycler.setVisibility(addressItems.size() == 0 ? View.GONE : View.VISIBLE);
        searchAddress = null;
    }

    /**
     * Reached only through failures after onErrorReturn, since earlier errors have already become
     * an empty list; the subscription ends afterwards.
     */
    private void onSearchError(Throwable throwable) throws Exception {
        dataLoaded = true;

        ((AddressInputView) addressView).setProgressVisible(false);

        ErrorLogger.getInstance().logError(throwable);

        searchAddress = null;
    }

    /**
     * Text shorter than AddressConfig.getMinQueryLength() never reaches the service, although
     * onSearchTextChanged has already run for it.
     */
    private static boolean isLongEnough(String query) throws Exception {
        return query.length() >= AddressConfig.getMinQueryLength();
    }

    /**
     * Disables adding a stop and marks data as pending, which makes applyAddressChanges wait until
     * results arrive.
     */
    private void resetSearchState(String query) throws Exception {
        setAddButtonEnabled(false);
        dataLoaded = false;

        AddressService.getInstance().setSearchSuspended(false);

        if (displayType == DisplayType.DEPARTURE) {
            OrderManager.getInstance().getDestinationAddress();
        } else {
            int selectedIndex = OrderManager.getInstance().getSelectedIndex();
            OrderManager.getInstance().getOrderDraft().getStopAddress(selectedIndex);
        }
    }

    /**
     * Runs for every trimmed change before the debounce; empty text clears service results and
     * hides progress here because the length filter stops it from reaching a search. The host
     * hears of every change, empty ones included, unless search is suspended.
     */
    private void onSearchTextChanged(String content) {
        AddressService.getInstance().setQueryEmpty(TextUtils.isEmpty(content));

        if (TextUtils.isEmpty(content)) {
            AddressService.getInstance().clearResults();
            ((AddressInputView) addressView).setProgressVisible(false);
        }

        if (listener != null && !AddressService.getInstance().isSearchSuspended()) {
            listener.onSearchRequested(getSearchType(), content);
        }
    }

    /**
     * STOP searches as ARRIVAL.
     */
    private AddressKind getSearchType() {
        return displayType == DisplayType.DEPARTURE ? AddressKind.DEPARTURE : AddressKind.ARRIVAL;
    }

    // Keeps the open-map button above the soft keyboard
    private void adjustBottomMargin() {
        if (!isShown()) {
            return;
        }

        // The keyboard height is the screen height minus the visible frame; for example,
        // screenHeight 2000 and a visible frame from 0 to 1200 give 800. getContext() must be an
        // AppCompatActivity, otherwise the cast throws.
        Rect bounds = new Rect();
        ((AppCompatActivity) getContext()).getWindow().getDecorView().getWindowVisibleDisplayFrame(bounds);

        int keyboardHeight = screenHeight - (bounds.bottom - bounds.top);

        // Only a changed height touches the layout params; setLayoutParams triggers another layout
        // pass and so another call here.
        if (keyboardHeight != lastKeyboardOffset) {
            ViewGroup.MarginLayoutParams openMapContainerLayoutParams = (ViewGroup.MarginLayoutParams) openMapContainer.getLayoutParams();

            if (openMapContainerLayoutParams != null) {
                openMapContainerLayoutParams.bottomMargin = keyboardHeight;
                openMapContainer.setLayoutParams(openMapContainerLayoutParams);
                openMapContainer.requestLayout();
            }
        }

        lastKeyboardOffset = keyboardHeight;
    }

    /**
     * Falls back to the adapter's items when no search list is held, so saved favorites and
     * recents can be picked too. A street pick saves nothing: it stores the street for the next
     * house search and shows it in the input. Any other pick is saved as the departure or an
     * arrival/stop, and applyAddressChanges then resets the selection state.
     */
    private void onSuggestionClicked(int position) {
        AddressService.getInstance().setSearchSuspended(false);

        if (listener != null && workMode != WorkMode.ORDER_EDIT) {
            listener.onAddressChanged();
        }

        Address address;

        if (suggestions == null || suggestions.isEmpty()) {
            suggestions = new ArrayList<>();
            suggestions.addAll(mapToAddresses(addressAdapter.getAddresses()));
        }

        // Marks the input text as chosen rather than typed for applyAddressChanges.
        addressSelected = true;

        // A click outside the list does nothing further.
        if (position >= suggestions.size()) {
            return;
        }

        address = suggestions.get(position);

        // A chosen street starts a house search within that street
        if (address.getType() != null && address.getType() == Address.AddressType.STREET) {
            // Only these four geocoder sources enable the house search within the street; a street
            // from any other source clears it.
            if (address.getSource() == AddressOrigin.GeocoderSource.TAXI_MASTER
                    || address.getSource() == AddressOrigin.GeocoderSource.LOCAL
                    || address.getSource() == AddressOrigin.GeocoderSource.GOOGLE
                    || address.getSource() == AddressOrigin.GeocoderSource.DOUBLE_GIS) {
                searchAddress = address;
                hasSearchAddress = true;
            } else {
                searchAddress = null;
                hasSearchAddress = false;
            }

            address.setSelected(true);

            AddressService.getInstance().setSelectedStreet(address.getStreetName());
            addressView.setSelectedAddress(address);
            addressView.refreshContent();
            setAddButtonEnabled(true);
        } else {
            Address2 destinationAddress = new Address2(address, "search");

            switch (displayType) {
                case DEPARTURE: {
                    if (workMode == WorkMode.ORDER_EDIT) {
                        if (updatedOrder != null) {
                            updatedOrder.setDepartureAddress(destinationAddress);

                            if (listener != null) {
                                listener.onAddressChanged();
                            }
                        }
                    } else {
                        // The changed draft is set back into OrderManager.
                        OrderDraft orderDraft = OrderManager.getInstance().getOrderDraft();

                        if (orderDraft != null) {
                            orderDraft.setDepartureAddress(destinationAddress);
                            OrderManager.getInstance().setOrderDraft(orderDraft);
                        }

                        if (listener != null) {
                            listener.onAddressChanged();
                        }
                    }

                    addressView.setSelectedAddress(address);
                    addressView.refreshContent();
                    setAddButtonEnabled(true);

                    if (listener != null) {
                        City city = LocationManager.getInstance()
                                .findCity(destinationAddress, true);

                        if (city != null) {
                            listener.onRouteReady(city);
                        }
                    }

                    break;
                }
                case STOP:
                case ARRIVAL:
                    saveArrivalAddress(destinationAddress);

                    addressView.setSelectedAddress(address);
                    addressView.refreshContent();

                    if (listener != null && workMode == WorkMode.ORDER_EDIT) {
                        listener.onAddressChanged();
                    }
                    setAddButtonEnabled(true);

                    break;
            }

            // Marked addresses get their own analytics call in addition to the favorite or
            // suggestion event below.
            if (destinationAddress.isMarked()) {
                Analytics.getInstance().logMarkedAddressSelected();
            }

            if (destinationAddress.getFavoriteName() == null || destinationAddress.getFavoriteName().isEmpty()) {
                Analytics.getInstance().logEvent("on_suggested_address_select", new Bundle());
            } else {
                Analytics.getInstance().logEvent("on_favorite_address_select", new Bundle());
            }

            applyAddressChanges();
            destinationAddress.setSubtitle(address.getSubtitle());
        }

        addressView.updateState();
    }

    /**
     * Zip combiner running on io: stores recents and group-filtered favorites (filtered by the
     * first selected group) in fields and returns an empty list that refreshIfNeeded ignores.
     */
    private ArrayList loadSavedAddresses(SavedAddressesProvider savedAddressesProvider, List addresses, List unsortedFavorites) throws Exception {
        recentAddresses = mapToSavedItems(addresses);

        List<HistoryAddress> groupFilteredFavorites = savedAddressesProvider.filterByGroup(unsortedFavorites, GroupManager.getInstance().findFirstSelectedItem());
        favoriteAddresses = mapToSavedItems(groupFilteredFavorites);

        return new ArrayList<>();
    }

    private void refreshIfNeeded(boolean refreshFlag, ArrayList addresses) throws Exception {
        if (refreshFlag) {
            refreshContent();
        }
    }

    /**
     * updatedOrder, not workMode, decides the source, so a set updatedOrder is shown even in USUAL
     * mode.
     */
    private void setDepartureAddress(boolean refreshItself) {
        if (updatedOrder != null) {
            setDepartureAddressForUpdatedOrder(refreshItself);
        } else {
            setDepartureAddressForUncreatedOrder(refreshItself);
        }
    }

    private void setArrivalAddress(boolean refreshItself) {
        if (updatedOrder != null) {
            setArrivalAddressForUpdatedOrder(refreshItself);
        } else {
            setArrivalAddressForUncreatedOrder(refreshItself);
        }
    }

    /**
     * Fills whichever view sits first in the departure container, the input or the summary
     * depending on displayType; a child that is not an AddressPresentationView is left alone. It
     * is made focusable only while the departure is being edited.
     */
    private void setDepartureAddressForUpdatedOrder(boolean refreshItself) {
        if (departureContainer.getChildCount() > 0) {
            View departureView = departureContainer.getChildAt(0);

            if (departureView instanceof AddressPresentationView) {
                AddressPresentationView departureAddressView = (AddressPresentationView) departureView;
                departureAddressView.setAddressType(AddressPresentationView.AddressType.DEPARTURE);

                if (updatedOrder != null) {
                    Address2 departureAddress2 = updatedOrder.getDepartureAddress();

                    if (departureAddress2 != null && !departureAddress2.isEmpty()) {
                        departureAddressView.setAddress(new ListItem(departureAddress2));
                    } else {
                        departureAddressView.setAddress(null);
                    }

                    departureAddressView.setSelectedAddress(null);
                    if (refreshItself) {
                        departureAddressView.refreshContent();
                    }
                }

                if (displayType == DisplayType.DEPARTURE) {
                    departureView.setFocusable(true);
                }
            }
        }
    }

    /**
     * Shows the arrival when updatedOrder has no selected stop (-1) and that stop otherwise; the
     * row type is NONE while the departure is being edited.
     */
    private void setArrivalAddressForUpdatedOrder(boolean refreshItself) {
        if (arrivalContainer.getChildCount() > 0) {
            View arrivalView = arrivalContainer.getChildAt(0);

            if (arrivalView instanceof AddressPresentationView) {
                AddressPresentationView arrivalAddressView = (AddressPresentationView) arrivalView;

                AddressPresentationView.AddressType addressType = displayType == DisplayType.ARRIVAL
                        ? AddressPresentationView.AddressType.ARRIVAL
                        : displayType == DisplayType.STOP
                        ? AddressPresentationView.AddressType.STOP
                        : AddressPresentationView.AddressType.NONE;
                arrivalAddressView.setAddressType(addressType);

                if (updatedOrder != null) {
                    int lastStopIndex = updatedOrder.getSelectedStopIndex();

                    Address2 arrivalAddress2;
                    if (lastStopIndex == -1) {
                        arrivalAddress2 = updatedOrder.getArrivalAddress();
                    } else {
                        arrivalAddress2 = updatedOrder.getStopAddress(lastStopIndex);
                    }

                    if (arrivalAddress2 != null && !arrivalAddress2.isEmpty()) {
                        arrivalAddressView.setAddress(new ListItem(arrivalAddress2));
                    } else {
                        arrivalAddressView.setAddress(null);
                    }

                    arrivalAddressView.setSelectedAddress(null);
                    if (refreshItself) {
                        arrivalAddressView.refreshContent();
                    }
                }
            }

            // This check sits outside the instanceof test, so any first child becomes focusable
            // while an arrival or stop is edited.
            if (displayType == DisplayType.ARRIVAL || displayType == DisplayType.STOP) {
                arrivalView.setFocusable(true);
            }
        }
    }

    private void setDepartureAddressForUncreatedOrder(boolean forceRefresh) {
        if (departureContainer.getChildCount() > 0) {
            View departureView = departureContainer.getChildAt(0);

            if (departureView instanceof AddressPresentationView) {
                AddressPresentationView departureAddressView = (AddressPresentationView) departureView;
                departureAddressView.setAddressType(AddressPresentationView.AddressType.DEPARTURE);

                ActiveOrder orderDraft = OrderManager.getInstance().getOrderDraft();
                if (orderDraft != null) {
                    Address2 departureAddress2 = orderDraft.getDepartureAddress();

                    if (departureAddress2 != null && !departureAddress2.isEmpty()) {
                        departureAddressView.setAddress(new ListItem(departureAddress2));
                    } else {
                        departureAddressView.setAddress(null);
                    }

                    departureAddressView.setSelectedAddress(null);
                    if (forceRefresh) {
                        departureAddressView.refreshContent();
                    }
                }

                if (displayType == DisplayType.DEPARTURE) {
                    departureView.setFocusable(true);
                }
            }
        }
    }

    /**
     * Shows the draft's arrival when OrderManager has no selected stop (-1) and that stop
     * otherwise, numbering it one-based: index 0 shows as stop 1.
     */
    private void setArrivalAddressForUncreatedOrder(boolean forceRefresh) {
        if (arrivalContainer.getChildCount() > 0) {
            View arrivalView = arrivalContainer.getChildAt(0);

            if (arrivalView instanceof AddressPresentationView) {
                AddressPresentationView arrivalAddressView = (AddressPresentationView) arrivalView;
                switch (displayType) {
                    case ARRIVAL:
                        arrivalAddressView.setAddressType(AddressPresentationView.AddressType.ARRIVAL);
                        break;
                    case STOP:
                        arrivalAddressView.setAddressType(AddressPresentationView.AddressType.STOP);
                        break;
                    case DEPARTURE:
                        arrivalAddressView.setAddressType(AddressPresentationView.AddressType.ARRIVAL);
                        break;
                }

                ActiveOrder orderDraft = OrderManager.getInstance().getOrderDraft();
                if (orderDraft != null) {
                    Address2 arrivalAddress2;
                    int selectedIndex = OrderManager.getInstance().getSelectedIndex();

                    if (selectedIndex == -1) {
                        arrivalAddress2 = orderDraft.getArrivalAddress();
                    } else {
                        arrivalAddress2 = orderDraft.getStopAddress(selectedIndex);
                        arrivalAddressView.setStopIndex(selectedIndex + 1);
                    }

                    if (arrivalAddress2 != null && !arrivalAddress2.isEmpty()) {
                        arrivalAddressView.setAddress(new ListItem(arrivalAddress2));
                    } else {
                        arrivalAddressView.setAddress(null);
                    }

                    arrivalAddressView.setSelectedAddress(null);
                    if (forceRefresh) {
                        arrivalAddressView.refreshContent();
                    }
                }
            }

            if (displayType == DisplayType.ARRIVAL || displayType == DisplayType.STOP) {
                arrivalView.setFocusable(true);
            }
        }
    }

    /**
     * Toggles both children's address type and refills the rows without a self-refresh, refreshes
     * each child once, then flips displayType and the saved-address kind. The closing
     * refreshContent rebuilds the containers for the new type; STOP keeps its displayType although
     * the children are still toggled.
     */
    private void switchAddressMode() {
        if (compoundView != null) {
            compoundView.toggleAddressType();
        }

        if (addressView != null) {
            addressView.toggleAddressType();
        }

        setDepartureAddress(false);
        setArrivalAddress(false);

        if (compoundView != null) {
            compoundView.refreshContent();
        }

        if (addressView != null) {
            addressView.refreshContent();
            addressView.updateState();
        }

        switch (displayType) {
            case DEPARTURE:
                displayType = DisplayType.ARRIVAL;
                SavedAddressesProvider.getInstance().setAddressKind(AddressKind.ARRIVAL);
                break;
            case ARRIVAL:
                displayType = DisplayType.DEPARTURE;
                SavedAddressesProvider.getInstance().setAddressKind(AddressKind.DEPARTURE);
                break;
        }

        refreshContent();
    }

    /**
     * Uses GONE, so the hidden controls also give up their layout space.
     */
    private void hideActionButtons() {
        swapButton.setVisibility(View.GONE);
        arrivalContainer.setVisibility(View.GONE);
        addButton.setVisibility(View.GONE);
    }

    /**
     * Recents and favorites load together on io and are combined; an error from either is only
     * logged and leaves the previous lists in place.
     */
    private void loadAddressLists(boolean refreshItself) {
        SavedAddressesProvider savedAddressesProvider = SavedAddressesProvider.getInstance();

        Disposable disposable = Single.zip(
                        savedAddressesProvider.getRecent(),
                        savedAddressesProvider.getFavorites(),
                        (value1, value2) -> loadSavedAddresses(savedAddressesProvider, value1, value2)
                )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> refreshIfNeeded(refreshItself, result), ErrorLogger.getInstance()::logError);

        disposables.add(disposable);
    }

    /**
     * The favorite button and its divider show only for authorized users; updateSuggestionsList
     * sets the button visible again whenever saved addresses exist.
     */
    private void updateFavoriteButton() {
        int visibility = AuthProvider.getInstance().isAuthorized()
                ? View.VISIBLE
                : View.GONE;

        favoriteButton.setVisibility(visibility);
        arrivalDivider.setVisibility(visibility);
    }

    private void updateAddressContainers() {
        // Both containers are emptied first because a view can have only one parent, and the input
        // and summary move between them on each call.
        departureContainer.removeAllViews();
        arrivalContainer.removeAllViews();

        // Places the input and, in USUAL draft layouts, the summary by displayType, sets container
        // and button visibility, and tells SavedAddressesProvider which kind to list. With the
        // taxi meter on, swap is rotated for round trips and hidden otherwise.
        switch (displayType) {
            case DEPARTURE: {
                if (workMode == WorkMode.USUAL) {
                    if (OrderManager.getInstance().isDraftMode()) {
                        departureContainer.addView(addressView);

                        if (OrderManager.getInstance().isDeliveryAvailable()) {
                            arrivalContainer.addView(compoundView);
                        }

                        departureContainer.setVisibility(View.VISIBLE);
                        swapButton.setVisibility(View.VISIBLE);

                        if (OrderManager.getInstance().isDeliveryAvailable()) {
                            arrivalContainer.setVisibility(View.VISIBLE);

                            // The add button appears only once isOrderStarted is true; INVISIBLE
                            // keeps its space until then.
                            if (OrderManager.getInstance().isOrderStarted()) {
                                addButton.setVisibility(View.VISIBLE);
                            } else {
                                addButton.setVisibility(View.INVISIBLE);
                            }
                        } else {
                            arrivalContainer.setVisibility(View.GONE);
                            swapButton.setVisibility(View.GONE);
                            addButton.setVisibility(View.GONE);
                        }

                        if (OrderManager.getInstance().isTaxiMeterOn()) {
                            if (isRoundTrip()) {
                                rotateSwapButton();
                            } else {
                                swapButton.setVisibility(View.INVISIBLE);
                            }
                        }
                    } else {
                        departureContainer.addView(addressView);
                        departureContainer.setVisibility(View.VISIBLE);

                        swapButton.setVisibility(View.GONE);
                        arrivalContainer.setVisibility(View.GONE);
                        swapButton.setVisibility(View.GONE);
                        addButton.setVisibility(View.GONE);
                    }
                } else if (workMode == WorkMode.ORDER_EDIT) {
                    departureContainer.addView(addressView);

                    departureContainer.setVisibility(View.VISIBLE);

                    swapButton.setVisibility(View.GONE);
                    arrivalContainer.setVisibility(View.GONE);
                    addButton.setVisibility(View.GONE);
                }

                SavedAddressesProvider.getInstance().setAddressKind(AddressKind.DEPARTURE);
                break;
            }
            case ARRIVAL: {
                if (OrderManager.getInstance().isDeliveryAvailable()) {
                    if (workMode == WorkMode.USUAL) {
                        if (OrderManager.getInstance().isDraftMode()) {
                            departureContainer.addView(compoundView);
                            arrivalContainer.addView(addressView);

                            departureContainer.setVisibility(View.VISIBLE);

                            swapButton.setVisibility(View.VISIBLE);

                            arrivalContainer.setVisibility(View.VISIBLE);

                            if (OrderManager.getInstance().isOrderStarted()) {
                                addButton.setVisibility(View.VISIBLE);
                            } else {
                                addButton.setVisibility(View.INVISIBLE);
                            }
                        } else {
                            arrivalContainer.addView(addressView);

                            arrivalContainer.setVisibility(View.VISIBLE);

                            departureContainer.setVisibility(View.GONE);
                            swapButton.setVisibility(View.GONE);
                            addButton.setVisibility(View.GONE);
                        }

                        if (OrderManager.getInstance().isTaxiMeterOn()) {
                            if (isRoundTrip()) {
                                rotateSwapButton();
                            } else {
                                swapButton.setVisibility(View.INVISIBLE);
                            }
                        }
                    } else if (workMode == WorkMode.ORDER_EDIT) {
                        arrivalContainer.addView(addressView);

                        departureContainer.setVisibility(View.GONE);
                        swapButton.setVisibility(View.GONE);

                        arrivalContainer.setVisibility(View.VISIBLE);
                    }

                    SavedAddressesProvider.getInstance().setAddressKind(AddressKind.ARRIVAL);
                } else {
                    arrivalContainer.setVisibility(View.VISIBLE);

                    departureContainer.setVisibility(View.GONE);
                    swapButton.setVisibility(View.GONE);
                    addButton.setVisibility(View.GONE);
                }

                break;
            }
            case STOP: {
                if (OrderManager.getInstance().isDeliveryAvailable()) {
                    departureContainer.setVisibility(View.GONE);
                    swapButton.setVisibility(View.GONE);

                    arrivalContainer.setVisibility(View.VISIBLE);
                    arrivalContainer.addView(addressView);

                    SavedAddressesProvider.getInstance().setAddressKind(AddressKind.ARRIVAL);
                } else {
                    arrivalContainer.addView(addressView);

                    departureContainer.setVisibility(View.GONE);
                    swapButton.setVisibility(View.GONE);

                    SavedAddressesProvider.getInstance().setAddressKind(AddressKind.ARRIVAL);
                }

                break;
            }
        }
    }

    private void rotateSwapButton() {
        swapButton.setRotation(90f);
    }

    /**
     * Null entries are skipped; a null or empty input gives an empty list.
     */
    private List<ListItem> mapToSavedItems(List<HistoryAddress> addresses) {
        List<ListItem> mappedAddresses = new ArrayList<>();

        if (addresses != null && !addresses.isEmpty()) {
            for (HistoryAddress address : addresses) {
                if (address != null) {
                    mappedAddresses.add(new ListItem(address));
                }
            }
        }
        return mappedAddresses;
    }

    /**
     * Turns adapter items back into Address objects for onSuggestionClicked, skipping null
     * entries.
     */
    private List<Address> mapToAddresses(List<ListItem> savedItems) {
        List<Address> mappedAddresses = new ArrayList<>();

        if (savedItems != null && !savedItems.isEmpty()) {
            for (ListItem savedItem : savedItems) {
                if (savedItem != null) {
                    mappedAddresses.add(new Address(savedItem));
                }
            }
        }
        return mappedAddresses;
    }

    private void setupScrollListener() {
        addressRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // canScrollVertically(1) asks whether content remains below and (-1) whether
                // content remains above; at the top of a long list the call is onScrolled(true,
                // false), at the bottom onScrolled(false, true).
                boolean canScrollUp = recyclerView.canScrollVertically(1);
                boolean canScrollDown = recyclerView.canScrollVertically(-1);
                if (listener != null) {
                    // A list that cannot scroll at all counts as scrolled to the end
                    listener.onScrolled(canScrollUp || canScrollDown ? canScrollUp : true, canScrollDown);
                }
            }
        });
    }

    /**
     * Swap is enabled only with at least two stops; without a draft the button keeps its current
     * state.
     */
    private void updateSwapButtonFromStops() {
        ActiveOrder orderDraft = OrderManager.getInstance().getOrderDraft();
        if (orderDraft != null) {
            List<Address2> stops = orderDraft.getAddresses();
            setSwapButtonEnabled(stops != null && stops.size() > 1);
        }
    }

    /**
     * Puts favorites followed by recents into the adapter, or empties and hides the list when both
     * are empty; either way dataLoaded becomes true so applyAddressChanges can proceed.
     */
    private void updateSuggestionsList() {
        if ((recentAddresses == null || recentAddresses.isEmpty()) && (favoriteAddresses == null || favoriteAddresses.isEmpty())) {
            addressAdapter.setAddresses(new ArrayList<>());
            addressRecycler.setVisibility(View.GONE);

            dataLoaded = true;
        } else {
            ArrayList<ListItem> currentAddresses = new ArrayList<>();

            if (favoriteAddresses != null && !favoriteAddresses.isEmpty()) {
                currentAddresses.addAll(favoriteAddresses);
            }
            if (recentAddresses != null && !recentAddresses.isEmpty()) {
                currentAddresses.addAll(recentAddresses);
            }

            addressAdapter.setAddresses(currentAddresses);
            addressRecycler.setVisibility(View.VISIBLE);
            addressAdapter.notifyDataSetChanged();
            favoriteButton.setVisibility(View.VISIBLE);

            dataLoaded = true;
        }
    }

    /**
     * Both unrecognized-address toasts insert the address label, with newlines removed and
     * trimmed, into the unrecognized_address template.
     */
    private void showUnrecognizedDeparture() {
        String addressToShow = getContext().getString(R.string.departure_address);
        addressToShow = addressToShow.replace("\n", "").trim();

        String message = getContext().getString(R.string.unrecognized_address);

        showToast(String.format(message, addressToShow));
    }

    private void showUnrecognizedArrival() {
        String addressToShow = getContext().getString(R.string.arrival_address);
        addressToShow = addressToShow.replace("\n", "").trim();

        String message = getContext().getString(R.string.unrecognized_address);

        showToast(String.format(message, addressToShow));
    }

    private void showToast(String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Called from onAttachedToWindow; removeLayoutListener, called from onDetachedFromWindow,
     * removes the same stored instance.
     */
    private void registerLayoutListener() {
        if (layoutListener != null) {
            getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        }
    }

    private void removeLayoutListener() {
        if (layoutListener != null) {
            getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
    }
}
