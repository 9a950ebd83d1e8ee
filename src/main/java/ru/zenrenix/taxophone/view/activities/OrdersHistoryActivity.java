/*
 * Runs the order-history screen: it loads the user's past orders and swaps fragments in one
 * container for the list, an order's detail, its track, its chat log, driver coordinates, a
 * comment editor and a feedback form. It also turns a past order into a new one by copying its
 * route, departure or arrival into the order managers before finishing. Shared state lives in the
 * DataManager, OrderManager, FeedbackSettings and SavedAddressesProvider singletons, and several
 * handlers look up the list's own item by order id before acting. An action that needs an order's
 * details first loads them through one Rx chain and then re-enters the same handler through
 * runItemAction. Each subscription made here goes into one CompositeDisposable that onStop clears.
 * Feedback is sent first and its photos are uploaded afterwards one at a time;
 * isPhotosSentCorrectly and feedback_progress_list record how far that got, so a retry resends
 * only what is missing.
 */
package ru.zenrenix.taxophone.view.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;

import address.Address;
import address.Address2;

import analytics.Analytics;

import addresslist.AddressKind;
import topbar.BarBackgroundType;
import geo.MapPoint;
import mapdata.MapMode;
import menustate.ScreenState;

import crews.Crew;

import dialogs.FeedbackErrorDialog;

import feedback.FeedbackSettings;

import app.fragments.OrderCommentFragment;
import app.fragments.OrderFeedbackFragment;
import app.fragments.OrderHistoryChatFragment;
import app.fragments.OrderHistoryDetailFragment;
import app.fragments.OrderHistoryFragment;
import app.fragments.OrderHistoryTrackFragment;
import app.fragments.OrderTrackFragment;

import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import org.reactivestreams.Publisher;

import data.DataManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import logging.ErrorLogger;

import options.OrderOptions;

import optionsprovider.OrderOptionsProvider;

import app.sybera.SybeRaManager;

import ordercache.IndexedItem;
import ordercache.OrderCache;

import app.order.OrderManager;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import ru.zenrenix.taxophone.ui.media_viewer.MediaViewerActivity;
import ru.zenrenix.taxophone.view.activities.base.BaseFragmentActivity;
import ru.zenrenix.taxophone.view.adapters.OrdersHistoryAdapter;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;
import ru.zenrenix.taxophone.view.view.select_crew.ChatView;

import screens.Screens;

import settings.AppSettings;

import app.sync.DataSyncManager;

import utils.DialogUtils;

/**
 * Serves as listener for the detail fragment, the history list fragment and the feedback fragment,
 * so those fragments drive this screen by calling the overridden methods below; many of those
 * methods take an OrdersHistoryItem and do nothing when it is null.
 */
