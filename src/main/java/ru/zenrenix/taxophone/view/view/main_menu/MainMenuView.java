/*
 * Hosts the order screen's main menu: one draggable panel whose three containers (main view, crew
 * types, bottom menu) are refilled with a different child view for each ScreenState. A state
 * change goes through setDisplayingType, which records the previous state and retargets the
 * address search view, the bottom menu and the header's click handler. refreshDisplay then places
 * the views and runs either an immediate swap or a queued transition, as needToUseAnimation
 * decides. Touches on the two containers are split between the drag animator, which moves the
 * panel between anchor positions, and the view inside the main container. Results go out through
 * MainMenuListener, and the inner helper classes hold the per-state setups, the transition end
 * actions and the Rx subscriptions that releaseResources disposes.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import androidx.annotation.IdRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.tabs.TabLayout;

import analytics.Analytics;

import auth.AuthProvider;

import checks.UpdateChecks;

import cities.City;

import address.Address2;
import crewtypes.CrewTypeManager;

import dialogs.PhoneToDialErrorDialog;
import dialogs.WorkTypeNotSelectedErrorDialog;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import logging.ErrorLogger;

import app.sybera.SybeRaManager;

import app.order.OrderManager;

import app.clientinfo.ClientInfoRepository;
import app.payments.PaymentManager;
import app.sync.DataSyncManager;

import groups.GroupManager;

import panels.AddressPanelView;
import panels.AddressView;
import panels.BonusPanelView;
import panels.CommentOrderView;
import panels.CrewTypesPanelView;
import panels.OrderDetailsView;
import panels.OrderPanelView;
import panels.PreOrderView;
import panels.SpecialTransportView;
import menuviews.TransportItemView;

import requirements.RequirementsManager;

import search.AddressService;

import screen.ScreenUtils;

import state.OrderStateManager;

import updates.UpdatesProvider;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.ActiveOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CurrentOrder;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportItem;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationCallbacks;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.utils.animation_utils.BaseDragAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.MainMenuDragAnimator;
import ru.zenrenix.taxophone.view.activities.FavoriteAddressActivity;
import ru.zenrenix.taxophone.view.activities.base.DialogHostActivity;
import ru.zenrenix.taxophone.view.adapters.ParamsAdapter;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.base.CrewSelectionView;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import ru.zenrenix.taxophone.view.view.base.SwipeDetector;

import ui.AnimationScene;
import ui.AnimationStep;

import addresslist.AddressKind;
import enums.AddressDisplayingType;
import mapdata.MapMode;
import menu.DisplayingType;
import menustate.ScreenState;
import model.AddressPoint;
import model.OrderTemplate;

import touch.TouchEventData;
import touch.TouchEventFactory;

import tracks.TrackItem;

import app.ui.transitions.MainScreenTransitions;

/**
 * Контейнер, в котором размещаются различные панели главного меню.
 */
