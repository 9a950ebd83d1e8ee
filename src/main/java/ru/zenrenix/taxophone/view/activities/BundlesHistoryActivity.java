/*
 * Shows a history of trip bundles over a map: loadBundles fetches bundles and then addresses
 * through the shared SybeRaManager, and a tap on an address fetches a payment method, then that
 * trip's items, and opens the list and detail panels. Touches on the top and middle containers go
 * either to the draggable panel or to the container's first child, depending on the direction
 * SwipeDetector reports. PanelController then calls back onDragStarted, onExpanded or onCollapsed.
 * mDisplayMode (NONE, STATE, ATTRS) together with QueueBuilder and QueueRunner drives the mode
 * switches and the order in which back presses unwind them. Every Rx subscription goes into one
 * CompositeDisposable that onDestroy clears.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Keep;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.ChangeBounds;
import androidx.transition.TransitionManager;

import com.bumptech.glide.Glide;

import dialogs.EmptyOrdersBundleDialog;

import app.sybera.SybeRaManager;
import app.order.OrderManager;
import app.map.SpecialTransportMapSetup;
import app.trip.TripDetails;

import logging.ErrorLogger;
import topbar.BarBackgroundType;
import topbar.BarBackgroundEvent;
import analytics.Analytics;
import dates.DateFormatter;
import paymentmethods.PaymentMethod;
import screens.Screens;
import drag.DragTouchState;
import drag.DragTouchStateFactory;
import queue.QueueRunner;
import panelqueue.QueueBuilder;

import io.reactivex.Completable;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import displaymode.DisplayModeView;
import bundleviews.BundleDetailView;
import bundleviews.BundlesListView;
import drag.DragListener;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.BundleItem;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SybeRa;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.utils.animation_utils.PanelController;
import ru.zenrenix.taxophone.view.activities.base.BaseFragmentActivity;
import ru.zenrenix.taxophone.view.adapters.ListModes;
import ru.zenrenix.taxophone.view.adapters.SpecialTransportHistoryAdapter;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import ru.zenrenix.taxophone.view.view.base.SwipeDetector;
import ru.zenrenix.taxophone.view.view.base.SwipeDetector.SwipeDirection;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import ru.zenrenix.taxophone.view.view.special_transport_state.SpecialTransportBottomView;

/**
 * Implements listener interfaces for the map's touch layer, the bottom view, both bundle views,
 * the display mode view and dragging, so those views call back into this activity.
 */