public class OrdersHistoryActivity extends BaseFragmentActivity implements OrderHistoryDetailFragment.OrderOptionsListener,
        OrderHistoryFragment.OrderHistoryListener, OrderFeedbackFragment.Callback {
    /**
     * Static, so it is shared by all instances and replaced by every start call. It is cleared
     * after it runs, so it runs at most once per start.
     */
    private static ExitCallback exitCallback;
    /**
     * Created once, on the first detail request, with this activity as listener and the shared
     * disposables as image loader; later requests only reset its hidden-actions flag and its
     * order, so the listener and loader are set just that once.
     */
    private OrderHistoryDetailFragment detailFragment;
    /**
     * Holds every Rx subscription made here. onStop uses clear(), which disposes the current
     * subscriptions but leaves the container usable, so work started after the activity comes back
     * is still tracked; after dispose() any later add() would dispose its argument at once.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Non-cancelable progress dialog shown while a crew photo URL loads; built on first use and
     * reused, and dismissed by the photo callbacks or by onStop.
     */
    private ProgressDialog dlgFileLoading;
    private View feedback_background;
    private TextView feedback_message;
    private ProgressBar feedback_progress;
    /**
     * Paths of feedback photos already handled in the current send. uploadFeedbackPhoto writes to
     * it on an io thread while the main thread reads and clears it, and the synchronized wrapper
     * makes each single call on it atomic; a listed path is skipped when only the unsent photos
     * are sent again.
     */
    private final List<String> feedback_progress_list = Collections.synchronizedList(new ArrayList<>());
    private TextView feedback_title;
    /**
     * Becomes true once the server accepts the feedback itself, just before the photo uploads
     * start; from then on submit and retry upload only the photos still missing instead of sending
     * the rating and comment again.
     */
    private boolean isPhotosSentCorrectly;
    private TextView mEmptyView;
    private OrderCommentFragment mOrderCommentFragment;
    private OrderFeedbackFragment mStatisticsFragment;
    private OrderHistoryChatFragment mStatisticsHistoryChatFragment;
    private OrderHistoryFragment mStatisticsHistoryFragment;
    private OrderHistoryTrackFragment mStatisticsHistoryTrackFragment;
    private OrderTrackFragment mStatisticsHistoryTrackMapFragment;
    /**
     * Filter and tab of the history list are kept here and handed back through getSavedFilter and
     * getSavedTab; both start at zero.
     */
    private int orderFilter;
    /**
     * Counter passed as first argument to sendFeedbackPhoto. It starts at 1, grows only after an
     * upload is accepted, and keeps growing across attempts: after two accepted photos the next
     * upload, even in a new attempt, passes 3.
     */
    private int photo_action_number = 1;
    private int selectedTabPos = 0;
    /**
     * Read from the START_MODE extra. When true, onCreate opens the start item's detail directly,
     * the detail fragment hides its actions, and leaving the screen keeps DataManager's items
     * instead of clearing them.
     */
    private boolean startMode;
    private TopBarView topBarViev;

    /**
     * One-shot callback type used three ways: as the exit notice passed to start, as the
     * completion step of loadTrackForOrder, and as the photo navigator handed to
     * MediaViewerActivity.
     */
    public interface ExitCallback {
        void onExit();
    }

    /**
     * Names the handler runItemAction calls once loadDetailsAndRun has fetched an item's details:
     * INSERT_DEPARTURE goes to onCallRequested, INSERT_ARRIVAL to onHelpRequested, REPEAT_ORDER to
     * onRepeatOrder, REVERSE_AND_REPEAT_ORDER to onShareRequested and SHOW_ORDER_INFO to
     * onRateRequested.
     */
    private enum ItemAction {
        INSERT_DEPARTURE,
        INSERT_ARRIVAL,
        REPEAT_ORDER,
        REVERSE_AND_REPEAT_ORDER,
        SHOW_ORDER_INFO
    }

    /**
     * Tells updateHistoryList whether it follows a deletion (REMOVING, from onItemRemoved) or a
     * reload (UPDATING, from onRefreshed).
     */
    private enum ItemUpdateType {
        REMOVING,
        UPDATING
    }

    /**
     * Launches the screen and stores the callback in the static field. startActivity only queues
     * the launch, so the field is set before the new instance runs; a second start before the
     * first screen exits overwrites the earlier callback.
     */
    public static void start(Context context, boolean startMode, ExitCallback callback) {
        Intent starts = new Intent(context, OrdersHistoryActivity.class);
        starts.putExtra("START_MODE", startMode);
        context.startActivity(starts);
        exitCallback = callback;
    }

    /**
     * Returns false when the intent or its extras are missing; Bundle.getBoolean also yields false
     * for an absent key, so only an explicit true enables start mode.
     */
    private boolean getStartMode(Intent intent) {
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                return extras.getBoolean("START_MODE");
            }
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.startMode = getStartMode(getIntent());
        // The layout must be set before the lookups in bindEmptyView and setupTopBar, which would
        // otherwise find no views.
        setContentView(R.layout.activity_orders_history);
        bindEmptyView();
        setupTopBar();
        // In start mode with a start item the list is never loaded and the first fragment shown is
        // that item's detail; a null start item falls back to the normal list.
        if (this.startMode) {
            OrdersHistoryItem item = DataManager.getInstance().getStartItem();
            if (item != null) {
                onRateRequested(item);
            } else {
                loadOrdersHistory();
            }
        } else {
            loadOrdersHistory();
        }
        // The feedback overlay views are bound last; none of the calls above uses them, as they
        // are first needed when feedback is submitted.
        bindFeedbackViews();
    }

    /**
     * Loads the track on an io thread and handles it on the main thread, where onTrackLoaded
     * stores it on the matching list item, selects that item and then runs the callback; on
     * failure showTrackLoadError hides progress and shows a toast, and the callback is not run.
     */
    public void loadTrackForOrder(long orderId, ExitCallback callback) {
        Disposable disposable = OrderManager.getInstance().loadTrack(orderId).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(track -> onTrackLoaded(orderId, callback, track), this::showTrackLoadError);
        this.disposables.add(disposable);
    }

    /**
     * If no list item has this order id, attachTrack returns null, so the selection is cleared
     * while the callback still runs.
     */
    private void onTrackLoaded(long orderId, ExitCallback callback, ArrayList<MapPoint> track) throws Exception {
        OrdersHistoryItem item = attachTrack(track, orderId);
        DataManager.getInstance().setSelectedItem(item);
        if (callback != null) {
            callback.onExit();
        }
    }

    /**
     * Linear search of DataManager's items by order id; ids of zero or below never match. The
     * first match is changed in place, so the track stays on the shared instance that findItemById
     * later returns.
     */
    private OrdersHistoryItem attachTrack(ArrayList<MapPoint> track, long orderId) {
        if (orderId > 0) {
            List<OrdersHistoryItem> items = DataManager.getInstance().getItems();
            if (items != null && !items.isEmpty()) {
                for (OrdersHistoryItem item : items) {
                    if (item != null && item.getOrderId() == orderId) {
                        item.setOrderTrack(track);
                        return item;
                    }
                }
            }
        }
        return null;
    }

    @Override
    protected void onAccessDenied() {
        // Both access handlers check the current state first, so repeated notices neither add a
        // second no-access view nor hide one that is not shown.
        if (!isNoAccessViewShown()) {
            showNoAccessView();
        }
    }

    @Override
    protected void onAccessGranted() {
        if (isNoAccessViewShown()) {
            hideNoAccessView();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Access monitoring runs only while the screen is in the foreground: started here, stopped
        // in onPause.
        startAccessMonitoring();
        reportScreenOpened();
    }

    private void reportScreenOpened() {
        Analytics.getInstance().trackScreen(this, Screens.ORDERS_HISTORY, getClass(), new Bundle());
    }

    @Override
    protected void onDestroy() {
        // OrderManager, DataManager and Glide outlive this activity, so their history state,
        // loaded data and memory cache are dropped here before the base class tears down.
        OrderManager.getInstance().clearHistoryState();
        DataManager.getInstance().release();
        Glide.get(this).clearMemory();
        super.onDestroy();
    }

    @Override
    public void onStop() {
        // clear() cancels pending loads, so their callbacks never run after the stop; that is why
        // the photo dialog is dismissed here, as onPhotoLoaded or onPhotoLoadError would otherwise
        // have done it.
        if (!this.disposables.isDisposed()) {
            this.disposables.clear();
        }
        dismissLoadingDialog();
        // The selection is cleared on every stop; onInfoRequested, onRateRequested and
        // onTrackLoaded set it again when needed.
        DataManager.getInstance().setSelectedItem(null);
        super.onStop();
    }

    @Override
    protected void onPause() {
        stopAccessMonitoring();
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Three cases: with more than one entry on the framework fragment back stack, pop one;
        // with exactly one entry on the support back stack, leaving it means leaving the activity;
        // otherwise the default back handling runs.
        if (getFragmentManager().getBackStackEntryCount() > 1) {
            getFragmentManager().popBackStackImmediate();
        } else if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
            // Outside start mode the loaded items are cleared on exit; in start mode they are left
            // in DataManager.
            if (!this.startMode) {
                DataManager.getInstance().clearItems();
            }
            // The static callback is copied, run once and nulled, the same sequence finishScreen
            // uses.
            ExitCallback exitCallback2 = exitCallback;
            if (exitCallback2 != null) {
                exitCallback2.onExit();
                exitCallback = null;
            }
            finish();
        } else {
            super.onBackPressed();
        }
    }

    private void bindEmptyView() {
        this.mEmptyView = (TextView) findViewById(R.id.history_empty);
        this.mEmptyView.setText(R.string.activity_address_history_empty_msg);
    }

    private void setTrackTitle() {
        this.topBarViev.setTitles(getString(R.string.order_history_view_track), null);
        this.topBarViev.refresh();
    }

    public void setCoordsTitle() {
        this.topBarViev.setTitles(getString(R.string.chat_msg_driver_coords_header), null);
        this.topBarViev.refresh();
    }

    public void setChatTitle() {
        this.topBarViev.setTitles(getString(R.string.order_history_view_chat), null);
        this.topBarViev.refresh();
    }

    private void bindFeedbackViews() {
        this.feedback_progress = (ProgressBar) findViewById(R.id.statistics_feedback_send_progress);
        this.feedback_title = (TextView) findViewById(R.id.statistics_feedback_send_title);
        this.feedback_message = (TextView) findViewById(R.id.statistics_feedback_send_msg);
        this.feedback_background = findViewById(R.id.statistics_feedback_send_background);
    }

    /**
     * Configures the top bar only if the layout contains it; the bar's click listener calls
     * onBackPressed, so it pops or exits exactly like the system back key.
     */
    private void setupTopBar() {
        this.topBarViev = (TopBarView) findViewById(R.id.top_bar_view);
        TopBarView topBarView = this.topBarViev;
        if (topBarView != null) {
            topBarView.setTitle(getString(R.string.activity_orders_history_title_list_view));
            this.topBarViev.showBackButton();
            this.topBarViev.setClickListener(view -> onTopBarBack(view));
            this.topBarViev.setBackButtonVisibility(true, false);
            this.topBarViev.setShouldShowTitle(true);
            this.topBarViev.setBackgroundType(BarBackgroundType.WHITE);
            this.topBarViev.setBackBackgroundType(BarBackgroundType.WHITE);
            this.topBarViev.refresh();
        }
    }

    private void onTopBarBack(View view) {
        onBackPressed();
    }

    @Override
    public void onRepeatOrder(OrdersHistoryItem orderStatisticsItem) {
        if (orderStatisticsItem != null) {
            if (orderStatisticsItem.isDetailsLoaded()) {
                if (OrderManager.getInstance().canCreateOrder()) {
                    // Taken before the order state is rewritten; besides returning whether an
                    // order is selected, it resets the partial sync session in that case, and
                    // finishScreen uses the result to restart MainActivity.
                    boolean hasSelectedOrder = hasActiveOrder();
                    applyOrderRepeat(orderStatisticsItem, true);
                    SavedAddressesProvider.getInstance().setAddressKind(AddressKind.DEPARTURE);
                    clearRepeatState();
                    SavedAddressesProvider.getInstance().setScreenState(ScreenState.SELECTING_DEPARTURE_ADDRESS);
                    finishScreen(hasSelectedOrder);
                } else {
                    // Duration 1 is Toast.LENGTH_LONG; the toasts that pass 0 use LENGTH_SHORT.
                    Toast.makeText(this, R.string.orders_max_limit_warning, 1).show();
                }
            } else {
                loadDetailsAndRun(orderStatisticsItem, ItemAction.REPEAT_ORDER);
            }
        }
    }

    @Override
    public void onInfoRequested(OrdersHistoryItem item) {
        if (this.mStatisticsHistoryTrackMapFragment == null) {
            this.mStatisticsHistoryTrackMapFragment = new OrderTrackFragment();
        }
        setTrackTitle();
        setProgressVisible(true);
        replaceFragment(R.id.fragments_container, this.mStatisticsHistoryTrackMapFragment, true);
        // The list's instance is looked up by id because attachTrack stores loaded tracks on that
        // instance.
        OrdersHistoryItem fixed_item = findItemById(item.getOrderId());
        if (fixed_item == null || fixed_item.getOrderTrack() == null || fixed_item.getOrderTrack().isEmpty()) {
            loadTrackForOrder(item.getOrderId(), () -> onTrackShown());
        } else {
            setProgressVisible(false);
            DataManager.getInstance().setSelectedItem(fixed_item);
            this.mStatisticsHistoryTrackMapFragment.showOrdersTrack();
        }
        // Logged whether the track came from the list or is still loading.
        Analytics.getInstance().logTrackOpened();
    }

    /**
     * Runs after loadTrackForOrder has stored and selected the track; on a load error it is never
     * called and showTrackLoadError hides the progress instead.
     */
    private void onTrackShown() {
        this.mStatisticsHistoryTrackMapFragment.showOrdersTrack();
        setProgressVisible(false);
    }

    /**
     * Same search as attachTrack without the write: null for ids of zero or below, an empty or
     * missing list, or no match.
     */
    private OrdersHistoryItem findItemById(long mId) {
        List<OrdersHistoryItem> items;
        if (mId > 0 && (items = DataManager.getInstance().getItems()) != null && !items.isEmpty()) {
            for (OrdersHistoryItem item : items) {
                if (item != null && item.getOrderId() == mId) {
                    return item;
                }
            }
        }
        return null;
    }

    @Override
    public void onCallRequested(OrdersHistoryItem orderStatisticsItem) {
        if (orderStatisticsItem != null) {
            if (orderStatisticsItem.isDetailsLoaded()) {
                if (OrderManager.getInstance().canCreateOrder()) {
                    boolean hasActive = hasActiveOrder();
                    Address inAddress = orderStatisticsItem.getDepartureAddress();
                    if (inAddress != null) {
                        if (DataManager.getInstance().allowsUnrecognizedDeparture() || inAddress.isConfirmed()) {
                            Address address = inAddress;
                            // Any order being edited is dropped and the address is set twice:
                            // wrapped as Address2 for the departure, and as is for the start
                            // address; the selected address is cleared as well.
                            OrderManager.getInstance().setEditedOrder(null);
                            OrderManager.getInstance().setDepartureAddress(new Address2(address));
                            OrderManager.getInstance().setStartAddress(address);
                            SavedAddressesProvider.getInstance().setAddressKind(AddressKind.DEPARTURE);
                            OrderManager.getInstance().setSelectedAddress(null);
                            clearRepeatState();
                            SavedAddressesProvider.getInstance().setScreenState(ScreenState.SELECTING_DEPARTURE_ADDRESS);
                            notifyDepartureSet();
                            finishScreen(hasActive);
                            return;
                        }
                        Toast.makeText(this, formatUnrecognizedAddress(R.string.departure_address), 1).show();
                    }
                } else {
                    Toast.makeText(this, R.string.orders_max_limit_warning, 1).show();
                }
            } else {
                loadDetailsAndRun(orderStatisticsItem, ItemAction.INSERT_DEPARTURE);
            }
        }
    }

    /**
     * Reloads order options on an io thread and ignores the result; errors are only logged. Both
     * subscribeOn and observeOn use io, so the callback never touches the UI, and the screen
     * finishes without waiting for the reload.
     */
    private void clearRepeatState() {
        Disposable disposable = OrderOptionsProvider.getInstance().getOptionsSource().load().subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                .subscribe(options -> onOptionsLoaded(options), ErrorLogger.getInstance()::logError);
        this.disposables.add(disposable);
    }

    // The loaded options are not needed here, only the reload itself.
    private static void onOptionsLoaded(OrderOptions options) throws Exception {
    }

    @Override
    public void onHelpRequested(OrdersHistoryItem orderStatisticsItem) {
        if (orderStatisticsItem != null) {
            if (orderStatisticsItem.isDetailsLoaded()) {
                if (OrderManager.getInstance().canCreateOrder()) {
                    boolean hasActive = hasActiveOrder();
                    Address inAddress = orderStatisticsItem.getArrivalAddress();
                    if (inAddress == null) {
                        // Without an arrival address nothing happens and no message is shown.
                        return;
                    }
                    if (DataManager.getInstance().allowsUnrecognizedArrival() || inAddress.isConfirmed()) {
                        Address address = inAddress;
                        OrderManager.getInstance().setEditedOrder(null);
                        OrderManager.getInstance().setArrivalAddress(new Address2(address));
                        SavedAddressesProvider.getInstance().setAddressKind(AddressKind.ARRIVAL);
                        OrderManager.getInstance().setSelectedAddress(null);
                        SavedAddressesProvider.getInstance().setScreenState(ScreenState.SELECTING_ARRIVAL_ADDRESS);
                        notifyArrivalSet();
                        finishScreen(hasActive);
                        return;
                    }
                    Toast.makeText(this, formatUnrecognizedAddress(R.string.arrival_address), 1).show();
                } else {
                    Toast.makeText(this, R.string.orders_max_limit_warning, 1).show();
                }
            } else {
                loadDetailsAndRun(orderStatisticsItem, ItemAction.INSERT_ARRIVAL);
            }
        }
    }

    @Override
    public void onCopyRequested(OrdersHistoryItem item) {
        if (this.mStatisticsHistoryChatFragment == null) {
            this.mStatisticsHistoryChatFragment = new OrderHistoryChatFragment();
        }
        setChatTitle();
        // May be null when the list holds no item with this id; the fragment receives it as it is.
        OrdersHistoryItem fixed_item = findItemById(item.getOrderId());
        this.mStatisticsHistoryChatFragment.setHistoryItem(fixed_item);
        this.mStatisticsHistoryChatFragment.setChatListener(new ChatView.ChatListener() {
            @Override
            public void onMessagesLoaded() {
                OrdersHistoryActivity.this.setProgressVisible(false);
            }

            @Override
            public void onNavigate(MapMode mapMode) {
                if (OrdersHistoryActivity.this.mStatisticsHistoryTrackFragment == null) {
                    OrdersHistoryActivity.this.mStatisticsHistoryTrackFragment = new OrderHistoryTrackFragment();
                }
                OrdersHistoryItem fixed_item = OrdersHistoryActivity.this.findItemById(item.getOrderId());
                DataManager.getInstance().setSelectedItem(fixed_item);
                OrdersHistoryActivity ordersHistoryActivity = OrdersHistoryActivity.this;
                ordersHistoryActivity.replaceFragment(R.id.fragments_container, ordersHistoryActivity.mStatisticsHistoryTrackFragment, true);
                OrdersHistoryActivity.this.mStatisticsHistoryTrackFragment.setupDriverTracking();
                OrdersHistoryActivity.this.setCoordsTitle();
            }

            @Override
            public void onHistoryPageNeeded() {
                // Shows progress while another page of messages loads; onMessagesLoaded hides it
                // again.
                OrdersHistoryActivity.this.setProgressVisible(true);
            }

            @Override
            public boolean handleError(Throwable error) {
                return false;
            }

            @Override
            public void onAttached() {
            }

            @Override
            public void onClose() {
            }

            @Override
            public void onDetached() {
            }
        });
        setProgressVisible(true);
        replaceFragment(R.id.fragments_container, this.mStatisticsHistoryChatFragment, true);
    }

    @Override
    public void onRateRequested(OrdersHistoryItem item) {
        if (item != null) {
            if (item.isDetailsLoaded()) {
                DataManager.getInstance().setSelectedItem(item);
                if (this.detailFragment == null) {
                    this.detailFragment = new OrderHistoryDetailFragment();
                    this.detailFragment.setListener(this);
                    this.detailFragment.setImageLoader(this.disposables);
                }
                this.detailFragment.setActionsHidden(this.startMode);
                this.detailFragment.setOrder(item);
                setProgressVisible(false);
                replaceFragment(R.id.fragments_container, this.detailFragment, true);
                notifyDetailOpened();
                return;
            }
            setProgressVisible(true);
            loadDetailsAndRun(item, ItemAction.SHOW_ORDER_INFO);
        }
    }

    private void loadDetailsAndRun(OrdersHistoryItem item, ItemAction action) {
        // Loads an item's details off the main thread and then runs the requested action. Steps in
        // order: fetch the state, save its crew when the crew id is non-zero, refetch by order id
        // when it is zero, settle the track without forcing a reload, apply the state to the item,
        // mark it loaded, make sure the crew and its details are known, save the crew, then run
        // the action on the main thread. Any failure ends in showCancelError.
        DataManager dataManager = DataManager.getInstance();
        Disposable disposable = dataManager.loadDetails(item).subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                .flatMap(response -> cacheOrderState(response))
                .flatMap(response -> resolveStateForDetails(item, response))
                .flatMap(response -> prepareTrackForDetails(item, response))
                .flatMap(response -> applyDetailsState(dataManager, item, response))
                .doOnSuccess(response -> onDetailsApplied(dataManager, item, response))
                .flatMap(response -> toOrderKey(response))
                .flatMap(crew -> resolveOrderKey(crew))
                .doOnSuccess(crew -> dataManager.saveCrew(crew))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(crew -> runItemAction(item, action, crew), error -> showCancelError(error));
        this.disposables.add(disposable);
    }

    private SingleSource<OrderForStateResponse> resolveStateForDetails(OrdersHistoryItem item, OrderForStateResponse aResponse) throws Exception {
        return resolveOrderState(aResponse, item);
    }

    private SingleSource<OrderForStateResponse> prepareTrackForDetails(OrdersHistoryItem item, OrderForStateResponse aResponse) throws Exception {
        return prepareOrderState(aResponse, item, false);
    }

    private static SingleSource<OrderForStateResponse> applyDetailsState(DataManager dataManager, OrdersHistoryItem item, OrderForStateResponse aResponse) throws Exception {
        return dataManager.applyOrderState(aResponse, item);
    }

    private static void onDetailsApplied(DataManager dataManager, OrdersHistoryItem item, OrderForStateResponse aResponse) throws Exception {
        dataManager.markDetailsLoaded(item);
    }

    /**
     * Runs only if the item now reports its details loaded; each target handler would otherwise
     * call loadDetailsAndRun again, so an item that still reports no details would start the same
     * load once more.
     */
    private void runItemAction(OrdersHistoryItem item, ItemAction action, Crew crew) throws Exception {
        if (item.isDetailsLoaded()) {
            switch (action) {
                case INSERT_ARRIVAL:
                    // Only this action checks a permission first; if arrival selection is not
                    // allowed nothing happens.
                    if (OrderManager.getInstance().isArrivalSelectionAllowed()) {
                        onHelpRequested(item);
                    }
                    break;
                case INSERT_DEPARTURE:
                    onCallRequested(item);
                    break;
                case REPEAT_ORDER:
                    onRepeatOrder(item);
                    break;
                case REVERSE_AND_REPEAT_ORDER:
                    onShareRequested(item);
                    break;
                case SHOW_ORDER_INFO:
                    DataManager.getInstance().setSelectedItem(item);
                    onRateRequested(item);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Saves the crew DataManager finds for the response's crew info when the crew id is non-zero,
     * and passes the response on unchanged; a zero crew id skips the save and resolveOrderState
     * then refetches.
     */
    private Single<OrderForStateResponse> cacheOrderState(OrderForStateResponse response) {
        DataManager dataManager = DataManager.getInstance();
        if (response.getCrewId() != 0) {
            dataManager.saveCrew(dataManager.findCrew(new Crew(response.getCrewInfo())));
        }
        return Single.just(response);
    }

    /**
     * A zero crew id triggers a second fetch by token, the order id in decimal: order 1234 is
     * requested as "1234". Any other crew id keeps the response.
     */
    private Single<OrderForStateResponse> resolveOrderState(OrderForStateResponse response, OrdersHistoryItem item) {
        if (response.getCrewId() == 0) {
            return OrderManager.getInstance().loadOrderStateByToken(String.valueOf(item.getOrderId()));
        }
        return Single.just(response);
    }

    /**
     * Decides where the track comes from. With force_reload_track, or when both the response and
     * the item have no points, it loads the track for the state; otherwise the response's own
     * track wins, and failing that the item's track is copied into the response. A null response
     * or item yields a new empty response. Example: response without points, item with two points,
     * no force: the response gets the item's two points and nothing is loaded.
     */
    private Single<OrderForStateResponse> prepareOrderState(OrderForStateResponse response, OrdersHistoryItem item, boolean force_reload_track) {
        if (response != null && item != null) {
            ArrayList<MapPoint> loaded_track = response.getOrderTrack();
            ArrayList<MapPoint> history_track = item.getOrderTrack();
            // && binds tighter than ||, so force_reload_track alone is enough to reload.
            if ((loaded_track == null || loaded_track.isEmpty()) && (history_track == null || history_track.isEmpty()) || force_reload_track) {
                return OrderManager.getInstance().loadTrackForState(response);
            }
            if (loaded_track != null && !loaded_track.isEmpty()) {
                return Single.just(response);
            }
            if (history_track != null && !history_track.isEmpty()) {
                response.setOrderTrack(history_track);
                return Single.just(response);
            }
        }
        return Single.just(new OrderForStateResponse());
    }

    /**
     * Builds a crew key from the state's crew info and loads it through AppSettings only if
     * DataManager does not hold it yet; a known crew passes straight on.
     */
    private Single<Crew> toOrderKey(OrderForStateResponse aState) {
        Crew key = new Crew(aState.getCrewInfo());
        if (!DataManager.getInstance().hasCrew(key)) {
            return AppSettings.getInstance().loadCrew(new Crew(aState.getCrewInfo()));
        }
        return Single.just(key);
    }

    /**
     * Second pass over the same check: a crew still unknown after toOrderKey gets its details
     * loaded too.
     */
    private Single<Crew> resolveOrderKey(Crew order) {
        if (!DataManager.getInstance().hasCrew(order)) {
            return AppSettings.getInstance().loadCrewDetails(order);
        }
        return Single.just(order);
    }

    @Override
    public void onOrderShown(OrdersHistoryItem item) {
        this.topBarViev.setTitles(getString(R.string.activity_orders_history_title_detail_view), formatItemTitle(item));
        OrderManager.getInstance().resetFeedback();
        FeedbackSettings.getInstance().clearPhotos();
        this.topBarViev.refresh();
        OrderFeedbackFragment orderFeedbackFragment = this.mStatisticsFragment;
        if (orderFeedbackFragment != null) {
            orderFeedbackFragment.reset();
        }
        OrderCommentFragment orderCommentFragment = this.mOrderCommentFragment;
        if (orderCommentFragment != null) {
            orderCommentFragment.clearComment();
        }
    }

    @Override
    public void onOrderChosen(OrdersHistoryItem item) {
        if (item != null) {
            if (this.mOrderCommentFragment == null) {
                this.mOrderCommentFragment = new OrderCommentFragment();
            }
            replaceFragment(R.id.fragments_container, this.mOrderCommentFragment, true);
            this.topBarViev.setTitles(getString(R.string.order_comment_title), null);
            this.topBarViev.refresh();
        }
    }

    private String formatItemTitle(OrdersHistoryItem item) {
        // Parses and reformats the order's creation time through DataManager. If order sources are
        // hidden, the date alone is returned, possibly null; otherwise both parts are needed and
        // joined source first, so source S and date D give "S D". A missing part, or a null item,
        // gives null.
        if (item != null) {
            DataManager dataManager = DataManager.getInstance();
            String dateTimeStringISO = dataManager.formatDate(dataManager.parseDate(item.getCreateTime()));
            if (!DataManager.getInstance().isOrderSourceShown()) {
                return dateTimeStringISO;
            }
            String order_source = dataManager.getOrderSource(item);
            if (dateTimeStringISO != null && order_source != null) {
                return String.format("%1$s %2$s", new Object[]{order_source, dateTimeStringISO});
            }
        }
        return null;
    }

    private String formatUnrecognizedAddress(int addrType) {
        // Lowercases the address label and turns each line feed into a space before putting it
        // into the unrecognized_address format, so a two-line label reads as one phrase inside the
        // message.
        return String.format(getResources().getString(R.string.unrecognized_address), new Object[]{getResources().getString(addrType).replaceAll("\\n", " ").toLowerCase()});
    }

    private void finishScreen(boolean startMain) {
        // Ends the history flow: the stored exit callback runs once and is cleared, MainActivity
        // is restarted as the only screen when an order was selected at the start of the action,
        // and this activity finishes. finish does not return early, so code after a call still
        // runs, as onShareRequested's analytics call does.
        ExitCallback exitCallback2 = exitCallback;
        if (exitCallback2 != null) {
            exitCallback2.onExit();
            exitCallback = null;
        }
        if (startMain) {
            MainActivity.startAsOnlyScreen(this);
        }
        finish();
    }

    private void loadOrdersHistory() {
        // Shows progress, loads the history off the main thread and picks the empty view or the
        // list fragment when it arrives; a load error also shows the empty view, after logging.
        setProgressVisible(true);
        Disposable disposable = DataManager.getInstance().loadHistory().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(aHistoryList -> onHistoryLoaded(aHistoryList), error -> onHistoryLoadError(error));
        this.disposables.add(disposable);
    }

    /**
     * Receives the raw list; null and empty both count as no history.
     */
    private void onHistoryLoaded(List aHistoryList) throws Exception {
        setProgressVisible(false);
        if (aHistoryList == null || aHistoryList.isEmpty()) {
            showEmptyHistory();
        } else {
            showOrdersList();
        }
    }

    private void onHistoryLoadError(Throwable error) throws Exception {
        setProgressVisible(false);
        showEmptyHistory();
        ErrorLogger.getInstance().logError(error);
    }

    private void showOrdersList() {
        // Created once with this activity as listener, then reused each time the list is shown.
        if (this.mStatisticsHistoryFragment == null) {
            this.mStatisticsHistoryFragment = new OrderHistoryFragment();
            this.mStatisticsHistoryFragment.setListener(this);
        }
        replaceFragment(R.id.fragments_container, this.mStatisticsHistoryFragment, true);
    }

    private void showEmptyHistory() {
        // Visibility 0 is View.VISIBLE; showOrders hides the view again with 8, View.GONE.
        this.mEmptyView.setVisibility(0);
    }

    private void showCancelError(Throwable error) {
        // Shared error handler for detail loading, deletion and refresh: it hides progress, logs,
        // and shows the same short toast in every case.
        setProgressVisible(false);
        ErrorLogger.getInstance().logError(error);
        Toast.makeText(this, R.string.dialog_about_unable_to_cancel_order_title, 0).show();
    }

    /**
     * Same steps as showCancelError, public and used for track loading.
     */
    public void showTrackLoadError(Throwable error) {
        setProgressVisible(false);
        ErrorLogger.getInstance().logError(error);
        Toast.makeText(this, R.string.dialog_about_unable_to_cancel_order_title, 0).show();
    }

    @Override
    public void onFilterApplied(int aFilter) {
        this.orderFilter = aFilter;
    }

    @Override
    public void showEmptyState() {
        showEmptyHistory();
    }

    @Override
    public int getSavedFilter() {
        return this.orderFilter;
    }

    @Override
    public void onScreenResumed() {
        OrderManager.getInstance().resetFeedback();
        FeedbackSettings.getInstance().clearPhotos();
        this.feedback_progress_list.clear();
        this.topBarViev.setTitles(getString(R.string.activity_orders_history_title_list_view), null);
        this.topBarViev.refresh();
    }

    @Override
    public void onFeedbackResumed() {
        this.topBarViev.setTitles(getString(R.string.orders_history_add_feedback), null);
        this.topBarViev.refresh();
        OrderCommentFragment orderCommentFragment = this.mOrderCommentFragment;
        if (orderCommentFragment != null) {
            this.mStatisticsFragment.setCommentTitle(orderCommentFragment.getComment());
        }
    }

    @Override
    public void showOrders() {
        this.mEmptyView.setVisibility(8);
    }

    @Override
    public void onDetailsRequested(OrdersHistoryItem item) {
        notifyRemoveHistory();
        DataManager dataManager = DataManager.getInstance();
        Disposable disposable = dataManager.deleteOrder(item).subscribeOn(Schedulers.io()).andThen(dataManager.deleteItem(item))
                .flatMap(deleted -> deleteCrewAfterRemoval(dataManager, item, deleted)).observeOn(AndroidSchedulers.mainThread())
                .subscribe(deleted -> onItemRemoved(item, deleted), error -> showCancelError(error));
        this.disposables.add(disposable);
    }

    /**
     * Runs whatever deleteItem returned; the crew assigned to the item is deleted as well.
     */
    private static SingleSource<Boolean> deleteCrewAfterRemoval(DataManager dataManager, OrdersHistoryItem item, Boolean deleted) throws Exception {
        return dataManager.deleteCrew(item.getAssignedCrew());
    }

    /**
     * The success flag is not read; every result that reaches here updates the list.
     */
    private void onItemRemoved(OrdersHistoryItem item, Boolean success) throws Exception {
        updateHistoryList(item, ItemUpdateType.REMOVING);
    }

    private void updateHistoryList(OrdersHistoryItem item, ItemUpdateType type) {
        // Applies a deletion or a reload to the shown list. Removing needs the list fragment and
        // its adapter and matches by order id; updating adds the item when missing, saves the list
        // and, if the detail view is visible, refreshes the adapter. Each updating path that finds
        // a detail fragment ends by rebinding it to the item and stopping its refresh indicator.
        DataManager dataManager = DataManager.getInstance();
        List<OrdersHistoryItem> orders = dataManager.getItems();
        if (orders != null) {
            OrderHistoryDetailFragment fragment;
            if (this.mStatisticsHistoryFragment != null) {
                OrdersHistoryAdapter adapter = this.mStatisticsHistoryFragment.getAdapter();
                if (type == ItemUpdateType.REMOVING) {
                    if (adapter != null) {
                        // Example: the item with id 42 at index 3 of ten rows: the adapter is told
                        // row 3 goes, the list drops to nine, an open detail view is backed out
                        // of, and DataManager forgets the crew and the item.
                        int item_pos = indexOfItem(item);
                        if (item_pos != -1) {
                            adapter.notifyItemRemoved(item_pos);
                            orders.remove(item);
                            if (this.detailFragment != null && this.detailFragment.isVisible()) {
                                onBackPressed();
                            }
                            dataManager.removeCrew(item.getAssignedCrew());
                            dataManager.removeItem(item);
                            return;
                        }
                        // No match and an empty list: a fresh empty list replaces it and the
                        // adapter redraws from that.
                        if (orders.isEmpty()) {
                            dataManager.setItems(new ArrayList<>());
                            adapter.notifyDataSetChanged();
                            return;
                        }
                    }
                    return;
                }
                if (type != ItemUpdateType.UPDATING) {
                    return;
                }
                if (adapter != null) {
                    if (!orders.contains(item)) {
                        orders.add(item);
                        // setItems is called only when the list holds more than one entry after
                        // the add; saveItems runs for any size.
                        if (orders.size() > 1) {
                            dataManager.setItems(orders);
                        }
                        dataManager.saveItems(orders);
                    }
                    if (this.detailFragment != null && this.detailFragment.isVisible()) {
                        adapter.setOrders(orders);
                        adapter.notifyDataSetChanged();
                    }
                }
                fragment = this.detailFragment;
                if (fragment == null) {
                    return;
                }
            } else {
                if (type != ItemUpdateType.UPDATING) {
                    return;
                }
                fragment = this.detailFragment;
                if (fragment == null) {
                    return;
                }
            }
            fragment.setOrder(item);
            this.detailFragment.bindOrderDetails();
            this.detailFragment.stopRefreshing();
        }
    }

    private int indexOfItem(OrdersHistoryItem item) {
        // Position of the first entry with the same order id, or -1 for a null item, a missing
        // list or no match; the entries themselves must be non-null here.
        if (item == null) {
            return -1;
        }
        List<OrdersHistoryItem> orders = DataManager.getInstance().getItems();
        if (orders == null) {
            return -1;
        }
        int size = orders.size();
        for (int i = 0; i < size; i++) {
            if (orders.get(i).getOrderId() == item.getOrderId()) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onRefresh(OrdersHistoryItem item) {
        OrderHistoryDetailFragment orderHistoryDetailFragment = this.detailFragment;
        if (orderHistoryDetailFragment != null) {
            orderHistoryDetailFragment.showBlocker();
        }
        DataManager dataManager = DataManager.getInstance();
        Disposable disposable = dataManager.deleteItem(item).subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                .flatMap(deleted -> deleteCrewBeforeRefresh(dataManager, item, deleted))
                .flatMap(deleted -> reloadDetails(dataManager, item, deleted))
                .flatMap(response -> cacheOrderState(response))
                .flatMap(response -> resolveStateForRefresh(item, response))
                .flatMap(response -> prepareTrackForRefresh(item, response))
                .flatMap(response -> applyRefreshedState(dataManager, item, response))
                .doOnSuccess(response -> onRefreshApplied(dataManager, item, response))
                .flatMap(response -> toOrderKey(response))
                .flatMap(crew -> resolveOrderKey(crew))
                .doOnSuccess(crew -> dataManager.saveCrew(crew))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(crew -> onRefreshed(item, crew), error -> onRefreshError(error));
        this.disposables.add(disposable);
    }

    private static SingleSource<Boolean> deleteCrewBeforeRefresh(DataManager dataManager, OrdersHistoryItem item, Boolean deleted) throws Exception {
        return dataManager.deleteCrew(item.getAssignedCrew());
    }

    private static SingleSource<OrderForStateResponse> reloadDetails(DataManager dataManager, OrdersHistoryItem item, Boolean deleted) throws Exception {
        return dataManager.loadDetails(item);
    }

    private SingleSource<OrderForStateResponse> resolveStateForRefresh(OrdersHistoryItem item, OrderForStateResponse aResponse) throws Exception {
        return resolveOrderState(aResponse, item);
    }

    private SingleSource<OrderForStateResponse> prepareTrackForRefresh(OrdersHistoryItem item, OrderForStateResponse aResponse) throws Exception {
        return prepareOrderState(aResponse, item, true);
    }

    private static SingleSource<OrderForStateResponse> applyRefreshedState(DataManager dataManager, OrdersHistoryItem item, OrderForStateResponse aResponse) throws Exception {
        return dataManager.applyOrderState(aResponse, item);
    }

    /**
     * Crew and item are removed from DataManager before the item is marked loaded;
     * updateHistoryList later adds the item to DataManager's list if it is missing there.
     */
    private static void onRefreshApplied(DataManager dataManager, OrdersHistoryItem item, OrderForStateResponse aResponse) throws Exception {
        dataManager.removeCrew(item.getAssignedCrew());
        dataManager.removeItem(item);
        dataManager.markDetailsLoaded(item);
    }

    /**
     * Runs on the main thread after the reload; the detail view is unblocked only after it has
     * been rebound.
     */
    private void onRefreshed(OrdersHistoryItem item, Crew crew) throws Exception {
        updateHistoryList(item, ItemUpdateType.UPDATING);
        OrderHistoryDetailFragment orderHistoryDetailFragment = this.detailFragment;
        if (orderHistoryDetailFragment != null) {
            orderHistoryDetailFragment.hideBlocker();
        }
    }

    private void onRefreshError(Throwable t) throws Exception {
        OrderHistoryDetailFragment orderHistoryDetailFragment = this.detailFragment;
        if (orderHistoryDetailFragment != null) {
            orderHistoryDetailFragment.stopRefreshing();
            this.detailFragment.hideBlocker();
        }
        showCancelError(t);
    }

    @Override
    public void onShareRequested(OrdersHistoryItem orderStatisticsItem) {
        if (orderStatisticsItem != null) {
            if (orderStatisticsItem.isDetailsLoaded()) {
                if (OrderManager.getInstance().canCreateOrder()) {
                    boolean hasActive = hasActiveOrder();
                    applyOrderRepeat(orderStatisticsItem, false);
                    SavedAddressesProvider.getInstance().setAddressKind(AddressKind.DEPARTURE);
                    clearRepeatState();
                    SavedAddressesProvider.getInstance().setScreenState(ScreenState.SELECTING_DEPARTURE_ADDRESS);
                    finishScreen(hasActive);
                    notifyReverseOrder();
                } else {
                    Toast.makeText(this, R.string.orders_max_limit_warning, 1).show();
                }
            } else {
                loadDetailsAndRun(orderStatisticsItem, ItemAction.REVERSE_AND_REPEAT_ORDER);
            }
        }
    }

    /**
     * True when OrderCache has a selected order, and in that case it also resets DataSyncManager's
     * partial session, so each call has that side effect.
     */
    private boolean hasActiveOrder() {
        boolean hasActive;
        if (OrderCache.getInstance().getSelectedOrder() != null) {
            DataSyncManager.getInstance().resetPartialSession();
            hasActive = true;
        } else {
            hasActive = false;
        }
        return hasActive;
    }

    /**
     * Deactivates SybeRaManager, then copies the past order's route, options, requirements,
     * tariff, comment and payment into the current order state through DataManager; the order time
     * is copied only when isRepeat is true.
     */
    private void applyOrderRepeat(OrdersHistoryItem orderStatisticsItem, boolean isRepeat) {
        SybeRaManager.getInstance().setActive(false);
        DataManager dataManager = DataManager.getInstance();
        dataManager.restoreRoute(orderStatisticsItem, isRepeat);
        dataManager.restoreOptions(orderStatisticsItem);
        dataManager.restoreRequirements(orderStatisticsItem);
        dataManager.restoreTariff(orderStatisticsItem);
        dataManager.restoreComment(orderStatisticsItem);
        dataManager.restorePayment(orderStatisticsItem);
        if (isRepeat) {
            dataManager.restoreTime(orderStatisticsItem);
        }
    }

    @Override
    public void onHistoryTabChanged(int aTab) {
        this.selectedTabPos = aTab;
    }

    @Override
    public int getSavedTab() {
        return this.selectedTabPos;
    }

    @Override
    public void onPhotoSelected(OrdersHistoryItem ordersHistoryItem, int photo_number) {
        if (ordersHistoryItem != null && photo_number > 0) {
            String photo_path = DataManager.getInstance().getPhotoPath(ordersHistoryItem, photo_number);
            if (photo_path == null || photo_path.isEmpty()) {
                showFileLoadingDialog();
                Disposable disposable = OrderManager.getInstance().loadCrewPhotoUrl(ordersHistoryItem.getOrderId(), photo_number)
                        .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                        .subscribe(photo -> onPhotoLoaded(ordersHistoryItem, photo_number, photo), error -> onPhotoLoadError(error));
                this.disposables.add(disposable);
                return;
            }
            MediaViewerActivity.start(this, null, photo_path);
        }
    }

    private void showFileLoadingDialog() {
        // Built once; show() is skipped while it is already visible, so two quick taps share one
        // dialog.
        if (this.dlgFileLoading == null) {
            this.dlgFileLoading = new ProgressDialog(this);
            this.dlgFileLoading.setMessage(getString(R.string.orders_history_file_load_msg));
            this.dlgFileLoading.setCancelable(false);
        }
        if (!this.dlgFileLoading.isShowing()) {
            this.dlgFileLoading.show();
        }
    }

    private void onPhotoLoaded(OrdersHistoryItem ordersHistoryItem, int photo_number, String photo_path) throws Exception {
        openFeedbackPhoto(photo_path, ordersHistoryItem, photo_number);
    }

    private void onPhotoLoadError(Throwable t) {
        ErrorLogger.getInstance().logError(t);
        dismissLoadingDialog();
        Toast.makeText(this, R.string.orders_history_feedback_photo_load_error, 0).show();
    }

    /**
     * Does nothing when the dialog was never built or is already hidden, so onStop and the photo
     * callbacks can call it without checks.
     */
    private void dismissLoadingDialog() {
        ProgressDialog progressDialog = this.dlgFileLoading;
        if (progressDialog != null && progressDialog.isShowing()) {
            this.dlgFileLoading.dismiss();
        }
    }

    private void openFeedbackPhoto(String photo_path, OrdersHistoryItem ordersHistoryItem, int photo_number) {
        // The dialog is dismissed first on every path. An empty result gives the error toast; if
        // decoding or saving yields nothing, the method returns without any message.
        dismissLoadingDialog();
        if (photo_path == null || photo_path.isEmpty()) {
            Toast.makeText(this, R.string.orders_history_feedback_photo_load_error, 0).show();
            return;
        }
        Bitmap photo_bitmap = FeedbackSettings.getInstance().decodePhoto(photo_path);
        if (photo_bitmap != null) {
            String storage_path = DataManager.getInstance().savePhoto(photo_bitmap, ordersHistoryItem, photo_number);
            if (storage_path != null && !storage_path.isEmpty()) {
                MediaViewerActivity.start(this, null, storage_path);
            }
        }
    }

    /**
     * Each notify method logs one named analytics event with an empty bundle; some of them log
     * only when their condition holds.
     */
    private void notifyBlackListAdd() {
        Analytics.getInstance().logEvent("on_add_driver_to_black_list", new Bundle());
    }

    private void notifyFavouriteAdd() {
        Analytics.getInstance().logEvent("on_add_driver_to_favorite", new Bundle());
    }

    private void notifyArrivalSet() {
        Analytics.getInstance().logEvent("on_orders_history_arrival", new Bundle());
    }

    private void notifyReverseOrder() {
        Analytics.getInstance().logEvent("on_orders_history_reverse", new Bundle());
    }

    /**
     * Logs only when the current order has at least one feedback option.
     */
    private void notifyFeedbackChange() {
        Order lastOrder = OrderManager.getInstance().getCurrentOrder();
        if (lastOrder != null) {
            List<IndexedItem> data = lastOrder.getFeedbackOptions();
            if (data != null && !data.isEmpty()) {
                Analytics.getInstance().logEvent("on_feedback_change", new Bundle());
            }
        }
    }

    /**
     * Logs only when a comment fragment exists and holds a non-empty comment.
     */
    private void notifyFeedbackComment() {
        OrderCommentFragment orderCommentFragment = this.mOrderCommentFragment;
        if (orderCommentFragment != null && orderCommentFragment.getComment() != null && !this.mOrderCommentFragment.getComment().isEmpty()) {
            Analytics.getInstance().logEvent("on_feedback_comment", new Bundle());
        }
    }

    /**
     * Logs only for a rating above zero.
     */
    private void notifyRatingChange() {
        OrderFeedbackFragment orderFeedbackFragment = this.mStatisticsFragment;
        if (orderFeedbackFragment != null && orderFeedbackFragment.getRating() > 0) {
            Analytics.getInstance().logEvent("on_rating_change", new Bundle());
        }
    }

    private void notifyRemoveHistory() {
        Analytics.getInstance().logEvent("on_orders_history_remove", new Bundle());
    }

    private void notifyDetailOpened() {
        Analytics.getInstance().logEvent("on_orders_history_detail", new Bundle());
    }

    private void notifyDepartureSet() {
        Analytics.getInstance().logEvent("on_orders_history_departure", new Bundle());
    }

    /**
     * Looks the progress view up on every call; 0 is View.VISIBLE and 8 is View.GONE.
     */
    public void setProgressVisible(boolean visible) {
        findViewById(R.id.download_progress).setVisibility(visible ? 0 : 8);
    }

    @Override
    public void onAddFeedback(OrdersHistoryItem orderStatisticsItem) {
        if (orderStatisticsItem != null) {
            if (this.mStatisticsFragment == null) {
                this.mStatisticsFragment = new OrderFeedbackFragment();
            }
            OrderManager.getInstance().setFeedbackOrderId(orderStatisticsItem.getOrderId());
            this.mStatisticsFragment.setOrdersHistoryItem(orderStatisticsItem);
            this.mStatisticsFragment.setCallback(this);
            if (orderStatisticsItem.getAssignedCrew() != null) {
                this.mStatisticsFragment.setCrewListType(orderStatisticsItem.getAssignedCrew().getListType());
            }
            replaceFragment(R.id.fragments_container, this.mStatisticsFragment, true);
            this.topBarViev.setTitles(getString(R.string.orders_history_add_feedback), null);
            this.topBarViev.refresh();
        }
    }

    @Override
    public void onSubmitRequested() {
        if (!hasFeedbackChanges()) {
            onBackPressed();
            return;
        }
        if (this.mStatisticsFragment == null) {
            return;
        }
        if (this.isPhotosSentCorrectly) {
            if (hasUnsentPhotos()) {
                sendUnsentPhotos();
                return;
            }
            // Same finishing steps as a successful send, reached when every attached photo is
            // already recorded.
            this.feedback_progress_list.clear();
            hideFeedbackProgress();
            onRefresh(this.mStatisticsFragment.getOrder());
            onBackPressed();
            return;
        }
        // Without a crew the current type counts as "usual"; this is the crew's stored type, not
        // the one picked in the form.
        String curType = this.mStatisticsFragment.getCrew() != null ? this.mStatisticsFragment.getCrew().getListType() : "usual";
        if (AppSettings.getInstance().isFavouritesEnabled() && curType.equals("favourite")) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.finish_order_rating_keep_in_favorites_dialog_title)
                    .setMessage(R.string.finish_order_rating_keep_in_favorites_dialog_msg)
                    .setPositiveButton(R.string.app_yes, (dialogInterface, i) -> onKeepFavouriteConfirmed(dialogInterface, i))
                    .setNegativeButton(R.string.app_no, (dialogInterface, i) -> onKeepFavouriteDeclined(dialogInterface, i)).create().show();
        } else {
            sendFeedbackMessages();
        }
    }

    /**
     * Yes keeps the crew a favourite: the form's type is forced to "favourite", overriding any
     * other choice, including "black".
     */
    private void onKeepFavouriteConfirmed(DialogInterface dialogInterface, int i) {
        this.mStatisticsFragment.setCrewListType("favourite");
        dialogInterface.dismiss();
        sendFeedbackMessages();
    }

    /**
     * No demotes the crew to "usual" unless the form already marks it "black", which is kept.
     */
    private void onKeepFavouriteDeclined(DialogInterface dialogInterface, int i) {
        if (!"black".equals(this.mStatisticsFragment.getCrewListType())) {
            this.mStatisticsFragment.setCrewListType("usual");
        }
        dialogInterface.dismiss();
        sendFeedbackMessages();
    }

    /**
     * OrderManager's setting chooses between sending the selected requirements with the plain
     * comment and sending no requirements with the comment extended by highlighted items.
     */
    private void sendFeedbackMessages() {
        if (OrderManager.getInstance().isRequirementsFeedbackEnabled()) {
            sendFeedbackWithRequirements();
        } else {
            sendFeedbackWithoutPhotos();
        }
    }

    private void sendFeedbackWithRequirements() {
        // Writes the chosen list type onto the crew, logs analytics for list changes, rating,
        // feedback options and comment, clears the upload record, shows the overlay, then sends
        // the selected requirements, rating, comment, order id and list type; once accepted, the
        // photos follow in the same chain. A missing comment fragment sends an empty comment.
        if (this.mStatisticsFragment == null) {
            return;
        }
        OrderCommentFragment orderCommentFragment = this.mOrderCommentFragment;
        String comment = orderCommentFragment != null ? orderCommentFragment.getComment() : "";
        if (this.mStatisticsFragment.getCrew() != null) {
            this.mStatisticsFragment.getCrew().setListType(this.mStatisticsFragment.getCrewListType());
        }
        if (this.mStatisticsFragment.getCrewListType().equals("black")) {
            Analytics.getInstance().logBlackListAdded();
            notifyBlackListAdd();
        }
        if (this.mStatisticsFragment.getCrewListType().equals("favourite")) {
            Analytics.getInstance().logFavouriteAdded();
            notifyFavouriteAdd();
        }
        notifyRatingChange();
        notifyFeedbackChange();
        notifyFeedbackComment();
        OrderManager order_manager = OrderManager.getInstance();
        Analytics.getInstance().logRating(this.mStatisticsFragment.getRating());
        FeedbackSettings feedback_settings = FeedbackSettings.getInstance();
        this.feedback_progress_list.clear();
        showFeedbackProgress();
        // subscribeOn affects the whole chain wherever it sits, so the send and the photo uploads
        // both run on io; only the final callbacks run on the main thread.
        Disposable disposable = order_manager.sendFeedback(order_manager.getRequirements(true), this.mStatisticsFragment.getRating(),
                        comment, getCurrentOrderId(), this.mStatisticsFragment.getCrewListType())
                .flatMap(success -> uploadPhotosAfterRequirementsFeedback(feedback_settings, success)).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(aPaths -> onRequirementsFeedbackSent(aPaths), error -> onRequirementsFeedbackError(error));
        this.disposables.add(disposable);
    }

    private void sendFeedbackWithoutPhotos() {
        // Sends feedback with no requirement list and builds the text from the comment plus
        // highlighted items; photos are still uploaded after acceptance. If the feedback was
        // already accepted, it only sends the photos still missing.
        if (this.mStatisticsFragment == null) {
            return;
        }
        if (this.isPhotosSentCorrectly) {
            sendUnsentPhotos();
            return;
        }
        // Starts empty, but the comment fragment's getComment result, possibly null, replaces it;
        // buildFeedbackText treats null as no comment.
        String comment = "";
        OrderCommentFragment orderCommentFragment = this.mOrderCommentFragment;
        if (orderCommentFragment != null) {
            comment = orderCommentFragment.getComment();
        }
        if (this.mStatisticsFragment.getCrew() != null) {
            this.mStatisticsFragment.getCrew().setListType(this.mStatisticsFragment.getCrewListType());
        }
        if (this.mStatisticsFragment.getCrewListType().equals("black")) {
            Analytics.getInstance().logBlackListAdded();
            notifyBlackListAdd();
        }
        if (this.mStatisticsFragment.getCrewListType().equals("favourite")) {
            Analytics.getInstance().logFavouriteAdded();
            notifyFavouriteAdd();
        }
        notifyRatingChange();
        notifyFeedbackChange();
        notifyFeedbackComment();
        Analytics.getInstance().logRating(this.mStatisticsFragment.getRating());
        showFeedbackProgress();
        Disposable disposable = OrderManager.getInstance().sendFeedback((List<Requirement>) null, this.mStatisticsFragment.getRating(),
                        buildFeedbackText(comment), getCurrentOrderId(), this.mStatisticsFragment.getCrewListType())
                .flatMap(success -> uploadPhotosAfterFeedback(success)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(aPaths -> onFeedbackSent(aPaths), error -> onFeedbackError(error));
        this.disposables.add(disposable);
    }

    /**
     * Runs after sendFeedback answers. On true, the accepted state is recorded and the form turns
     * read-only before the photos upload one by one in FeedbackSettings' order, collected into a
     * list of their paths; the first upload that throws ends the chain with that error. On false
     * the chain fails with a plain "feedback_error", so a retry resends everything.
     */
    private Publisher<List<String>> uploadPhotosAfterRequirementsFeedback(FeedbackSettings feedback_settings, Boolean success) throws Exception {
        if (success) {
            // Set on an io thread before any photo is sent, so even a photo failure leaves later
            // retries on the photo-only path.
            this.isPhotosSentCorrectly = true;
            this.mStatisticsFragment.setReadOnly(true);
            return Flowable.fromIterable(feedback_settings.getFilePaths()).subscribeOn(Schedulers.io()).map(path -> uploadFeedbackPhoto(path)).toList().toFlowable();
        }
        return Flowable.error(new Exception("feedback_error"));
    }

    /**
     * Success: the upload record is cleared, the overlay hidden, the order reloaded through
     * onRefresh and the feedback form left with onBackPressed.
     */
    private void onRequirementsFeedbackSent(List aPaths) throws Exception {
        this.feedback_progress_list.clear();
        hideFeedbackProgress();
        onRefresh(this.mStatisticsFragment.getOrder());
        onBackPressed();
    }

    /**
     * The fragment gets the paths recorded so far, which are the photos already handled when the
     * error came.
     */
    private void onRequirementsFeedbackError(Throwable error) throws Exception {
        hideFeedbackProgress();
        ErrorLogger.getInstance().logError(error);
        showRetryDialog();
        OrderFeedbackFragment orderFeedbackFragment = this.mStatisticsFragment;
        if (orderFeedbackFragment != null) {
            orderFeedbackFragment.removePhotos(this.feedback_progress_list);
        }
    }

    /**
     * Same as uploadPhotosAfterRequirementsFeedback, but reads FeedbackSettings directly.
     */
    private Publisher<List<String>> uploadPhotosAfterFeedback(Boolean success) throws Exception {
        if (success) {
            this.isPhotosSentCorrectly = true;
            this.mStatisticsFragment.setReadOnly(true);
            return Flowable.fromIterable(FeedbackSettings.getInstance().getFilePaths()).subscribeOn(Schedulers.io()).map(path -> uploadFeedbackPhoto(path)).toList().toFlowable();
        }
        return Flowable.error(new Exception("feedback_error"));
    }

    /**
     * Same finishing steps as onRequirementsFeedbackSent.
     */
    private void onFeedbackSent(List aPaths) throws Exception {
        this.feedback_progress_list.clear();
        hideFeedbackProgress();
        onRefresh(this.mStatisticsFragment.getOrder());
        onBackPressed();
    }

    /**
     * Mirrors onRequirementsFeedbackError for the send without requirements.
     */
    private void onFeedbackError(Throwable error) throws Exception {
        hideFeedbackProgress();
        ErrorLogger.getInstance().logError(error);
        showRetryDialog();
        OrderFeedbackFragment orderFeedbackFragment = this.mStatisticsFragment;
        if (orderFeedbackFragment != null) {
            orderFeedbackFragment.removePhotos(this.feedback_progress_list);
        }
    }

    /**
     * Zero stands for no feedback form or no order; the send and photo calls receive it unchanged.
     */
    private long getCurrentOrderId() {
        OrderFeedbackFragment orderFeedbackFragment = this.mStatisticsFragment;
        if (orderFeedbackFragment == null || orderFeedbackFragment.getOrder() == null) {
            return 0;
        }
        return this.mStatisticsFragment.getOrder().getOrderId();
    }

    public void sendUnsentPhotos() {
        // Uploads only photos not yet recorded in feedback_progress_list, on io, with the same
        // ending as a full send. With none left it finishes at once: clears the record, hides the
        // overlay, refreshes the order and goes back. The unsent list is computed twice, once for
        // the check and once for the upload, and the feedback fragment must exist.
        if (!getUnsentPhotoPaths().isEmpty()) {
            showFeedbackProgress();
            Disposable disposable = Flowable.fromIterable(getUnsentPhotoPaths()).subscribeOn(Schedulers.io()).map(path -> uploadFeedbackPhoto(path))
                    .toList().toFlowable().observeOn(AndroidSchedulers.mainThread())
                    .subscribe(list -> onUnsentPhotosSent(list), error -> onUnsentPhotosError(error));
            this.disposables.add(disposable);
            return;
        }
        this.feedback_progress_list.clear();
        hideFeedbackProgress();
        onRefresh(this.mStatisticsFragment.getOrder());
        onBackPressed();
    }

    private void onUnsentPhotosSent(List list) throws Exception {
        this.feedback_progress_list.clear();
        hideFeedbackProgress();
        onRefresh(this.mStatisticsFragment.getOrder());
        onBackPressed();
    }

    private void onUnsentPhotosError(Throwable error) throws Exception {
        // The record is not cleared on error, so a further retry skips the photos that went
        // through in this attempt.
        hideFeedbackProgress();
        ErrorLogger.getInstance().logError(error);
        showRetryDialog();
        OrderFeedbackFragment orderFeedbackFragment = this.mStatisticsFragment;
        if (orderFeedbackFragment != null) {
            orderFeedbackFragment.removePhotos(this.feedback_progress_list);
        }
    }

    private void showFeedbackProgress() {
        // Shows the blocking send overlay with its title and message; hideFeedbackProgress hides
        // the same four views.
        this.feedback_background.setVisibility(0);
        this.feedback_title.setText(R.string.feedback_send_title);
        this.feedback_message.setText(R.string.feedback_send_msg);
        this.feedback_progress.setVisibility(0);
        this.feedback_title.setVisibility(0);
        this.feedback_message.setVisibility(0);
    }

    private void hideFeedbackProgress() {
        this.feedback_background.setVisibility(8);
        this.feedback_progress.setVisibility(8);
        this.feedback_title.setVisibility(8);
        this.feedback_message.setVisibility(8);
    }

    private void showRetryDialog() {
        // Shows a non-cancelable error dialog; both buttons dismiss dialogs through DialogUtils,
        // and retry first picks the photo-only or the full send.
        FeedbackErrorDialog dialog = new FeedbackErrorDialog();
        dialog.setCancelable(false);
        dialog.setListener(new FeedbackErrorDialog.Listener() {
            @Override
            public void onRetry() {
                // Once the feedback itself went through, only the photos are sent again.
                if (OrdersHistoryActivity.this.isPhotosSentCorrectly) {
                    OrdersHistoryActivity.this.sendUnsentPhotos();
                } else {
                    OrdersHistoryActivity.this.sendFeedbackMessages();
                }
                DialogUtils.dismissDialogs(OrdersHistoryActivity.this.getSupportFragmentManager());
            }

            @Override
            public void onClose() {
                DialogUtils.dismissDialogs(OrdersHistoryActivity.this.getSupportFragmentManager());
            }
        });
        dialog.show(getSupportFragmentManager(), "FEEDBACK_ERROR_DIALOG_TAG");
    }

    private boolean hasFeedbackChanges() {
        String comments;
        // True when the form holds anything worth sending: a rating above zero, a non-empty
        // comment, a list-type change or a selected requirement. Without the feedback fragment it
        // is false, so submit just goes back.
        OrderFeedbackFragment orderFeedbackFragment = this.mStatisticsFragment;
        if (orderFeedbackFragment == null) {
            return false;
        }
        OrderCommentFragment orderCommentFragment = this.mOrderCommentFragment;
        if (orderCommentFragment != null) {
            comments = orderCommentFragment.getComment();
        } else {
            comments = "";
        }
        if (this.mStatisticsFragment.getRating() > 0 || ((comments != null && !comments.isEmpty()) || hasFeedbackFavouriteChange() || hasSelectedFeedbackRequirement())) {
            return true;
        }
        return false;
    }

    private boolean hasFeedbackFavouriteChange() {
        // With favourites enabled, counts favourite to usual, usual to favourite and any choice of
        // "black" as a change, comparing the crew's stored type with the form's choice. Example:
        // stored "black", chosen "usual" gives false; stored "favourite", chosen "black" gives
        // true. With favourites off it is false.
        OrderFeedbackFragment orderFeedbackFragment = this.mStatisticsFragment;
        boolean res = false;
        if (orderFeedbackFragment == null) {
            return false;
        }
        if (AppSettings.getInstance().isFavouritesEnabled()) {
            String prev_state = this.mStatisticsFragment.getCrew() != null ? this.mStatisticsFragment.getCrew().getListType() : "usual";
            if (prev_state.equals("favourite") && this.mStatisticsFragment.getCrewListType().equals("usual") || prev_state.equals("usual") && this.mStatisticsFragment.getCrewListType().equals("favourite") || this.mStatisticsFragment.getCrewListType().equals("black")) {
                res = true;
            }
        }
        return res;
    }

    private boolean hasSelectedFeedbackRequirement() {
        // True as soon as one of the selected requirements is marked for feedback.
        List<Requirement> selectedItems = OrderManager.getInstance().getRequirements(true);
        if (selectedItems != null && !selectedItems.isEmpty()) {
            for (Requirement item : selectedItems) {
                if (item != null && item.isSelectedFeedback()) {
                    return true;
                }
            }
        }
        return false;
    }

    private String buildFeedbackText(String feedback_comment) {
        // Builds the text sent without requirements: the comment, then two line separators, then
        // the names of highlighted stop items, one per line. Each item's index is used as a string
        // resource id and its line feeds become spaces. Example with separator "\n": comment C and
        // highlighted items A and B give "C\n\nA\nB"; no comment gives "A\nB"; no highlighted item
        // leaves "C\n\n".
        String new_line = System.getProperty("line.separator");
        String result = "";
        if (feedback_comment != null && !feedback_comment.isEmpty()) {
            result = result + feedback_comment;
            if (new_line != null && !new_line.isEmpty()) {
                result = (result + new_line) + new_line;
            }
        }
        List<IndexedItem> feedback_ids = OrderManager.getInstance().getOrderStops(true);
        List<String> feedback_items = new ArrayList<>();
        if (feedback_ids != null && !feedback_ids.isEmpty()) {
            for (IndexedItem item : feedback_ids) {
                if (item != null && item.isHighlighted()) {
                    String item_name = getString(item.getIndex()).replaceAll("\\n", " ");
                    feedback_items.add(item_name);
                }
            }
        }
        if (!feedback_items.isEmpty()) {
            // Only the join falls back to a line feed; with no separator the comment above was
            // simply followed by nothing.
            if (new_line == null) {
                new_line = "\n";
            }
            result = result + TextUtils.join(new_line, feedback_items);
        }
        return result;
    }

    private ExitCallback createPhotoNavigator(List<String> aPaths) {
        // Wraps the path list in an ExitCallback; when the viewer runs it, the feedback form
        // receives that list.
        return () -> setFeedbackPhotos(aPaths);
    }

    private void setFeedbackPhotos(List aPaths) {
        this.mStatisticsFragment.setPhotoPaths(aPaths);
    }

    @Override
    public void onPhotoRequested(String aCurrentPath, boolean allowNavigation) {
        // Opens the viewer on one feedback photo. With navigation allowed it passes a callback
        // holding a copy of the current paths, so later changes to FeedbackSettings' list do not
        // reach it; without navigation no callback is passed.
        ArrayList<String> paths = FeedbackSettings.getInstance().getFilePaths();
        if (paths != null) {
            paths = new ArrayList<>(paths);
        } else {
            paths = new ArrayList<>();
        }
        MediaViewerActivity.start(this, allowNavigation ? createPhotoNavigator(paths) : null, aCurrentPath);
    }

    private List<String> getUnsentPhotoPaths() {
        // Paths still to upload: non-null, non-empty and not yet recorded. Example: attached a, b,
        // c with a recorded gives b, c.
        List<String> result = new ArrayList<>();
        ArrayList<String> paths = FeedbackSettings.getInstance().getFilePaths();
        if (!(paths == null || paths.isEmpty())) {
            for (String path : paths) {
                if (!(path == null || path.isEmpty() || this.feedback_progress_list.contains(path))) {
                    result.add(path);
                }
            }
        }
        return result;
    }

    private boolean hasUnsentPhotos() {
        // Only null paths are skipped here, while getUnsentPhotoPaths also skips empty ones; when
        // the two disagree, sendUnsentPhotos finds nothing to upload and takes its finishing
        // branch.
        ArrayList<String> paths = FeedbackSettings.getInstance().getFilePaths();
        if (!(paths == null || paths.isEmpty())) {
            for (String path : paths) {
                if (!(path == null || this.feedback_progress_list.contains(path))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Uploads one photo and returns its path. The path is recorded in feedback_progress_list
     * only once the photo is handled, so it stays unrecorded when the upload throws.
     */
    private String uploadFeedbackPhoto(String aPhotoPath) throws IOException {
        FeedbackSettings settings = FeedbackSettings.getInstance();
        // Sizes are compared as doubles in whatever unit FeedbackSettings reports; a size equal to
        // the limit already takes the compressed path.
        double max_size = settings.getMaxPhotoSize();
        double cur_size = settings.getPhotoSize(aPhotoPath);
        String encoded_photo = null;
        Bitmap snapshot;
        // Small photos are sent as they are, bigger ones are compressed first.
        if (cur_size < max_size) {
            snapshot = settings.loadPhoto(aPhotoPath);
        } else {
            snapshot = settings.loadCompressedPhoto(aPhotoPath);
        }
        // The bitmap is recycled right after encoding; a null bitmap leaves encoded_photo null.
        if (snapshot != null) {
            encoded_photo = FeedbackSettings.getInstance().encodePhoto(snapshot);
            snapshot.recycle();
        }
        // An empty or missing encoding sends nothing and does not advance the counter, yet the
        // path is still recorded below, so that photo counts as handled and no retry tries it
        // again.
        if (encoded_photo != null && !encoded_photo.isEmpty()) {
            if (!OrderManager.getInstance().sendFeedbackPhoto(this.photo_action_number, encoded_photo, getCurrentOrderId())) {
                // A refused upload throws, which ends the Flowable, so the photos after it are not
                // tried and this path stays unrecorded for the next retry.
                throw new IOException("feedback_photo_error");
            }
            this.photo_action_number++;
        }
        // The contains check keeps each path in the record once, even when an upload is repeated.
        if (!this.feedback_progress_list.contains(aPhotoPath)) {
            this.feedback_progress_list.add(aPhotoPath);
        }
        return aPhotoPath;
    }
}