public class MainMenuView extends BaseView implements AddressSelectionView.AddressSelectionListener,
        MainMenuView2.MainMenuListener, CrewTypeSelectView.Listener, TabPage.Listener,
        RequirementsTabsView.RequirementsTabsListener, OrderPanelView.OrderPanelListener, AddressPanelView.AddressPanelListener,
        PreOrderView.PreOrderListener, CrewSelectionView.CrewSelectionListener, CrewDetailsView.CrewDetailsListener,
        MenuSelectRequirementsListView.RequirementsListener, MenuSelectPreOrderView.PreOrderListener,
        MainMenuPaymentView.TabClickListener, AdditionalMenuView.AdditionalMenuListener,
        MenuCommentView.CommentListener, MenuTrackListView.TrackListListener,
        PhoneToDialErrorDialog.Listener, PhoneToDialView.PhoneListener,
        AddressView.AddressListener, CardPanel.CardPanelListener, BonusPanelView.BonusPanelListener,
        OrderDetailsView.OrderDetailsListener, BottomMenuView.BottomMenuListener, MenuBonusView.BonusListener,
        ReferralCodeView.ReferralCodeListener, MainMenuCallbacks, MenuPreScreenView.PreScreenListener,
        MenuComboAddressesView.Listener, EntranceInputView.Listener {

    /**
     * Callbacks the host receives from the menu: state and height changes, requests the menu does
     * not serve itself (order creation, search, phone, track list and the like) and the two
     * animation hooks that animateHide and animateShow pass through unchanged. Every call to it in
     * this class first checks that a listener has been set, so a menu with no listener works but
     * reports nothing.
     */
    public interface MainMenuListener {
        void onCloseRequested();

        /**
         * Receives animateHide's arguments unchanged. The callback given here is the one the
         * host's animation is expected to call when it ends.
         */
        void animateFromViews(View fromView, View toView, View targetView, View[] views, int offset,
                AnimationCallbacks.AnimationCallback callback);

        /**
         * Sent with false when the pre-screen starts switching away (onPreScreenSwitch) and with
         * true once showMainScreen has rebuilt the main screen, so the host sees both ends of that
         * transition.
         */
        void onMainScreenChanged(boolean isMainScreen);

        void onSearchRequested();

        void onLocationRequested();

        void onMenuClosed();

        /**
         * Sent from setDisplayingType on every state change, before refreshDisplay has placed any
         * view for the new state.
         */
        void onScreenStateChanged(ScreenState state);

        void onPanelExpanded();

        void onOrderRequested();

        void onPreOrderRequested();

        void onPaymentRequested();

        void onBonusRequested();

        /**
         * Carries getMenuHeight(), the summed heights of the address search view, bottom menu,
         * crew types view and draggable container. applyDisplayingType sends it before the switch,
         * so it reflects the layout of the state being left.
         */
        void onMenuHeightChanged(int height);

        void onAddressConfirmed2();

        void onCrewTypesShown();

        void onMenuOpened();

        void onEntranceRequested();

        void onDisplayingTypeChanged(MapMode mode);

        void onCommentRequested();

        void onTrackListRequested();

        void onFinish();

        void onPhoneRequested();

        /**
         * Sent from onPageReady with the bottom menu view; onMenuAttached below is its
         * counterpart, sent from onInitialized.
         */
        void onMenuDetached(MainMenuView2 menuView);

        void onRequirementsRequested();

        void onCallRequested();

        void onHelpRequested();

        void onAddressKindSelected(AddressKind kind, String value);

        void onCrewInfoRequested();

        void onPromoCodeRequested();

        void onBackToMain();

        void onSettingsRequested();

        void onCancelRequested();

        /**
         * Receives animateShow's arguments unchanged, including both offsets.
         */
        void animateToViews(View fromView, View toView, View targetView, View[] views, int fromOffset, int toOffset,
                AnimationCallbacks.AnimationCallback callback);

        void onMenuAttached(MainMenuView2 menuView);

        void onAdditionalGroupHidden();

        void onAdditionalGroupShown();

        void onAddressConfirmed();

        void onAddressSelectionClosed();

        void onArrivalSelectionShown();

        void onArrivalSuggested();

        void onBackPressed2();

        void onBackRequested();

        void onCancelled();

        void onCrewTypeUpdated();

        void onCrewTypesReset();

        void onDataLoaded();

        void onDepartureSuggested();

        void onDetailsBack();

        void onDismiss();

        void onMainMenuClosed();

        void onMenuDragStarted();

        void onOrderRestored();

        void onReset();

        void onStop();

        void onRouteReady(City city);
    }

    /**
     * Задержка перед повторной обработкой
     */
    private static final int RESET_DELAY_MS = 1000;
    /**
     * Fragment tag under which onPhoneRequested shows the invalid-phone dialog.
     */
    private static final String PHONE_TO_DIAL_ERROR_DIALOG_TAG = "PHONE_TO_DIAL_ERROR_DIALOG_TAG";

    private OrderDetailsView orderDetailsView;
    private BonusPanelView bonusPanel;
    private CrewGroupDetailInfoPagerView crewGroupDetailPager;
    private CrewDetailsView crewDetailsView;
    private MainMenuPaymentView bottomPanel;
    private AdditionalMenuView additionalView;
    private MenuCommentView commentView;
    private PhoneToDialView phoneToDialView;
    private MenuTrackListView trackListView;
    /**
     * The referral code view; shown by showBonusSelection for CODE_INPUT and asked first when the
     * code input state's click or back key arrives.
     */
    private ReferralCodeView menuBonusContainer;
    /**
     * Shown by showBonusSelection for BONUS_SELECT, in its uncreated-order display mode.
     */
    private MenuBonusView bonusView;

    /**
     * Панель, которая показывается перед тем, как показать все меню
     */
    private MenuPreScreenView preScreenView;
    /**
     * Pager indicator shared by crewGroupDetailPager and menuCommentView; setPagerVisibility is
     * the only place in this class that changes its visibility apart from onMenuRefresh and
     * showPreScreen, which hide it.
     */
    private TabLayout tabLayout;
    private MenuComboAddressesView comboAddressesView;
    private EntranceInputView requirementsView;
    private SwipeDetector swipeDetector;
    private MainMenuDragAnimator dragAnimator;
    /**
     * Built in initLayoutListenersAndHelpers from the root container and three views; answers the
     * layout questions used everywhere here (crew types visible, separator visible) and builds the
     * transition queues that animationScene plays.
     */
    private MainScreenTransitions appSettings;
    /**
     * Plays a transition queue and a panel queue from appSettings, then the end action given to
     * it; every animated state change goes through it.
     */
    private AnimationScene animationScene;
    /**
     * Runs the per-state setup for the regular order states; applyDisplayingType sends the special
     * transport states to animationHelper instead.
     */
    private ContainerVisibility displayingPresenter;
    private MenuActionRunner animationHelper;
    private MenuTransitions menuTransitions;
    private SelectionTransitions addressMenuFactory;
    private ViewTransitions viewTransitions;
    /**
     * Set by onReturnToTrack and cleared when the track list is shown. updateContainersState reads
     * it to choose between expanding into all-address editing and falling back to the main screen.
     */
    private boolean hasExpandedContent;
    private MainMenuListener listener;
    /**
     * Current menu state; null until the first setDisplayingType, and applyDisplayingType does
     * nothing while it is null.
     */
    private ScreenState displayingType;
    /**
     * State saved by collapseToBottomAnimated so that expandAnimated can bring it back through
     * restoreDisplayingType, which then clears it.
     */
    private ScreenState pendingDisplayingType;
    /**
     * The state before the last setDisplayingType call. onMenuRefresh and the special transport
     * request case of onDisplayingTypeChanged read it to decide which parts come back and whether
     * to animate.
     */
    private ScreenState previousDisplayingType;
    private ViewGroup allMenuContainer;
    /**
     * onMenuClosed and onMenuRefresh do their restore work only while this is true, and both clear
     * it; updateCrewTypesView and updateBottomView skip adding views while it is true.
     */
    private boolean isAnimating;
    /**
     * The top_view_container header. Its click listener is replaced on every state change by
     * createClickListener, and many transitions toggle its visibility and alpha.
     */
    private ViewGroup crewTypesContainer;
    /**
     * The draggable_container; its touch listener is handlePreScreenTouch, and handleMainTouch
     * forwards main container touches to it as well.
     */
    private ViewGroup bottomContainer;
    /**
     * True from the first ACTION_MOVE of a pre-screen gesture until ACTION_UP or ACTION_CANCEL, so
     * onMenuDragStarted reaches the listener once per gesture.
     */
    private boolean isDragging;
    /**
     * Holds one view at a time, as addToContainer empties it before adding. Its interceptable flag
     * is what setMainContainerDraggingState switches.
     */
    private InterceptableFrameLayout mainContainer;

    /**
     * Направление перемещения главной панели
     */
    private SwipeDetector.SwipeDirection dragDirection;
    /**
     * The crew_types_view_container; resetMenu may look it up again when it rebuilds the crew
     * types view.
     */
    private ViewGroup crewTypesContainer2;
    private boolean isLocked;
    private ViewGroup additionalContainer;
    private boolean isKeyboardShown;
    private AddressSelectionView addressSearchView;
    /**
     * The tabs-and-button row in bottom_view_container. Its tag holds the height stored through
     * animateHeight; a null tag means no height has been stored yet.
     */
    private MainMenuView2 bottomMenuView;
    private boolean isMenuExpanded;
    /**
     * Shown in the main container for SELECTING_CREW and by the special transport bottom screen
     * action.
     */
    private BottomMenuView bottomMenuView2;
    private CrewTypeSelectView crewTypesView;
    private CardPanel cardPanel;
    /**
     * Set once the content has taken a move in handleMainTouch; from then on the rest of that
     * gesture's moves go to the content, and ACTION_UP clears it.
     */
    private boolean isTouchIntercepted;
    private OrderPanelView orderPanel;
    /**
     * Raw X of the gesture's ACTION_DOWN; -1 between gestures, which makes isNearStartPoint return
     * false.
     */
    private float touchStartX;
    private AddressPanelView addressPanel;
    /**
     * Raw Y of the gesture's ACTION_DOWN, with the same -1 rule as touchStartX.
     */
    private float touchStartY;
    private PreOrderView preOrderView;
    private boolean isTouchStarted;
    private AddressView addressView;
    /**
     * True once any move of the gesture went to the content; the content then also gets the
     * closing ACTION_UP or ACTION_CANCEL.
     */
    private boolean isScrolling;
    private CommentOrderView menuCommentView;
    private CodeInputView codeInputView;
    private TransportItemView transportItemView;
    private MenuOptionsView optionsView;
    private CrewSelectionView crewSelectionView;
    private CrewTypesPanelView crewTypesPanel;
    private SpecialTransportView specialTransportView;

    // Флаги текущего фона главного контейнера
    private boolean isWhiteBackground;
    /**
     * With isWhiteBackground and isDetailBackground it records which main container background was
     * set last; each of the three setters sets its own flag and clears the other two, and skips
     * the work when its flag is already set.
     */
    private boolean isTransparentBackground;

    /**
     * Holds the Subscriptions streams, the delayed reset timer and the special transport load;
     * releaseResources clears it, which disposes all of them.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    private final CompositeDisposable addressSelectionHolder = new CompositeDisposable();
    /**
     * A BehaviorSubject, so a subscriber taken from getHeightMeasureSubject gets the last emitted
     * menu height at once; postMenuHeight is what emits into it.
     */
    private final BehaviorSubject<Integer> heightSubject = BehaviorSubject.create();
    /**
     * Measured height of the address search view, or the height passed to setTargetPosition; -1
     * means not measured, and postMenuHeight emits nothing until it is set.
     */
    private int headerHeight = -1;
    private int currentPosition = -1;
    private int lastHeight = -1;
    /**
     * Measured bottom menu height; -1 until measureMiddleHeight runs, and resetLayoutHeights puts
     * it back to -1.
     */
    private int bottomMenuHeight = -1;
    /**
     * Measured crew types height; postMenuHeight waits for it only while appSettings says the crew
     * types are visible.
     */
    private int crewTypeSelectHeight = -1;
    /**
     * Set by setCrewTypesEnabled; onCrewTypeDoubleClicked ignores taps while it is false.
     */
    private boolean crewTypeSelectable = true;
    private boolean animationCompleted = true;
    /**
     * Read through canAnimate by every per-state setup: true plays a transition queue, false swaps
     * views at once. Callers set it before refreshDisplay.
     */
    private boolean needToUseAnimation = true;
    private boolean isMenuEnabled = true;
    private boolean pendingMainReturn = false;
    private boolean dragDownBlocked = false;
    private boolean isDetailBackground = true;
    /**
     * Per-gesture flag in handleMainTouch so that showCrewGroupDetail runs at most once while
     * dragging the crew group detail pager; cleared on ACTION_UP.
     */
    private boolean detailOpened;
    /**
     * Starts true and is cleared by the first closeAddressesEdit, so that method's delayed reset
     * and analytics event happen once.
     */
    private boolean addressesEditing = true;
    /**
     * Set back to true at ACTION_DOWN, ACTION_UP and ACTION_CANCEL; moves reach the drag animator
     * only while it is true.
     */
    private boolean dragEnabled = true;
    /**
     * When set, canExpandMenu(false) refuses upward drags and handleMainTouch gives upward swipes
     * to the content instead.
     */
    private boolean contentScrollableUp = false;
    /**
     * When set, handleMainTouch gives downward swipes that the menu cannot take to the content.
     */
    private boolean contentScrollableDown = false;
    private boolean bottomViewVisible = true;
    private boolean frameAttached;
    private boolean stopAddedFromTrack;
    private boolean preScreenPending;
    private boolean initialPending;
    private boolean isPreScreenShownFlag = true;
    /**
     * Last hasBottomSeparator value from onScrolled; several close transitions reset it to false.
     */
    private boolean bottomSeparatorPending = false;
    /**
     * Last hasAddressPending value from onScrolled, reset together with bottomSeparatorPending.
     */
    private boolean addressPendingFlag = false;
    private boolean returnToCrewTypeSelection;
    /**
     * Set by setAddressShown and consumed once by showRequirementsAction, which focuses the
     * entrance field only when it is set.
     */
    private boolean isAddressShown;

    /**
     * All child views, helpers and touch handling are built in initViews; no state is set, so
     * nothing is applied until a caller sets one.
     */
    public MainMenuView(Context context) {
        super(context);
        initViews();
    }

    /**
     * Adds the bottom menu only if it is not in its container and has no stored height, stores its
     * measured height after the first layout, and in PRE_SCREEN takes it out again; on the
     * pre-screen it stays only long enough to be measured.
     */
    private void attachBottomMenuView() {
        if (!containsView(R.id.bottom_view_container, bottomMenuView) && bottomMenuView.getTag() == null) {
            addToContainer(R.id.bottom_view_container, bottomMenuView);
            ViewTreeObserver viewTreeObserver = bottomMenuView.getViewTreeObserver();
            // A dead observer throws on addOnGlobalLayoutListener, so the listener is registered
            // only while it is alive.
            if (viewTreeObserver.isAlive()) {
                viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The listener removes itself first, so the height animation runs once,
                        // after the first layout pass. Left attached, it would fire on every later
                        // layout. It leaves the observer it was added to: the view itself may be
                        // out of the window by now.
                        viewTreeObserver.removeOnGlobalLayoutListener(this);
                        // The measured height goes into the view's tag through animateHeight,
                        // which marks the view as measured for later checks.
                        int height = AnimationUtils.measureHeight(bottomMenuView);
                        animateHeight(height, bottomMenuView);
                        if (displayingType == ScreenState.PRE_SCREEN) {
                            clearContainer(R.id.bottom_view_container);
                        }
                    }
                });
            }
        }
    }

    private void handleCommentOrderClick(final View v) {
        if (menuCommentView != null) {
            menuCommentView.openDetails();
        }
    }

    /**
     * Shows the error with the given value as its message resource. Only a DialogHostActivity
     * context can host it; with any other context nothing is shown.
     */
    private void showWorkTypeNotSelectedError(final int reasonStringId) {
        // Для показа диалога нужна activity
        if (getContext() instanceof DialogHostActivity) {
            DialogHostActivity activity = (DialogHostActivity) getContext();

            final WorkTypeNotSelectedErrorDialog dialog = new WorkTypeNotSelectedErrorDialog();
            dialog.setMessageId(reasonStringId);
            dialog.show(activity.getSupportFragmentManager(), "WORK_TYPE_NOT_SELECTED_ERROR_DIALOG_TAG", activity);
        }
    }

    /**
     * mainContainer holds at most one child (addToContainer empties it first), so the first child
     * is the content view the event goes to; with no child the event is dropped.
     */
    private void dispatchTouchToMainView(final MotionEvent event) {
        if (event != null && mainContainer.getChildCount() > 0) {
            final View mainView = mainContainer.getChildAt(0);
            if (mainView != null) {
                mainView.dispatchTouchEvent(event);
            }
        }
    }

    private void onCommentEditClick(final View v) {
        if (commentView != null) {
            commentView.startEditing();
        }
    }

    /**
     * Dispatching to the draggable container lets its own touch listener, handlePreScreenTouch,
     * see main container gestures too, so drags that start on the content can still move the
     * panel.
     */
    private void dispatchTouchToDraggable(final MotionEvent event) {
        if (event != null) {
            bottomContainer.dispatchTouchEvent(event);
        }
    }

    private void onNotesClick(final View v) {
        if (preOrderView != null) {
            preOrderView.openNotes();
        }
    }

    /**
     * Registers the reload subscriptions for the views built earlier in initViews; it has to run
     * after crewDetailsView, bottomMenuView, crewTypesView and bottomPanel exist, because the
     * subscriptions capture those instances.
     */
    private void initDragAnimatorHelper() {
        final Subscriptions helper = new Subscriptions(disposables);
        helper.subscribeToDataLoaded(crewDetailsView);
        helper.subscribeToAddressesLoaded(crewDetailsView);
        helper.subscribeToUpdates(crewDetailsView);
        helper.subscribeToClientInfo(crewDetailsView, bottomMenuView, crewTypesView, bottomPanel);
    }

    /**
     * End action of the pre-screen switch transition: sets the main state, puts the bottom menu,
     * crew types (when enabled) and address search view into their containers, then refreshes and
     * re-measures.
     */
    private void showMainScreen() {
        setDisplayingType(ScreenState.NOTHING_SELECTED);

        // Added only when absent, so a repeat call does not replay the container animation.
        if (!containsView(R.id.bottom_view_container, bottomMenuView)) {
            addToContainer(R.id.bottom_view_container, bottomMenuView);

            AnimationUtils.animateChanges(additionalContainer);
        }

        // appSettings decides whether crew types belong on the main screen; when they do not, the
        // container is emptied.
        if (appSettings.isCrewTypeVisible()) {
            if (!containsView(R.id.crew_types_view_container, crewTypesView)) {

                AnimationUtils.animateChanges(crewTypesContainer2);
                addToContainer(R.id.crew_types_view_container, crewTypesView);
            }
        } else {
            clearContainer(R.id.crew_types_view_container);
        }

        // The main container is emptied first, so the address search view ends up as its only
        // child.
        clearContainer(R.id.main_view_container);
        if (!containsView(R.id.main_view_container, addressSearchView)) {
            addToContainer(R.id.main_view_container, addressSearchView);
        }

        preScreenView.setAlpha(1.0f);

        // With both rounded menu and menu buttons enabled the bottom menu starts collapsed.
        if (OrderManager.getInstance().isRoundedMenuEnabled() && OrderManager.getInstance().isMenuButtonsEnabled()) {
            bottomMenuView.setCollapsed(true);
        }

        refreshDisplay();
        if (listener != null) {
            listener.onFinish();
        }

        // Heights are cleared after the refresh and re-measured on the next posts, so
        // postMenuHeight emits the main screen's total rather than the pre-screen's.
        resetLayoutHeights();

        if (listener != null) {
            listener.onMainScreenChanged(true);
        }
    }

    private void onAttrsClick(final View v) {
        if (addressView != null) {
            addressView.openParams();
        }
    }

    /**
     * After RESET_DELAY_MS the timer sets animationCompleted back to true on the main thread. The
     * timer is held in disposables, so releaseResources cancels a pending one; errors go to the
     * error logger.
     */
    private void scheduleDelayedReset() {
        MainMenuView mainMenuView = this;

        final Disposable sub = Completable.timer(RESET_DELAY_MS, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> mainMenuView.markAnimationDone(), ErrorLogger.getInstance()::logError);

        disposables.add(sub);
    }

    /**
     * End action of the template click transition: rebuilds the main screen, then tells the
     * listener the map shows crews and the menu is back at its main state.
     */
    private void openCrewsScreen() {
        showMainScreen();
        if (listener != null) {
            listener.onDisplayingTypeChanged(MapMode.MAIN_SCREEN_CREWS);
            listener.onBackToMain();
        }
    }

    /**
     * Показываем полноэкранное меню редактирования адресов
     */
    private void startEditingAllAddress() {

        // The state is set with animation turned off, so refreshDisplay takes showEditAllAddress's
        // direct path instead of a queued transition.
        setDisplayingType(ScreenState.EDITING_ALL_ADDRESS);
        setNeedToUseAnimation(false);

        AnimationUtils.animateChanges(additionalContainer);
        AnimationUtils.animateChanges(crewTypesContainer2);

        // Both side containers are emptied so only the all-address editor remains in the expanded
        // panel.
        if (containsView(R.id.crew_types_view_container, crewTypesView)) {
            clearContainer(R.id.crew_types_view_container);
        }

        if (containsView(R.id.bottom_view_container, bottomMenuView)) {
            clearContainer(R.id.bottom_view_container);
        }

        dragAnimator.setAnchorPosition(BaseDragAnimator.AnchorPosition.TOP_POSITION);

        comboAddressesView.setFocusable(true);

        refreshDisplay();

        if (listener != null) {
            listener.onFinish();
            listener.onPanelExpanded();
        }
    }

    /**
     * Refreshes each child view that exists; the track list only while shown and the pre-screen
     * only in PRE_SCREEN.
     */
    public void refreshAllViews() {
        if (addressSearchView != null) {
            addressSearchView.refreshDisplay();
        }
        if (bottomMenuView != null) {
            bottomMenuView.refreshDisplay();
        }
        if (crewTypesView != null) {
            crewTypesView.refreshDisplay();
        }
        if (crewDetailsView != null) {
            crewDetailsView.refreshDisplay();
        }
        if (bottomPanel != null) {
            bottomPanel.refreshDisplay();
        }
        if (trackListView != null && trackListView.isShown()) {
            trackListView.refreshDisplay();
        }

        // Every refresh also takes the focus away from the combo addresses field.
        if (comboAddressesView != null) {
            comboAddressesView.refreshDisplay();
            // A refresh also always takes the focus from the combo addresses field.
            comboAddressesView.setFocusable(false);
        }
        if (preScreenView != null && displayingType == ScreenState.PRE_SCREEN) {
            preScreenView.refreshDisplay();
        }
    }

    /**
     * Построить описание, в какой display type попадает клик
     */
    private TouchEventData buildTouchTarget(final MotionEvent event) {
        // Chooses the touch description by whether an order is active, then attaches the views and
        // event the drag animator needs.
        final TouchEventData touchInfo;
        if (OrderStateManager.getInstance().hasActiveOrder()) {
            touchInfo = TouchEventFactory.forActiveOrder(displayingType);
        } else {
            touchInfo = TouchEventFactory.forNewOrder(displayingType);
        }
        touchInfo.secondaryView = preScreenView;
        touchInfo.listView = crewTypesView;
        touchInfo.menuView = bottomMenuView;
        touchInfo.event = event;

        return touchInfo;
    }

    /**
     * End action of updateContainersState's main-screen transition: main anchor, focus back to the
     * combo addresses only if it is still attached, and the listener told the panel is finished
     * and expanded.
     */
    private void returnToMainPosition() {

        dragAnimator.setAnchorPosition(BaseDragAnimator.AnchorPosition.MAIN_POSITION);
        if (comboAddressesView.isAttachedToWindow()) {
            comboAddressesView.setFocusable(true);
        }

        if (listener != null) {
            listener.onFinish();
            listener.onPanelExpanded();
        }
        pendingMainReturn = false;
    }

    /**
     * @return доступная высота для содержимого меню
     */
    private int computeAvailableHeight(final boolean prependFrameIfShown) {

        OrderManager orderManager = OrderManager.getInstance();

        int tabHeight = (int) getResources().getDimension(R.dimen.header_view_height_small);
        int topMargin = (int) getResources().getDimension(R.dimen.main_screen_default_corner_radius);

        int parentHeight = allMenuContainer.getMeasuredHeight();
        int additionalHeight = additionalContainer.getMeasuredHeight();

        // The buttons row is not counted as part of the additional container when rounded menu
        // buttons are shown.
        if (orderManager.isRoundedMenuEnabled() && orderManager.isMenuButtonsEnabled()) {
            additionalHeight -= bottomMenuView.getButtonsViewHeight();
        }

        int height = parentHeight - tabHeight - topMargin;

        // Only the track list passes true; its height also excludes the additional container and
        // the rounded corner.
        if (prependFrameIfShown) {
            height -= additionalHeight;

            if (orderManager.isRoundedMenuEnabled()) {
                height -= (int) getResources().getDimension(R.dimen.screen_default_corner_radius);
            }
        }
        return height;
    }

    /**
     * Posted 250 ms after onMenuRefresh so the crew types view refreshes after its height
     * animation has started.
     */
    private void refreshCrewTypes() {
        crewTypesView.refreshDisplay();
    }

    /**
     * Прячет нижнее меню, если оно показано
     */
    private void hideDraggable() {
        if (bottomContainer.getVisibility() == View.VISIBLE) {
            bottomContainer.setVisibility(View.GONE);
        }
    }

    /**
     * headerHeight is replaced by the given height and the total is re-emitted; onHeightChanged
     * posts this call on the pre-screen view.
     */
    private void setTargetPosition(final int targetY) {
        headerHeight = targetY;

        postMenuHeight();
    }

    /**
     * Order matters here: the layout is inflated before any findViewById, the pre-screen exists
     * before updateDisplayType, and every child view exists before the subscriptions, touch
     * listeners and measurements that use them.
     */
    private void initViews() {
        Context context =
                getContext();
        LayoutInflater.from(context)
                .inflate(R.layout.layout_main_activity_menu_view, this, true);

        preScreenView = new MenuPreScreenView(context);
        preScreenView.prepare();
        preScreenView.setListener(this);
        // Needs preScreenView, which was just created.
        updateDisplayType();

        bottomContainer = findViewById(R.id.draggable_container);
        tabLayout = findViewById(R.id.indicator);
        allMenuContainer = findViewById(R.id.all_menu_container);
        mainContainer = findViewById(R.id.main_view_container);
        // Starts interceptable; setMainContainerDraggingState switches it later per state.
        mainContainer.setInterceptable(true);
        additionalContainer = findViewById(R.id.bottom_view_container);
        crewTypesContainer = findViewById(R.id.top_view_container);
        // The header starts hidden; transitions show it when needed.
        crewTypesContainer.setVisibility(View.GONE);
        comboAddressesView = new MenuComboAddressesView(context);
        comboAddressesView.setWorkMode(MenuComboAddressesView.WorkMode.USUAL);
        comboAddressesView.setListener(this);
        // The combo addresses field gets focus only in states that edit addresses.
        comboAddressesView.setFocusable(false);
        comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.ARRIVAL);

        requirementsView = new EntranceInputView(context);
        requirementsView.setListener(this);

        addressSearchView = new AddressSelectionView(context);
        addressSearchView.setListener(this);

        crewTypesContainer2 = findViewById(R.id.crew_types_view_container);

        crewTypesView = new CrewTypeSelectView(context);
        crewTypesView.setListener(this);
        crewTypesView.refreshDisplay();

        crewGroupDetailPager = new CrewGroupDetailInfoPagerView(context);
        crewGroupDetailPager.setListener(this);
        crewGroupDetailPager.setIndicator(tabLayout);
        crewGroupDetailPager.refreshDisplay();

        cardPanel = new CardPanel(context);
        cardPanel.setListener(this);

        bonusPanel = new BonusPanelView(context);
        bonusPanel.setListener(this);

        // Creates crewDetailsView, and with it the pager whose page indexes the tab handlers
        // compare against.
        initRequirementsPanel();

        // Creates bottomPanel, which initDragAnimatorHelper below subscribes to.
        initRequirementsView();

        bottomMenuView = new MainMenuView2(context);
        bottomMenuView.setListener(this);

        bottomMenuView2 = new BottomMenuView(context);
        bottomMenuView2.setListener(this);

        orderPanel = new OrderPanelView(context);
        orderPanel.setListener(this);

        specialTransportView = new SpecialTransportView(context);

        addressPanel = new AddressPanelView(context);
        addressPanel.setListener(this);

        preOrderView = new PreOrderView(context);
        preOrderView.setListener(this);

        addressView = new AddressView(context);
        addressView.setDisplayMode(ParamsAdapter.DisplayMode.PARAMS);
        addressView.setListener(this);

        menuCommentView = new CommentOrderView(context);
        menuCommentView.setListener(this);
        menuCommentView.setIndicator(tabLayout);
        menuCommentView.refreshDisplay();
        orderDetailsView = new OrderDetailsView(context);
        orderDetailsView.setListener(this);
        additionalView = new AdditionalMenuView(context);
        additionalView.setListener(this);
        commentView = new MenuCommentView(context);
        commentView.setListener(this);

        trackListView = new MenuTrackListView(context);
        trackListView.setDisplayType(MenuTrackListView.DisplayType.UNCREATED_ORDER);
        trackListView.setListener(this);

        phoneToDialView = new PhoneToDialView(context);
        phoneToDialView.setListener(this);

        menuBonusContainer = new ReferralCodeView(context);
        menuBonusContainer.setListener(this);

        bonusView = new MenuBonusView(context);
        bonusView.setDisplayMode(MenuBonusView.DisplayMode.UNCREATED_ORDER);
        bonusView.setListener(this);

        // The drag animator is created before the touch listeners, which call it on every event.
        initHelperObjects();
        initDragger();
        initDragAnimatorHelper();

        // ********************* Настройка touch event
        setupPreScreenTouch();
        setupMainTouch();
        // Measurements are posted, so they run after the views have been through layout.
        postMeasurements();

        initLayoutListenersAndHelpers();
        initTransitionHelpers();
    }

    /**
     * End action of onOpenMapRequested's collapse: bottom anchor, state taken from the saved
     * address kind, header hidden, listener told, then an analytics event with cleared params.
     */
    private void switchToMapSearch() {
        comboAddressesView.setFocusable(false);
        dragAnimator.setAnchorPosition(BaseDragAnimator.AnchorPosition.BOTTOM_POSITION);

        showSavedAddressSelection();

        crewTypesContainer.setVisibility(View.GONE);

        if (listener != null) {
            listener.onAddressConfirmed2();
            listener.onCrewTypesShown();
        }

        Analytics.getInstance().clearParams();
        Analytics.getInstance().logEvent("on_map_search_tab_select", new Bundle());
    }

    /**
     * CAN_USE_DESTINATION only when destinations are enabled, the special mode is off and the
     * selected crew type does not disable arrival; no selected crew type counts as not disabling
     * it.
     */
    private void updateDisplayType() {
        CrewType currentType = CrewTypeManager.getInstance().getSelectedCrewType();
        boolean canHideDestination = currentType != null && currentType.isArrivalDisabled();
        if (OrderManager.getInstance().isDestinationEnabled() && !SybeRaManager.getInstance().isActive()
                && !canHideDestination) {
            preScreenView.setDisplayType(MenuPreScreenView.DisplayType.CAN_USE_DESTINATION);
        } else {
            preScreenView.setDisplayType(MenuPreScreenView.DisplayType.NOT_USE_DESTINATION);
        }
    }

    /**
     * The layout listener is registered before appSettings is assigned; it only reads appSettings
     * after the first layout, which comes after the constructor has finished.
     */
    private void initLayoutListenersAndHelpers() {
        // Берем итоговую высоту вью, для настройки анимации в дальнейшем.
        allMenuContainer
                .getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        allMenuContainer
                                .getViewTreeObserver()
                                .removeOnGlobalLayoutListener(this);
                        appSettings.setRootContainer(allMenuContainer);
                    }
                });
        appSettings = new MainScreenTransitions(allMenuContainer, bottomMenuView, bottomPanel, crewTypesView);
        animationScene = new AnimationScene();
        displayingPresenter = new ContainerVisibility();
        animationHelper = new MenuActionRunner();
    }

    /**
     * End action of collapseToBottomAnimated: bottom anchor applied to the main container with the
     * address field unfocused.
     */
    private void resetToBottomPosition() {
        comboAddressesView.setFocusable(false);
        dragAnimator.setAnchorPosition(BaseDragAnimator.AnchorPosition.BOTTOM_POSITION);
        dragAnimator.applyTo(mainContainer);
    }

    private void initTransitionHelpers() {
        menuTransitions = new MenuTransitions();
        addressMenuFactory = new SelectionTransitions();
        viewTransitions = new ViewTransitions();
    }

    /**
     * Вернуть экрану отображение того состояния, что был раньше
     */
    private void restoreDisplayingType() {
        // Takes the state saved by collapseToBottomAnimated; if none was saved the state set here
        // is null.
        setDisplayingType(pendingDisplayingType);

        comboAddressesView.setFocusable(false);
        dragAnimator.setAnchorPosition(BaseDragAnimator.AnchorPosition.MAIN_POSITION);
        dragAnimator.applyTo(mainContainer);

        pendingDisplayingType = null;

        // The pre-screen also needs the drag animator's own state back, not only the anchor.
        if (displayingType == ScreenState.PRE_SCREEN) {
            dragAnimator.setCurrentState(BaseDragAnimator.State.PRE_SCREEN);
        }
    }

    private void initRequirementsView() {
        bottomPanel = new MainMenuPaymentView(getContext());
        bottomPanel.setListener(this);
    }

    /**
     * Declared to throw so it fits the Completable's completion action in scheduleDelayedReset.
     */
    private void markAnimationDone() throws Exception {
        animationCompleted = true;
    }

    private void initHelperObjects() {
        dragAnimator = new MainMenuDragAnimator(this);
    }

    /**
     * Sets the detail background drawable and its flag; showCrewSelection passes it as the end
     * callback of its alpha queue.
     */
    private void initDragStateListener() {
        if (!isDetailBackground) {
            isDetailBackground = true;
            isTransparentBackground = false;
            isWhiteBackground = false;

            mainContainer.setBackgroundResource(R.drawable.crew_group_detail_info_background);
        }
    }

    /**
     * Each call builds a new CrewDetailsView and replaces the field. This class registers itself
     * as every listener the view takes, and the pager stays unscrollable until
     * enablePagerScrolling or setPagerState.
     */
    private void initRequirementsPanel() {
        crewDetailsView = new CrewDetailsView(getContext());
        // Needs crewDetailsView already assigned, as it sets the work mode on it.
        updateWorkMode();
        crewDetailsView.setListener(this);

        crewDetailsView.setPaymentOptionsListener(this);

        crewDetailsView.setRequirementsListListener(this);
        crewDetailsView.setRequirementsListener(this);

        crewDetailsView.setPreOrderListener(this);

        crewDetailsView.setScrollable(false);

        crewDetailsView.refreshDisplay();
    }

    /**
     * Switches to a transparent main container background unless it is already transparent.
     */
    private void setBackgroundTransparent() {
        if (!isTransparentBackground) {
            isTransparentBackground = true;
            isDetailBackground = false;
            isWhiteBackground = false;

            int backgroundColor = ContextCompat.getColor(getContext(), android.R.color.transparent);
            mainContainer.setBackgroundColor(backgroundColor);
        }
    }

    /**
     * The detector only records the swipe direction; both touch handlers read dragDirection to
     * decide who gets each event.
     */
    private void initDragger() {
        swipeDetector = new SwipeDetector(getContext()) {
            @Override
            public void onSwipeDetected(SwipeDetector.SwipeDirection direction) {
                MainMenuView.this.dragDirection = direction;
            }
        };
    }

    /**
     * Switches to a white main container background unless it is already white.
     */
    private void setBackgroundWhite() {
        if (!isWhiteBackground) {
            isWhiteBackground = true;
            isDetailBackground = false;
            isTransparentBackground = false;

            int backgroundColor = ContextCompat.getColor(getContext(), R.color.white);
            mainContainer.setBackgroundColor(backgroundColor);
        }
    }

    /**
     * Reports the menu height after the next layout pass, once, so the height includes whatever
     * refreshDisplay just placed; refreshDisplay calls it when setNeedToMeasureView asked for it.
     */
    private void notifyMenuHeightChanged() {
        getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        if (listener != null) {
                            listener.onMenuHeightChanged(getMenuHeight());
                        }
                    }
                });
    }

    /**
     * True when the order has options or bonuses, or the selected crew type has at least one
     * requirement; a null requirements list counts as none.
     */
    private boolean hasDordeZo() {
        final CrewType currentCrewType = CrewTypeManager.getInstance().getSelectedCrewType();
        boolean hasOptions = OrderManager.getInstance().hasOptions();
        boolean hasBonuses = OrderManager.getInstance().hasBonuses();
        List<Requirement> requirements = RequirementsManager.getInstance().getRequirements(currentCrewType);
        return hasOptions || hasBonuses || (requirements != null && !requirements.isEmpty());
    }

    /**
     * Example: min height 200, container 350, swipe DOWN gives true when an order is active or
     * downward drags are not blocked; at 200 or with any other direction it gives false.
     */
    private boolean canDragDown(boolean isActiveOrder) {
        final int minHeight = dragAnimator.getMinHeight();
        ViewGroup.LayoutParams params = mainContainer.getLayoutParams();
        return (isActiveOrder || !dragDownBlocked)
                && dragDirection == SwipeDetector.SwipeDirection.DOWN
                && params.height > minHeight;
    }

    /**
     * Decides which crew detail view is used: cardPanel when crew groups are enabled and exist,
     * otherwise crewGroupDetailPager.
     */
    private boolean isCrewGroupDetailShown() {
        return OrderManager.getInstance().isCrewGroupsEnabled() && CrewTypeManager.getInstance().hasCrewGroups();
    }

    /**
     * Находится ли касание не дальше 30 px от точки начала касания
     */
    private boolean isNearStartPoint(final float eventY, final float eventX) {
        // -1 means no ACTION_DOWN has been recorded for this gesture. Example: start (100, 200)
        // and end (120, 225) differ by 20 and 25, both below 30, so the touch counts as a tap.
        if (touchStartX == -1 || touchStartY == -1) {
            return false;
        }
        final float diffX = Math.abs(touchStartX - eventX);
        final float diffY = Math.abs(touchStartY - eventY);
        return diffX < 30F && diffY < 30F;
    }

    /**
     * True once the swipe detector has settled on a direction; handleMainTouch ignores moves until
     * then.
     */
    private boolean isDragLocked() {
        return dragDirection != null && dragDirection != SwipeDetector.SwipeDirection.NOT_DETECTED;
    }

    /**
     * Maps the state to the header's click action; null input or an unlisted state gives null.
     * Building the listener for the departure, arrival and all-address states also runs
     * closeAddressesEdit, so that runs inside setDisplayingType.
     */
    private View.OnClickListener createClickListener(ScreenState displayType) {
        if (displayType != null) {
            CrewTypeManager crewTypeManager = CrewTypeManager.getInstance();
            OrderManager orderManager = OrderManager.getInstance();
            return switch (displayType) {
                case SELECTING_DEPARTURE_ADDRESS -> {
                    closeAddressesEdit();
                    yield this::onTrackListClose;
                }
                case ADDING_COMMENT, ADDING_PHONE -> this::onCommentClick;
                case SELECTING_SPECIAL_TRANSPORT_WORK_TIME -> this::onWorkTimeClick;
                case SELECTING_SPECIAL_TRANSPORT_WORK_TYPE -> this::onWorkTypeClick;
                case SELECTING_SPECIAL_TRANSPORT_OPTIONS -> this::onOrderClick;
                case SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT -> this::onCommentEditClick;
                case ADDING_SPECIAL_TRANSPORT -> this::onAddingSpecialTransport;
                case SELECTING_SPECIAL_TRANSPORT_ATTRS -> this::onAttrsClick;
                case SELECTING_DEPARTURE_FROM_SUGGESTED -> this::onArrivalSuggestedClick;
                case SELECTING_ARRIVAL_FROM_SUGGESTED -> this::onArrivalSuggestedClick;
                case PARTNER -> this::onPartnerClick;
                case SELECTING_CREW -> this::onCrewClick;
                case BONUS_SELECT -> this::onBonusClick;
                case SELECTING_ARRIVAL_ADDRESS -> {
                    closeAddressesEdit();
                    yield null;
                }
                case SELECTING_AVAILABLE_SPECIAL_TRANSPORT -> this::onAvailableTransportClick;
                case EDITING_ALL_ADDRESS -> {
                    closeAddressesEdit();
                    yield this::onTrackListDone;
                }
                case ADDING_ENTRANCE -> this::onEntranceClick;
                case CODE_INPUT -> this::onCodeInputClick;
                // Grouped crew types with no group chosen yet confirm the group card; otherwise
                // the detail pager confirms its selection.
                case SELECTING_CREW_TYPE ->
                        (orderManager.isGroupedCrewTypes() && !crewTypeManager.isGroupSelected())
                                ? this::onCrewGroupCardClick
                                : this::onCrewGroupDetailClick;
                case SELECTING_REQUIREMENTS, SELECTING_PAYMENT_OPTIONS, SELECTING_PRE_ORDER_TIME ->
                        this::onPagerClick;
                default -> null;
            };
        }
        return null;
    }

    /**
     * Route mode of the current order; no current order means false, and getViewToShow then picks
     * the combo addresses view.
     */
    private boolean isTrackListMode() {
        CurrentOrder currentOrder = OrderManager.getInstance().getCurrentOrder();
        if (currentOrder == null) {
            return false;
        }
        return currentOrder.isRouteMode();
    }

    /**
     * Touch listener of the draggable container; it consumes every event. In special transport
     * states it does nothing with the event, and on the pre-screen a downward swipe is kept from
     * the drag animator.
     */
    private boolean handlePreScreenTouch(View view, MotionEvent event) {
        if (isNotSpecialTransportState() && event != null) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    dragEnabled = true;
                    if (dragDirection != SwipeDetector.SwipeDirection.DOWN || displayingType != ScreenState.PRE_SCREEN) {
                        dragAnimator.onTouchEvent(buildTouchTarget(event), this);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // onMenuDragStarted is sent once per gesture; isDragging is cleared again at
                    // the gesture's end.
                    if (listener != null && !isDragging) {
                        isDragging = true;
                        listener.onMenuDragStarted();
                    }

                    if (dragEnabled) {
                        // Moves reach the drag animator only while the panel can still grow upward
                        // or shrink downward, so it stops at its limits.
                        if ((dragDirection != SwipeDetector.SwipeDirection.DOWN || displayingType != ScreenState.PRE_SCREEN)
                                && (canExpandMenu(true) || canDragDown(true))) {
                            dragAnimator.onTouchEvent(buildTouchTarget(event), this);
                        }
                    }
                    break;
                case MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP:
                    dragEnabled = true;
                    isDragging = false;
                    if (dragDirection != SwipeDetector.SwipeDirection.DOWN || displayingType != ScreenState.PRE_SCREEN) {
                        dragAnimator.onTouchEvent(buildTouchTarget(event), this);
                    }
                    break;
                default:
                    break;
            }
            // The detector sees the event after the animator, so the direction used for this event
            // comes from the events before it.
            swipeDetector.onTouchEvent(event);
        }
        return true;
    }

    /**
     * Example: track list available height 1200, container 900, swipe UP gives true; at 1200 or
     * above, or with another direction, false. With isTopPanel false a scrollable-up content also
     * gives false.
     */
    private boolean canExpandMenu(boolean isTopPanel) {
        boolean isTrackList = getViewToShow() instanceof MenuTrackListView;
        int availableHeight = computeAvailableHeight(isTrackList);
        ViewGroup.LayoutParams params = mainContainer.getLayoutParams();
        if (isTopPanel || !contentScrollableUp) {
            return dragDirection == SwipeDetector.SwipeDirection.UP && params.height < availableHeight;
        }
        return false;
    }

    /**
     * Only vertical swipes drag the panel; any other detected direction goes to the content.
     */
    private boolean isDragActive() {
        return dragDirection != null && (dragDirection == SwipeDetector.SwipeDirection.DOWN || dragDirection == SwipeDetector.SwipeDirection.UP);
    }

    /**
     * Leaves the header visible but fully transparent; each caller then plays an alpha queue built
     * with true or shows a panel over it.
     */
    private void resetScreenContainer() {
        crewTypesContainer.setVisibility(View.GONE);
        crewTypesContainer.setAlpha(0f);
        crewTypesContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Touch listener of the main container. It returns false, so the container's own touch
     * handling still runs; events are shared between the drag handling and the content view by the
     * swipe direction.
     */
    private boolean handleMainTouch(View view, MotionEvent event) {
        if (isNotSpecialTransportState() && event != null) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN -> {
                    // Raw coordinates are kept for the tap test at the end of the gesture.
                    touchStartY = event.getRawY();
                    touchStartX = event.getRawX();
                    // A down event goes to both sides, since it is not yet known which will take
                    // the gesture.
                    dispatchTouchToDraggable(event);
                    dispatchTouchToMainView(event);
                }
                case MotionEvent.ACTION_MOVE -> {
                    // Moves before a direction is detected go nowhere.
                    if (!isDragLocked()) {
                        break;
                    }
                    if (!isDragActive()) {
                        // A direction that is not vertical is treated as content scrolling.
                        dispatchTouchToMainView(event);
                        isScrolling = true;
                        break;
                    }
                    // The menu takes the move only while it can still grow upward or be dragged
                    // down. Once isTouchIntercepted is set, the content keeps the rest of the gesture,
                    // even if the menu could move again.
                    if (canExpandMenu(false) || canDragDown(false)) {
                        // The first drag over the crew group detail pager fills it with the chosen
                        // crew type, once per gesture.
                        if (!detailOpened && dragAnimator.getDraggedView() instanceof CrewGroupDetailInfoPagerView) {
                            detailOpened = true;
                            showCrewGroupDetail();
                        }
                        if (!isTouchIntercepted)
                            dispatchTouchToDraggable(event);
                        else
                            dispatchTouchToMainView(event);
                        break;
                    }
                    // The content itself can scroll in the swipe direction, so the gesture goes to it
                    if (dragDirection == SwipeDetector.SwipeDirection.UP && contentScrollableUp) {
                        isTouchIntercepted = true;
                        dispatchTouchToMainView(event);
                        isScrolling = true;
                    } else if (dragDirection == SwipeDetector.SwipeDirection.DOWN && contentScrollableDown) {
                        isTouchIntercepted = true;
                        dispatchTouchToMainView(event);
                        isScrolling = true;
                    }
                }
                case MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                    // The drag handling always gets the gesture's end so it can settle the panel;
                    // the content gets it only after it scrolled or when the touch stayed within
                    // 30 px, so a tap becomes a click.
                    dispatchTouchToDraggable(event);
                    if (isScrolling || isNearStartPoint(event.getRawY(), event.getRawX()))
                        dispatchTouchToMainView(event);
                    // Resets all per-gesture state. -1 marks touchStartX and touchStartY as unset until the
                    // next ACTION_DOWN.
                    dragDirection = SwipeDetector.SwipeDirection.NOT_DETECTED;
                    detailOpened = false;
                    isScrolling = false;
                    touchStartY = -1;
                    touchStartX = -1;
                    isTouchIntercepted = false;
                }
                default -> {
                }
            }
            swipeDetector.onTouchEvent(event);
        } else if (event != null) {
            dispatchTouchToMainView(event);
        }
        return false;
    }

    /**
     * measure(0, 0) passes unspecified specs, so the view reports its full wrap-content height.
     */
    private void measureTabsHeight() {
        crewTypesView.measure(0, 0);
        crewTypeSelectHeight = crewTypesView.getMeasuredHeight();
        postMenuHeight();
    }

    /**
     * Puts all three heights back to unmeasured and posts new measurements; nothing is emitted
     * until they come back.
     */
    private void resetLayoutHeights() {
        headerHeight = -1;
        bottomMenuHeight = -1;
        crewTypeSelectHeight = -1;
        postMeasurements();
    }

    private BaseView getCrewGroupDetailView() {
        if (isCrewGroupDetailShown()) {
            return cardPanel;
        }
        return crewGroupDetailPager;
    }

    /**
     * Fills the crew group detail in view with the crew type chosen now: the card panel gets its
     * super group, the pager the type itself.
     */
    private void showCrewGroupDetail() {
        // Reads the selection at call time, so it shows whatever was selected last.
        CrewType selected = CrewTypeManager.getInstance().getSelectedCrewType();
        if (isCrewGroupDetailShown()) {
            cardPanel.setSuperGroup(CrewTypeManager.getInstance().resolveSuperGroup(selected));
        } else {
            crewGroupDetailPager.setSelectedCrewType(selected);
        }
    }

    /**
     * 120 dp when the tall main container is on, 60 dp otherwise, converted to pixels.
     */
    private int getMainContainerHeight() {
        int unit = OrderManager.getInstance().isTallMainContainer() ? 120 : 60;
        return ScreenUtils.dpToPx(unit);
    }

    /**
     * Example: screen 2000 px, status bar 60, small header 100 gives 1840 px.
     */
    private int getMenuExpandedHeight() {
        int status = ScreenUtils.getStatusBarHeight();
        int header = (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.header_view_height_small);
        return ScreenUtils.getScreenHeight() - status - header;
    }

    private int getPaymentPagerIndex() {
        if (OrderManager.getInstance().isGroupedCrewTypes()) {
            return (RequirementsManager.getInstance().hasSelectedRequirements() || OrderManager.getInstance().isPaymentFixed() || OrderManager.getInstance().isPaymentLocked())
                    ? crewDetailsView.getPagerAdapter().paymentPage
                    : crewDetailsView.getPagerAdapter().paymentPage;
        } else
            return crewDetailsView.getPagerAdapter().paymentPage;
    }

    /**
     * The flag is the string "true" when the selected crew type has selected requirements, "false"
     * otherwise, including a null list.
     */
    private Bundle getRequirementsEventBundle() {
        CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();
        List<Requirement> requirements = RequirementsManager.getInstance().getRequirements(crewType, true, true);
        Bundle params = new Bundle();
        params.putString("requirements_selected", (requirements != null && !requirements.isEmpty()) ? "true" : "false");
        return params;
    }

    /**
     * Example: a 180 px base plus 120 px of visible crew types plus a 200 px bottom menu gives 500
     * px; without visible crew types, 380 px.
     */
    private int getTargetMainScreenHeight() {
        int contentHeight = getMainContainerHeight();
        if (appSettings.isCrewTypeVisible()) {
            contentHeight += AnimationUtils.getViewHeight(crewTypesView);
        }
        return contentHeight + AnimationUtils.getViewHeight(bottomMenuView);
    }

    /**
     * In route mode the track list is the view to show, otherwise the combo addresses view.
     */
    private View getViewToShow() {
        return isTrackListMode() ? trackListView : comboAddressesView;
    }

    private void measureHeaderHeight() {
        addressSearchView.measure(0, 0);
        headerHeight = addressSearchView.getMeasuredHeight();
        postMenuHeight();
    }

    /**
     * Stores the comment in the draft, then moves on to the special transport request in special
     * mode or to the requirements otherwise.
     */
    private void saveCommentAndProceed() {
        OrderManager.getInstance().setDraftComment(commentView.getOrderComment());
        onDisplayingTypeChanged(SybeRaManager.getInstance().isActive() ? DisplayingType.SELECTING_SPECIAL_TRANSPORT_REQUEST : DisplayingType.SELECTING_REQUIREMENTS);
    }

    private void measureMiddleHeight() {
        bottomMenuView.measure(0, 0);
        bottomMenuHeight = AnimationUtils.getViewHeight(bottomMenuView);
        postMenuHeight();
    }

    private void resetDisplayingType() {
        setDisplayingType(ScreenState.NOTHING_SELECTED);
    }

    private void setArrivalSearchEnabled(boolean enabled) {
        addressSearchView.setLoadingIndicator2(enabled);
    }

    /**
     * Runs its work once: the flag is cleared on the first call and nothing here sets it back.
     */
    private void closeAddressesEdit() {
        if (addressesEditing) {
            addressesEditing = false;
            scheduleDelayedReset();
            Analytics.getInstance().logEvent("on_addresses_edit_close", new Bundle());
        }
    }

    /**
     * End action of onExpandRequested: arrival address picker in the main container, header
     * visible, top anchor, listeners and analytics, and animation turned back on for the next
     * refresh.
     */
    private void showPreScreenArrival() {
        // The combo view is reset to the arrival display only when it is not already shown.
        if (!containsView(R.id.main_view_container, comboAddressesView)) {
            clearContainer(R.id.main_view_container);
            comboAddressesView.refreshAddresses(false);
            comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.ARRIVAL);
            addToContainer(R.id.main_view_container, comboAddressesView);
        }

        crewTypesContainer.setVisibility(View.VISIBLE);
        preScreenView.setAlpha(1f);
        setDisplayingType(ScreenState.SELECTING_ARRIVAL_FROM_SUGGESTED);
        setTabsAndButtonDisplayingType(ScreenState.NOTHING_SELECTED);
        dragAnimator.setAnchorPosition(BaseDragAnimator.AnchorPosition.TOP_POSITION);
        dragAnimator.applyTo(mainContainer);
        Analytics.getInstance().logEvent("on_pre_screen_where_click", new Bundle());
        Analytics.getInstance().logArrivalSearchOpened();
        comboAddressesView.setFocusable(true);
        if (listener != null) {
            listener.onArrivalSelectionShown();
        }
        setNeedToUseAnimation(true);
    }

    /**
     * PRE_SCREEN emits header plus corner radius once the header is measured. Otherwise it waits
     * for header, bottom menu and, if crew types are visible, their height: 300 + 200 + 120 + 24
     * corner gives 644.
     */
    private void postMenuHeight() {
        int cornerRadius = (int) getResources().getDimension(R.dimen.main_screen_default_corner_radius);

        if (displayingType == ScreenState.PRE_SCREEN) {
            if (headerHeight != -1) {
                heightSubject.onNext(headerHeight + cornerRadius);
            }
        } else {
            if (headerHeight != -1 && bottomMenuHeight != -1) {
                if (!appSettings.isCrewTypeVisible() || crewTypeSelectHeight != -1) {
                    int tabsHeight = appSettings.isCrewTypeVisible() ? crewTypeSelectHeight : 0;
                    heightSubject.onNext(headerHeight + bottomMenuHeight + tabsHeight + cornerRadius);
                }
            }
        }
    }

    /**
     * Adds the view only when the container is empty or holds another view, so showing the current
     * view again does not replay its animation.
     */
    private void showInMainContainer(View view) {
        if (view != null) {
            if (mainContainer.getChildCount() == 0) {
                addToContainer(R.id.main_view_container, view);
            } else if (mainContainer.getChildAt(0) != view) {
                addToContainer(R.id.main_view_container, view);
            }
        }
    }

    /**
     * Puts the view alone into the container with the given id, taking it from any other parent
     * first. The change is animated while animation is in use.
     */
    private void addToContainer(@IdRes int containerId, View view) {
        ViewGroup container = findViewById(containerId);
        if (needToUseAnimation) {
            AnimationUtils.animateChanges(container);
        }
        container.removeAllViews();
        // addView throws if the child still has a parent, so the view is taken out of its old
        // container first.
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        // A view faded out when it last left the screen comes back shown.
        view.setAlpha(1f);
        container.addView(view);
    }

    /**
     * Container changes play their transition scene unless the coming refresh was asked to apply
     * at once (setNeedToUseAnimation(false)).
     */
    @Override
    protected boolean canAnimate() {
        return needToUseAnimation;
    }

    /**
     * Compares the direct parent only; a null view is never contained.
     */
    private boolean containsView(@IdRes int containerId, View view) {
        return view != null && view.getParent() == findViewById(containerId);
    }

    /**
     * The animation hook is set up before the removal so the change can be animated.
     */
    private void clearContainer(@IdRes int containerId) {
        ViewGroup container = findViewById(containerId);
        if (needToUseAnimation) {
            AnimationUtils.animateChanges(container);
        }
        container.removeAllViews();
    }

    /**
     * Whether the next container changes are animated; the last value set before a refresh is the
     * one the refresh uses.
     */
    private void setNeedToUseAnimation(boolean needToUseAnimation) {
        this.needToUseAnimation = needToUseAnimation;
    }

    private void onCrewGroupCardClick(View view) {
        if (cardPanel != null) {
            cardPanel.confirmGroup();
        }
    }

    private void sendPaymentOptionsOpen() {
        Analytics.getInstance().logEvent("on_payment_options_open", new Bundle());
    }

    /**
     * Keeps the total height steady when the crew types view is added or removed: the main
     * container shrinks or grows by the same amount. For example, 600 px with a 120 px crew types
     * view gives 480 px. The view comes back only on the main screen, as in updateCrewTypesView.
     * When nothing changes it returns before any relayout.
     */
    private void updateCrewTypesHeight() {
        ViewGroup.LayoutParams params;
        int crewTypesHeight;

        if (appSettings.isCrewTypeVisible() && !containsView(R.id.crew_types_view_container, crewTypesView)
                && displayingType == ScreenState.NOTHING_SELECTED) {
            addToContainer(R.id.crew_types_view_container, crewTypesView);
            // An original height of 0 means none was recorded, so the current view height is used
            // instead.
            int viewOriginalHeight = crewTypesView.getViewOriginalHeight();
            crewTypesHeight = viewOriginalHeight == 0 ? AnimationUtils.getViewHeight(crewTypesView) : viewOriginalHeight;
            params = mainContainer.getLayoutParams();
            params.height -= crewTypesHeight;
        } else if (!appSettings.isCrewTypeVisible() && containsView(R.id.crew_types_view_container, crewTypesView)) {
            int viewOriginalHeight = crewTypesView.getViewOriginalHeight();
            crewTypesHeight = viewOriginalHeight == 0 ? AnimationUtils.getViewHeight(crewTypesView) : viewOriginalHeight;
            clearContainer(R.id.crew_types_view_container);
            params = mainContainer.getLayoutParams();
            params.height += crewTypesHeight;
        } else {
            return;
        }
        // Reached only when a branch changed the height.
        mainContainer.setLayoutParams(params);
        mainContainer.requestLayout();
    }

    private void onCrewGroupDetailClick(View view) {
        if (crewGroupDetailPager != null) {
            crewGroupDetailPager.confirmSelection();
        }
    }

    /**
     * Logs the requirements event in the requirements state with the selection flag; in other
     * states it logs the pre-order event when the order is a pre-order.
     */
    private void sendRequirementsOpenEvent() {
        if (displayingType == ScreenState.SELECTING_REQUIREMENTS) {
            Analytics.getInstance().logEvent("on_requirements_open", getRequirementsEventBundle());
        } else if (OrderManager.getInstance().isPreOrder()) {
            Analytics.getInstance().logEvent("on_pre_order_open", new Bundle());
        }
    }

    private void setupPreScreenTouch() {
        bottomContainer.setOnTouchListener(this::handlePreScreenTouch);
    }

    private void onWorkTimeClick(View view) {
        if (orderDetailsView != null) {
            orderDetailsView.confirmWorkTime();
        }
    }

    private void onWorkTypeClick(View view) {
        if (addressPanel != null) {
            addressPanel.refreshTransports();
        }
    }

    private void onAddingSpecialTransport(View view) {
        if (specialTransportView != null) {
            specialTransportView.refresh();
        }
    }

    private void sendPreOrderOpenEvent() {
        if (OrderManager.getInstance().isPreOrder()) {
            Analytics.getInstance().logEvent("on_pre_order_open", new Bundle());
        }
    }

    private void setupMainTouch() {
        mainContainer.setOnTouchListener(this::handleMainTouch);
    }

    private void onCommentClick(View view) {
        if (additionalView != null) {
            additionalView.applyNotes();
        }
    }

    /**
     * Stores the bottom menu height in its tag only if none is stored; resetMenu clears the tag
     * first so a new height is recorded.
     */
    private void showBottomMenuPanel() {
        if (bottomMenuView.getTag() == null) {
            animateHeight(AnimationUtils.getViewHeight(bottomMenuView), bottomMenuView);
        }
    }

    /**
     * Each measurement is posted on its own view, so it runs on the main thread after pending
     * layout work, and each result re-emits the total through postMenuHeight.
     */
    private void postMeasurements() {
        crewTypesView.post(this::measureTabsHeight);
        addressSearchView.post(this::measureHeaderHeight);
        bottomMenuView.post(this::measureMiddleHeight);
    }

    /**
     * Click action for all-address editing: applies the edited addresses and logs it.
     */
    private void onTrackListDone(View view) {
        if (trackListView != null) {
            trackListView.applyAddresses();
            Analytics.getInstance().logAddressesEdited();
        }
    }

    /**
     * Only the departure and arrival kinds change the state; any other saved kind leaves it as it
     * is.
     */
    private void showSavedAddressSelection() {
        AddressKind type = SavedAddressesProvider.getInstance().getSelectedAddressKind();
        ScreenState displayType;
        if (type == AddressKind.DEPARTURE) {
            displayType = ScreenState.SELECTING_DEPARTURE_ADDRESS;
        } else if (type == AddressKind.ARRIVAL) {
            displayType = ScreenState.SELECTING_ARRIVAL_ADDRESS;
        } else {
            return;
        }
        setDisplayingType(displayType);
    }

    /**
     * True outside the listed special transport states. SELECTING_SPECIAL_TRANSPORT_OPTIONS is not
     * listed, so touch handling stays on there.
     */
    private boolean isNotSpecialTransportState() {
        return displayingType != ScreenState.SELECTING_AVAILABLE_SPECIAL_TRANSPORT &&
                displayingType != ScreenState.SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT &&
                displayingType != ScreenState.SELECTING_SPECIAL_TRANSPORT_WORK_TIME && displayingType != ScreenState.ADDING_SPECIAL_TRANSPORT
                && displayingType != ScreenState.SELECTING_SPECIAL_TRANSPORT_WORK_TYPE && displayingType != ScreenState.SELECTING_SPECIAL_TRANSPORT_ATTRS;
    }

    private void onTrackListClose(View view) {
        if (trackListView != null) {
            trackListView.applyAddresses();
        }
    }

    /**
     * Same rule as showBottomMenuPanel, for the crew types view.
     */
    private void showTabsPanel() {
        if (crewTypesView.getTag() == null) {
            animateHeight(AnimationUtils.getViewHeight(crewTypesView), crewTypesView);
        }
    }

    private void onPartnerClick(View view) {
        if (bonusPanel != null) {
            bonusPanel.confirmPartner();
        }
    }

    /**
     * Copies the default requirements in only when none are set and defaults exist, so an existing
     * selection is never replaced; refreshDisplay calls it on every refresh.
     */
    private void syncRequirements() {
        CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();
        List<Requirement> current = RequirementsManager.getInstance().getRequirements(crewType, false, false);
        List<Requirement> stored = RequirementsManager.getInstance().getDefaultRequirements(crewType);
        if ((current == null || current.isEmpty()) && (stored != null && !stored.isEmpty())) {
            RequirementsManager.getInstance().setRequirements(crewType, stored);
        }
    }

    private void onCrewClick(View view) {
        if (bottomMenuView2 != null) {
            bottomMenuView2.confirmCrew();
        }
    }

    private void resetSelection() {
        setDisplayingType(ScreenState.NOTHING_SELECTED);
        setTabsAndButtonDisplayingType(ScreenState.NOTHING_SELECTED);
    }

    /**
     * Sets the container straight to the available height, with the frame excluded for the track
     * list.
     */
    private void setMainContainerTargetHeight(boolean isTrackList) {
        int targetHeight = computeAvailableHeight(isTrackList);
        ViewGroup.LayoutParams params = mainContainer.getLayoutParams();
        params.height = targetHeight;
        mainContainer.setLayoutParams(params);
        mainContainer.requestLayout();
    }

    /**
     * Departure states and NOTHING_SELECTED put the search view into departure mode, arrival
     * states into arrival mode; any other state leaves its mode unchanged.
     */
    private void setSelectedAddressType(ScreenState displayingType) {
        if (displayingType != null) {
            AddressSelectionView selectionView;
            AddressDisplayingType selectionType;
            switch (displayingType) {
                case SELECTING_DEPARTURE_FROM_SUGGESTED, SELECTING_DEPARTURE_ADDRESS,
                     NOTHING_SELECTED -> {
                    selectionView = addressSearchView;
                    selectionType = AddressDisplayingType.SELECTING_DEPARTURE_ADDRESS;
                }
                case SELECTING_ARRIVAL_FROM_SUGGESTED, SELECTING_ARRIVAL_ADDRESS -> {
                    selectionView = addressSearchView;
                    selectionType = AddressDisplayingType.SELECTING_ARRIVAL_ADDRESS;
                }
                default -> {
                    return;
                }
            }
            selectionView.setDisplayingType(selectionType);
        }
    }

    /**
     * Names map one to one except SELECTING_SPECIAL_TRANSPORT_OPTIONS, which becomes
     * SELECTING_SPECIAL_TRANSPORT_REQUEST. Address states, PRE_SCREEN and FRAME_PARTNER fall to
     * NOTHING_SELECTED, and a null state leaves the bottom menu unchanged.
     */
    private void setTabsAndButtonDisplayingType(ScreenState type)
    {
        if (type != null)
        {
            DisplayingType menuType;

            switch (type)
            {
                case SELECTING_REQUIREMENTS:
                {
                    menuType = DisplayingType.SELECTING_REQUIREMENTS;
                    break;
                }
                case SELECTING_CREW_TYPE:
                {
                    menuType = DisplayingType.SELECTING_CREW_TYPE;
                    break;
                }
                case SELECTING_PAYMENT_OPTIONS:
                {
                    menuType = DisplayingType.SELECTING_PAYMENT_OPTIONS;
                    break;
                }
                case SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT:
                {
                    menuType = DisplayingType.SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT;
                    break;
                }
                case SELECTING_SPECIAL_TRANSPORT_OPTIONS:
                {
                    menuType = DisplayingType.SELECTING_SPECIAL_TRANSPORT_REQUEST;
                    break;
                }
                case SELECTING_AVAILABLE_SPECIAL_TRANSPORT:
                {
                    menuType = DisplayingType.SELECTING_AVAILABLE_SPECIAL_TRANSPORT;
                    break;
                }
                case ADDING_SPECIAL_TRANSPORT:
                {
                    menuType = DisplayingType.ADDING_SPECIAL_TRANSPORT;
                    break;
                }
                case SELECTING_SPECIAL_TRANSPORT_WORK_TYPE:
                {
                    menuType = DisplayingType.SELECTING_SPECIAL_TRANSPORT_WORK_TYPE;
                    break;
                }
                case SELECTING_SPECIAL_TRANSPORT_ATTRS:
                {
                    menuType = DisplayingType.SELECTING_SPECIAL_TRANSPORT_ATTRS;
                    break;
                }
                case SELECTING_SPECIAL_TRANSPORT_WORK_TIME:
                {
                    menuType = DisplayingType.SELECTING_SPECIAL_TRANSPORT_WORK_TIME;
                    break;
                }
                case SELECTING_PRE_ORDER_TIME:
                {
                    menuType = DisplayingType.SELECTING_PRE_ORDER_TIME;
                    break;
                }
                case ADDING_COMMENT:
                {
                    menuType = DisplayingType.ADDING_COMMENT;
                    break;
                }
                case ADDING_PHONE:
                {
                    menuType = DisplayingType.ADDING_PHONE;
                    break;
                }
                case EDITING_ALL_ADDRESS:
                {
                    menuType = DisplayingType.EDITING_ALL_ADDRESS;
                    break;
                }
                case PARTNER:
                {
                    menuType = DisplayingType.PARTNER;
                    break;
                }
                case SELECTING_CREW:
                {
                    menuType = DisplayingType.SELECTING_CREW;
                    break;
                }
                case CODE_INPUT:
                {
                    menuType = DisplayingType.CODE_INPUT;
                    break;
                }
                case BONUS_SELECT:
                {
                    menuType = DisplayingType.BONUS_SELECT;
                    break;
                }
                case ADDING_ENTRANCE:
                {
                    menuType = DisplayingType.ADDING_ENTRANCE;
                    break;
                }
                default:
                {
                    menuType = DisplayingType.NOTHING_SELECTED;
                    break;
                }
            }

            bottomMenuView.setDisplayingType(menuType);
        }
    }

    /**
     * Click action in CODE_INPUT: the code view handles it as a back press, then the bottom menu
     * sends its done event.
     */
    private void onCodeInputClick(View view)
    {
        if(menuBonusContainer != null)
        {
            menuBonusContainer.handleBackPressed();
        }
        if(bottomMenuView != null)
        {
            bottomMenuView.sendCodeDoneEvent();
        }
    }

    private void resetDisplayingType2()
    {
        previousDisplayingType = displayingType;

        if (OrderStateManager.getInstance().hasActiveOrder())
        {
            setDisplayingType(ScreenState.EDITING_ALL_ADDRESS);
        }
        else
        {
            if (previousDisplayingType == ScreenState.PRE_SCREEN)
            {
                setDisplayingType(ScreenState.SELECTING_ARRIVAL_FROM_SUGGESTED);
            }
            else
            {
                setDisplayingType(ScreenState.SELECTING_DEPARTURE_FROM_SUGGESTED);
            }
        }
    }

    /**
     * On the pre-screen, a crew types view with no stored height is added and removed at once.
     * Elsewhere it is added on the main screen when enabled and no animation runs; with crew types
     * disabled the container is emptied and its layout reset.
     */
    private void updateCrewTypesView()
    {
        if (displayingType == ScreenState.PRE_SCREEN)
        {
            if (crewTypesView.getTag() == null)
            {
                addToContainer(R.id.crew_types_view_container, crewTypesView);
                clearContainer(R.id.crew_types_view_container);
            }
        }
        else if (!containsView(R.id.crew_types_view_container, crewTypesView) && appSettings.isCrewTypeVisible()
                && !isAnimatingState() && displayingType == ScreenState.NOTHING_SELECTED)
        {
            addToContainer(R.id.crew_types_view_container, crewTypesView);
        }
        else if (!appSettings.isCrewTypeVisible())
        {
            crewTypesContainer2.removeAllViews();
            AnimationUtils.resetLayout(crewTypesContainer2);
        }
    }

    /**
     * Click action in BONUS_SELECT: closes the bonus view as a back press, then the bottom menu
     * sends its done event.
     */
    private void onBonusClick(View view)
    {
        if(bonusView != null)
        {
            bonusView.onBackPressed();
        }
        if(bottomMenuView != null)
        {
            bottomMenuView.sendBonusDoneEvent();
        }
    }

    /**
     * The timer setting wins over the extended order; with neither, the work mode stays as it was.
     */
    private void updateWorkMode()
    {
        if (OrderManager.getInstance().isTimerEnabled())
        {
            crewDetailsView.setWorkMode(CrewDetailsView.WorkMode.FAST);
        }
        else if (OrderManager.getInstance().isExtendedOrder())
        {
            crewDetailsView.setWorkMode(CrewDetailsView.WorkMode.FULL);
        }
    }

    /**
     * Runs the setup for the current state. Special transport states and entrance in special mode
     * go to animationHelper, the rest to displayingPresenter; a state with no case does nothing.
     */
    private void applyDisplayingType()
    {
        if (displayingType == null)
        {
            return;
        }

        // Every applied state name is written through the error logger.
        ErrorLogger.getInstance().logError(MainMenuView.class, displayingType.name());

        if (listener != null)
        {
            // Sent before the switch, so the height is the one of the state being left.
            listener.onMenuHeightChanged(getMenuHeight());
        }

        if (crewTypesView != null)
        {
            // Partial selection is turned off on every refresh.
            crewTypesView.setPartialSelectable(false);
        }

        FrameLayout frame = cardPanel;
        frameAttached = frame != null && frame.isAttachedToWindow() && cardPanel.getVisibility() == View.VISIBLE;

        switch (displayingType)
        {
            case SELECTING_ARRIVAL_FROM_SUGGESTED:
            case SELECTING_DEPARTURE_FROM_SUGGESTED:
            {
                displayingPresenter.showArrivalFromSuggested();
                break;
            }

            case SELECTING_ARRIVAL_ADDRESS:
            case SELECTING_DEPARTURE_ADDRESS:
            {
                displayingPresenter.collapseDetails();
                break;
            }

            case NOTHING_SELECTED:
            {
                displayingPresenter.restoreDefaultScreen();
                break;
            }

            case SELECTING_REQUIREMENTS:
            {
                displayingPresenter.showSelectingState(ScreenState.SELECTING_REQUIREMENTS, crewDetailsView.getPagerAdapter().requirementsPage);
                break;
            }

            case SELECTING_CREW_TYPE:
            {
                displayingPresenter.showCrewSelection();
                break;
            }

            case SELECTING_PAYMENT_OPTIONS:
            {
                // The payment state passes the payment page index so the details pager opens on
                // that page.
                displayingPresenter.showSelectingState(ScreenState.SELECTING_PAYMENT_OPTIONS, getPaymentPagerIndex());
                break;
            }

            case SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT:
            {
                animationHelper.showCommentPanel();
                break;
            }
            case SELECTING_SPECIAL_TRANSPORT_OPTIONS:
            {
                animationHelper.showSpecialTransportOptions();
                break;
            }
            case SELECTING_AVAILABLE_SPECIAL_TRANSPORT:
            {
                animationHelper.showPaymentPanel();
                break;
            }
            case ADDING_SPECIAL_TRANSPORT:
            {
                animationHelper.showSpecialTransportAdding();
                break;
            }
            case SELECTING_SPECIAL_TRANSPORT_WORK_TYPE:
            {
                animationHelper.showUnderlyingPanel();
                break;
            }
            case SELECTING_SPECIAL_TRANSPORT_ATTRS:
            {
                animationHelper.showLowerPanel();
                break;
            }
            case SELECTING_SPECIAL_TRANSPORT_WORK_TIME:
            {
                animationHelper.showTransportSelection();
                break;
            }
            case SELECTING_PRE_ORDER_TIME:
            {
                displayingPresenter.showSelectingState(ScreenState.SELECTING_PRE_ORDER_TIME, crewDetailsView.getPagerAdapter().preOrderPage);
                break;
            }

            case ADDING_COMMENT:
            {
                displayingPresenter.showTrackListSelection(ScreenState.ADDING_COMMENT, commentView);
                break;
            }
            case ADDING_PHONE:
            {
                displayingPresenter.showTrackListSelection(ScreenState.ADDING_PHONE, phoneToDialView);
                break;
            }
            case EDITING_ALL_ADDRESS:
            {
                displayingPresenter.showEditAllAddress();
                break;
            }
            case PARTNER:
            {
                displayingPresenter.showPartnerSelection();
                break;
            }
            case SELECTING_CREW:
            {
                displayingPresenter.showCrewGroupSelection();
                break;
            }
            case CODE_INPUT:
            {
                displayingPresenter.showBonusSelection(ScreenState.CODE_INPUT, menuBonusContainer);
                break;
            }
            case BONUS_SELECT:
            {
                displayingPresenter.showBonusSelection(ScreenState.BONUS_SELECT, bonusView);
                break;
            }
            case ADDING_ENTRANCE:
            {
                // Entrance input has two setups: the special transport one in special mode, the
                // regular one otherwise.
                if(SybeRaManager.getInstance().isActive())
                {
                    animationHelper.showEntranceSelection();
                }
                else
                {
                    displayingPresenter.showPreOrderSelection();
                }
                break;
            }
            case PRE_SCREEN:
            {
                displayingPresenter.showPreScreen();
                break;
            }
            case FRAME_PARTNER:
            {
                displayingPresenter.showFramePartnerSelection();
                break;
            }
        }
    }

    private void onEntranceClick(View view)
    {
        if(requirementsView != null)
        {
            requirementsView.trySave();
        }
    }

    /**
     * Runs after applyDisplayingType in refreshDisplay, so its choice overrides any pager
     * visibility the state setup set: crew type selection shows it with the timer on and keeps its
     * space otherwise, every other state removes it.
     */
    private void updatePagerVisibility()
    {
        if (displayingType != null)
        {
            int visibility;

            switch (displayingType)
            {
                case SELECTING_CREW_TYPE:
                {
                    visibility = OrderManager.getInstance().isTimerEnabled() ? View.VISIBLE : View.INVISIBLE;
                    break;
                }

                default:
                {
                    visibility = View.GONE;
                    break;
                }
            }

            setPagerVisibility(visibility);
        }
    }

    private void onPagerClick(View view)
    {
        if(crewDetailsView != null)
        {
            crewDetailsView.refreshPager();
        }
    }

    /**
     * On the pre-screen a bottom menu with no stored height is added and removed at once;
     * elsewhere it is added only on the main screen, only while no animation runs and only when
     * missing.
     */
    private void updateBottomView()
    {
        if (displayingType == ScreenState.PRE_SCREEN)
        {
            if (bottomMenuView.getTag() == null)
            {
                addToContainer(R.id.bottom_view_container, bottomMenuView);
                clearContainer(R.id.bottom_view_container);
            }
        }
        else
        {
            if (!containsView(R.id.bottom_view_container, bottomMenuView))
            {
                if (!isAnimatingState())
                {
                    if (displayingType == ScreenState.NOTHING_SELECTED)
                    {
                        addToContainer(R.id.bottom_view_container, bottomMenuView);
                    }
                }
            }
        }
    }

    private void onArrivalSuggestedClick(View view)
    {
        if(comboAddressesView != null)
        {
            comboAddressesView.applyAddressChanges();
        }
    }

    // Сохраняет измеренную высоту в теге представления
    private void animateHeight(int height, View view)
    {
        if (view != null)
        {
            // A non-null tag is what the other methods test to know that a height was stored.
            view.setTag(height);
        }
    }

    private void onOrderClick(View view)
    {
        if(orderPanel != null)
        {
            orderPanel.updateControlsVisibility();
        }
    }

    /**
     * Called from showPreScreen: when crew types should show and have no stored height, stores
     * their height after the next layout and, on the pre-screen, takes them out again.
     */
    private void addCrewTypesLayoutListener()
    {
        if (appSettings.isCrewTypeVisible() && !containsView(R.id.crew_types_view_container, crewTypesView))
        {
            if (crewTypesView.getTag() == null)
            {
                updateCrewTypesView();

                ViewTreeObserver viewTreeObserver = crewTypesView.getViewTreeObserver();
                if (viewTreeObserver.isAlive())
                {
                    viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
                    {
                        @Override
                        public void onGlobalLayout()
                        {
                            crewTypesView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                            int height = AnimationUtils.measureHeight(crewTypesView);
                            animateHeight(height, crewTypesView);
                            if (displayingType == ScreenState.PRE_SCREEN)
                            {
                                MainMenuView.this.clearContainer(R.id.crew_types_view_container);
                            }
                        }
                    });
                }
            }
        }
    }

    private void onAvailableTransportClick(View view)
    {
        if(addressPanel != null)
        {
            addressPanel.refreshTransports();
        }
    }

    private void showSlideContainer()
    {
        if (bottomContainer.getVisibility() != View.VISIBLE)
        {
            bottomContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens the comment; asked again while it is open (the bottom menu's Done), keeps it.
     */
    @Override
    public void onCommentRequested()
    {
        if (displayingType == ScreenState.ADDING_COMMENT)
        {
            saveCommentAndProceed();
            return;
        }
        setDisplayingType(ScreenState.ADDING_COMMENT);
        refreshDisplay();
    }

    /**
     * Clears the requirements and their group, then reopens the requirements page.
     */
    public void onRequirementsReset()
    {
        OrderManager.getInstance().setRequirements(null, true);
        OrderManager.getInstance().setRequirementGroup(null);
        onDisplayingTypeChanged(DisplayingType.SELECTING_REQUIREMENTS);
    }

    /**
     * The listener hears first, then the crew types list is rebuilt.
     */
    public void onCrewTypesReset()
    {
        if (listener != null)
        {
            listener.onCrewTypesReset();
        }

        if (crewTypesView != null)
        {
            crewTypesView.refreshList();
        }
    }

    @Override
    public void onArrivalClick()
    {
        setDisplayingType(ScreenState.NOTHING_SELECTED);
        if (listener != null)
        {
            listener.onMainMenuClosed();
        }
    }

    public void setRequirementsAnimated(boolean animated)
    {
        if (bottomMenuView != null)
        {
            bottomMenuView.setFooterInProgress(animated);
        }
    }

    @Override
    public void onSaveClicked()
    {
        displayingPresenter.collapseDetails();
    }

    /**
     * Only the main screen and the pre-screen can expand.
     */
    @Override
    public boolean canExpand()
    {
        return displayingType == ScreenState.NOTHING_SELECTED || displayingType == ScreenState.PRE_SCREEN;
    }

    @Override
    public void onViewInitialized()
    {
        if (listener != null)
        {
            listener.onCrewTypesShown();
        }
    }

    /**
     * Passes the request on unchanged; with no listener the callback is never called.
     */
    @Override
    public void animateHide(View first, View second, View third, View[] others, int position,
            AnimationCallbacks.AnimationCallback callback)
    {
        if (listener != null)
        {
            listener.animateFromViews(first, second, third, others, position, callback);
        }
    }

    public void onFooterButtonStateChanged(boolean enabled)
    {
        if (bottomMenuView != null)
        {
            bottomMenuView.setFooterButtonState(enabled);
        }
    }

    /**
     * Works only for extended orders with a details view. The first tap opens the pre-order page
     * and locks dragging; a tap while already there returns to the main state and refreshes.
     */
    @Override
    public void onPreOrderTimeClicked()
    {
        if (OrderManager.getInstance().isExtendedOrder())
        {
            if (crewDetailsView != null)
            {
                ScreenState type = ScreenState.SELECTING_PRE_ORDER_TIME;
                if (displayingType != type)
                {
                    crewDetailsView.setSelectedPage(crewDetailsView.getPagerAdapter().preOrderPage);
                    setTabsAndButtonDisplayingType(type);
                    setDisplayingType(type);
                    setMainContainerDraggingState(false);
                }
                else
                {
                    ScreenState nothingSelected = ScreenState.NOTHING_SELECTED;
                    setTabsAndButtonDisplayingType(nothingSelected);
                    setDisplayingType(nothingSelected);
                    refreshDisplay();
                }
            }
        }
    }

    public void onBonusSelectRequested()
    {
        setDisplayingType(ScreenState.BONUS_SELECT);
        refreshDisplay();
    }

    /**
     * EXPANDED transition, then showPreScreenArrival opens the arrival picker.
     */
    @Override
    public void onExpandRequested()
    {
        dragAnimator.setCurrentState(BaseDragAnimator.State.EXPANDED).startTransition(this::showPreScreenArrival);
    }

    public void setBottomMenuLoading(boolean loading)
    {
        bottomMenuView.setFooterInProgress(loading);
    }

    public void refreshOrderDetails()
    {
        if (orderDetailsView != null)
        {
            orderDetailsView.update();
        }
    }

    public void setTransportItem(SpecialTransportItem item)
    {
        transportItemView.setTransportItem(item);
    }

    /**
     * The new stop becomes the selected index: with 3 stops the index is 2, and with none it would
     * be -1.
     */
    @Override
    public void onStopAddedFromTrack()
    {
        stopAddedFromTrack = true;
        OrderManager.getInstance().getOrderDraft().setTrackStop(null);
        int stopsCount = OrderManager.getInstance().getOrderDraft().getStopsCount();
        OrderManager.getInstance().setSelectedIndex(stopsCount - 1);
        showComboAddresses();
        Analytics.getInstance().logStopAddedFromTrack();
        Analytics.getInstance().logEvent("on_stop_add_from_track", new Bundle());
    }

    public void showComboAddresses()
    {
        if (comboAddressesView != null)
        {
            comboAddressesView.refreshAddresses(true);
        }
    }

    /**
     * When a pre-screen is pending it puts the pre-screen back alone: pre-position anchor, layout
     * reset, fade to full alpha over 150 ms, side containers emptied. bottomViewVisible is cleared
     * in either case.
     */
    @Override
    public void onMenuOpened()
    {
        if (preScreenPending)
        {
            preScreenPending = false;
            dragAnimator.setAnchorPosition(BaseDragAnimator.AnchorPosition.PRE_POSITION);
            AnimationUtils.resetLayout(mainContainer);

            if (!containsView(R.id.main_view_container, preScreenView))
            {
                addToContainer(R.id.main_view_container, preScreenView);
                preScreenView.setVisibility(View.VISIBLE);
            }

            if (preScreenView.getAlpha() != 1.0F)
            {
                preScreenView.animate().alpha(1.0F).setDuration(150L).start();
            }

            if (containsView(R.id.bottom_view_container, bottomMenuView))
            {
                clearContainer(R.id.bottom_view_container);
            }

            if (containsView(R.id.crew_types_view_container, crewTypesView))
            {
                clearContainer(R.id.crew_types_view_container);
            }

            dragAnimator.setCurrentState(BaseDragAnimator.State.PRE_SCREEN);
        }

        bottomViewVisible = false;
    }

    @Override
    public void onPaymentsUpdated()
    {
        if (bottomPanel != null)
        {
            bottomPanel.refreshDisplay();
        }
        if (bottomMenuView != null)
        {
            bottomMenuView.refreshDisplay();
        }
    }

    public void refreshRequirements()
    {
        bottomMenuView.updateFooterButtonText();
    }

    @Override
    public void onRequirementsAction()
    {
        if (bottomMenuView != null)
        {
            bottomMenuView.refreshDisplay();
        }
        if (bottomPanel != null)
        {
            bottomPanel.refreshDisplay();
        }
    }

    public void onHideTabs()
    {
        if (crewDetailsView != null)
        {
            crewDetailsView.hideTabs();
        }
    }

    @Override
    public void onDialogDismissed()
    {

    }

    /**
     * The entrance is checked only while entrance input is shown.
     */
    @Override
    public boolean shouldCheckEntrance()
    {
        return displayingType == ScreenState.ADDING_ENTRANCE;
    }

    public void showTabs()
    {
        crewDetailsView.showTabs();
    }

    public void enablePagerScrolling()
    {
        crewDetailsView.setScrollable(true);
    }

    /**
     * Opens the promo code input; asked again while it is open (its Done or back), returns to the
     * payment options.
     */
    @Override
    public void onCodeRequested()
    {
        if (displayingType == ScreenState.CODE_INPUT)
        {
            onConfirm();
            return;
        }
        setDisplayingType(ScreenState.CODE_INPUT);
        refreshDisplay();
    }

    /**
     * The payment page's bonus row.
     */
    @Override
    public void onBonusClicked()
    {
        onBonusSelectRequested();
    }

    /**
     * The payment page's promo code row.
     */
    @Override
    public void onPromoClicked()
    {
        onCodeRequested();
    }

    @Override
    public void onDialogShown()
    {

    }

    /**
     * Animation is turned on before the state changes, so the refresh animates into the arrival
     * picker; the combo view is set to arrival before the refresh reads it.
     */
    @Override
    public void onArrivalEdit()
    {
        setNeedToUseAnimation(true);

        if (comboAddressesView != null)
        {
            comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.ARRIVAL);
        }

        setDisplayingType(ScreenState.SELECTING_ARRIVAL_FROM_SUGGESTED);
        refreshDisplay();

        if (listener != null)
        {
            listener.onArrivalSuggested();
        }
    }

    @Override
    public void onAddPhoneRequested()
    {
        setDisplayingType(ScreenState.ADDING_PHONE);
        refreshDisplay();
    }

    /**
     * Does nothing unless both an item and a listener are present. Otherwise the draft is rebuilt
     * from the item, the menu returns to its main state and the host hears that the order was
     * restored.
     */
    public void onTrackItemSelected(TrackItem item)
    {
        if (item != null && listener != null)
        {
            OrderManager.getInstance().clearOrderDraft();
            OrderManager.getInstance().setOrderChanged(true);
            OrderManager.getInstance().getOrderDraft().fillFrom(item);
            onDisplayingTypeChanged(DisplayingType.NOTHING_SELECTED);
            listener.onOrderRestored();
        }
    }

    @Override
    public void onCodesScrollable(boolean scrollable)
    {
        // A scrollable code list takes the vertical drags, so the menu does not move with them.
        setMainContainerDraggingState(!scrollable);
    }

    /**
     * Sets the state and the bottom menu type, refreshes with animation, then tells the listener.
     */
    @Override
    public void onEntranceSelected()
    {
        setNeedToUseAnimation(true);

        ScreenState state = ScreenState.ADDING_ENTRANCE;
        setDisplayingType(state);
        setTabsAndButtonDisplayingType(state);
        refreshDisplay();

        if (listener != null)
        {
            listener.onEntranceRequested();
        }
    }

    @Override
    public void onConfirm()
    {
        onDisplayingTypeChanged(DisplayingType.SELECTING_PAYMENT_OPTIONS);
    }

    /**
     * The listener hears false now; showMainScreen sends true when the transition ends.
     */
    @Override
    public void onPreScreenSwitch()
    {
        if (listener != null)
        {
            listener.onMainScreenChanged(false);
        }

        // State first, then the transition whose end runs showMainScreen.
        dragAnimator.setCurrentState(BaseDragAnimator.State.MAIN_SCREEN).startTransition(this::showMainScreen);
        Analytics.getInstance().logEvent("on_pre_screen_switch", new Bundle());
    }

    @Override
    public void onFavoritesRequested()
    {
        FavoriteAddressActivity.startForResult(getContext());
    }

    /**
     * Ignored while crew types are not selectable. Animation is turned on after the state change
     * but before the refresh, which is when it is read.
     */
    @Override
    public void onCrewTypeDoubleClicked(CrewType type)
    {
        if (crewTypeSelectable)
        {
            crewGroupDetailPager.setSelectedCrewType(type);
            setDisplayingType(ScreenState.SELECTING_CREW_TYPE);
            setNeedToUseAnimation(true);
            refreshDisplay();
            Analytics.getInstance().logCrewTypeSelected();
        }
    }

    /**
     * Re-applies the whole menu for the current state. Before initialization it does nothing. The
     * bottom menu is put into its loading state at the start of every refresh and leaves it at the
     * end.
     */
    @Override
    public void refreshDisplay()
    {
        if (!isInitialized())
        {
            return;
        }

        if (bottomMenuView != null)
        {
            bottomMenuView.setFooterInProgress(true);
        }

        // Crew types are placed before the state setup so the setup sees where they are.
        updateCrewTypesView();
        applyDisplayingType();
        // After the state setup, so its pager visibility is final.
        updatePagerVisibility();
        updateBottomView();
        // Runs last among the placements, as it adjusts the main container by whether the crew
        // types view ended up attached.
        updateCrewTypesHeight();
        // A one-shot request from setNeedToMeasureView: the next layout's height goes to the
        // listener.
        if (initialPending)
        {
            initialPending = false;
            notifyMenuHeightChanged();
        }
        syncRequirements();
        // The bottom menu leaves its loading state for the new state's text and action.
        bottomMenuView.updateState();
    }

    /**
     * The first handler that takes the key wins. Address pickers step back to their suggestion
     * lists; after that each child view is offered the key in a fixed order, and false lets the
     * host handle it.
     */
    public boolean handleBackPress() {
        // Leaving an address picker runs updateContainersState, which re-applies the main screen
        // or expands into all-address editing.
        if (displayingType == ScreenState.SELECTING_ARRIVAL_ADDRESS) {
            setDisplayingType(ScreenState.SELECTING_ARRIVAL_FROM_SUGGESTED);
            updateContainersState();
            if (listener != null) {
                listener.onAddressSelectionClosed();
            }
            return true;
        }
        if (displayingType == ScreenState.SELECTING_DEPARTURE_ADDRESS) {
            setDisplayingType(ScreenState.SELECTING_DEPARTURE_FROM_SUGGESTED);
            updateContainersState();
            if (listener != null) {
                listener.onAddressSelectionClosed();
            }
            return true;
        }
        if (cardPanel != null && cardPanel.onBackPressed()) {
            return true;
        }
        if (crewGroupDetailPager != null && crewGroupDetailPager.onBackPressed()) {
            return true;
        }
        if (orderPanel != null && orderPanel.onBackPressed()) {
            return true;
        }
        if (addressPanel != null && addressPanel.onBackPressed()) {
            return true;
        }
        if (menuCommentView != null && menuCommentView.onBackPressed()) {
            return true;
        }
        if (orderDetailsView != null && orderDetailsView.onBackPressed()) {
            return true;
        }
        if (preOrderView != null && preOrderView.onBackPressed()) {
            return true;
        }
        if (crewDetailsView != null && crewDetailsView.onBackPressed()) {
            return true;
        }
        if (additionalView != null && additionalView.onBackPressed()) {
            return true;
        }
        if (trackListView != null && trackListView.onBackPressed()) {
            Analytics.getInstance().sendTrackListClosedEvent();
            return true;
        }
        if (bonusPanel != null && bonusPanel.onBackPressed()) {
            return true;
        }
        // The comment view counts only with an active order outside draft mode; otherwise its back
        // handling does not stop the search.
        if (commentView != null && commentView.onBackPressed()
                && OrderStateManager.getInstance().hasActiveOrder()
                && !OrderManager.getInstance().isDraftMode()) {
            return true;
        }
        if (addressView != null && addressView.onBackPressed()) {
            return true;
        }
        if (menuBonusContainer != null && menuBonusContainer.handleBackPressed()) {
            return true;
        }
        if (codeInputView != null && codeInputView.onBackPressed()) {
            return true;
        }
        if (bonusView != null && bonusView.onBackPressed()) {
            return true;
        }
        // Applying pending address changes counts as handling the key, and the next refresh
        // animates.
        if (comboAddressesView != null && comboAddressesView.applyAddressChanges()) {
            setNeedToUseAnimation(true);
            return true;
        }
        if (requirementsView != null && requirementsView.trySave()) {
            return true;
        }
        return false;
    }

    /**
     * Runs only while an animation is in progress, and clears that flag. The main screen and
     * pre-screen get their views back, crew type selection brings in the detail view, and any
     * other state fades its views back in.
     */
    @Override
    public void onMenuClosed() {
        if (isAnimating) {
            View currentView = getViewToShow();

            if (displayingType == ScreenState.NOTHING_SELECTED || displayingType == ScreenState.PRE_SCREEN) {
                isAnimating = false;
                AnimationUtils.cancelAnimation(crewTypesContainer2);
                AnimationUtils.cancelAnimation(additionalContainer);

                // At the top anchor the current view is faded back in; otherwise the view to show
                // replaces the container content.
                if (dragAnimator.getAnchorPosition() != BaseDragAnimator.AnchorPosition.TOP_POSITION) {
                    showInMainContainer(currentView);
                } else {
                    View topView = mainContainer.getChildAt(0);
                    if (topView != null) {
                        topView.animate().alpha(1.0f).setDuration(150).start();
                    }
                }
                setMainContainerTargetHeight(currentView instanceof MenuTrackListView);
                clearContainer(R.id.crew_types_view_container);
                bottomMenuView.getAdditionalGroup().setVisibility(View.GONE);
                // The combo view shows without the bottom menu; the track list keeps it collapsed
                // and locks dragging.
                if (currentView instanceof MenuComboAddressesView) {
                    clearContainer(R.id.bottom_view_container);
                    setTabsAndButtonDisplayingType(ScreenState.NOTHING_SELECTED);
                } else {
                    setTabsAndButtonDisplayingType(ScreenState.EDITING_ALL_ADDRESS);
                    bottomMenuView.setCollapsed(true);
                    setMainContainerDraggingState(false);
                }
                bottomMenuView.refreshDisplay();
                crewTypesView.setAlpha(1.0f);
                bottomMenuView.setAlpha(1.0f);
                crewTypesContainer.animate().alpha(1.0f).setDuration(150).start();
                if (listener != null) {
                    listener.onFinish();
                }
                refreshAllViews();
                // The anchor is set after refreshAllViews, so the next drag snaps back to the top
                // position.
                dragAnimator.setAnchorPosition(BaseDragAnimator.AnchorPosition.TOP_POSITION);
                appSettings.setState(displayingType);

                setNeedToUseAnimation(true);
                bottomSeparatorPending = false;
                addressPendingFlag = false;
            } else if (displayingType == ScreenState.SELECTING_CREW_TYPE) {
                showCrewGroupDetail();
                // The transparent background comes 500 ms later, after the fade-ins have started.
                new Handler().postDelayed(this::setBackgroundTransparent, 500);

                crewGroupDetailPager.animate()
                        .alpha(1f).setDuration(150).start();
                bottomMenuView.animate().alpha(1f).setDuration(150).start();
            } else {
                crewTypesContainer.animate()
                        .alpha(1f).setDuration(150).start();

                View view = mainContainer.getChildAt(0);
                if (view != null && view.getAlpha() < 1.0f) {
                    view.animate().alpha(1.0f).setDuration(150).start();
                }

                if (bottomMenuView.getAlpha() < 1.0f) {
                    bottomMenuView.animate().alpha(1.0f).setDuration(150).start();
                }
                View crewTypeView = crewTypesContainer2.getChildAt(0);

                // The crew types view fades in only for crew selection and only when it is visible
                // but not fully opaque.
                if (displayingType == ScreenState.SELECTING_CREW
                        && crewTypeView != null && crewTypeView.getVisibility() == VISIBLE
                        && crewTypeView.getAlpha() < 1.0f) {
                    crewTypeView.animate().alpha(1.0f).setDuration(150).start();
                }
            }
        }
        // Cleared whether or not an animation was running.
        isPreScreenShownFlag = false;
    }

    public boolean isAnimatingState() {
        return isAnimating;
    }

    /**
     * Releases the three views that hold resources and disposes every subscription, so reloads and
     * the delayed reset stop.
     */
    public void releaseResources() {
        if (bottomMenuView != null) {
            bottomMenuView.release();
        }

        if (crewDetailsView != null) {
            crewDetailsView.release();
        }

        if (crewTypesView != null) {
            crewTypesView.release();
        }

        addressSelectionHolder.clear();
        disposables.clear();
    }

    /**
     * Maps a pager index to its state. Payment allows dragging only with more than one payment
     * method, requirements allow it when they do not fit, pre-order applies only in tabs mode. The
     * bottom menu refreshes for any index.
     */
    @Override
    public void onTabSelected(int index) {
        if (index == crewDetailsView.getPagerAdapter().paymentPage) {
            setTabsAndButtonDisplayingType(ScreenState.SELECTING_PAYMENT_OPTIONS);
            setDisplayingType(ScreenState.SELECTING_PAYMENT_OPTIONS);
            sendPaymentOptionsOpen();
            if (bottomPanel != null) bottomPanel.setSelectedTab(1);
            if (!PaymentManager.getInstance().hasMultiplePaymentMethods()) {
                setMainContainerDraggingState(false);
            } else {
                setMainContainerDraggingState(true);
            }
        } else if (index == crewDetailsView.getPagerAdapter().requirementsPage) {
            setTabsAndButtonDisplayingType(ScreenState.SELECTING_REQUIREMENTS);
            setDisplayingType(ScreenState.SELECTING_REQUIREMENTS);
            sendRequirementsOpenEvent();
            if (bottomPanel != null) bottomPanel.setSelectedTab(0);
            // When the requirements fit, the dragging state stays as it was.
            if (!RequirementsManager.getInstance().fitsWithoutScrolling()) setMainContainerDraggingState(true);
        } else if (index == crewDetailsView.getPagerAdapter().preOrderPage) {
            if (OrderManager.getInstance().isTabsModeEnabled()) {
                setTabsAndButtonDisplayingType(ScreenState.SELECTING_PRE_ORDER_TIME);
                setDisplayingType(ScreenState.SELECTING_PRE_ORDER_TIME);
                if (bottomPanel != null) bottomPanel.setSelectedTab(2);
                setMainContainerDraggingState(false);
                sendPreOrderOpenEvent();
            }
        }
        bottomMenuView.refreshDisplay();
    }

    public void resetCrewTypesView() {
        if (crewTypesView != null) {
            crewTypesView.clearSelection();
        }
    }

    /**
     * Runs only while an animation is in progress: saves or drops pending edits, returns to the
     * main state and rebuilds the main screen's views, heights and separators with short fades.
     */
    @Override
    public void onMenuRefresh() {
        if (isAnimating) {
            isAnimating = false;
            if (comboAddressesView != null) {
                // Finish events are suppressed while pending changes are applied, so no view
                // reports finishing during this reset.
                comboAddressesView.setCanSendFinishViewEvent(false);
                comboAddressesView.applyAddressChanges();
                comboAddressesView.setCanSendFinishViewEvent(true);
            }

            if (requirementsView != null) {
                requirementsView.setCanSendFinishViewEvent(false);
                requirementsView.trySave();
                requirementsView.setCanSendFinishViewEvent(true);
            }
            // Address changes still pending are discarded.
            if (AddressService.getInstance().hasPendingChanges()) {
                OrderManager.getInstance().discardChanges();
            }

            if (OrderManager.getInstance().isAdditionalGroupEnabled()) {
                bottomMenuView.setCollapsed(false);
            }

            // resetSelection stores the state being left as previousDisplayingType, which the
            // checks below use to decide what comes back.
            resetSelection();
            setBackgroundWhite();


            AnimationUtils.cancelAnimation(mainContainer);
            AnimationUtils.cancelAnimation(crewTypesContainer2);
            AnimationUtils.cancelAnimation(additionalContainer);

            crewTypesView.updateHeight();
            crewTypesView.postDelayed(this::refreshCrewTypes, 250);

            crewTypesContainer.removeAllViews();
            crewTypesContainer.setVisibility(View.GONE);

            tabLayout.setVisibility(View.GONE);

            if (additionalContainer.getVisibility() != View.VISIBLE) {
                additionalContainer.setVisibility(VISIBLE);
            }

            addressSearchView.animate().alpha(1f).setDuration(150).start();
            bottomMenuView.animate().alpha(1f).setDuration(150).start();
            crewTypesContainer.animate().alpha(0f).setDuration(150).start();
            if (appSettings.isCrewTypeVisible()) {
                crewTypesView.animate().alpha(1f).setDuration(150).start();
                // Target is the larger of the measured and original heights, so the view never
                // animates to a collapsed 0.
                int targetHeight1 = Math.max(AnimationUtils.measureHeight(crewTypesView),
                        crewTypesView.getViewOriginalHeight());
                AnimationUtils.animateHeight(crewTypesView,
                        targetHeight1);
            }

            if (OrderManager.getInstance().isAdditionalGroupEnabled()
                    && OrderManager.getInstance().isAdditionalGroupExpanded()) {
                // The additional group becomes visible only after these states, then fades in and
                // animates to its measured height.
                if (previousDisplayingType == ScreenState.SELECTING_CREW_TYPE ||
                        previousDisplayingType == ScreenState.EDITING_ALL_ADDRESS ||
                        previousDisplayingType == ScreenState.SELECTING_ARRIVAL_FROM_SUGGESTED ||
                        previousDisplayingType == ScreenState.SELECTING_DEPARTURE_FROM_SUGGESTED ||
                        previousDisplayingType == ScreenState.SELECTING_ARRIVAL_ADDRESS ||
                        previousDisplayingType == ScreenState.SELECTING_DEPARTURE_ADDRESS ||
                        previousDisplayingType == ScreenState.BONUS_SELECT ||
                        previousDisplayingType == ScreenState.CODE_INPUT ||
                        previousDisplayingType == ScreenState.ADDING_ENTRANCE ||
                        previousDisplayingType == ScreenState.ADDING_COMMENT ||
                        previousDisplayingType == ScreenState.ADDING_PHONE) {
                    bottomMenuView.getAdditionalGroup().setVisibility(View.VISIBLE);
                }

                bottomMenuView.getAdditionalGroup().animate().alpha(1f).setDuration(150).start();

                int targetHeight2 = AnimationUtils.measureHeight(bottomMenuView.getAdditionalGroup());
                AnimationUtils.animateHeight(bottomMenuView.getAdditionalGroup(),
                        targetHeight2);

                bottomMenuView.getBottomSeparator().setTag(null);
                bottomMenuView.setCollapsed(false);
            }
            if (OrderManager.getInstance().isTabsModeEnabled()) {
                if (previousDisplayingType == ScreenState.SELECTING_REQUIREMENTS
                        || previousDisplayingType == ScreenState.SELECTING_PAYMENT_OPTIONS
                        || previousDisplayingType == ScreenState.SELECTING_PRE_ORDER_TIME) {
                    bottomMenuView.getBottomSeparator().setAlpha(1f);
                    bottomMenuView.getBottomSeparator().setVisibility(View.VISIBLE);

                    // The separator grows back to the corner radius height after one of the three
                    // tab pages.
                    int targetHeight2 = (int) getResources()
                            .getDimension(R.dimen.screen_default_corner_radius);
                    AnimationUtils.animateHeight(bottomMenuView.getBottomSeparator(), targetHeight2);
                }
            }
            if (appSettings.isCrewTypeVisible()) {
                if (!containsView(R.id.crew_types_view_container, crewTypesView)) {
                    addToContainer(R.id.crew_types_view_container, crewTypesView);
                }
            }
            if (!appSettings.isCrewTypeVisible()) {
                if (OrderManager.getInstance().isTabsModeEnabled()) {
                    crewTypesContainer2.removeAllViews();
                }
            }

            if (!containsView(R.id.bottom_view_container, bottomMenuView)) {
                addToContainer(R.id.bottom_view_container, bottomMenuView);
            }

            bottomContainer.setVisibility(View.VISIBLE);

            crewTypesView.setVisibility(View.VISIBLE);
            bottomMenuView.setVisibility(View.VISIBLE);

            // The search view goes back into the main container with the main anchor, and dragging
            // is re-enabled.
            dragAnimator.setAnchorPosition(BaseDragAnimator.AnchorPosition.MAIN_POSITION);
            bottomMenuView.refreshDisplay();
            if (dragAnimator.getAnchorPosition() == BaseDragAnimator.AnchorPosition.MAIN_POSITION) {
                showInMainContainer(addressSearchView);
            }
            setMainContainerDraggingState(true);
            appSettings.setState(displayingType);
            if (listener != null) {
                listener.onBackToMain();
                listener.onFinish();
            }

            bottomSeparatorPending = false;
            addressPendingFlag = false;
        }

        isPreScreenShownFlag = false;
    }

    @Override
    public void setControlsEnabled(boolean clickable) {
        crewTypesView.setSelectable(clickable);
    }

    public boolean isPreScreenShown() {
        return OrderManager.getInstance().isPreScreenEnabled()
                && displayingType == ScreenState.PRE_SCREEN;
    }

    /**
     * The template applies only when both a draft and a template exist. The header is hidden at
     * once, and the MAIN_SCREEN transition then runs openCrewsScreen.
     */
    public void onPreScreenTemplateClick(OrderTemplate template, boolean trackExtra) {
        ActiveOrder order = OrderManager.getInstance().getOrderDraft();
        if (order != null && template != null) {
            order.applyTemplate(template);
        }
        if (trackExtra) Analytics.getInstance().sendPreScreenTemplateEvent();

        Analytics.getInstance().logEvent("on_pre_screen_template_click", new Bundle());

        dragAnimator.setCurrentState(BaseDragAnimator.State.MAIN_SCREEN)
                .startTransition(() -> openCrewsScreen());
        crewTypesContainer.setVisibility(View.GONE);
    }

    /**
     * Default means neither the pre-screen nor an endpoint address picker is shown.
     */
    public boolean isDefaultState() {
        return !isPreScreenShown() && !isSelectingEndpointAddress();
    }

    public void dismissPhoneInput() {
        if (phoneToDialView != null) phoneToDialView.hideInput();
    }

    public boolean isTopPosition() {
        return dragAnimator.getAnchorPosition() == BaseDragAnimator.AnchorPosition.TOP_POSITION;
    }

    /**
     * With expanded content, the main view and bottom menu are made transparent and an EXPANDED
     * transition runs into all-address editing. Otherwise the main state is applied at once with
     * animations cancelled, and a MAIN_SCREEN transition returns the anchor.
     */
    public void updateContainersState() {
        if (hasExpandedContent) {
            crewTypesContainer.setVisibility(View.VISIBLE);
            View mainView = mainContainer.getChildAt(0);
            if (mainView != null) {
                mainView.setAlpha(0.0f);
            }
            bottomMenuView.setAlpha(0.0f);
            dragAnimator.setCurrentState(BaseDragAnimator.State.EXPANDED)
                    .startTransition(() -> startEditingAllAddress());
        } else {
            crewTypesContainer.setVisibility(View.GONE);
            setDisplayingType(ScreenState.NOTHING_SELECTED);
            AnimationUtils.cancelAnimation(mainContainer);
            AnimationUtils.cancelAnimation(additionalContainer);
            AnimationUtils.cancelAnimation(crewTypesContainer2);
            // Animation off makes this refresh swap views directly, under the drag transition.
            setNeedToUseAnimation(false);
            refreshDisplay();
            dragAnimator.setCurrentState(BaseDragAnimator.State.MAIN_SCREEN)
                    .startTransition(() -> returnToMainPosition());
        }
    }

    @Override
    public void onBonusChanged() {
        if (bonusPanel != null) bonusPanel.refresh();
    }

    /**
     * True for the suggestion lists and the crew type, requirements and payment pages.
     */
    public boolean isSelectingFromSuggested() {
        return displayingType == ScreenState.SELECTING_ARRIVAL_FROM_SUGGESTED ||
                displayingType == ScreenState.SELECTING_DEPARTURE_FROM_SUGGESTED ||
                displayingType == ScreenState.SELECTING_CREW_TYPE ||
                displayingType == ScreenState.SELECTING_REQUIREMENTS ||
                displayingType == ScreenState.SELECTING_PAYMENT_OPTIONS;
    }

    /**
     * Departure and destination open their pickers; any other point is a stop, whose index is
     * stored before all-address editing opens. A null point does nothing.
     */
    public void handleMenuAction(AddressPoint point) {
        if (point != null) {
            if (point == AddressPoint.DEPARTURE) {
                onDepartureSelected();
            } else if (point == AddressPoint.DESTINATION) {
                onArrivalEdit();
            } else {
                OrderManager.getInstance().setEditingStopIndex(point.getStopIndex());
                showAllAddressesEditing();
            }
        }
    }

    /**
     * An endpoint picker or a panel at the bottom anchor both count as selecting an address.
     */
    public boolean isSelectingAddress() {
        return displayingType == ScreenState.SELECTING_ARRIVAL_ADDRESS ||
                displayingType == ScreenState.SELECTING_DEPARTURE_ADDRESS ||
                dragAnimator.getAnchorPosition() == BaseDragAnimator.AnchorPosition.BOTTOM_POSITION;
    }

    /**
     * The detail pager is reset only outside crew type selection and with no active order, so a
     * selection in progress is kept.
     */
    public void refreshViews() {
        if (crewGroupDetailPager != null &&
                displayingType != ScreenState.SELECTING_CREW_TYPE) {
            if (!OrderStateManager.getInstance().hasActiveOrder()) {
                crewGroupDetailPager.resetSelection();
                crewGroupDetailPager.refreshDisplay();
            }
        }
        if (crewTypesView != null) {
            crewTypesView.refreshDisplay();
        }

        if (bottomMenuView != null) {
            bottomMenuView.refreshDisplay();
        }

        if (crewTypesView != null) {
            crewTypesView.refreshList();
        }
    }

    /**
     * Dragging is allowed while either flag is set; both false locks it.
     */
    @Override
    public void onScrolled(boolean hasBottomSeparator, boolean hasAddressPending) {
        this.bottomSeparatorPending = hasBottomSeparator;
        this.addressPendingFlag = hasAddressPending;
        setMainContainerDraggingState(hasAddressPending || hasBottomSeparator);
    }

    public boolean isSelectingEndpointAddress() {
        return displayingType == ScreenState.SELECTING_DEPARTURE_ADDRESS ||
                displayingType == ScreenState.SELECTING_ARRIVAL_ADDRESS;
    }

    public void clearBottomSheet() {
        if (addressSearchView != null) addressSearchView.updateLayoutHeight();
    }

    public void onHidden() {

    }

    /**
     * Back to the main state with an animated refresh, then the listener.
     */
    @Override
    public void onAddressesReset() {
        resetDisplayingType();
        setNeedToUseAnimation(true);
        refreshDisplay();
        if (listener != null) listener.onBackToMain();
    }

    public void showAllAddressesEditing() {
        // Animation is turned on before the state changes, so refreshDisplay animates into the
        // editing state.
        setNeedToUseAnimation(true);
        setDisplayingType(ScreenState.EDITING_ALL_ADDRESS);
        refreshDisplay();
        if (comboAddressesView != null) {
            comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.STOP);
        }
        if (listener != null) {
            listener.onAddressConfirmed();
        }
        // The bottom menu type is set and refreshed again after the refresh and the listener call.
        bottomMenuView.setDisplayingType(DisplayingType.EDITING_ALL_ADDRESS);
        bottomMenuView.refreshDisplay();
    }

    /**
     * The track list's edits are applied before the state is reset.
     */
    @Override
    public void onAddressesConfirmed() {
        trackListView.applyAddresses();
        resetDisplayingType();
        setNeedToUseAnimation(true);
        refreshDisplay();
        if (listener != null) listener.onBackToMain();
    }

    /**
     * Needs a selected group; without one nothing is reset. Rebuilds the crew views and containers
     * for the current settings, then applies the main state without animation.
     */
    public void resetMenu() {
        if (GroupManager.getInstance().getSelectedGroup() == null) return;
        OrderManager manager = OrderManager.getInstance();
        CrewTypeManager crewTypeManager = CrewTypeManager.getInstance();

        updateWorkMode();
        // A detail screen's transition may have faded out or collapsed the main screen's containers.
        crewTypesContainer2.setAlpha(1f);
        additionalContainer.setAlpha(1f);
        AnimationUtils.resetLayout(crewTypesContainer2);
        AnimationUtils.resetLayout(additionalContainer);
        if (crewDetailsView != null) {
            crewDetailsView.reset();
            crewDetailsView.refreshDisplay();
        }

        if (crewTypesView != null) {
            crewTypesView.refreshDisplay();
            crewTypesView.setTag(null);
        }

        if (crewGroupDetailPager != null) {
            crewGroupDetailPager.resetSelection();
            crewGroupDetailPager.refreshDisplay();
        }

        // Cancelling before the tag is cleared keeps a running animation from writing a height
        // afterwards.
        if (bottomMenuView != null) {
            AnimationUtils.cancelAnimation(bottomMenuView);
            bottomMenuView.setTag(null);
        }
        if (additionalContainer != null) {
            AnimationUtils.cancelAnimation(additionalContainer);
        }

        // With the additional group on and a visible separator, the group shows and the separator
        // hides; with the group off the separator shows.
        if (manager.isAdditionalGroupEnabled()) {
            if (appSettings.isBottomSeparatorVisible()) {
                bottomMenuView.getAdditionalGroup().setVisibility(View.VISIBLE);
                bottomMenuView.getBottomSeparator().setVisibility(View.GONE);
            }
        } else {
            bottomMenuView.getBottomSeparator().setVisibility(View.VISIBLE);
        }

        if (cardPanel != null) {
            if (manager.isTabsModeEnabled()) cardPanel.setSuperGroup(null);
        }
        if (comboAddressesView != null) comboAddressesView.refreshAddresses(false);
        if (mainContainer != null) mainContainer.setTag(null);

        // With neither crew types nor crew groups the container is emptied. Otherwise a new
        // CrewTypeSelectView is created only if the container is empty, keeping an existing one.
        if (!crewTypeManager.hasCrewTypes(manager.isTabsModeEnabled()) && !crewTypeManager.hasCrewGroups()) {
            AnimationUtils.cancelAnimation(crewTypesContainer2);
            crewTypesContainer2.removeAllViews();
        } else {
            if (crewTypesContainer2.getChildCount() == 0) {
                AnimationUtils.cancelAnimation(crewTypesContainer2);
                crewTypesContainer2 = findViewById(R.id.crew_types_view_container);
                crewTypesView = new CrewTypeSelectView(getContext());
                crewTypesView.setListener(this);
                crewTypesView.refreshDisplay();
                addToContainer(R.id.crew_types_view_container, crewTypesView);
            }
        }

        // Stores the fresh heights, turns animation off, re-measures, then refreshes, so the main
        // state appears at once.
        setDisplayingType(ScreenState.NOTHING_SELECTED);
        showTabsPanel();
        showBottomMenuPanel();
        setNeedToUseAnimation(false);
        resetLayoutHeights();
        refreshDisplay();
    }

    public void showCrewSelection() {
        setDisplayingType(ScreenState.SELECTING_CREW);
        refreshDisplay();
    }

    /**
     * Обработка события изменения типа экрана.
     *
     * @param menuAction DisplayingType - тип действия
     */
    @Override
    public void onDisplayingTypeChanged(DisplayingType menuAction) {
        setNeedToUseAnimation(true);

        switch (menuAction) {
            case NOTHING_SELECTED:
                onBackPressed();
                break;
            case SELECTING_REQUIREMENTS:
                hideKeyboard(this);
                setDisplayingType(ScreenState.SELECTING_REQUIREMENTS);
                // The details view is reset before the refresh so the requirements page opens
                // fresh.
                crewDetailsView.resetState();
                refreshDisplay();
                bottomPanel.setSelectedTab(0);
                break;
            case SELECTING_CREW_TYPE:
                setDisplayingType(ScreenState.SELECTING_CREW_TYPE);
                refreshDisplay();
                break;
            case SELECTING_SPECIAL_TRANSPORT_REQUEST:
                setDisplayingType(ScreenState.SELECTING_SPECIAL_TRANSPORT_OPTIONS);
                // previousDisplayingType is already the state before this change; leaving the work
                // type, time or comment step swaps without animation, anything else animates.
                if (!(previousDisplayingType == ScreenState.SELECTING_SPECIAL_TRANSPORT_WORK_TYPE
                        || previousDisplayingType == ScreenState.SELECTING_SPECIAL_TRANSPORT_WORK_TIME
                        || previousDisplayingType == ScreenState.SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT)) {
                    setNeedToUseAnimation(true);
                } else {
                    setNeedToUseAnimation(false);
                }
                refreshDisplay();
                break;
            case SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT:
                setDisplayingType(ScreenState.SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT);
                setNeedToUseAnimation(false);
                refreshDisplay();
                break;
            case SELECTING_AVAILABLE_SPECIAL_TRANSPORT:
                setDisplayingType(ScreenState.SELECTING_AVAILABLE_SPECIAL_TRANSPORT);
                setNeedToUseAnimation(true);
                refreshDisplay();
                break;
            case ADDING_SPECIAL_TRANSPORT:
                setDisplayingType(ScreenState.ADDING_SPECIAL_TRANSPORT);
                setNeedToUseAnimation(true);
                refreshDisplay();
                break;
            case SELECTING_SPECIAL_TRANSPORT_WORK_TYPE:
                setDisplayingType(ScreenState.SELECTING_SPECIAL_TRANSPORT_WORK_TYPE);
                setNeedToUseAnimation(false);
                refreshDisplay();
                break;
            case SELECTING_SPECIAL_TRANSPORT_ATTRS:
                setDisplayingType(ScreenState.SELECTING_SPECIAL_TRANSPORT_ATTRS);
                setNeedToUseAnimation(false);
                refreshDisplay();
                break;
            case SELECTING_SPECIAL_TRANSPORT_WORK_TIME:
                setDisplayingType(ScreenState.SELECTING_SPECIAL_TRANSPORT_WORK_TIME);
                setNeedToUseAnimation(true);
                refreshDisplay();
                break;
            case SELECTING_PAYMENT_OPTIONS:
                setDisplayingType(ScreenState.SELECTING_PAYMENT_OPTIONS);
                refreshDisplay();
                bottomPanel.setSelectedTab(1);
                sendPaymentOptionsOpen();
                break;
            case SELECTING_PRE_ORDER_TIME:
                setDisplayingType(ScreenState.SELECTING_PRE_ORDER_TIME);
                crewDetailsView.prepareSelection();
                // Extended orders open the pre-order page, the timer mode the requirements page,
                // and otherwise page 1.
                if (OrderManager.getInstance().isExtendedOrder() && crewDetailsView != null) {
                    CrewDetailsView detailsView = crewDetailsView;
                    detailsView.setSelectedPage(detailsView.getPagerAdapter().preOrderPage);
                } else if (OrderManager.getInstance().isTimerEnabled()) {
                    if (crewDetailsView != null) {
                        CrewDetailsView detailsView = crewDetailsView;
                        detailsView.setSelectedPage(detailsView.getPagerAdapter().requirementsPage);
                    }
                } else if (crewDetailsView != null) {
                    crewDetailsView.setSelectedPage(1);
                }
                refreshDisplay();
                bottomPanel.setSelectedTab(2);
                break;
            case PARTNER:
                setDisplayingType(ScreenState.PARTNER);
                refreshDisplay();
                break;
            case FRAME_PARTNER:
                setDisplayingType(ScreenState.FRAME_PARTNER);
                refreshDisplay();
                break;
            case BONUS_SELECT:
            case CODE_INPUT:
                setDisplayingType(ScreenState.SELECTING_PAYMENT_OPTIONS);
                refreshDisplay();
                // без break: далее выполняется переход к ADDING_PHONE
            case ADDING_PHONE:
                setDisplayingType(ScreenState.ADDING_PHONE);
                refreshDisplay();
                break;
        }
    }

    /**
     * The bottom menu tells whether the crew types are loaded: only then can one be tapped.
     */
    @Override
    public void setCrewTypesEnabled(boolean isEnabled) {
        crewTypeSelectable = isEnabled;
        crewTypesView.setSelectable(isEnabled);
    }

    /**
     * Only forwards to the listener.
     */
    public void onBackPressed2() {
        if (listener != null) {
            listener.onBackPressed2();
        }
    }

    /**
     * Does nothing while entrance input is already shown.
     */
    @Override
    public void onEntranceEditRequested() {
        if (displayingType != ScreenState.ADDING_ENTRANCE) {
            setDisplayingType(ScreenState.ADDING_ENTRANCE);
            setNeedToUseAnimation(true);
            refreshDisplay();
        }
    }

    /**
     * Works only for extended orders: the first tap opens the payment page, a tap while there
     * returns to the main state and refreshes.
     */
    @Override
    public void onPaymentTypeClicked() {
        if (OrderManager.getInstance().isExtendedOrder()) {
            if (crewDetailsView != null) {
                if (displayingType != ScreenState.SELECTING_PAYMENT_OPTIONS) {
                    crewDetailsView.setSelectedPage(crewDetailsView.getPagerAdapter().paymentPage);
                    setTabsAndButtonDisplayingType(ScreenState.SELECTING_PAYMENT_OPTIONS);
                    setDisplayingType(ScreenState.SELECTING_PAYMENT_OPTIONS);
                } else {
                    setTabsAndButtonDisplayingType(ScreenState.NOTHING_SELECTED);
                    setDisplayingType(ScreenState.NOTHING_SELECTED);
                    refreshDisplay();
                }
            }
        }
    }

    /**
     * Свернуть в нижнюю позицию с анимацией.
     */
    public void collapseToBottomAnimated() {
        // The current state is saved for expandAnimated before the collapse.
        pendingDisplayingType = displayingType;
        // Running drag animations are cancelled before the new transition starts.
        dragAnimator.cancelAnimations();
        final MainMenuView self = this;
        dragAnimator.setCurrentState(BaseDragAnimator.State.COLLAPSE)
                .startTransition(self::resetToBottomPosition);
    }

    /**
     * Main state, a refresh with whatever animation setting is current, then the listener.
     */
    public void onBackPressed() {
        resetDisplayingType();
        refreshDisplay();
        if (listener != null) {
            listener.onBackToMain();
        }
    }

    /**
     * The listener hears first; a selected super group also updates the bonus panel and the
     * departure address view.
     */
    @Override
    public void onCrewGroupChanged() {
        if (listener != null) {
            listener.onCrewTypeUpdated();
        }
        if (bonusPanel != null) {
            ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType crewType =
                    CrewTypeManager.getInstance().getSelectedCrewType();
            if (crewType != null && crewType.isSuperGroup()) {
                bonusPanel.setCrewType(crewType);
                if (addressSearchView != null) {
                    addressSearchView.refreshDepartureAddressView();
                }
            }
        }
    }

    /**
     * Раскрыть с анимацией.
     */
    public void expandAnimated() {
        // EXPANDED transition whose end action restores the saved state.
        dragAnimator.cancelAnimations();
        final MainMenuView self = this;
        dragAnimator.setCurrentState(BaseDragAnimator.State.EXPANDED)
                .startTransition(self::restoreDisplayingType);
    }

    @Override
    public void onCommentDone() {
        saveCommentAndProceed();
    }

    /**
     * Получить текущую высоту дочерних View.
     * @return высота
     */
    public int getChildViewsHeight() {
        // Sums measured heights; a missing view adds 0.
        int height = 0;
        if (addressSearchView != null) {
            height += addressSearchView.getMeasuredHeight();
        }
        if (bottomMenuView != null) {
            height += bottomMenuView.getMeasuredHeight();
        }
        if (crewTypesView != null) {
            height += crewTypesView.getMeasuredHeight();
        }
        if (bottomContainer != null) {
            height += bottomContainer.getMeasuredHeight();
        }
        return height;
    }

    /**
     * Получить высоту CrewTypeSelectView.
     * @return высота или 0
     */
    public int getCrewTypeViewHeight() {
        // Original height of the crew types view; without it, 0.
        if (crewTypesView != null) {
            return crewTypesView.getViewOriginalHeight();
        }
        return 0;
    }

    public ScreenState getDisplayingType() {
        return displayingType;
    }

    public BehaviorSubject<Integer> getHeightMeasureSubject() {
        return heightSubject;
    }

    /**
     * Same parts as getChildViewsHeight, but each read through AnimationUtils.getViewHeight.
     */
    public int getMenuHeight() {
        int height = 0;
        if (addressSearchView != null) {
            height += AnimationUtils.getViewHeight(addressSearchView);
        }
        if (bottomMenuView != null) {
            height += AnimationUtils.getViewHeight(bottomMenuView);
        }
        if (crewTypesView != null) {
            height += AnimationUtils.getViewHeight(crewTypesView);
        }
        if (bottomContainer != null) {
            height += AnimationUtils.getViewHeight(bottomContainer);
        }
        return height;
    }

    /**
     * Same view as getTabsAndButtonView, typed as a plain View.
     */
    public View getMenuTabsAndButtonView() {
        return bottomMenuView;
    }

    public MainMenuView2 getTabsAndButtonView() {
        return bottomMenuView;
    }

    public void onBackRequested() {
        if (listener != null) {
            listener.onBackRequested();
        }
    }

    /**
     * Marks expanded content so the next updateContainersState goes into all-address editing.
     */
    @Override
    public void onReturnToTrack() {
        hasExpandedContent = true;
        comboAddressesView.setReturnToTrack(true);
    }

    @Override
    public void onDismissRequested() {
        if (listener != null) {
            listener.onDismiss();
        }
    }

    @Override
    public void onPreOrderAction() {
        bottomMenuView.refreshFooterStatus();
    }

    /**
     * The combo view is set to arrival after the refresh, then the listener hears.
     */
    @Override
    public void onAddressSelected() {
        setNeedToUseAnimation(true);
        setDisplayingType(ScreenState.SELECTING_ARRIVAL_FROM_SUGGESTED);
        refreshDisplay();
        if (comboAddressesView != null) {
            comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.ARRIVAL);
        }
        if (listener != null) {
            listener.onArrivalSuggested();
        }
    }

    public void onCancelled() {
        if (listener != null) {
            listener.onCancelled();
        }
    }

    @Override
    public void onPreOrderChanged() {
        if (bottomPanel != null) {
            bottomPanel.refreshDisplay();
        }
    }

    /**
     * Only extended orders refresh the details and payment panel.
     */
    @Override
    public void onRequirementsChanged() {
        if (OrderManager.getInstance().isExtendedOrder()) {
            if (crewDetailsView != null) {
                crewDetailsView.refreshState();
            }
            if (bottomPanel != null) {
                bottomPanel.refreshDisplay();
            }
        }
    }

    /**
     * Refreshes the details and leaves its pager on the payment page; extended orders also update
     * the footer text and payment panel; then the listener hears onStop.
     */
    public void onDetached() {
        if (crewDetailsView != null) {
            crewDetailsView.refreshState();
            crewDetailsView.refreshDisplay();
            crewDetailsView.setSelectedPage(crewDetailsView.getPagerAdapter().paymentPage);
        }
        if (OrderManager.getInstance().isExtendedOrder()) {
            refreshRequirements();
            if (bottomPanel != null) {
                bottomPanel.refreshDisplay();
            }
        }
        if (listener != null) {
            listener.onStop();
        }
    }

    @Override
    public void onTransportConfirmed() {
        orderDetailsView.onTransportConfirmed();
    }

    @Override
    public void onRouteReady(City city) {
        if (listener != null) {
            listener.onRouteReady(city);
        }
    }

    @Override
    public void onRequirementsClicked() {
        if (OrderManager.getInstance().isExtendedOrder()) {
            if (crewDetailsView != null) {
                if (displayingType != ScreenState.SELECTING_REQUIREMENTS) {
                    crewDetailsView.setSelectedPage(crewDetailsView.getPagerAdapter().requirementsPage);
                    setTabsAndButtonDisplayingType(ScreenState.SELECTING_REQUIREMENTS);
                    setDisplayingType(ScreenState.SELECTING_REQUIREMENTS);
                } else {
                    setTabsAndButtonDisplayingType(ScreenState.NOTHING_SELECTED);
                    setDisplayingType(ScreenState.NOTHING_SELECTED);
                    refreshDisplay();
                }
            }
        }
    }

    /**
     * An empty or null number clears the draft route and a valid one stores it, and both go on to
     * the requirements. An invalid one shows the non-cancelable error dialog and stays, and only
     * an AppCompatActivity context can host that dialog.
     */
    @Override
    public void onPhoneRequested() {
        String phone = phoneToDialView.getPhoneNumber();
        if (TextUtils.isEmpty(phone)) {
            OrderManager.getInstance().setDraftRoute(null);
        } else if (!AuthProvider.getInstance().isPhoneValid(phone)) {
            if (getContext() instanceof AppCompatActivity) {
                AppCompatActivity activity = (AppCompatActivity) getContext();
                PhoneToDialErrorDialog dialog = new PhoneToDialErrorDialog();
                dialog.setCancelable(false);
                dialog.setListener(this);
                dialog.show(activity.getSupportFragmentManager(), PHONE_TO_DIAL_ERROR_DIALOG_TAG);
            }
            return;
        } else {
            OrderManager.getInstance().setDraftRoute(phone);
        }
        onDisplayingTypeChanged(DisplayingType.SELECTING_REQUIREMENTS);
    }

    public void disablePager() {
        crewDetailsView.setScrollable(false);
    }

    public void noOp() {
    }

    /**
     * -1 means nothing blocks the pager; any other value shows the error dialog and gives false.
     */
    @Override
    public boolean isPagerReady() {
        int position = orderPanel.getSelectedPosition();
        if (position != -1) {
            showWorkTypeNotSelectedError(position);
        }
        return position == -1;
    }

    @Override
    public void onCommentChanged() {
        commentView.refreshDisplay();
    }

    /**
     * Heights for the drag animator are updated on every call. The remaining work needs a
     * listener: on the pre-screen the height is stored in the main container's tag, and
     * setTargetPosition is posted on the pre-screen view.
     */
    @Override
    public void onHeightChanged(int height) {
        dragAnimator.setMainScreenHeight(getTargetMainScreenHeight());
        dragAnimator.setExpandedHeight(getMenuExpandedHeight());
        if (listener != null) {
            if (displayingType == ScreenState.PRE_SCREEN) {
                animateHeight(height, mainContainer);
            }
            final MainMenuView self = this;
            preScreenView.post(() -> self.setTargetPosition(height));
        }
    }

    @Override
    public void onSearchRequested(AddressKind addressKind, String address) {
        if (listener != null) {
            listener.onAddressKindSelected(addressKind, address);
        }
    }

    /**
     * The draft is cleared after the refresh, then the listener hears.
     */
    public void onReset() {
        resetDisplayingType();
        setNeedToUseAnimation(true);
        refreshDisplay();

        if (OrderManager.getInstance().getOrderDraft() != null) {
            OrderManager.getInstance().getOrderDraft().clear(null);
        }
        if (listener != null) {
            listener.onBackToMain();
        }
    }

    @Override
    public void onDetailsBack() {
        if (listener != null) {
            listener.onDetailsBack();
        }
    }

    /**
     * Builds the details view and payment panel if missing, refreshes them, and resets the menu
     * when the special mode is on or the type is a group member or super group, unless an endpoint
     * picker is open.
     */
    @Override
    public void onSelectionUpdated() {
        if (crewDetailsView == null) {
            initRequirementsPanel();
        } else {
            updateWorkMode();
            crewDetailsView.refreshDisplay();
        }
        if (bottomPanel == null) {
            initRequirementsView();
        } else {
            bottomPanel.refreshDisplay();
        }

        if (bottomMenuView != null) {
            bottomMenuView.setUseAnimation(true);
            bottomMenuView.refreshDisplay();
        }
        if (addressSearchView != null) {
            addressSearchView.adjustSectionHeight();
        }
        if (listener != null) {
            listener.onCrewTypeUpdated();
        }
        if (crewDetailsView != null) {
            crewDetailsView.refreshState();
        }

        SybeRaManager sybeRaManager = SybeRaManager.getInstance();
        OrderManager orderManager = OrderManager.getInstance();
        CrewTypeManager crewTypeManager = CrewTypeManager.getInstance();

        if (sybeRaManager.isActive()) {
            orderPanel.refresh();
            ScreenState state = displayingType;
            if (state != ScreenState.SELECTING_DEPARTURE_ADDRESS
                    && state != ScreenState.SELECTING_ARRIVAL_ADDRESS) {
                onReset();
            }
        }
        CrewType crewType = crewTypeManager.getSelectedCrewType();
        if (crewType != null && (crewType.isGroupMember() || crewType.isSuperGroup())) {
            ScreenState state = displayingType;
            if (state != ScreenState.SELECTING_DEPARTURE_ADDRESS
                    && state != ScreenState.SELECTING_ARRIVAL_ADDRESS) {
                onReset();
            }
        }

        if (bonusPanel != null && crewType != null && crewType.isSuperGroup()) {
            bonusPanel.setCrewType(crewType);
        }

        // && binds tighter than ||: a plain type (neither super group nor member) or a favourite
        // type. Example: a favourite group member qualifies, a non-favourite super group does not.
        if (cardPanel != null && (crewType != null && !crewType.isSuperGroup()
                && !crewType.isGroupMember() || crewType != null && crewType.isFavorite())) {
            crewType = crewTypeManager.resolveSuperGroup(crewType);
            cardPanel.setSuperGroup(crewType);
            // With an extended order outside special mode, a super group that has crew types opens
            // crew type selection.
            if (orderManager.isExtendedOrder() && !sybeRaManager.isActive()
                    && crewType != null && !crewTypeManager.getGroupCrewTypes(crewType).isEmpty()) {
                onDisplayingTypeChanged(DisplayingType.SELECTING_CREW_TYPE);
            }
        }

        if (optionsView != null) {
            optionsView.setSelectable(false);
            optionsView.refresh();
        }

        if (bonusPanel != null && crewType != null && crewType.isSuperGroup()) {
            bonusPanel.setCrewType(crewType);
            if (addressSearchView != null) {
                addressSearchView.refreshDepartureAddressView();
            }
        } else {
            if (addressSearchView != null) {
                addressSearchView.refreshDepartureAddressView();
            }
            setNeedToUseAnimation(true);
            // The draggable container's first child hides in special transport states but keeps
            // its space.
            bottomContainer.getChildAt(0).setVisibility(
                    isNotSpecialTransportState() ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Очистить детали экипажа.
     */
    public void clearCrewDetails() {
        if (crewDetailsView != null) {
            crewDetailsView.clearSelection();
        }
    }

    public void onStateReset() {
        if (listener != null) {
            listener.onReset();
        }
    }

    @Override
    public void onEditAllAddress() {
        setDisplayingType(ScreenState.EDITING_ALL_ADDRESS);
        refreshDisplay();
    }

    /**
     * COLLAPSE transition whose end switches to map search.
     */
    @Override
    public void onOpenMapRequested() {
        final MainMenuView self = this;
        dragAnimator.setCurrentState(BaseDragAnimator.State.COLLAPSE)
                .startTransition(self::switchToMapSearch);
    }

    /**
     * Сбросить вид комментария.
     */
    public void resetCommentView() {
        commentView.reset();
    }

    /**
     * Установить тип отображения.
     * @param targetScreenState целевое состояние
     */
    public void setDisplayingType(ScreenState targetScreenState) {
        // Records the previous state, stores the saved address kind for endpoint pickers,
        // retargets the search view and bottom menu, replaces the header's click action and tells
        // the listener. It does not refresh; callers call refreshDisplay afterwards.
        previousDisplayingType = displayingType;
        displayingType = targetScreenState;
        if (targetScreenState == ScreenState.SELECTING_ARRIVAL_ADDRESS) {
            SavedAddressesProvider.getInstance().setAddressKind(AddressKind.ARRIVAL);
        } else if (targetScreenState == ScreenState.SELECTING_DEPARTURE_ADDRESS) {
            SavedAddressesProvider.getInstance().setAddressKind(AddressKind.DEPARTURE);
        }
        setSelectedAddressType(targetScreenState);
        setTabsAndButtonDisplayingType(targetScreenState);
        if (crewTypesContainer != null) {
            // Building the listener can itself close address editing, as createClickListener
            // shows.
            crewTypesContainer.setOnClickListener(createClickListener(displayingType));
        }
        if (listener != null) {
            listener.onScreenStateChanged(targetScreenState);
        }
    }

    /**
     * Установить листенер.
     * @param mainMenuListener MainMenuListener
     */
    public void setListener(MainMenuListener mainMenuListener) {
        listener = mainMenuListener;
    }

    @Override
    public void setMainContainerDraggingState(boolean isDragging) {
        // Switches the interceptable flag of the main container, which is what the state setups
        // use to lock or allow dragging.
        mainContainer.setInterceptable(isDragging);
    }

    /**
     * Read and cleared by the next refreshDisplay.
     */
    public void setNeedToMeasureView(boolean needToMeasure) {
        initialPending = needToMeasure;
    }

    @Override
    public void setPagerState(boolean isDragging) {
        crewDetailsView.setScrollable(isDragging);
    }

    public void setPagerVisibility(int visibility) {
        if (tabLayout != null) {
            tabLayout.setVisibility(visibility);
        }
    }

    public void setScreenHeight(int height) {
        if (comboAddressesView != null) {
            comboAddressesView.setScreenHeight(height);
        }
    }

    public void setSuggestedAddressClicked(boolean isSuggestedAddressClicked) {
    }

    /**
     * State and bottom menu type both set to all-address editing, then an animated refresh.
     */
    @Override
    public void onOrderSwapped() {
        setDisplayingType(ScreenState.EDITING_ALL_ADDRESS);
        setNeedToUseAnimation(true);
        setTabsAndButtonDisplayingType(ScreenState.EDITING_ALL_ADDRESS);
        refreshDisplay();
    }

    @Override
    public void onInitialized() {
        if (listener != null) {
            listener.onMenuAttached(bottomMenuView);
        }
    }

    public void selectNothing() {
        onDisplayingTypeChanged(DisplayingType.NOTHING_SELECTED);
    }

    /**
     * Sets the lock flag and a white background; at the bottom, main or no anchor the combo view
     * switches to departure.
     */
    @Override
    public void onMenuDismiss() {
        isLocked = true;
        setBackgroundWhite();
        if (dragAnimator.getAnchorPosition() == BaseDragAnimator.AnchorPosition.BOTTOM_POSITION
                || dragAnimator.getAnchorPosition() == BaseDragAnimator.AnchorPosition.MAIN_POSITION
                || dragAnimator.getAnchorPosition() == BaseDragAnimator.AnchorPosition.NONE) {
            comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.DEPARTURE);
        }
    }

    @Override
    public void onBonusDone() {
        // Back to the payment page, as the bonus page's back key goes (MenuBonusView.onBackPressed):
        // that transition gives the tabs row back the height the bonus page took from it.
        onConfirm();
    }

    public void setAddressShown() {
        isAddressShown = true;
    }

    @Override
    public void onClosed() {
        if (bottomMenuView != null) {
            bottomMenuView.refreshDisplay();
        }
        if (bottomPanel != null) {
            bottomPanel.refreshDisplay();
        }
        if (listener != null) {
            listener.onMenuClosed();
        }
    }

    public void refreshAddressPanel() {
        addressPanel.refresh();
    }

    /**
     * Mirrors onAddressSelected for the departure side.
     */
    @Override
    public void onDepartureSelected() {
        setNeedToUseAnimation(true);
        setDisplayingType(ScreenState.SELECTING_DEPARTURE_FROM_SUGGESTED);
        refreshDisplay();
        if (comboAddressesView != null) {
            comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.DEPARTURE);
        }
        if (listener != null) {
            listener.onDepartureSuggested();
        }
    }

    /**
     * Back to the main state, or straight to crew type selection when the return flag is set; then
     * refresh and listener.
     */
    public void onCrewTypesClosed() {
        resetDisplayingType();
        if (returnToCrewTypeSelection) {
            setDisplayingType(ScreenState.SELECTING_CREW_TYPE);
        }
        refreshDisplay();
        if (listener != null) {
            listener.onBackToMain();
        }
    }

    public void onPaymentOptionsRequested() {
        onDisplayingTypeChanged(DisplayingType.SELECTING_PAYMENT_OPTIONS);
    }

    public void onCommentDismissed() {
        if (menuCommentView != null) {
            menuCommentView.dismiss();
        }
    }

    /**
     * Resets and refreshes the views, then rebuilds the requirements panel, so crewDetailsView is
     * a new instance afterwards.
     */
    @Override
    public void onCrewSelectRequested() {
        if (crewGroupDetailPager != null) {
            crewGroupDetailPager.resetPages();
        }
        if (addressSearchView != null) {
            addressSearchView.refreshDisplay();
        }
        if (listener != null) {
            listener.onMenuOpened();
        }
        refreshAllViews();
        if (SybeRaManager.getInstance().isActive()) {
            orderDetailsView.update();
        }
        initRequirementsPanel();
        setNeedToUseAnimation(true);
        // Special transport states hide the draggable container and its first child while keeping
        // their space.
        bottomContainer.getChildAt(0).setVisibility(isNotSpecialTransportState() ? View.VISIBLE : View.INVISIBLE);
        bottomContainer.setVisibility(isNotSpecialTransportState() ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Requirements close only when isEntranceValid allows it. Otherwise the empty-entrance error is shown
     * instead. With no requirementsView this does nothing.
     */
    @Override
    public void onNothingSelected() {
        if (requirementsView != null && requirementsView.isEntranceValid()) {
            requirementsView.onDone();
        } else if (requirementsView != null) {
            requirementsView.showEmptyEntranceErrorDialog();
        }
    }

    /**
     * Applies only with no state yet, the main state or an endpoint picker; the change is posted
     * on the search view.
     */
    public void showWhenReady(boolean z) {
        if (addressSearchView != null &&
                (displayingType == null
                        || displayingType == ScreenState.NOTHING_SELECTED
                        || displayingType == ScreenState.SELECTING_DEPARTURE_ADDRESS
                        || displayingType == ScreenState.SELECTING_ARRIVAL_ADDRESS)) {
            addressSearchView.post(() -> this.setArrivalSearchEnabled(z));
        }
    }

    /**
     * Only in special mode, and only when that state is not already shown.
     */
    public void showSpecialTransport() {
        if (SybeRaManager.getInstance().isActive()
                && displayingType != ScreenState.SELECTING_AVAILABLE_SPECIAL_TRANSPORT) {
            setDisplayingType(ScreenState.SELECTING_AVAILABLE_SPECIAL_TRANSPORT);
            refreshDisplay();
        }
    }

    /**
     * Passes the request on unchanged.
     */
    @Override
    public void animateShow(View view, View view2, View view3, View[] listView, int i, int i2, AnimationCallbacks.AnimationCallback callback) {
        if (listener != null) {
            listener.animateToViews(view, view2, view3, listView, i, i2, callback);
        }
    }

    public void onPageReady() {
        if (listener != null) {
            listener.onMenuDetached(bottomMenuView);
        }
    }

    /**
     * The listener hears a pre-order request for pre-orders and an order request otherwise.
     */
    @Override
    public void onCreateOrderRequested() {
        if (listener != null) {
            if (OrderManager.getInstance().isPreOrder()) {
                listener.onPreOrderRequested();
            } else {
                listener.onOrderRequested();
            }
        }
    }

    @Override
    public void onOrderCreated() {
        // The special transport order is created by the host like a taxi order.
        if (listener != null) {
            listener.onOrderRequested();
        }
    }

    @Override
    public void onPartnerRequested() {
        onDisplayingTypeChanged(DisplayingType.PARTNER);
    }

    @Override
    public void onNewTimeRequested() {
        refreshOrderDetails();
    }

    @Override
    public void onMyOrdersRequested() {
        if (listener != null) {
            listener.onTrackListRequested();
        }
    }

    @Override
    public void onTabsUpdated() {
        if (bottomPanel != null) {
            bottomPanel.refreshDisplay();
        }
    }

    @Override
    public void onSpecialTransportRequested() {
        if (specialTransportView != null) {
            specialTransportView.refresh();
        }
    }

    @Override
    public void onOrderStateChanged() {
        if (crewDetailsView != null) {
            crewDetailsView.refreshState();
        }
    }

    @Override
    public void onCrewTypeChanged() {
        // A special type puts the menu into special transport mode, with its types and free
        // vehicles loaded; any other type leaves it.
        CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();
        SybeRaManager sybeRaManager = SybeRaManager.getInstance();
        if (crewType != null && crewType.isSpecial() != sybeRaManager.isActive()) {
            // Entering the mode resets the draft; the route the rider has set stays.
            List<Address2> route = OrderManager.getInstance().getOrderDraft().getAddresses();
            sybeRaManager.setActive(crewType.isSpecial());
            OrderManager.getInstance().getOrderDraft().setAddresses(route);
            if (crewType.isSpecial() && sybeRaManager.isModeAvailable()) {
                // Bundles load first, then the order, on the io scheduler; the special transport
                // view refreshes on the main thread. The load is held in disposables, so
                // releaseResources cancels it.
                disposables.add(sybeRaManager.loadBundles()
                        .flatMap(types -> sybeRaManager.loadOrder())
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(state -> specialTransportView.refresh(), ErrorLogger.getInstance()::logError));
            }
        }
        if (listener != null) {
            listener.onCrewTypeUpdated();
        }
        if (bottomMenuView != null) {
            bottomMenuView.refreshDisplay();
        }
    }

    @Override
    public void onConfirmAddress() {
        onBackPressed();
    }

    @Override
    public void onAddressChanged() {
        if (addressPanel != null) {
            addressPanel.refresh();
        }
    }

    @Override
    public void onFinished() {
        // The entrance is stored; the menu returns to the main state.
        onBackPressed();
    }

    /**
     * Builds the end actions that animationScene runs after a transition, and the actions
     * themselves. Each places one view in the main container and applies an anchor, mostly the top
     * one.
     */
    private class MenuTransitions {
        private AnimationCallbacks.AnimationCallback showCrewDetailAction() {
            return this::showCrewDetailScreen;
        }
        
        private AnimationCallbacks.AnimationCallback closeDetailAction() {
            return this::closeDetailScreen;
        }
        
        private AnimationCallbacks.AnimationCallback openPageAction(ScreenState displayingType, int page) {
            return () -> openPageScreen(page, displayingType);
        }

        private AnimationCallbacks.AnimationCallback showCommentAction() {
            return this::showCommentScreen;
        }

        private AnimationCallbacks.AnimationCallback requirementsAction() {
            return this::showRequirementsAction;
        }

        private AnimationCallbacks.AnimationCallback trackListAction() {
            return this::showTrackListAction;
        }

        private AnimationCallbacks.AnimationCallback viewAction(View view) {
            return () -> showViewAction(view);
        }

        private AnimationCallbacks.AnimationCallback favoritesAction() {
            return this::showFavoritesAction;
        }

        private AnimationCallbacks.AnimationCallback comboAddressesAction() {
            return this::showComboAddressesAction;
        }

        private AnimationCallbacks.AnimationCallback crewSelectAction() {
            return this::showCrewSelectAction;
        }

        /**
         * The entrance field gets focus only when setAddressShown was called; the flag is then
         * cleared.
         */
        private void showRequirementsAction() {
            addToContainer(R.id.main_view_container, requirementsView);
            addToContainer(R.id.main_view_container, requirementsView);
            dragAnimator.setAnchorPosition(BaseDragAnimator.AnchorPosition.TOP_POSITION);
            dragAnimator.applyTo(mainContainer);
            setMainContainerDraggingState(false);
            if (isAddressShown) {
                requirementsView.requestEntranceFocus();
            }
            bottomMenuView.refresh();
            isAddressShown = false;
        }

        /**
         * Shows the track list with the pager hidden and dragging locked, and clears
         * hasExpandedContent.
         */
        private void showTrackListAction() {
            addToContainer(R.id.main_view_container, trackListView);
            trackListView.refresh();
            setPagerVisibility(View.GONE);
            Analytics.getInstance().logTrackListOpened();
            dragAnimator.setAnchorPosition(BaseDragAnimator.AnchorPosition.TOP_POSITION);
            dragAnimator.applyTo(mainContainer);
            setMainContainerDraggingState(false);
            hasExpandedContent = false;
        }

        private void showViewAction(View view) {
            addToContainer(R.id.main_view_container, view);
            dragAnimator.setAnchorPosition(BaseDragAnimator.AnchorPosition.TOP_POSITION);
            dragAnimator.applyTo(mainContainer);
        }

        private void showFavoritesAction() {
            addToContainer(R.id.main_view_container, additionalView);
            dragAnimator.setAnchorPosition(BaseDragAnimator.AnchorPosition.TOP_POSITION);
            dragAnimator.applyTo(mainContainer);
        }

        private void showComboAddressesAction() {
            addToContainer(R.id.main_view_container, comboAddressesView);
            dragAnimator.setAnchorPosition(BaseDragAnimator.AnchorPosition.TOP_POSITION);
            dragAnimator.applyTo(mainContainer);
        }

        private void showCrewSelectAction() {
            addToContainer(R.id.main_view_container, bottomMenuView2);
            Analytics.getInstance().logEvent("on_main_select_crew_screen_open", new Bundle());
            dragAnimator.setAnchorPosition(BaseDragAnimator.AnchorPosition.TOP_POSITION);
            dragAnimator.applyTo(mainContainer);
        }

        /**
         * Adds the crew detail view that isCrewGroupDetailShown selects: the card panel gets the
         * chosen group, the pager gets a transparent background. A bottom anchor is kept; any
         * other becomes the main one.
         */
        private void showCrewDetailScreen() {
            hideKeyboard(MainMenuView.this);
            BaseView view = getCrewGroupDetailView();
            addToContainer(R.id.main_view_container, view);

            if (view instanceof CardPanel) {
                showCrewGroupDetail();
            } else if (view instanceof CrewGroupDetailInfoPagerView) {
                setBackgroundTransparent();
            }

            if (dragAnimator.getAnchorPosition() != BaseDragAnimator.AnchorPosition.BOTTOM_POSITION) {
                dragAnimator.setAnchorPosition(BaseDragAnimator.AnchorPosition.MAIN_POSITION);
            }

            dragAnimator.applyTo(mainContainer);

        }

        /**
         * Keeps a bottom anchor, otherwise returns to the main one, then tells the listener data
         * is loaded and clears both scroll flags.
         */
        private void closeDetailScreen() {
            hideKeyboard(MainMenuView.this);
            if (dragAnimator.getAnchorPosition() != BaseDragAnimator.AnchorPosition.BOTTOM_POSITION)
                dragAnimator.setAnchorPosition(BaseDragAnimator.AnchorPosition.MAIN_POSITION);
            dragAnimator.applyTo(mainContainer);
            if (listener != null)
                listener.onDataLoaded();

            bottomSeparatorPending = false;
            addressPendingFlag = false;
        }

        /**
         * Shows the details pager on the given page with the crew types removed, and logs the
         * opening event for requirements or payment.
         */
        private void openPageScreen(int page, ScreenState displayingType) {
            MainMenuView.this.addToContainer(R.id.main_view_container, crewDetailsView);
            crewDetailsView.setSelectedPage(page);
            clearContainer(R.id.crew_types_view_container);
            AnimationUtils.animateContainer(additionalContainer);
            dragAnimator.setAnchorPosition(BaseDragAnimator.AnchorPosition.TOP_POSITION);
            dragAnimator.applyTo(mainContainer);
            if (displayingType == ScreenState.SELECTING_REQUIREMENTS) {
                sendRequirementsOpenEvent();
            } else if (displayingType == ScreenState.SELECTING_PAYMENT_OPTIONS) {
                sendPaymentOptionsOpen();
            }
        }

        /**
         * The order panel fills the main container at the top anchor with dragging locked.
         */
        private void showCommentScreen() {
            addToContainer(R.id.main_view_container, orderPanel);
            dragAnimator.setAnchorPosition(BaseDragAnimator.AnchorPosition.TOP_POSITION);
            dragAnimator.applyTo(mainContainer);
            setMainContainerDraggingState(false);
        }
    }

    /**
     * End actions for the special transport transitions; each fills the main container and applies
     * the top anchor.
     */
    private class ViewTransitions {
        private AnimationCallbacks.AnimationCallback mainPositionAction() {
            return this::showMainScreen;
        }

        private AnimationCallbacks.AnimationCallback pagerPositionAction() {
            return this::showPagerScreen;
        }

        private AnimationCallbacks.AnimationCallback servicePositionAction() {
            return this::showServiceScreen;
        }

        private AnimationCallbacks.AnimationCallback bottomPositionAction() {
            return this::showBottomScreen;
        }

        private void showMainScreen() {
            addToContainer(R.id.main_view_container, crewTypesPanel);
            setBackgroundTransparent();
            List<CrewType> crewTypes = CrewTypeManager.getInstance().getCrewTypes(false);
            // The pager indicator shows only with more than one crew type; a null list counts as
            // none.
            setPagerVisibility(crewTypes == null || crewTypes.size() <= 1 ? View.GONE : View.VISIBLE);
            dragAnimator.setAnchorPosition(BaseDragAnimator.AnchorPosition.TOP_POSITION);
            dragAnimator.applyTo(mainContainer);
        }

        private void showPagerScreen() {
            MainMenuView.this.addToContainer(R.id.main_view_container, crewSelectionView);
            setBackgroundWhite();
            setPagerVisibility(View.GONE);
            dragAnimator.setAnchorPosition(BaseDragAnimator.AnchorPosition.TOP_POSITION);
            dragAnimator.applyTo(mainContainer);
        }

        private void showServiceScreen() {
            MainMenuView.this.addToContainer(R.id.main_view_container, specialTransportView);
            dragAnimator.setAnchorPosition(BaseDragAnimator.AnchorPosition.TOP_POSITION);
            dragAnimator.applyTo(MainMenuView.this.mainContainer);
        }

        private void showBottomScreen() {
            MainMenuView.this.addToContainer(R.id.main_view_container, bottomMenuView2);
            dragAnimator.setAnchorPosition(BaseDragAnimator.AnchorPosition.TOP_POSITION);
            dragAnimator.applyTo(mainContainer);
        }
    }

    /**
     * Static, so it holds no reference to the menu. Every subscription goes into the shared
     * CompositeDisposable, runs its callback on the main thread, checks the captured views for
     * null and logs errors.
     */
    private static class Subscriptions {

        final CompositeDisposable disposables;

        public Subscriptions(CompositeDisposable disposables) {
            this.disposables = disposables;
        }

        /**
         * Only true values from the data-loaded stream reload the details.
         */
        private void subscribeToDataLoaded(CrewDetailsView crewDetailsView) {
            Disposable disposable = DataSyncManager.getInstance().getDataLoadedSubject()
                    .filter(data -> data)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(data -> {
                        if (crewDetailsView != null) {
                            crewDetailsView.reload();
                        }
                    },
                            throwable -> {
                            ErrorLogger.getInstance().logError(throwable);
                            });
            disposables.add(disposable);
        }

        private void subscribeToAddressesLoaded(CrewDetailsView crewDetailsView) {
            Disposable disposable = DataSyncManager.getInstance().getAddressesLoadedSubject()
                    .filter(result -> result)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(data -> {
                        if (crewDetailsView != null) {
                            crewDetailsView.reload();
                        }
                    },
                            throwable -> {
                                ErrorLogger.getInstance().logError(throwable);
                            });
            disposables.add(disposable);
        }

        /**
         * Only updates that pass UpdateChecks.check reload the details.
         */
        private void subscribeToUpdates(CrewDetailsView crewDetailsView) {
            Disposable disposable = UpdatesProvider.getInstance().getUpdates()
                    .filter(UpdateChecks::check)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(data -> {
                        if (crewDetailsView != null) {
                            crewDetailsView.reload();
                        }
                    },
                            throwable -> {
                            ErrorLogger.getInstance().logError(throwable);
                            });
            disposables.add(disposable);
        }

        private void subscribeToClientInfo(CrewDetailsView crewDetailsView, MainMenuView2 bottomMenuView, CrewTypeSelectView crewTypesView,
                       MainMenuPaymentView bottomPanel) {
            // ignoreElements waits for completion only, so the four views refresh once when the
            // client info stream completes.
            Disposable disposable = ClientInfoRepository.getInstance().getCompletion().ignoreElements()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(() -> {
                        if (crewDetailsView != null) {
                            crewDetailsView.reload();
                        }
                        if (bottomMenuView != null) {
                            bottomMenuView.refresh();
                        }
                        if (crewTypesView != null) {
                            crewTypesView.refresh();
                        }
                        if (bottomPanel != null) {
                            bottomPanel.refresh();
                        }
                    },
                            throwable -> {
                                ErrorLogger.getInstance().logError(throwable);
                            });
            disposables.add(disposable);
        }
    }

    /**
     * End actions used for extended orders without stops: back to the search view, or the details
     * pager with the payment panel refreshed.
     */
    private class SelectionTransitions {
        private AnimationCallbacks.AnimationCallback openMainAction() {
            return this::openMainScreen;
        }

        private AnimationCallbacks.AnimationCallback openPageAction(ScreenState displayingType, int page) {
            return () -> openPageScreen(page, displayingType);
        }

        /**
         * A bottom anchor is kept, otherwise it returns to the main one; the search view and, when
         * enabled, the crew types are put back and both scroll flags cleared.
         */
        private void openMainScreen() {
            hideKeyboard(MainMenuView.this);
            if (dragAnimator.getAnchorPosition() != BaseDragAnimator.AnchorPosition.BOTTOM_POSITION)
                dragAnimator.setAnchorPosition(BaseDragAnimator.AnchorPosition.MAIN_POSITION);
            dragAnimator.applyTo(mainContainer);
            MainMenuView.this.addToContainer(R.id.main_view_container, addressSearchView);

            if (appSettings.isCrewTypeVisible()) {
                MainMenuView.this.addToContainer(R.id.crew_types_view_container, crewTypesView);
            }

            bottomSeparatorPending = false;
            addressPendingFlag = false;
        }

        private void openPageScreen(int page, ScreenState displayingType) {
            MainMenuView.this.addToContainer(R.id.main_view_container, crewDetailsView);
            crewDetailsView.setSelectedPage(page);
            AnimationUtils.animateContainer(additionalContainer);
            bottomPanel.refresh();
            dragAnimator.setAnchorPosition(BaseDragAnimator.AnchorPosition.TOP_POSITION);
            dragAnimator.applyTo(mainContainer);
            if (displayingType == ScreenState.SELECTING_REQUIREMENTS) {
                sendRequirementsOpenEvent();
            } else if (displayingType == ScreenState.SELECTING_PAYMENT_OPTIONS) {
                sendPaymentOptionsOpen();
            }
        }
    }

    /**
     * Per-state setups. Most share one pattern: when the state's view is not yet in the main
     * container, the animated path plays a transition queue and panel queue from appSettings with
     * an end action, and the direct path just adds the view.
     */
    private class ContainerVisibility {

        /**
         * The suggestion list slides in at the main anchor. From the main screen the header is
         * reset and faded with it; from other states only the transition runs.
         */
        private void showArrivalFromSuggested() {
            setBackgroundWhite();
            showSlideContainer();
            dragAnimator.setAnchorPosition(BaseDragAnimator.AnchorPosition.MAIN_POSITION);
            if (!containsView(R.id.main_view_container, comboAddressesView)) {
                if (canAnimate()) {
                    Queue<AnimationStep> transitionQueue = appSettings.getTransitionQueue(ScreenState.SELECTING_ARRIVAL_FROM_SUGGESTED, () -> hideCrewTypesAndBottom(), () -> hideBottomIfNotTransport());
                    Queue<AnimationStep> panelQueue;
                    if (displayingType == ScreenState.NOTHING_SELECTED) {
                        resetScreenContainer();
                        panelQueue = appSettings.buildAlphaQueue(true, null);
                    } else {
                        panelQueue = appSettings.buildEmptyQueue();
                    }
                    animationScene.play(transitionQueue, panelQueue, menuTransitions.comboAddressesAction());
                } else {
                    addToContainer(R.id.main_view_container, comboAddressesView);
                }
            }
        }

        /**
         * Hides the draggable container, then brings in the crew detail view. Directly, the pager
         * shows unless an extended order has no selection; when already shown, a selection shows
         * it and unlocks dragging.
         */
        private void showCrewSelection() {
            MainMenuView.this.hideDraggable();
            final OrderManager orderManager = OrderManager.getInstance();
            final CrewTypeManager crewTypeManager = CrewTypeManager.getInstance();

            if (!containsView(R.id.main_view_container, getCrewGroupDetailView())) {
                if (canAnimate()) {
                    resetScreenContainer();
                    Queue<AnimationStep> transitionQueue = appSettings.getTransitionQueue(ScreenState.SELECTING_CREW_TYPE, () -> showCrewTypesMain(), () -> showPagerIfAllowed());
                    Queue<AnimationStep> panelQueue = appSettings.buildAlphaQueue(true, () -> initDragStateListener());
                    animationScene.play(transitionQueue, panelQueue, menuTransitions.showCrewDetailAction());
                } else {
                    addToContainer(R.id.main_view_container, getCrewGroupDetailView());
                    if (orderManager.isExtendedOrder() && !crewTypeManager.hasSelection()) {
                        setPagerVisibility(View.GONE);
                    } else {
                        setPagerVisibility(View.VISIBLE);
                    }
                }
            } else if (crewTypeManager.hasSelection()) {
                setPagerVisibility(View.VISIBLE);
                onScrolled(false, false);
            }
        }

        /**
         * Returns the main screen with dragging allowed. Three animated branches: special mode,
         * extended order without stops, and orders with stops; the direct path re-adds the views
         * and stores their heights.
         */
        private void restoreDefaultScreen() {
            MainMenuView.this.setBackgroundWhite();
            hideKeyboard(MainMenuView.this);
            MainMenuView.this.setMainContainerDraggingState(true);
            if (!containsView(R.id.main_view_container, addressSearchView)) {
                if (canAnimate()) {
                    if (SybeRaManager.getInstance().isActive()) {
                        crewTypesView.updateHeight();
                        crewTypesView.setVisibility(View.GONE);
                        if (appSettings.isCrewTypeVisible()) {
                            addToContainer(R.id.crew_types_view_container, crewTypesView);
                        }
                        Queue<AnimationStep> transitionQueue = appSettings.getTransitionQueue(ScreenState.NOTHING_SELECTED, () -> hideMainImage(), () -> clearOverlayForCrew());
                        Queue<AnimationStep> panelQueue = appSettings.buildAlphaQueue(false, () -> hideImageLate());
                        animationScene.play(transitionQueue, panelQueue, menuTransitions.closeDetailAction());
                    } else if (!OrderManager.getInstance().hasOrderStops()) {
                        if (OrderManager.getInstance().isExtendedOrder()) {
                            // These states re-add the bottom menu hidden, so the transition can
                            // bring it back.
                            if (displayingType == ScreenState.SELECTING_ARRIVAL_FROM_SUGGESTED || displayingType == ScreenState.SELECTING_DEPARTURE_FROM_SUGGESTED || displayingType == ScreenState.FRAME_PARTNER || (displayingType == ScreenState.PARTNER && !appSettings.hasCrewType())) {

                                bottomMenuView.setVisibility(View.GONE);
                                addToContainer(R.id.bottom_view_container, bottomMenuView);
                            }
                            Queue<AnimationStep> panelQueue = appSettings.buildAlphaQueue(false, () -> hideImageAgain());
                            Queue<AnimationStep> transitionQueue = appSettings.getTransitionQueue(ScreenState.NOTHING_SELECTED, () -> resetCrewSelection(), () -> showPanelsAfterCrew(), () -> clearPanelAnimations());
                            animationScene.play(transitionQueue, panelQueue, addressMenuFactory.openMainAction());
                        }
                    } else {
                        if (displayingType != ScreenState.ADDING_ENTRANCE && appSettings.isBottomSeparatorVisible()) {
                            bottomMenuView.setSeparatorVisible(false);
                        }

                        if (displayingType == ScreenState.SELECTING_ARRIVAL_FROM_SUGGESTED || displayingType == ScreenState.SELECTING_DEPARTURE_FROM_SUGGESTED) {
                            bottomMenuView.setVisibility(View.GONE);
                            addToContainer(R.id.bottom_view_container, bottomMenuView);
                        } else if (displayingType == ScreenState.SELECTING_CREW_TYPE) {
                            bottomMenuView.getAdditionalGroup().setVisibility(View.GONE);
                        }

                        crewTypesView.updateHeight();
                        crewTypesView.setVisibility(View.GONE);
                        if (appSettings.isCrewTypeVisible()) {
                            addToContainer(R.id.crew_types_view_container, crewTypesView);
                        }

                        if (displayingType == ScreenState.EDITING_ALL_ADDRESS) {
                            appSettings.setState(ScreenState.EDITING_ALL_ADDRESS);
                        }

                        Queue<AnimationStep> transitionQueue = appSettings.getTransitionQueue(ScreenState.NOTHING_SELECTED, () -> showOrderOptions(), () -> resetToOrderView());
                        Queue<AnimationStep> panelQueue = appSettings.buildAlphaQueue(false, () -> clearOverlayAndPanels());
                        animationScene.play(transitionQueue, panelQueue, menuTransitions.closeDetailAction());
                    }
                } else {
                    crewTypesView.updateHeight();
                    addToContainer(R.id.main_view_container, addressSearchView);
                    addToContainer(R.id.bottom_view_container, bottomMenuView);
                    if (OrderManager.getInstance().hasOrderStops() && appSettings.isBottomSeparatorVisible()) {
                        bottomMenuView.setSeparatorVisible(false);
                    }
                    animateHeight(AnimationUtils.getViewHeight(bottomMenuView), bottomMenuView);
                    animateHeight(AnimationUtils.getViewHeight(crewTypesView), crewTypesView);
                    appSettings.setState(ScreenState.NOTHING_SELECTED);
                }
                comboAddressesView.setReturnToTrack(false);
            } else if (SybeRaManager.getInstance().isActive()) {
                bottomMenuView.getAdditionalGroup().setVisibility(View.GONE);
                bottomMenuView.getBottomSeparator().setVisibility(View.VISIBLE);
                bottomMenuView.refreshContent();
            } else if (OrderManager.getInstance().hasOrderStops() && appSettings.isBottomSeparatorVisible() && bottomMenuView.getAdditionalGroup().getVisibility() != View.VISIBLE) {
                bottomMenuView.getAdditionalGroup().setVisibility(View.VISIBLE);
                bottomMenuView.getBottomSeparator().setVisibility(View.GONE);
                bottomMenuView.refreshContent();
            }
            // In special mode the separator is made visible at full alpha and both scroll flags
            // are cleared.
            if (SybeRaManager.getInstance().isActive()) {
                if (bottomMenuView.getBottomSeparator().getVisibility() != View.VISIBLE) {
                    bottomMenuView.setSeparatorVisible(true);
                }
                // The separator has not been laid out yet: give it the corner radius height
                if (bottomMenuView.getBottomSeparator().getMeasuredHeight() == 0) {
                    int cornerRadius = (int) getResources().getDimension(R.dimen.screen_default_corner_radius);
                    AnimationUtils.setHeight(bottomMenuView.getBottomSeparator(), cornerRadius);
                }
                if (bottomMenuView.getBottomSeparator().getAlpha() != 1f) {
                    bottomMenuView.getBottomSeparator().setAlpha(1f);
                }
                bottomSeparatorPending = false;
                addressPendingFlag = false;
            }
        }

        /**
         * Opens the details pager on the given page. From the main screen the header is reset
         * first; orders with stops use menuTransitions, extended orders addressMenuFactory. When
         * already shown only the page changes.
         */
        private void showSelectingState(ScreenState screenState, final int tabIndex) {
            MainMenuView.this.setBackgroundWhite();
            if (displayingType != ScreenState.SELECTING_CREW_TYPE) {
                showSlideContainer();
            }
            if (!containsView(R.id.main_view_container, crewDetailsView)) {
                if (canAnimate()) {
                    Queue<AnimationStep> panelQueue;
                    if (displayingType == ScreenState.NOTHING_SELECTED) {
                        resetScreenContainer();
                        panelQueue = appSettings.buildAlphaQueue(true, null);
                        appSettings.setState(ScreenState.NOTHING_SELECTED);
                    } else {
                        panelQueue = appSettings.buildEmptyQueue();
                    }
                    Queue<AnimationStep> transitionQueue;
                    if (OrderManager.getInstance().hasOrderStops()) {
                        transitionQueue = appSettings.getTransitionQueue(screenState, () -> updateCrewTypesVisibility(), () -> showCrewDetailsWhenReady());
                        animationScene.play(transitionQueue, panelQueue, menuTransitions.openPageAction(screenState, tabIndex));
                    } else if (OrderManager.getInstance().isExtendedOrder()) {
                        transitionQueue = appSettings.getTransitionQueue(screenState, () -> hideCrewDetailsForComment(), () -> showCommentAdditional());
                        animationScene.play(transitionQueue, panelQueue, addressMenuFactory.openPageAction(screenState, tabIndex));
                    }
                } else {
                    addToContainer(R.id.main_view_container, crewDetailsView);
                }
                // Dragging is locked while requirements are disabled.
                if (!RequirementsManager.getInstance().isEnabled()) {
                    setMainContainerDraggingState(false);
                }
            } else {
                if (crewDetailsView != null) {
                    crewDetailsView.setSelectedPage(tabIndex);
                }
            }
        }

        /**
         * No containsView check and no animation: the pre-screen is always attached directly.
         * The drag state is set before attaching and the position after.
         */
        private void showPreScreen() {
            tabLayout.setVisibility(View.GONE);
            hideKeyboard(MainMenuView.this);
            dragAnimator.setCurrentState(BaseDragAnimator.State.PRE_SCREEN);
            addToContainer(R.id.main_view_container, preScreenView);
            dragAnimator.setAnchorPosition(BaseDragAnimator.AnchorPosition.PRE_POSITION);
            attachBottomMenuView();
            addCrewTypesLayoutListener();
        }

        /**
         * Opens entrance input. Options shown with the stops only hide the payment panel;
         * otherwise the main and crew types containers also clear and the header fades.
         */
        private void showPreOrderSelection() {
            MainMenuView.this.setBackgroundWhite();
            showSlideContainer();
            hideKeyboard(MainMenuView.this);
            if (!containsView(R.id.main_view_container, requirementsView)) {
                if (canAnimate()) {
                    Queue<AnimationStep> panelQueue;
                    Queue<AnimationStep> transitionQueue;
                    if (isPreOrderMode()) {
                        AnimationUtils.resetTranslation(mainContainer);
                        if (OrderManager.getInstance().hasOrderStops() && appSettings.isBottomSeparatorVisible()) {
                            bottomMenuView.setCollapsed(true);
                        }
                        panelQueue = appSettings.buildEmptyQueue();
                        transitionQueue = appSettings.getTransitionQueue(ScreenState.ADDING_ENTRANCE, null, () -> hideBottomPanel());
                    } else {
                        resetScreenContainer();
                        AnimationUtils.resetTranslation(mainContainer);
                        if (OrderManager.getInstance().hasOrderStops() && appSettings.isBottomSeparatorVisible()) {
                            bottomMenuView.setCollapsed(true);
                        }
                        panelQueue = appSettings.buildAlphaQueue(true, null);
                        transitionQueue = appSettings.getTransitionQueue(ScreenState.ADDING_ENTRANCE, () -> hideMainAndCrewTypes(), () -> hideBottomPanelAgain());
                    }
                    animationScene.play(transitionQueue, panelQueue, menuTransitions.requirementsAction());
                } else {
                    addToContainer(R.id.main_view_container, requirementsView);
                }
            }
        }

        /**
         * Differs from showPartnerSelection() only in the target state FRAME_PARTNER and its
         * callbacks. Both reuse bonusPanel and viewAction(bonusPanel).
         */
        private void showFramePartnerSelection() {
            MainMenuView.this.setBackgroundWhite();
            MainMenuView.this.hideDraggable();
            if (!containsView(R.id.main_view_container, bonusPanel)) {
                if (canAnimate()) {
                    Queue<AnimationStep> panelQueue;
                    if (displayingType == ScreenState.NOTHING_SELECTED || displayingType == ScreenState.SELECTING_DEPARTURE_ADDRESS || displayingType == ScreenState.SELECTING_ARRIVAL_ADDRESS) {
                        resetScreenContainer();
                        panelQueue = appSettings.buildAlphaQueue(true, null);
                    } else {
                        panelQueue = appSettings.buildEmptyQueue();
                    }
                    Queue<AnimationStep> transitionQueue = appSettings.getTransitionQueue(ScreenState.FRAME_PARTNER, null, () -> hideCrewTypes());
                    animationScene.play(transitionQueue, panelQueue, menuTransitions.viewAction(bonusPanel));
                } else {
                    addToContainer(R.id.main_view_container, bonusPanel);
                }
            }
        }

        /**
         * Opens the partner panel; from the main screen or a picker the header is reset and faded
         * in.
         */
        private void showPartnerSelection() {
            MainMenuView.this.setBackgroundWhite();
            MainMenuView.this.hideDraggable();
            if (!containsView(R.id.main_view_container, bonusPanel)) {
                if (canAnimate()) {
                    Queue<AnimationStep> panelQueue;
                    if (displayingType == ScreenState.NOTHING_SELECTED || displayingType == ScreenState.SELECTING_DEPARTURE_ADDRESS || displayingType == ScreenState.SELECTING_ARRIVAL_ADDRESS) {
                        resetScreenContainer();
                        panelQueue = appSettings.buildAlphaQueue(true, null);
                    } else {
                        panelQueue = appSettings.buildEmptyQueue();
                    }
                    Queue<AnimationStep> transitionQueue = appSettings.getTransitionQueue(ScreenState.PARTNER, () -> hideCrewAndBottom(), () -> showHeaderImage());
                    animationScene.play(transitionQueue, panelQueue, menuTransitions.viewAction(bonusPanel));
                } else {
                    addToContainer(R.id.main_view_container, bonusPanel);
                }
            }
        }

        /**
         * Opens the bonus or code view; stops and extended orders with a separator use different
         * queues, and any other order is left unchanged on the animated path.
         */
        private void showBonusSelection(final ScreenState screenState, final View detailView) {
            setBackgroundWhite();
            showSlideContainer();
            if (!containsView(R.id.main_view_container, bonusView)) {
                if (canAnimate()) {
                    Queue<AnimationStep> transitionQueue;
                    Queue<AnimationStep> panelQueue;
                    if (OrderManager.getInstance().hasOrderStops()) {
                        AnimationUtils.resetTranslation(mainContainer);
                        transitionQueue = appSettings.getTransitionQueue(screenState, () -> resetPaymentPanel(), () -> hideAdditionalGroup());
                        panelQueue = appSettings.buildEmptyQueue();
                    } else if (OrderManager.getInstance().isExtendedOrder() && appSettings.isBottomSeparatorVisible()) {
                        panelQueue = appSettings.buildEmptyQueue();
                        transitionQueue = appSettings.getTransitionQueue(screenState, null, () -> hideBottomIfNeeded());
                    } else {
                        return;
                    }
                    animationScene.play(transitionQueue, panelQueue, menuTransitions.viewAction(detailView));
                } else {
                    addToContainer(R.id.main_view_container, detailView);
                }
            }
        }

        private void showTrackListSelection(final ScreenState screenState, final View detailView) {
            setBackgroundWhite();
            showSlideContainer();
            // The content is set before the containsView check, so an attached additionalView
            // still gets the new detailView.
            additionalView.setView(detailView);
            if (!containsView(R.id.main_view_container, additionalView)) {
                if (canAnimate()) {
                    Queue<AnimationStep> transitionQueue;
                    Queue<AnimationStep> panelQueue;
                    if (OrderManager.getInstance().hasOrderStops()) {
                        AnimationUtils.resetTranslation(mainContainer);
                        transitionQueue = appSettings.getTransitionQueue(screenState, () -> resetRequirementsPanel(), () -> hideAdditionalGroupAgain());
                        panelQueue = appSettings.buildEmptyQueue();
                    } else if (OrderManager.getInstance().isExtendedOrder() && appSettings.isBottomSeparatorVisible()) {
                        panelQueue = appSettings.buildEmptyQueue();
                        transitionQueue = appSettings.getTransitionQueue(screenState, null, () -> hideBottomIfNeeded());
                    } else {
                        return;
                    }
                    animationScene.play(transitionQueue, panelQueue, menuTransitions.favoritesAction());
                } else {
                    addToContainer(R.id.main_view_container, additionalView);
                }
            }
        }

        /**
         * Always runs the transition into crew selection, with the bottom menu collapsed.
         */
        private void showCrewGroupSelection() {
            MainMenuView.this.setBackgroundWhite();
            showSlideContainer();
            if (!containsView(R.id.main_view_container, bottomMenuView2)) {
                resetScreenContainer();
                AnimationUtils.resetTranslation(mainContainer);
                bottomMenuView.setCollapsed(true);
                Queue<AnimationStep> panelQueue = appSettings.buildAlphaQueue(true, null);
                Queue<AnimationStep> transitionQueue = appSettings.getTransitionQueue(ScreenState.SELECTING_CREW, () -> showCrewTypesPanel());
                animationScene.play(transitionQueue, panelQueue, menuTransitions.crewSelectAction());
            }
        }

        // Options screens shown inline with the order stops
        private boolean isPreOrderMode() {
            return OrderManager.getInstance().hasOrderStops() && OrderManager.getInstance().hasOptionsPanel() &&
                    (displayingType == ScreenState.SELECTING_PAYMENT_OPTIONS || displayingType == ScreenState.SELECTING_REQUIREMENTS || displayingType == ScreenState.SELECTING_PRE_ORDER_TIME);
        }

        /**
         * Opens all-address editing; the direct path fades the bottom menu and panel out and lets
         * the drag animator bring the track list in through restoreTrackList.
         */
        private void showEditAllAddress() {
            MainMenuView.this.setBackgroundWhite();
            showSlideContainer();
            hideKeyboard(MainMenuView.this);
            if (!containsView(R.id.main_view_container, trackListView)) {
                if (canAnimate()) {
                    AnimationUtils.resetTranslation(mainContainer);
                    Queue<AnimationStep> transitionQueue = appSettings.getTransitionQueue(ScreenState.EDITING_ALL_ADDRESS, () -> refreshBottomView(), () -> showOrderMenu(), () -> restoreSuggestedBottom());
                    Queue<AnimationStep> panelQueue;
                    if (displayingType == ScreenState.NOTHING_SELECTED) {
                        resetScreenContainer();
                        panelQueue = appSettings.buildAlphaQueue(true, null);
                    } else {
                        panelQueue = appSettings.buildEmptyQueue();
                    }
                    animationScene.play(transitionQueue, panelQueue, menuTransitions.trackListAction());
                } else {
                    if (mainContainer.getVisibility() != View.VISIBLE) {
                        mainContainer.setVisibility(View.VISIBLE);
                    }
                    View panel = additionalContainer.getChildAt(0);
                    if (panel != null) {
                        panel.setAlpha(0.0f);
                    }

                    bottomMenuView.setAlpha(0.0f);
                    dragAnimator.animateWithButtons(bottomMenuView, panel, () -> restoreTrackList());
                    Analytics.getInstance().logEvent("on_addresses_edit_open", new Bundle());
                }
            }
        }

        /**
         * With stops the bottom menu collapses first.
         */
        private void refreshBottomView() {
            if (OrderManager.getInstance().hasOrderStops()) {
                bottomMenuView.setCollapsed(true);
            }
        }

        private void hideMainAndCrewTypes() {
            clearContainer(R.id.main_view_container);
            clearContainer(R.id.crew_types_view_container);
        }

        /**
         * Only with the timer on: the bottom menu state updates and the additional group shows
         * when the separator is visible.
         */
        private void showOrderOptions() {
            if (OrderManager.getInstance().isTimerEnabled()) {
                bottomMenuView.updateState();
                if (appSettings.isBottomSeparatorVisible()) {
                    bottomMenuView.getAdditionalGroup().setVisibility(View.VISIBLE);
                }
            }
        }

        private void resetToOrderView() {
            bottomMenuView.setVisibility(View.VISIBLE);
            bottomMenuView.setCollapsed(false);
            // With an order on, the transition has just grown the tabs row back, and the pass
            // that brings it in has already run: it stays.
            if (!appSettings.isBottomSeparatorVisible()) {
                bottomMenuView.getAdditionalGroup().setVisibility(View.GONE);
            }
            clearContainer(R.id.main_view_container);
            clearContainer(R.id.crew_types_view_container);
        }

        private void hideCrewTypesAndBottom() {
            clearContainer(R.id.crew_types_view_container);
            clearContainer(R.id.bottom_view_container);
        }

        private void hideBottomIfNotTransport() {
            if (!appSettings.hasCrewType()) {
                clearContainer(R.id.bottom_view_container);
            }
        }

        private void hideCrewTypes() {
            clearContainer(R.id.crew_types_view_container);
        }

        private void resetPaymentPanel() {
            bottomMenuView.updateState();
            bottomMenuView.setCollapsed(false);
        }

        private void hideAdditionalGroup() {
            bottomMenuView.getAdditionalGroup().setVisibility(View.GONE);
        }

        private void hideBottomPanel() {
            bottomPanel.setVisibility(View.GONE);
        }

        private void resetRequirementsPanel() {
            bottomMenuView.updateState();
            bottomMenuView.setCollapsed(false);
        }

        private void hideAdditionalGroupAgain() {
            bottomMenuView.getAdditionalGroup().setVisibility(View.GONE);
        }

        private void hideBottomPanelAgain() {
            bottomPanel.setVisibility(View.GONE);
        }

        private void showCrewTypesPanel() {
            crewTypesView.setAlpha(0);
            if (!MainMenuView.this.containsView(R.id.crew_types_view_container, crewTypesView)) {
                MainMenuView.this.addToContainer(R.id.crew_types_view_container, crewTypesView);
            }
            bottomMenuView.setAlpha(0);
            if (!MainMenuView.this.containsView(R.id.bottom_view_container, bottomMenuView)) {
                MainMenuView.this.addToContainer(R.id.bottom_view_container, bottomMenuView);
            }
        }

        /**
         * Does nothing at the bottom anchor. Otherwise, unless the combo view is already shown, a
         * COLLAPSE transition ends in showOrderBottom.
         */
        private void collapseDetails() {
            if (dragAnimator.getAnchorPosition() != BaseDragAnimator.AnchorPosition.BOTTOM_POSITION) {
                setBackgroundWhite();
                showSlideContainer();
                hideKeyboard(MainMenuView.this);
                if (!containsView(R.id.main_view_container, comboAddressesView)) {
                    dragAnimator
                            .setCurrentState(BaseDragAnimator.State.COLLAPSE)
                            .startTransition(this::showOrderBottom);
                }
            }
        }

        private void showOrderMenu() {
            bottomMenuView.setVisibility(VISIBLE);
            bottomMenuView.setSeparatorVisible(true);
            bottomMenuView.getAdditionalGroup().setVisibility(GONE);
            clearContainer(R.id.crew_types_view_container);
            clearContainer(R.id.main_view_container);
        }

        private void restoreSuggestedBottom() {
            if (displayingType == ScreenState.SELECTING_ARRIVAL_FROM_SUGGESTED || displayingType == ScreenState.SELECTING_DEPARTURE_FROM_SUGGESTED) {
                addToContainer(R.id.bottom_view_container, bottomMenuView);
            }
        }

        /**
         * Locks dragging, restores the track list and bottom menu, and clears hasExpandedContent.
         */
        private void restoreTrackList() {
            setMainContainerDraggingState(false);
            addToContainer(R.id.main_view_container, trackListView);
            addToContainer(R.id.bottom_view_container, bottomMenuView);
            hasExpandedContent = false;
        }

        /**
         * The listener hears the additional group hidden and then shown, in that order.
         */
        private void showOrderBottom() {
            addToContainer(R.id.main_view_container, comboAddressesView);
            comboAddressesView.setFocusable(false);
            dragAnimator.setAnchorPosition(BaseDragAnimator.AnchorPosition.BOTTOM_POSITION);
            showSavedAddressSelection();
            if (listener != null) {
                listener.onAdditionalGroupHidden();
                listener.onAdditionalGroupShown();
            }
        }

        private void hideCrewAndBottom() {
            clearContainer(R.id.crew_types_view_container);
            clearContainer(R.id.bottom_view_container);
        }

        private void showHeaderImage() {
            crewTypesContainer.setVisibility(VISIBLE);
            crewTypesContainer.setAlpha(1f);
        }

        /**
         * With the timer on the separator animates in; a missing bottom menu is added invisible
         * and gone.
         */
        private void hideBottomIfNeeded() {
            if (OrderManager.getInstance().isTimerEnabled()) {
                bottomMenuView.showSeparatorAnimated();
            }
            if (!containsView(R.id.bottom_view_container, bottomMenuView)) {
                addToContainer(R.id.bottom_view_container, bottomMenuView);
                bottomMenuView.setAlpha(0f);
                bottomMenuView.setVisibility(GONE);
            }
        }

        /**
         * Empties and hides the side containers, shows the bottom menu without its group and locks
         * dragging through onScrolled.
         */
        private void showCrewTypesMain() {
            clearContainer(R.id.crew_types_view_container);
            AnimationUtils.hide(crewTypesContainer2);
            AnimationUtils.hide(additionalContainer);
            bottomMenuView.setVisibility(VISIBLE);
            bottomMenuView.getAdditionalGroup().setVisibility(GONE);
            onScrolled(false, false);
        }

        private void showPagerIfAllowed() {
            if (!isCrewGroupDetailShown()) {
                setPagerVisibility(VISIBLE);
            }
        }

        private void clearOverlayAndPanels() {
            mainContainer.removeAllViews();
            AnimationUtils.hide(crewTypesContainer2);
            AnimationUtils.hide(additionalContainer);
            showSlideContainer();
        }

        private void showOrderDetailsState() {
            crewTypesView.setVisibility(VISIBLE);
            bottomMenuView.setVisibility(VISIBLE);
            addToContainer(R.id.main_view_container, addressSearchView);
            if (appSettings.isCrewTypeVisible()) {
                addToContainer(R.id.crew_types_view_container, crewTypesView);
            }
            if (!containsView(R.id.bottom_view_container, bottomMenuView)) {
                addToContainer(R.id.bottom_view_container, bottomMenuView);
            }
            onScrolled(true, true);
        }

        private void hideMainImage() {
            crewTypesContainer.setVisibility(GONE);
        }

        private void clearOverlayForCrew() {
            mainContainer.removeAllViews();
            AnimationUtils.hide(crewTypesContainer2);
            AnimationUtils.hide(additionalContainer);
            if (displayingType == ScreenState.SELECTING_CREW_TYPE) {
                showSlideContainer();
            }
            if (appSettings.isBottomSeparatorVisible()) {
                bottomMenuView.getAdditionalGroup().setVisibility(VISIBLE);
            }
        }

        private void showOrderDetailsWithCrew() {
            crewTypesView.setVisibility(VISIBLE);
            bottomMenuView.setVisibility(VISIBLE);
            addToContainer(R.id.main_view_container, addressSearchView);
            if (appSettings.isBottomSeparatorVisible() && bottomMenuView.getAdditionalGroup().getAlpha() < 1f) {
                bottomMenuView.getAdditionalGroup().setAlpha(1f);
            }
            // Guarded by containsView so repeated calls do not add crew types again.
            if (appSettings.isCrewTypeVisible() && !containsView(R.id.crew_types_view_container, crewTypesView)) {
                addToContainer(R.id.crew_types_view_container, crewTypesView);
            }
        }

        private void hideImageLate() {
            crewTypesContainer.setVisibility(GONE);
        }

        private void hideImageAgain() {
            crewTypesContainer.setVisibility(GONE);
        }

        /**
         * Clears the main container, hides the additional one, then shows the draggable container
         * or the separator by state.
         */
        private void resetCrewSelection() {
            mainContainer.removeAllViews();
            AnimationUtils.hide(additionalContainer);
            if (displayingType == ScreenState.SELECTING_CREW_TYPE || displayingType == ScreenState.PARTNER || displayingType == ScreenState.FRAME_PARTNER) {
                showSlideContainer();
            } else if (displayingType == ScreenState.SELECTING_REQUIREMENTS || displayingType == ScreenState.SELECTING_PAYMENT_OPTIONS || displayingType == ScreenState.SELECTING_PRE_ORDER_TIME) {
                bottomMenuView.setSeparatorVisible(true);
            }
        }

        private void showPanelsAfterCrew() {
            if (appSettings.isCrewTypeVisible()) {
                crewTypesView.setVisibility(VISIBLE);
            }
            bottomMenuView.setVisibility(VISIBLE);
            addToContainer(R.id.main_view_container, addressSearchView);
            if (appSettings.isCrewTypeVisible()) {
                addToContainer(R.id.crew_types_view_container, crewTypesView);
            } else {
                clearContainer(R.id.crew_types_view_container);
            }
            if (appSettings.isBottomSeparatorVisible()) {
                bottomMenuView.getAdditionalGroup().setVisibility(VISIBLE);
            }
        }

        private void clearPanelAnimations() {
            AnimationUtils.hide(crewTypesContainer2);
            AnimationUtils.hide(additionalContainer);
        }

        private void hideCrewDetailsForComment() {
            crewTypesView.setVisibility(GONE);
            if (appSettings.isBottomSeparatorVisible()
                    && (displayingType == ScreenState.ADDING_COMMENT
                    || displayingType == ScreenState.ADDING_PHONE
                    || displayingType == ScreenState.CODE_INPUT
                    || displayingType == ScreenState.BONUS_SELECT)) {
                AnimationUtils.show(bottomMenuView.getAdditionalGroup());
                bottomMenuView.getAdditionalGroup().setVisibility(VISIBLE);
            }
        }

        private void showCommentAdditional() {
            if (appSettings.isBottomSeparatorVisible() && (displayingType == ScreenState.ADDING_COMMENT || displayingType == ScreenState.ADDING_PHONE)) {
                bottomMenuView.getAdditionalGroup().setVisibility(VISIBLE);
            }
        }

        /**
         * With several options the payment panel is shown, hidden or moved into the crew types
         * container by state; the draggable container shows in every case.
         */
        private void updateCrewTypesVisibility() {
            if (appSettings.hasMultipleOptions()) {
                if (displayingType == ScreenState.ADDING_COMMENT || displayingType == ScreenState.ADDING_PHONE) {
                    AnimationUtils.show(bottomPanel);
                    bottomPanel.setVisibility(VISIBLE);
                } else if (displayingType == ScreenState.SELECTING_CREW_TYPE) {
                    bottomPanel.setVisibility(INVISIBLE);
                    AnimationUtils.show(bottomContainer);
                } else {
                    bottomPanel.setVisibility(INVISIBLE);
                    addToContainer(R.id.crew_types_view_container, bottomPanel);
                }
            }
            showSlideContainer();
        }

        private void startCrewDetailsAnimation() {
            bottomPanel.setVisibility(VISIBLE);
            AnimationUtils.animateIn(bottomPanel);
        }

        /**
         * The payment panel's entrance is posted so it runs after the current frame's work; with a
         * single option the crew types container is emptied instead.
         */
        private void showCrewDetailsWhenReady() {
            if (appSettings.hasMultipleOptions()) {
                if (displayingType != ScreenState.ADDING_COMMENT && displayingType != ScreenState.ADDING_PHONE) {
                    bottomPanel.post(() -> this.startCrewDetailsAnimation());
                }
                if (displayingType == ScreenState.ADDING_COMMENT || displayingType == ScreenState.ADDING_PHONE) {
                    AnimationUtils.hide(bottomPanel);
                } else if (displayingType == ScreenState.SELECTING_CREW_TYPE) {
                    bottomMenuView.setSeparatorVisible(false);
                    addToContainer(R.id.crew_types_view_container, bottomPanel);
                }
            } else {
                clearContainer(R.id.crew_types_view_container);
            }
        }
    }

    /**
     * Setups for the special transport states and for entrance input in special mode, plus the
     * step callbacks their transitions run.
     */
    private class MenuActionRunner {

        private void clearMainContainer() {
            clearContainer(R.id.main_view_container);
        }

        private void hideAdditionalGroup() {
            bottomMenuView.setAddTechVisible(false);
            bottomMenuView.getAdditionalGroup().setVisibility(GONE);
        }

        private void showAdditionalGroupAnimated() {
            AnimationUtils.show(bottomMenuView.getAdditionalGroup());
            AnimationUtils.hide(additionalContainer);
            bottomMenuView.getAdditionalGroup().setVisibility(VISIBLE);
        }

        private void showAdditionalGroupAndHideMain() {
            clearContainer(R.id.main_view_container);
            bottomMenuView.setAddTechVisible(true);
            bottomMenuView.getAdditionalGroup().setAlpha(1f);
            bottomMenuView.setSeparatorVisible(false);
        }

        private void showMenuDefault() {
            bottomMenuView.setVisibility(VISIBLE);
            bottomMenuView.setSeparatorVisible(true);
            bottomMenuView.getAdditionalGroup().setVisibility(GONE);
            clearContainer(R.id.main_view_container);
            clearContainer(R.id.crew_types_view_container);
        }

        /**
         * No transition: the address view is added directly at the top anchor.
         */
        private void showLowerPanel() {
            setBackgroundWhite();
            showSlideContainer();
            if (!containsView(R.id.main_view_container, addressView)) {
                addToContainer(R.id.main_view_container, addressView);
                dragAnimator.setAnchorPosition(BaseDragAnimator.AnchorPosition.TOP_POSITION);
                dragAnimator.applyTo(mainContainer);
            }
        }

        /**
         * Only the animated path exists: when animation is off or the view is already shown, only
         * the background and draggable container change.
         */
        private void showTransportSelection() {
            setBackgroundWhite();
            showSlideContainer();
            if (!containsView(R.id.main_view_container, orderDetailsView) && canAnimate()) {
                setBackgroundWhite();
                showSlideContainer();
                hideKeyboard(MainMenuView.this);
                Queue<AnimationStep> queue = appSettings.buildEmptyQueue();
                Queue<AnimationStep> queue1 = appSettings.getTransitionQueue(ScreenState.SELECTING_SPECIAL_TRANSPORT_WORK_TIME, () -> this.refreshOrder(), () -> this.clearMainContainer(), () -> this.hideAdditionalGroup());
                animationScene.play(queue1, queue, viewTransitions.bottomPositionAction());
            }
        }

        private void showUnderlyingPanel() {
            setBackgroundWhite();
            showSlideContainer();
            // hideKeyboard runs even when the panel is already shown and nothing else
            // happens.
            hideKeyboard(MainMenuView.this);
            if (!containsView(R.id.main_view_container, addressPanel)) {
                if (canAnimate()) {
                    Queue<AnimationStep> queue = appSettings.buildEmptyQueue();
                    Queue<AnimationStep> queue1 = appSettings.getTransitionQueue(ScreenState.SELECTING_AVAILABLE_SPECIAL_TRANSPORT, () -> this.showAdditionalGroupAnimated(), () -> this.showAdditionalGroupAndHideMain());
                    animationScene.play(queue1, queue, viewTransitions.pagerPositionAction());
                } else {
                    addToContainer(R.id.main_view_container, addressPanel);
                }
            }
        }

        private void showPaymentPanel() {
            setBackgroundWhite();
            showSlideContainer();
            if (!containsView(R.id.main_view_container, preOrderView)) {
                addToContainer(R.id.main_view_container, preOrderView);
                dragAnimator.setAnchorPosition(BaseDragAnimator.AnchorPosition.TOP_POSITION);
                dragAnimator.applyTo(mainContainer);
            }
        }

        private void showEntranceSelection() {
            setBackgroundWhite();
            showSlideContainer();
            hideKeyboard(MainMenuView.this);
            if (!containsView(R.id.main_view_container, requirementsView) && canAnimate()) {
                resetScreenContainer();
                Queue<AnimationStep> queue = appSettings.buildAlphaQueue(true, null);
                Queue<AnimationStep> queue1 = appSettings.getTransitionQueue(ScreenState.ADDING_ENTRANCE, null, () -> this.showMenuDefault());
                animationScene.play(queue1, queue, menuTransitions.requirementsAction());
            }
        }

        private void showCommentPanel() {
            setBackgroundWhite();
            showSlideContainer();
            if (!containsView(R.id.main_view_container, commentView)) {
                addToContainer(R.id.main_view_container, commentView);
                dragAnimator.setAnchorPosition(BaseDragAnimator.AnchorPosition.TOP_POSITION);
                dragAnimator.applyTo(mainContainer);
            }
        }

        /**
         * The special transport view refreshes every time. The header is reset and faded only from
         * the main screen or a picker; the direct path turns animation back on.
         */
        private void showSpecialTransportOptions() {
            setBackgroundWhite();
            showSlideContainer();
            hideKeyboard(MainMenuView.this);
            specialTransportView.refresh();
            if (!containsView(R.id.main_view_container, specialTransportView)) {
                if (canAnimate()) {
                    Queue<AnimationStep> queue;
                    if (displayingType != ScreenState.NOTHING_SELECTED && displayingType != ScreenState.SELECTING_DEPARTURE_ADDRESS && displayingType != ScreenState.SELECTING_ARRIVAL_ADDRESS) {
                        queue = appSettings.buildEmptyQueue();
                    } else {
                        resetScreenContainer();
                        queue = appSettings.buildAlphaQueue(true, null);
                    }
                    Queue<AnimationStep> queue1 = appSettings.getTransitionQueue(ScreenState.SELECTING_SPECIAL_TRANSPORT_OPTIONS, null, () -> this.showCrewDefault());
                    animationScene.play(queue1, queue, viewTransitions.servicePositionAction());
                } else {
                    addToContainer(R.id.main_view_container, specialTransportView);
                    setNeedToUseAnimation(true);
                }
            }
        }

        /**
         * Slides the special transport view in with the separator animated and the draggable
         * container hidden.
         */
        private void showSpecialTransportAdding() {
            setBackgroundWhite();
            showSlideContainer();
            hideKeyboard(MainMenuView.this);
            if (!containsView(R.id.main_view_container, specialTransportView)) {
                if (canAnimate()) {
                    Queue<AnimationStep> queue = appSettings.buildEmptyQueue();
                    Queue<AnimationStep> queue1 = appSettings.getTransitionQueue(ScreenState.ADDING_SPECIAL_TRANSPORT, () -> this.refreshOrderDetails(), () -> this.hideMainAndIntercept(), () -> this.hideAdditionalOnly());
                    animationScene.play(queue1, queue, viewTransitions.mainPositionAction());
                } else {
                    addToContainer(R.id.main_view_container, specialTransportView);
                }
            }
        }

        private void showCrewDefault() {
            bottomMenuView.setVisibility(VISIBLE);
            bottomMenuView.setSeparatorVisible(true);
            bottomMenuView.getAdditionalGroup().setVisibility(GONE);
            clearContainer(R.id.main_view_container);
            clearContainer(R.id.crew_types_view_container);
            AnimationUtils.resetLayout(crewTypesContainer2);
        }

        private void refreshOrderDetails() {
            bottomMenuView.showSeparatorAnimated();
        }

        private void hideMainAndIntercept() {
            clearContainer(R.id.main_view_container);
            hideDraggable();
        }

        private void hideAdditionalOnly() {
            bottomMenuView.setAddTechVisible(false);
            bottomMenuView.getAdditionalGroup().setVisibility(GONE);
        }

        private void refreshOrder() {
            bottomMenuView.showSeparatorAnimated();
        }
    }
}