public class BundlesHistoryActivity extends BaseFragmentActivity implements MapViewTouchableLayer.MapTouchListener,
        SpecialTransportBottomView.Listener, BundleDetailView.Listener, BundlesListView.Listener,
        DisplayModeView.Listener, DragListener {

    /**
     * Set by onDragStarted and consumed by whichever of onExpanded or onCollapsed runs first, so
     * each drag is finished only once.
     */
    private boolean mIsPanelTransition;
    /**
     * Blocks overlapping history clicks. onHistoryItemClick clears it, and it is set again only by
     * onTripDetailsLoaded or onError.
     */
    private boolean mCanLoadOrder = true;

    /**
     * Items of the currently opened trip, as delivered by loadTripBundles. findBundleById and
     * onOrderSelected search it.
     */
    private List<BundleItem> mSpecialTransportItemList;

    /**
     * LIST while the history recycler shows and DETAIL once a trip's bundle is open. handleBack
     * uses it to decide between returning to the list and leaving the screen.
     */
    private DisplayType mDisplayType = DisplayType.LIST;
    /**
     * Written by the SwipeDetector callback. Both touch handlers feed the detector only while this
     * is null or NOT_DETECTED, so a detected direction holds until onContainerTouch resets it on
     * UP or CANCEL.
     */
    private SwipeDetector.SwipeDirection mSwipeDirection;
    /**
     * Created, together with mQueueBuilder and mPanelController, in setupRootLayoutListener.
     */
    private QueueRunner mQueueRunner;
    private QueueBuilder mQueueBuilder;
    /**
     * Holds every Rx subscription made here so that onDestroy can dispose all of them at once.
     */
    private final CompositeDisposable mCompositeDisposable = new CompositeDisposable();
    /**
     * Drag gestures are accepted only in NONE or STATE (see isTouchAllowed), and handleBack
     * unwinds STATE and ATTRS before anything else.
     */
    private BundlesStatusActivity.DisplayMode mDisplayMode = BundlesStatusActivity.DisplayMode.NONE;

    /**
     * The enum is kept through code shrinking by the Keep annotation.
     */
    @Keep
    private enum DisplayType {
        LIST, DETAIL
    }

    private ViewGroup mRootView;
    private InterceptableFrameLayout mTopContainer;
    private InterceptableFrameLayout mMiddleContainer;
    private ViewGroup mBottomContainer;
    /**
     * Dimming layer behind the expanded panel. A click on it acts as back, but only while it is
     * visible.
     */
    private View mTransparentBlack;
    private TopBarView mTopBarView;
    /**
     * Overlay shown while a tapped trip is loading. It is hidden again on success or error.
     */
    private View mTransparentWhite;
    private RecyclerView recyclerView;
    private TextView mEmptyTextView;
    private BundlesListView mBundlesListView;
    private BundleDetailView mBundleDetailView;
    private DisplayModeView mDisplayModeView;
    private ViewGroup mDragableView;
    private MapViewBase mMapView;
    private MapViewTouchableLayer mTouchableLayer;
    private SpecialTransportBottomView mBottomView;
    private SpecialTransportHistoryAdapter mAdapter;
    private SwipeDetector mSwipeDetector;
    private PanelController mPanelController;

    /**
     * Show step of the ATTRS queue: it empties the top container and switches the bottom view to
     * its attribute display.
     */
    private void showAttributes() {
        this.mTopContainer.removeAllViews();
        this.mBottomView.setDisplayType(SpecialTransportBottomView.DisplayType.ATTRS);
        this.mBottomView.update();
        this.mDisplayModeView.setAlpha(1.0f);
    }

    /**
     * Passed as the third argument of the ATTRS queue run. It puts the mode view alone in the
     * middle container and makes the draggable panel's first child INVISIBLE, which keeps its
     * layout space.
     */
    private void hideAttributes() {
        this.replaceContainerView(this.mMiddleContainer, this.mDisplayModeView);
        this.setBundleContentVisible(false);
    }

    /**
     * Declared to throw Exception so that it fits the Rx success callback in startRefreshTimer.
     * Without a map it does nothing.
     */
    private void showMap() throws Exception {
        if (this.mMapView != null) {
            this.mMapView.setMapVisible(true);
        }
    }

    /**
     * The manager call and attachOrderHistory both run on the io scheduler, because map sits
     * upstream of observeOn. Results and errors arrive on the main thread.
     */
    private void loadTripBundles(final TripDetails tripDetails) {
        final SybeRaManager manager = SybeRaManager.getInstance();
        // The trip is identified by its time in milliseconds, the same key that showBundleDetail
        // later matches against.
        final Disposable bundlesDisposable = manager.loadItemsForBundle(tripDetails.getTimeMillis())
                .subscribeOn(Schedulers.io())
                .map(this::attachOrderHistory)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(items -> onTripDetailsLoaded(manager, tripDetails, items), this::onError);
        
        this.mCompositeDisposable.add(bundlesDisposable);
    }

    /**
     * Two chained loads. Bundles come first, then flatMap switches to the address list, so
     * onBundlesLoaded receives addresses rather than bundles. The progress indicator is shown here
     * and hidden in both the success and the error callback.
     */
    private void loadBundles() {
        this.setProgressVisible(true);
        final SybeRaManager manager = SybeRaManager.getInstance();
        
        final Disposable disposable = manager.loadBundles()
                .subscribeOn(Schedulers.io())
                .flatMap(status -> loadAddressSource(manager, status))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(status -> onBundlesLoaded(status), error -> onBundlesError(error));
        
        this.mCompositeDisposable.add(disposable);
    }

    /**
     * Loads the track for one order and hands it to onBundleItemsUpdated, which stores it as the
     * history of the selected option.
     */
    private void loadBundleStatus(long targetId) {
        Disposable bundleDisposable = OrderManager.getInstance().
                loadTrack(targetId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(arrayList -> onBundleItemsUpdated(arrayList), error -> onError(error));
        
        this.mCompositeDisposable.add(bundleDisposable);
    }

    /**
     * Runs on the io thread inside loadTripBundles. Only the first item gets its route fetched
     * with a blocking call, and that item becomes the manager's selected option. A null or empty
     * list is passed through untouched.
     */
    private List<BundleItem> attachOrderHistory(List<BundleItem> specialTransportItems)
            throws IOException {
        if (specialTransportItems == null || specialTransportItems.isEmpty()) {
            return specialTransportItems;
        }
        final BundleItem bundleItem = specialTransportItems.get(0);
        if (bundleItem != null) {
            bundleItem.setHistory(OrderManager.getInstance().getRoute(bundleItem.getId()));
            SybeRaManager.getInstance().setSelectedOption(bundleItem);
        }

        return specialTransportItems;
    }

    private void hideMap() {
        if (this.mMapView != null) {
            this.mMapView.setMapVisible(false);
        }
    }

    /**
     * Ignores the tap while another trip is loading or when the position is out of range. For
     * example, with 3 addresses, positions 0 to 2 load and position 3 returns at once.
     */
    private void onHistoryItemClick(int position) {
        final List<TripDetails> items = SybeRaManager.getInstance().getAddresses();
        if (!this.mCanLoadOrder || items == null || items.isEmpty() || position < 0 || position >= items.size()) {
            return;
        }
        this.mCanLoadOrder = false;
        this.mTransparentWhite.setVisibility(View.VISIBLE);
        this.setProgressVisible(true);
        final TripDetails tripDetails = items.get(position);
        
        // First step of the trip chain. On success onTripDetailsAvailable starts loadTripBundles,
        // and on failure onError restores the click guard and the overlay.
        final Disposable disposable = DateFormatter.getInstance()
                .loadPaymentMethod(tripDetails)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(paymentMethod -> onTripDetailsAvailable(tripDetails, paymentMethod), this::onError);
        
        this.mCompositeDisposable.add(disposable);
    }

    /**
     * Reads the addresses from the manager again on each call, so the list reflects the latest
     * loadBundles result. It also hides the draggable panel.
     */
    private void showHistoryList() {
        this.mTopBarView.setVisibility(View.VISIBLE);
        this.mAdapter.setHistories(SybeRaManager.getInstance().getAddresses());
        this.mAdapter.notifyDataSetChanged();
        this.recyclerView.setVisibility(View.VISIBLE);
        this.mDisplayType = DisplayType.LIST;
        this.mDragableView.setVisibility(View.GONE);
    }

    /**
     * Shared error path: it hides the progress indicator, logs the error, shows a short toast, and
     * re-enables history clicks by resetting mCanLoadOrder and the white overlay.
     */
    private void onError(Throwable throwable) {
        this.setProgressVisible(false);
        ErrorLogger.getInstance().logError(throwable);
        Toast.makeText(
                this,
                R.string.dialog_about_unable_to_cancel_order_title,
                Toast.LENGTH_SHORT
        ).show();
        this.mCanLoadOrder = true;
        this.mTransparentWhite.setVisibility(View.GONE);
    }

    private void showEmptyOrdersDialog() {
        new EmptyOrdersBundleDialog().show(this.getSupportFragmentManager(), "EMPTY_ORDERS_BUNDLE_DIALOG_TAG", this);
    }

    /**
     * Requires a non-empty list; onTripDetailsLoaded calls it only in that branch. The multi-order
     * flag is set when there is more than one item, and the status text comes from the first item
     * only.
     */
    private void showOrderDetails(List<BundleItem> bundleItems) {
        // Must come before the visibility changes below, because the delayed transition animates
        // the layout change they cause.
        this.beginTransition();
        this.recyclerView.setVisibility(View.GONE);
        this.mTopBarView.setVisibility(View.GONE);
        this.mBundlesListView.setOrders(bundleItems);
        this.mBundlesListView.refresh();
        this.mBundlesListView.setVisibility(View.VISIBLE);
        this.mBundlesListView.setMultiOrder(bundleItems.size() > 1);
        final BundleItem bundleItem = bundleItems.get(0);
        final String status = bundleItem.getStatus();
        this.mBundlesListView.setStatusText(BundleItem.getStatusText(status));
    }

    private void sendScreenAnalytics() {
        final Bundle params = new Bundle();
        Analytics.getInstance().trackScreen(this, Screens.BUNDLES_HISTORY, this.getClass(), params);
    }

    /**
     * Unwinds in a fixed order: STATE returns through the queued hide, ATTRS returns to STATE, an
     * open DETAIL returns to the list, and only a plain list closes the activity.
     */
    private void handleBack() {
        if (this.mDisplayMode == BundlesStatusActivity.DisplayMode.STATE) {
            this.showQueuedStates();
        } else if (this.mDisplayMode == BundlesStatusActivity.DisplayMode.ATTRS) {
            this.onStateModeRequested();
        } else if (this.mDisplayType == DisplayType.DETAIL) {
            if (this.mMapView != null) {
                this.mMapView.prepareMap();
            }
            this.beginTransition();
            this.showHistoryList();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Animates bound changes in the next layout pass of the root over 250 ms.
     */
    private void beginTransition() {
        TransitionManager.beginDelayedTransition(this.mRootView, new ChangeBounds().setDuration(250L));
    }

    /**
     * Opens the detail view for the first non-null address whose time matches. If nothing matches,
     * or there are no addresses, the view is left as it was.
     */
    private void showBundleDetail(long tripTimeMillis) {
        final SybeRaManager manager = SybeRaManager.getInstance();
        final List<TripDetails> tripDetails = manager.getAddresses();
        if (tripDetails == null || tripDetails.isEmpty()) {
            return;
        }
        for (final TripDetails entry : tripDetails) {
            if (entry == null || entry.getTimeMillis() != tripTimeMillis) {
                continue;
            }
            this.mBundleDetailView.setCurrentBundle(new SybeRa(entry));
            // Pairs the trip with the option selected earlier by attachOrderHistory.
            this.mBundleDetailView.setSpecialTransportOrder(manager.getSelectedOption());
            this.mBundleDetailView.update();
            this.mBundleDetailView.setVisibility(View.VISIBLE);
            return;
        }
    }

    /**
     * Touches on the draggable panel go to onContainerTouchDraggable, which always consumes them.
     */
    private void setupDragListener() {
        this.mDragableView.setOnTouchListener((v, event) -> onContainerTouchDraggable(v, event));
    }

    private void setDisplayMode(BundlesStatusActivity.DisplayMode mode) {
        this.mDisplayMode = mode;
    }

    private void setupContainerTouch(final ViewGroup parent) {
        parent.setOnTouchListener((v, event) -> onContainerTouch(parent, v, event));
    }

    /**
     * Uses INVISIBLE rather than GONE so the panel keeps its size while its content is hidden. An
     * empty panel is left alone.
     */
    private void setBundleContentVisible(boolean visible) {
        final View childAt = this.mDragableView.getChildAt(0);
        if (childAt != null) {
            childAt.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * One-shot listeners: each removes itself and measures its view with unspecified specs. The
     * bottom view's height is stored in mTopPanelHeight and the list view's height in
     * mBottomPanelHeight, and whichever listener fires second applies the padding.
     */
    private void setupLayoutListeners() {
        this.mBottomView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mBottomView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                mBottomView.measure(0, 0);
                mTopPanelHeight = mBottomView.getMeasuredHeight();
                updateBottomPadding();
            }
        });
        
        this.mBundlesListView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mBundlesListView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                mBundlesListView.measure(0, 0);
                mBottomPanelHeight = mBundlesListView.getMeasuredHeight();
                updateBottomPadding();
            }
        });
    }

    private void setEmptyVisible(boolean isEmpty) {
        this.mEmptyTextView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
    }

    /**
     * Drags are refused in ATTRS mode, which makes both touch handlers bail out early.
     */
    private boolean isTouchAllowed() {
        return this.mDisplayMode == BundlesStatusActivity.DisplayMode.STATE || this.mDisplayMode == BundlesStatusActivity.DisplayMode.NONE;
    }

    /**
     * Looks up the progress view on every call, which requires the layout to contain
     * download_progress.
     */
    private void setProgressVisible(boolean visible) {
        final View progress = this.findViewById(R.id.download_progress);
        progress.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Leaves STATE mode. The hide queue ends by hiding the dim background, the show queue for NONE
     * ends by emptying the middle container, and resetDisplayMode is handed to run as its third
     * argument.
     */
    private void showQueuedStates() {
        final Queue hideQueue = this.mQueueBuilder.createHideQueue(false, this::hideBackground);
        final Queue showQueue = this.mQueueBuilder.createQueue(
                BundlesStatusActivity.DisplayMode.NONE, null, this::showMiddleContainer);
        this.mQueueRunner.run(showQueue, hideQueue, this::resetDisplayMode);
    }

    public static void start(Context context) {
        final Intent starter = new Intent(context, BundlesHistoryActivity.class);
        context.startActivity(starter);
    }

    /**
     * Forwards the event only to the container's first child. With no children, or a null event,
     * nothing happens.
     */
    private void dispatchToFirstChild(final ViewGroup parent, final MotionEvent event) {
        if (event != null && parent.getChildCount() > 0) {
            final View child = parent.getChildAt(0);
            if (child != null) {
                child.dispatchTouchEvent(event);
            }
        }
    }

    /**
     * Waits one second on each resume and then shows the map. This pairs with hideMap in onPause,
     * and a timer error is only logged.
     */
    private void startRefreshTimer() {
        final Disposable disposable = Completable.timer(1000L, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showMap, ErrorLogger.getInstance()::logError);
        
        this.mCompositeDisposable.add(disposable);
    }

    private void dispatchToDraggable(final MotionEvent event) {
        if (event != null) {
            this.mDragableView.dispatchTouchEvent(event);
        }
    }

    /**
     * Zero until the matching one-shot layout listener in setupLayoutListeners has measured its
     * view.
     */
    private int mTopPanelHeight;
    private int mBottomPanelHeight;

    /**
     * Waits until both heights are known. For example, with a bottom view of 120 px and a list
     * view of 200 px, the map's bottom padding becomes 320 px plus
     * AnimationUtils.getBottomOffset().
     */
    private void updateBottomPadding() {
        if (this.mTopPanelHeight != 0 && this.mBottomPanelHeight != 0) {
            final int padding = this.mTopPanelHeight + this.mBottomPanelHeight + AnimationUtils.getBottomOffset();
            // mMapView is not null-checked here, unlike the other map calls.
            this.mMapView.setBottomPadding(padding);
        }
    }

    private void refreshMap() {
        if (this.mMapView != null) {
            this.mMapView.refresh();
        }
    }

    /**
     * Builds a fresh state for every event, carrying the current event and all the containers that
     * PanelController moves or fades.
     */
    private DragTouchState createDragState(MotionEvent event) {
        DragTouchState state = DragTouchStateFactory.create();
        state.rootView = this.mRootView;
        state.draggableView = this.mDragableView;
        state.topView = this.mTopContainer;
        state.middleView = this.mMiddleContainer;
        state.bottomView = this.mBottomContainer;
        state.backgroundView = this.mTransparentBlack;
        state.event = event;
        return state;
    }

    /**
     * Linear search that returns the first non-null item with a matching id, or null when there is
     * none or no list is loaded.
     */
    private BundleItem findBundleById(long targetId) {
        if (this.mSpecialTransportItemList == null || this.mSpecialTransportItemList.isEmpty()) {
            return null;
        }
        for (BundleItem entry : this.mSpecialTransportItemList) {
            if (entry != null && entry.getId() == targetId) {
                return entry;
            }
        }
        return null;
    }

    /**
     * The map is prepared even when no items are loaded. With a match, the item becomes the
     * selected option, its track is fetched, and the status text and detail view are updated at
     * once.
     */
    @Override
    public void onOrderSelected(long orderId) {
        if (this.mMapView != null) {
            this.mMapView.prepareMap();
        }
        if (this.mSpecialTransportItemList == null || this.mSpecialTransportItemList.isEmpty()) {
            return;
        }
        final BundleItem bundleItem = this.findBundleById(orderId);
        if (bundleItem != null) {
            SybeRaManager.getInstance().setSelectedOption(bundleItem);
            this.loadBundleStatus(orderId);
            this.mBundlesListView.setStatusText(BundleItem.getStatusText(bundleItem.getStatus()));
            if (this.mBundleDetailView != null) {
                this.mBundleDetailView.setSpecialTransportOrder(bundleItem);
                this.mBundleDetailView.update();
            }
        }
    }

    /**
     * Acts only after onDragStarted set mIsPanelTransition, so repeated expand callbacks do
     * nothing. isSwipeActive is cleared either way so the next MOVE needs a new DOWN or UP.
     */
    @Override
    public void onExpanded() {
        if (this.mIsPanelTransition) {
            this.mIsPanelTransition = false;
            this.mMiddleContainer.setVisibility(View.VISIBLE);
            // onDragStarted emptied this container, so the detail view is re-added only when
            // nothing occupies it.
            if (this.mMiddleContainer != null && this.mMiddleContainer.getChildAt(0) == null) {
                this.addContainerView(this.mMiddleContainer, this.mBundleDetailView);
            }
            // Expands first and then resets the drag state, so the next gesture starts from the
            // expanded position.
            this.mPanelController.expand(this.mMiddleContainer);
            this.mPanelController.resetDragState(this.mMiddleContainer);
            if (this.mTransparentBlack.getVisibility() != View.VISIBLE) {
                this.mTransparentBlack.setVisibility(View.VISIBLE);
            }

            // Restores full opacity of the dragged view in case the drag left it partly faded.
            if (this.mPanelController.getDraggedView() != null && this.mPanelController.getDraggedView().getAlpha() < 1.0f) {
                this.mPanelController.getDraggedView().setAlpha(1.0f);
            }

            if (this.mTransparentBlack.getAlpha() < 1.0f) {
                // Fades the dim background in over 150 ms, but only when it is not already fully
                // opaque.
                this.mTransparentBlack.animate().alpha(1.0f).setDuration(150).start();
            }

            this.mBundleDetailView.update();
            // STATE mode keeps drags allowed, and a back press from here runs showQueuedStates.
            this.setDisplayMode(BundlesStatusActivity.DisplayMode.STATE);
        }
        this.isSwipeActive = false;
    }

    @Override
    public void onBackClick() {
        this.handleBack();
    }

    @Override
    public void onBarBackgroundEvent(final BarBackgroundEvent event) {
    }

    /**
     * Marks a transition in progress and empties the middle container. onExpanded later re-adds
     * the detail view if it finds the container empty.
     */
    @Override
    public void onDragStarted() {
        this.mIsPanelTransition = true;
        this.mMiddleContainer.setVisibility(View.VISIBLE);
        this.mPanelController.resetDragState(this.mMiddleContainer);
        this.mMiddleContainer.removeAllViews();
    }

    /**
     * Like onExpanded, this runs only once per drag and always ends the active swipe. The
     * bundles list is re-added to the top container only if it is not already a child.
     */
    @Override
    public void onCollapsed() {
        if (this.mIsPanelTransition) {
            this.mIsPanelTransition = false;
            this.mMiddleContainer.setVisibility(View.GONE);
            this.mMiddleContainer.removeAllViews();
            this.mPanelController.collapse(this.mMiddleContainer);
            this.mPanelController.resetDragState(this.mMiddleContainer);
            if (this.mTopContainer.indexOfChild(this.mBundlesListView) == -1) {
                this.mBundlesListView.setVisibility(View.VISIBLE);
                this.mBundlesListView.setAlpha(1.0f);
                this.addContainerView(this.mTopContainer, this.mBundlesListView);
            }

            if (this.mPanelController.getDraggedView() != null && this.mPanelController.getDraggedView().getAlpha() < 1.0f) {
                this.mPanelController.getDraggedView().setAlpha(1.0f);
            }

            // Fades out over 150 ms and only then sets the layer to GONE. If its alpha is already
            // 0, its visibility is left as it is.
            if (this.mTransparentBlack.getAlpha() > 0.0f) {
                this.mTransparentBlack.animate()
                        .alpha(0.0f)
                        .setDuration(150)
                        .withEndAction(this::hideBackgroundView)
                        .start();
            }

            this.mBottomView.update();
            this.mBundleDetailView.update();
            // Returning to NONE keeps drags allowed and lets back fall through to the DETAIL or
            // LIST handling.
            this.setDisplayMode(BundlesStatusActivity.DisplayMode.NONE);
        }
        this.isSwipeActive = false;
    }

    /**
     * The mode is switched before the queues run, so touches are already judged against STATE
     * during the animation. showDetailState is passed as the third argument to put the detail view
     * back in the middle container.
     */
    @Override
    public void onStateModeRequested() {
        this.setDisplayMode(BundlesStatusActivity.DisplayMode.STATE);
        final Queue hideQueue = this.mQueueBuilder.createDefaultQueue();
        final Queue showQueue = this.mQueueBuilder.createQueue(
                BundlesStatusActivity.DisplayMode.STATE, null, this::showOrderState);
        this.mQueueRunner.run(showQueue, hideQueue, this::showDetailState);
    }

    /**
     * ATTRS blocks drags from the start. The show queue fades out the bottom view and then shows
     * the attributes, and hideAttributes is passed as the third argument.
     */
    @Override
    public void onAttributesModeRequested() {
        this.setDisplayMode(BundlesStatusActivity.DisplayMode.ATTRS);
        final Queue hideQueue = this.mQueueBuilder.createDefaultQueue();
        final Queue showQueue = this.mQueueBuilder.createQueue(
                BundlesStatusActivity.DisplayMode.ATTRS, this::hideBottomView, this::showAttributes);
        this.mQueueRunner.run(showQueue, hideQueue, this::hideAttributes);
    }

    @Override
    public void onTap(final MotionEvent event) {
    }

    /**
     * Touches reach the map container only while the display mode view is absent or not on screen.
     */
    @Override
    public void onTouchForwarded(final MotionEvent event) {
        if (this.mDisplayModeView == null || !this.mDisplayModeView.isShown()) {
            final ViewGroup mapContainer = (ViewGroup) this.findViewById(R.id.map_container);
            mapContainer.dispatchTouchEvent(event);
        }
    }

    @Override
    public void onLongPress(final MotionEvent event) {
    }

    /**
     * Shows the no-access view once and skips it if it is already showing; onAccessGranted mirrors
     * this.
     */
    @Override
    protected void onAccessDenied() {
        if (!this.isNoAccessViewShown()) {
            this.showNoAccessView();
        }
    }

    @Override
    protected void onAccessGranted() {
        if (this.isNoAccessViewShown()) {
            this.hideNoAccessView();
        }
    }

    @Override
    public void onBackPressed() {
        this.handleBack();
    }

    /**
     * bindViews must run first because every later step reads the fields it sets. The
     * layout-driven setup and the loads only take effect later, on layout or on the main thread.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(R.layout.activity_bundles_history);
        this.bindViews();
        this.setupLayoutListeners();
        this.setupMap();
        this.setupTopBar();
        this.setupRecycler();
        this.loadBundles();
        this.setupBottomViewListener();
        this.setupBackgroundClick();
        this.setupSwipeDetector();
        this.setupRootLayoutListener();
        this.setupDragListener();
        this.setupContainerTouch(this.mTopContainer);
        this.setupContainerTouch(this.mMiddleContainer);
    }

    /**
     * The map is destroyed, its listener cleared and the field set to null. Methods that check
     * mMapView for null then skip it. The shared SybeRaManager is cleared so addresses and
     * the selected option do not carry over into the next open.
     */
    @Override
    protected void onDestroy() {
        // Disposes all pending loads and timers so that no callback touches views after
        // destruction.
        if (!this.mCompositeDisposable.isDisposed()) {
            this.mCompositeDisposable.clear();
        }
        if (this.mMapView != null) {
            this.mMapView.release();
            this.mMapView.setListener(null);
            this.mMapView = null;
        }
        // Frees Glide's memory cache when the screen closes.
        Glide.get(this).clearMemory();
        SybeRaManager.getInstance().clearCollections();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Hides the map and stops access monitoring before the superclass pause. onResume restarts
        // both, the map through the one-second timer.
        this.hideMap();
        this.stopAccessMonitoring();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.startAccessMonitoring();
        this.startRefreshTimer();
        this.sendScreenAnalytics();
    }

    /**
     * QueueBuilder is created immediately with the root and set up again after the first layout
     * pass, once the root has real sizes. PanelController and QueueRunner are created here as
     * well.
     */
    private void setupRootLayoutListener() {
        this.mRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mRootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                mQueueBuilder.setup(mRootView);
            }
        });
        this.mQueueBuilder = new QueueBuilder(this.mRootView);
        this.mQueueRunner = new QueueRunner();
        this.mPanelController = new PanelController();
    }

    /**
     * Both the back button and the bar click go through handleBack, the same path as the system
     * back key.
     */
    private void setupTopBar() {
        if (this.mTopBarView != null) {
            this.mTopBarView.setTitle(this.getString(R.string.bundles_history_menu_title));
            this.mTopBarView.setClickListener(this::onTopBarClick);
            this.mTopBarView.setBackButtonVisibility(true, false);
            this.mTopBarView.setShouldShowTitle(true);
            this.mTopBarView.setBackgroundType(BarBackgroundType.WHITE);
            this.mTopBarView.setBackBackgroundType(BarBackgroundType.WHITE);
            this.mTopBarView.setTitleLargeStyle();
            this.mTopBarView.refresh();
        }
    }

    private void onTopBarClick(View view) {
        this.handleBack();
    }

    /**
     * Taps on rows reach onHistoryItemClick with the adapter position.
     */
    private void setupRecycler() {
        this.recyclerView.setVisibility(View.VISIBLE);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);
        this.mAdapter = new SpecialTransportHistoryAdapter();
        this.mAdapter.setOnItemClickListener(this::onHistoryItemClick);
        this.recyclerView.setAdapter(this.mAdapter);
    }

    /**
     * The detector only records the direction. The touch handlers decide what a direction means.
     */
    private void setupSwipeDetector() {
        this.mSwipeDetector = new SwipeDetector(this) {
            @Override
            public void onSwipeDetected(SwipeDirection direction) {
                mSwipeDirection = direction;
            }
        };
    }

    private void setupBackgroundClick() {
        this.mTransparentBlack.setOnClickListener(this::onBackgroundClick);
    }

    private void setupBottomViewListener() {
        this.mBottomView.setListener(this);
    }

    /**
     * initMap may return null, in which case the screen runs without a map and every map call is
     * skipped by its null check. The touchable layer is wired either way.
     */
    private void setupMap() {
        this.mMapView = new SpecialTransportMapSetup().initMap(this, null);
        if (this.mMapView != null) {
            this.showContent(R.id.map_container, this.mMapView);
            this.mMapView.setShouldUseCoordinatesCorrection(true);
        }
        this.mTouchableLayer.setListener(this);
        this.mTouchableLayer.setMapUserInteractionEnabled(true);
    }

    private void onBackgroundClick(final View view) {
        if (this.mTransparentBlack.getVisibility() == View.VISIBLE) {
            this.handleBack();
        }
    }

    /**
     * The bottom and bundle list views are built in code and placed into their containers here.
     * The detail and display mode views are created but attached only later, by the panel and mode
     * transitions.
     */
    private void bindViews() {
        this.mRootView = (ViewGroup) this.findViewById(R.id.root);
        this.mTopContainer = (InterceptableFrameLayout) this.findViewById(R.id.top_container);
        this.mTopContainer.setInterceptable(true);
        this.mMiddleContainer = (InterceptableFrameLayout) this.findViewById(R.id.middle_container);
        this.mMiddleContainer.setInterceptable(true);
        this.mBottomContainer = (ViewGroup) this.findViewById(R.id.bottom_container);
        this.mTopBarView = (TopBarView) this.findViewById(R.id.top_bar_view);
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.mTouchableLayer = (MapViewTouchableLayer) this.findViewById(R.id.map_touchable_layer);
        this.mBottomView = new SpecialTransportBottomView(this);
        this.mBottomView.setDisplayType(SpecialTransportBottomView.DisplayType.HISTORY);
        this.replaceContainerView(this.mBottomContainer, this.mBottomView);
        this.mTransparentBlack = this.findViewById(R.id.transparent_black_background);
        this.mTransparentBlack.setVisibility(View.GONE);
        this.mTransparentWhite = this.findViewById(R.id.transparent_white_background);
        this.mTransparentWhite.setVisibility(View.GONE);
        this.mDragableView = (ViewGroup) this.findViewById(R.id.draggable_container);
        this.mDragableView.setVisibility(View.GONE);
        this.mBundlesListView = new BundlesListView(this);
        this.mBundlesListView.setListener(this);
        this.replaceContainerView(this.mTopContainer, this.mBundlesListView);
        this.mBundleDetailView = new BundleDetailView(this);
        this.mBundleDetailView.setListener(this);
        this.mEmptyTextView = (TextView) this.findViewById(R.id.history_empty);
        this.mEmptyTextView.setText(R.string.bundles_history_empty);
        this.mDisplayModeView = new DisplayModeView(this);
        this.mDisplayModeView.setDisplayMode(ListModes.ListMode.HISTORY);
        this.mDisplayModeView.setListener(this);
    }

    /**
     * Only vertical swipes count. Any other detected direction leaves MOVE events with the
     * container's first child.
     */
    private boolean isSwiping() {
        return this.mSwipeDirection != null &&
               (this.mSwipeDirection == SwipeDetector.SwipeDirection.DOWN || this.mSwipeDirection == SwipeDetector.SwipeDirection.UP);
    }

    /**
     * Set on DOWN or UP in the draggable handler and cleared by onExpanded or onCollapsed, so MOVE
     * events after a finished panel transition are ignored until the next DOWN or UP.
     */
    private boolean isSwipeActive;

    /**
     * Always returns true so the panel keeps receiving the gesture. MOVE drags the panel when the
     * swipe is UP, or when it is DOWN and the middle container is taller than the collapsed
     * height. For example, with a collapsed height of 300 and a container at 300, a DOWN swipe is
     * ignored.
     */
    private boolean onContainerTouchDraggable(View root, MotionEvent event) {
        if (event == null || !this.isTouchAllowed()) {
            return true;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
                this.isSwipeActive = true;
                this.mPanelController.handleDrag(this.createDragState(event), this);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!this.isSwipeActive) {
                    break;
                }
                if (this.mSwipeDirection == SwipeDetector.SwipeDirection.UP ||
                        (this.mSwipeDirection == SwipeDetector.SwipeDirection.DOWN &&
                                this.mMiddleContainer.getHeight() > this.mPanelController.getCollapsedHeight())) {
                    this.mPanelController.handleDrag(this.createDragState(event), this);
                }
                break;
        }
        if (this.mSwipeDirection == null || this.mSwipeDirection == SwipeDetector.SwipeDirection.NOT_DETECTED) {
            this.mSwipeDetector.onTouchEvent(event);
        }
        return true;
    }

    /**
     * Returns false so the container never consumes the event itself. DOWN goes to both targets,
     * MOVE goes to the panel only during a vertical swipe, and UP or CANCEL go to both and reset
     * the direction for the next gesture.
     */
    private boolean onContainerTouch(final ViewGroup parent, View sender, MotionEvent event) {
        if (event == null || !this.isTouchAllowed()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                this.dispatchToDraggable(event);
                this.dispatchToFirstChild(parent, event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (this.isSwiping()) {
                    this.dispatchToDraggable(event);
                } else {
                    this.dispatchToFirstChild(parent, event);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // The click is performed before forwarding, so the container reports the tap just
                // as a normal click would.
                parent.performClick();
                this.dispatchToDraggable(event);
                this.dispatchToFirstChild(parent, event);
                this.mSwipeDirection = SwipeDetector.SwipeDirection.NOT_DETECTED;
                break;
        }
        if (this.mSwipeDirection == null || this.mSwipeDirection == SwipeDetector.SwipeDirection.NOT_DETECTED) {
            this.mSwipeDetector.onTouchEvent(event);
        }
        return false;
    }

    private void hideBackground() {
        this.mTransparentBlack.setVisibility(View.GONE);
    }

    /**
     * Despite its name, it only empties the middle container. It is the last step of the NONE show
     * queue.
     */
    private void showMiddleContainer() {
        this.mMiddleContainer.removeAllViews();
    }

    private void resetDisplayMode() {
        this.mDisplayMode = BundlesStatusActivity.DisplayMode.NONE;
    }

    /**
     * Receives the address list from the flatMap in loadBundles. A null or empty list shows the
     * empty-history text over the recycler.
     */
    private void onBundlesLoaded(List status) throws Exception {
        this.setProgressVisible(false);
        this.showHistoryList();
        this.setEmptyVisible(status == null || status.isEmpty());
    }

    private void onBundlesError(Throwable error) throws Exception {
        this.setProgressVisible(false);
        this.onError(error);
    }

    /**
     * Stores the items and the selected address and refreshes the map. An empty result opens the
     * empty-orders dialog and leaves the screen in LIST. In either case the click guard and the
     * white overlay are reset.
     */
    private void onTripDetailsLoaded(SybeRaManager manager, TripDetails tripDetails, List specialTransportItems)
            throws Exception {
        this.setProgressVisible(false);
        this.mSpecialTransportItemList = specialTransportItems;
        manager.setSelectedAddress(tripDetails);
        this.refreshMap();
        if (specialTransportItems == null || specialTransportItems.isEmpty()) {
            this.showEmptyOrdersDialog();
        } else {
            this.showOrderDetails(specialTransportItems);
            this.showBundleDetail(tripDetails.getTimeMillis());
            this.mDisplayType = DisplayType.DETAIL;
            this.mDragableView.setVisibility(View.VISIBLE);
        }

        this.mCanLoadOrder = true;
        this.mTransparentWhite.setVisibility(View.GONE);
    }

    /**
     * Replaces the history of whatever option is currently selected. If a newer selection happened
     * since the request, the track lands on that item.
     */
    private void onBundleItemsUpdated(final ArrayList items) throws Exception {
        final BundleItem bundleItem = SybeRaManager.getInstance().getSelectedOption();
        if (bundleItem != null) {
            bundleItem.setHistory(items);
        }
        this.refreshMap();
    }

    /**
     * The container shows only the given view from now on.
     */
    private void replaceContainerView(final ViewGroup container, final View view) {
        container.removeAllViews();
        this.addContainerView(container, view);
    }

    /**
     * Each added view fills the container.
     */
    private void addContainerView(final ViewGroup container, final View view) {
        container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void hideBackgroundView() {
        this.mTransparentBlack.setVisibility(View.GONE);
    }

    /**
     * The bundle list passed in is ignored. Only the address load follows, on the io scheduler.
     */
    private static SingleSource<List<TripDetails>> loadAddressSource(final SybeRaManager manager, final List status) throws Exception {
        return manager.loadAddresses()
                .subscribeOn(Schedulers.io());
    }

    /**
     * Show step of the STATE queue: the bundle list alone goes back in the top container, both
     * bundle views are made fully opaque, the bottom view returns to HISTORY display, and the top
     * container fades in.
     */
    private void showOrderState() {
        this.replaceContainerView(this.mTopContainer, this.mBundlesListView);
        this.mBundleDetailView.setAlpha(1.0f);
        this.mBundlesListView.setAlpha(1.0f);
        this.mBottomView.setDisplayType(SpecialTransportBottomView.DisplayType.HISTORY);
        this.mBottomView.update();
        this.mBundleDetailView.update();
        this.mBundlesListView.refresh();
        AnimationUtils.fadeIn(this.mTopContainer);
    }

    private void showDetailState() {
        this.replaceContainerView(this.mMiddleContainer, this.mBundleDetailView);
        this.setBundleContentVisible(true);
    }

    private void hideBottomView() {
        AnimationUtils.fadeOut(this.mBottomView);
    }

    /**
     * The payment method is received here, and the chain continues with loadTripBundles for the
     * same trip.
     */
    private void onTripDetailsAvailable(TripDetails tripDetails, PaymentMethod paymentMethod)
            throws Exception {
        this.loadTripBundles(tripDetails);
    }
}
