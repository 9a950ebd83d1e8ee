package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.core.content.ContextCompat;

import com.google.android.material.tabs.TabLayout;

import analytics.Analytics;

import crewtypes.CrewTypeManager;

import dialogs.PhoneToDialErrorDialog;
import dialogs.WorkTypeNotSelectedErrorDialog;

import java.util.List;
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

import panels.AddressPanelView;
import panels.AddressView;
import panels.BonusPanelView;
import panels.CommentOrderView;
import panels.OrderDetailsView;
import panels.OrderPanelView;
import panels.PreOrderView;

import requirements.RequirementsManager;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.utils.animation_utils.BaseDragAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.MainMenuDragAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.TransitionAnimator;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity4;
import ru.zenrenix.taxophone.view.adapters.ParamsAdapter;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.base.CrewSelectionView;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import ru.zenrenix.taxophone.view.view.base.SwipeDetector;

import ui.AnimationScene;

import addresslist.AddressKind;
import mapdata.MapMode;
import menustate.ScreenState;

import touch.TouchEventData;
import touch.TouchEventFactory;

import app.ui.transitions.MainScreenTransitions;

/**
 * Контейнер, в котором размещаются различные панели главного меню.
 */
public class MainMenuView extends BaseView implements AddressSelectionView.AddressSelectionListener,
        MainMenuView2.MainMenuListener, CrewTypeSelectView.CrewTypeSelectListener, TabPage.TabPageListener,
        RequirementsTabsView.RequirementsTabsListener, OrderPanelView.OrderPanelListener, AddressPanelView.AddressPanelListener,
        PreOrderView.PreOrderListener, CrewSelectionView.CrewSelectionListener, CrewDetailsView.CrewDetailsListener,
        MenuSelectRequirementsListView.RequirementsListListener, MenuSelectPreOrderView.PreOrderListener,
        MainMenuPaymentView.TabClickListener, AdditionalMenuView.AdditionalMenuListener,
        MenuCommentView.MenuCommentListener, MenuTrackListView.TrackListListener,
        PhoneToDialErrorDialog.ErrorDialogListener, PhoneToDialView.PhoneToDialListener,
        AddressView.AddressListener, CardPanel.CardPanelListener, BonusPanelView.BonusPanelListener,
        OrderDetailsView.OrderDetailsListener, BottomMenuView.BottomMenuListener, MenuBonusView.BonusListener,
        ReferralCodeView.ReferralCodeListener, MainMenuCallbacks, MenuPreScreenView.PreScreenListener,
        MenuComboAddressesView.Listener, EntranceInputView.EntranceListener {

    public interface MenuListener {
        void onCloseRequested();

        void animateFromViews(View fromView, View toView, View targetView, View[] views, int offset,
                TransitionAnimator.Callback callback);

        void onMainScreenChanged(boolean isMainScreen);

        void onSearchRequested();

        void onLocationRequested();

        void onMenuClosed();

        void onScreenStateChanged(ScreenState state);

        void onPanelExpanded();

        void onOrderRequested();

        void onPreOrderRequested();

        void onPaymentRequested();

        void onBonusRequested();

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

        void animateToViews(View fromView, View toView, View targetView, View[] views, int fromOffset, int toOffset,
                TransitionAnimator.Callback callback);

        void onMenuAttached(MainMenuView2 menuView);
    }

    /**
     * Задержка перед повторной обработкой
     */
    private static final int RESET_DELAY_MS = 1000;

    private OrderDetailsView orderDetailsView;
    private BonusPanelView bonusPanel;
    private CrewGroupDetailInfoPagerView crewGroupDetailPager;
    private CrewDetailsView crewDetailsView;
    private MainMenuPaymentView bottomPanel;
    private AdditionalMenuView additionalView;
    private MenuCommentView commentView;
    private PhoneToDialView phoneToDialView;
    private MenuTrackListView trackListView;
    private ReferralCodeView menuBonusContainer;
    private MenuBonusView bonusView;

    /**
     * Панель, которая показывается перед тем, как показать все меню
     */
    private MenuPreScreenView preScreenView;
    private TabLayout tabLayout;
    private MenuComboAddressesView comboAddressesView;
    private EntranceInputView requirementsView;
    private SwipeDetector swipeDetector;
    private MainMenuDragAnimator dragAnimator;
    private MainScreenTransitions appSettings;
    private AnimationScene menuAnalytics;
    private ContainerVisibility displayingPresenter;
    private MenuActionRunner animationHelper;
    private MenuTransitions bonusCallbacks;
    private SelectionTransitions addressMenuFactory;
    private ViewTransitions addressListener;
    private boolean hasExpandedContent;
    private MenuListener listener;
    private ScreenState displayingType;
    private ScreenState pendingDisplayingType;
    private ScreenState previousDisplayingType;
    private ViewGroup allMenuContainer;
    private boolean isAnimating;
    private ViewGroup crewTypesContainer;
    private ViewGroup bottomContainer;
    private boolean isDragging;
    private InterceptableFrameLayout mainContainer;

    /**
     * Направление перемещения главной панели
     */
    private SwipeDetector.SwipeDirection dragDirection;
    private ViewGroup crewTypesContainer2;
    private boolean isLocked;
    private ViewGroup additionalContainer;
    private boolean isKeyboardShown;
    private AddressSelectionView addressSearchView;
    private MainMenuView2 bottomMenuView;
    private boolean isMenuExpanded;
    private BottomMenuView bottomMenuView2;
    private CrewTypeSelectView crewTypesView;
    private CardPanel cardPanel;
    private boolean isTouchIntercepted;
    private OrderPanelView orderPanel;
    private float touchStartX;
    private AddressPanelView addressPanel;
    private float touchStartY;
    private PreOrderView preOrderView;
    private boolean isTouchStarted;
    private AddressView addressView;
    private boolean isScrolling;
    private CommentOrderView menuCommentView;

    // Флаги текущего фона главного контейнера
    private boolean isWhiteBackground;
    private boolean isTransparentBackground;

    /**
     * Holds the timer from scheduleDelayedReset and the subscriptions created in
     * initDragAnimatorHelper.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    private final BehaviorSubject<Integer> heightSubject = BehaviorSubject.create();
    /**
     * -1 in headerHeight, currentPosition and lastHeight means no value has been set yet.
     */
    private int headerHeight = -1;
    private int currentPosition = -1;
    private int lastHeight = -1;
    private boolean crewTypeSelectable = true;
    private boolean animationCompleted = true;
    private boolean isMenuEnabled = true;
    private boolean pendingMainReturn = false;
    private boolean dragDownBlocked = false;
    /**
     * After each background setter runs, exactly one of isWhiteBackground, isTransparentBackground
     * and isDetailBackground is true. The flags let repeated calls skip resetting the same
     * background. The start state assumes the detail background.
     */
    private boolean isDetailBackground = true;

    public MainMenuView(Context context) {
        super(context);
        initViews();
    }

    private void attachBottomMenuView() {
        // Runs only when the bottom menu is not already in the container and has no tag. The tag
        // check skips it even when the view is detached.
        if (!containsView(R.id.bottom_view_container, bottomMenuView) && bottomMenuView.getTag() == null) {
            prepareBottomMenuView();
            ViewTreeObserver viewTreeObserver = bottomMenuView.getViewTreeObserver();
            if (viewTreeObserver.isAlive()) {
                viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The listener removes itself first, so the height animation runs once,
                        // after the first layout pass. Left attached, it would fire on every later
                        // layout.
                        bottomMenuView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        // The height is measured here rather than when attaching because the view
                        // has no measured size until it has been laid out.
                        int height = AnimationUtils.measureHeight(bottomMenuView);
                        animateHeight(height, bottomMenuView);
                        // On the pre-screen the menu is only attached long enough to be measured
                        // and animated, then the container is emptied again.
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

    private void showWorkTypeNotSelectedError(final int reasonStringId) {
        // Для показа диалога нужна activity
        if (getContext() instanceof BaseActivity4) {
            BaseActivity4 activity = (BaseActivity4) getContext();

            final WorkTypeNotSelectedErrorDialog dialog = new WorkTypeNotSelectedErrorDialog();
            dialog.setMessageId(reasonStringId);
            dialog.show(activity.getSupportFragmentManager(), "WORK_TYPE_NOT_SELECTED_ERROR_DIALOG_TAG", activity);
        }
    }

    private void dispatchTouchToMainView(final MotionEvent event) {
        // Only the first child of the main container receives the event.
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

    private void initDragAnimatorHelper() {
        final CrewDetailsSubscriptions helper = new CrewDetailsSubscriptions(disposables);
        helper.bindPaymentOptions(crewDetailsView);
        helper.bindRequirements(crewDetailsView);
        helper.bindPreOrder(crewDetailsView);
        helper.bindViews(crewDetailsView, bottomMenuView, crewTypesView, bottomPanel);
    }

    private void showMainScreen() {
        // The state is switched first, so refreshDisplay and the listener callbacks below see
        // NOT_SELECTED.
        setDisplayingType(ScreenState.NOTHING_SELECTED);

        if (!containsView(R.id.bottom_view_container, bottomMenuView)) {
            addToContainer(R.id.bottom_view_container, bottomMenuView);

            AnimationUtils.animateChanges(additionalContainer);
        }

        if (appSettings.isCrewTypesVisible()) {
            if (!containsView(R.id.crew_types_view_container, crewTypesView)) {

                AnimationUtils.animateChanges(crewTypesContainer2);
                addToContainer(R.id.crew_types_view_container, crewTypesView);
            }
        } else {
            clearContainer(R.id.crew_types_view_container);
        }

        // The main container is emptied before the address search view is added, so it ends up as
        // the only main view.
        clearContainer(R.id.main_view_container);
        if (!containsView(R.id.main_view_container, addressSearchView)) {
            addToContainer(R.id.main_view_container, addressSearchView);
        }

        // Restores the pre-screen opacity in case an earlier transition faded it out.
        preScreenView.setAlpha(1.0f);

        if (OrderManager.getInstance().isRoundedMenuEnabled() && OrderManager.getInstance().isMenuButtonsEnabled()) {
            // With the rounded menu and buttons enabled, the main screen hides the bottom menu
            // buttons.
            bottomMenuView.setButtonsVisible(false);
        }

        refreshDisplay();
        if (listener != null) {
            listener.onFinish();
        }

        // onFinish is sent before the heights are reset, and onMainScreenChanged after.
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

    private void scheduleDelayedReset() {
        MainMenuView mainMenuView = this;

        // After RESET_DELAY_MS (1000 ms), animationCompleted goes back to true. Errors from the
        // timer go to ErrorLogger instead of being thrown.
        final Disposable sub = Completable.timer(RESET_DELAY_MS, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> mainMenuView.markAnimationDone(), ErrorLogger.getInstance()::logError);

        // Kept in disposables together with the crew details subscriptions, so all of them can be
        // disposed as one group.
        disposables.add(sub);
    }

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

        // Animation is turned off, and the crew types and bottom menu are removed so the address
        // editor can take the top position.
        setDisplayingType(ScreenState.EDITING_ALL_ADDRESS);
        setNeedToUseAnimation(false);

        AnimationUtils.animateChanges(additionalContainer);
        AnimationUtils.animateChanges(crewTypesContainer2);

        if (containsView(R.id.crew_types_view_container, crewTypesView)) {
            clearContainer(R.id.crew_types_view_container);
        }

        if (containsView(R.id.bottom_view_container, bottomMenuView)) {
            clearContainer(R.id.bottom_view_container);
        }

        dragAnimator.setPosition(BaseDragAnimator.Position.TOP_POSITION);

        comboAddressesView.setFocusable(true);

        refreshDisplay();

        if (listener != null) {
            listener.onFinish();
            listener.onPanelExpanded();
        }
    }

    private void refreshAllViews() {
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
        // The track list is refreshed only while it is on screen.
        if (trackListView != null && trackListView.isShown()) {
            trackListView.refreshDisplay();
        }

        if (comboAddressesView != null) {
            comboAddressesView.refreshDisplay();
            // A refresh also always takes the combo addresses view out of edit mode.
            comboAddressesView.setEditMode(false);
        }
        // The pre-screen is refreshed only while it is the displayed state.
        if (preScreenView != null && displayingType == ScreenState.PRE_SCREEN) {
            preScreenView.refreshDisplay();
        }
    }

    /**
     * Построить описание, в какой display type попадает клик
     */
    private TouchEventData buildTouchTarget(final MotionEvent event) {
        // The factory is chosen by whether an order is active. The views and the event are then
        // attached so the target can be tested against them.
        final TouchEventData touchInfo;
        if (hasActiveOrder()) {
            touchInfo = TouchEventFactory.forActiveOrder(displayingType);
        } else {
            touchInfo = TouchEventFactory.forNewOrder(displayingType);
        }
        touchInfo.preScreenView = preScreenView;
        touchInfo.crewTypesView = crewTypesView;
        touchInfo.bottomMenuView = bottomMenuView;
        touchInfo.motionEvent = event;

        return touchInfo;
    }

    private void returnToMainPosition() {

        dragAnimator.setPosition(BaseDragAnimator.Position.MAIN_POSITION);
        if (comboAddressesView.isAttachedToWindow()) {
            comboAddressesView.setFocusable(true);
        }

        if (listener != null) {
            listener.onFinish();
            listener.onPanelExpanded();
        }
        // Cleared only after the listener has been notified.
        pendingMainReturn = false;
    }

    /**
     * @return доступная высота для содержимого меню
     */
    private int computeAvailableHeight(final boolean prependFrameIfShown) {

        // Uses measured heights, so the result is only meaningful after layout, because measured
        // heights are 0 before the first layout pass.
        OrderManager orderManager = OrderManager.getInstance();

        int tabHeight = (int) getResources().getDimension(R.dimen.header_view_height_small);
        int topMargin = (int) getResources().getDimension(R.dimen.main_screen_default_corner_radius);

        int parentHeight = allMenuContainer.getMeasuredHeight();
        int additionalHeight = additionalContainer.getMeasuredHeight();

        if (orderManager.isRoundedMenuEnabled() && orderManager.isMenuButtonsEnabled()) {
            // With the rounded menu and its buttons enabled, the buttons are not counted as part
            // of the extra container.
            additionalHeight -= bottomMenuView.getButtonsViewHeight();
        }

        // Example: parent 1200, tab 100, corner margin 20 gives 1080. With prependFrameIfShown, an
        // extra container of 300 minus 80 for buttons leaves 220, giving 860, and a rounded corner
        // radius of 16 gives 844.
        int height = parentHeight - tabHeight - topMargin;

        if (prependFrameIfShown) {
            height -= additionalHeight;

            if (orderManager.isRoundedMenuEnabled()) {
                height -= (int) getResources().getDimension(R.dimen.screen_default_corner_radius);
            }
        }
        return height;
    }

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

    private void setTargetPosition(final int targetY) {
        // The target Y is stored as headerHeight and then published through postMenuHeight.
        headerHeight = targetY;

        postMenuHeight();
    }

    private void initViews() {
        Context context =
                getContext();
        LayoutInflater.from(context)
                .inflate(R.layout.layout_main_activity_menu_view, this, true);

        preScreenView = new MenuPreScreenView(context);
        preScreenView.prepare();
        preScreenView.setListener(this);
        // Must come right after the pre-screen is created, because it sets that view's display
        // type.
        updateDisplayType();

        bottomContainer = findViewById(R.id.draggable_container);
        tabLayout = findViewById(R.id.indicator);
        allMenuContainer = findViewById(R.id.all_menu_container);
        mainContainer = findViewById(R.id.main_view_container);
        mainContainer.setInterceptable(true);
        additionalContainer = findViewById(R.id.bottom_view_container);
        crewTypesContainer = findViewById(R.id.top_view_container);
        crewTypesContainer.setVisibility(View.GONE);
        comboAddressesView = new MenuComboAddressesView(context);
        comboAddressesView.setWorkMode(MenuComboAddressesView.WorkMode.USUAL);
        comboAddressesView.setListener(this);
        comboAddressesView.setEditMode(false);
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

        // Creates crewDetailsView, and the next call creates bottomPanel. Both must exist before
        // initDragAnimatorHelper binds them.
        initRequirementsPanel();

        initRequirementsView();

        bottomMenuView = new MainMenuView2(context);
        bottomMenuView.setListener(this);

        bottomMenuView2 = new BottomMenuView(context);
        bottomMenuView2.setListener(this);

        orderPanel = new OrderPanelView(context);
        orderPanel.setListener(this);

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
        trackListView.setDisplayType(MenuTrackListView.TrackListDisplayType.UNCREATED_ORDER);
        trackListView.setListener(this);

        phoneToDialView = new PhoneToDialView(context);
        phoneToDialView.setListener(this);

        menuBonusContainer = new ReferralCodeView(context);
        menuBonusContainer.setListener(this);

        bonusView = new MenuBonusView(context);
        bonusView.setDisplayMode(MenuBonusView.DisplayMode.UNCREATED_ORDER);
        bonusView.setListener(this);

        // dragAnimator is created here, before the touch setup and transition helpers that follow.
        initHelperObjects();
        initDragger();
        initDragAnimatorHelper();

        // ********************* Настройка touch event
        setupPreScreenTouch();
        setupMainTouch();
        postMeasurements();

        // Must run after bottomMenuView, bottomPanel and crewTypesView exist, since
        // MainScreenTransitions is built from them.
        initLayoutListenersAndHelpers();
        initTransitionHelpers();
    }

    private void switchToMapSearch() {
        comboAddressesView.setFocusable(false);
        dragAnimator.setPosition(BaseDragAnimator.Position.BOTTOM_POSITION);

        showSavedAddressSelection();

        crewTypesContainer.setVisibility(View.GONE);

        if (listener != null) {
            listener.onAddressConfirmed2();
            listener.onCrewTypesShown();
        }

        // Parameters are cleared first, so values set for an earlier event are not sent with this
        // one.
        Analytics.getInstance().clearParams();
        Analytics.getInstance().logEvent("on_map_search_tab_select", new Bundle());
    }

    private void updateDisplayType() {
        CrewType currentType = CrewTypeManager.getInstance().getSelectedCrewType();
        // A null selected crew type is treated as not hiding the destination.
        boolean canHideDestination = currentType != null && currentType.hidesDestination();
        // The destination is offered only when it is enabled, no order bundle is active and the
        // crew type does not hide it.
        if (OrderManager.getInstance().isDestinationEnabled() && !SybeRaManager.getInstance().isBundleActive()
                && !canHideDestination) {
            preScreenView.setDisplayType(MenuPreScreenView.DisplayType.CAN_USE_DESTINATION);
        } else {
            preScreenView.setDisplayType(MenuPreScreenView.DisplayType.NOT_USE_DESTINATION);
        }
    }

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
                        // The root container is passed only after the first layout, so its final
                        // height is known. The listener is registered before appSettings is
                        // assigned, which works because the callback fires later.
                        appSettings.setRootContainer(allMenuContainer);
                    }
                });
        appSettings = new MainScreenTransitions(allMenuContainer, bottomMenuView, bottomPanel, crewTypesView);
        menuAnalytics = new AnimationScene();
        displayingPresenter = new ContainerVisibility();
        animationHelper = new MenuActionRunner();
    }

    private void resetToBottomPosition() {
        comboAddressesView.setFocusable(false);
        dragAnimator.setPosition(BaseDragAnimator.Position.BOTTOM_POSITION);
        // The main container is attached to the animator after it moves to the bottom position.
        dragAnimator.attachView(mainContainer);
    }

    private void initTransitionHelpers() {
        bonusCallbacks = new MenuTransitions();
        addressMenuFactory = new SelectionTransitions();
        addressListener = new ViewTransitions();
    }

    /**
     * Вернуть экрану отображение того состояния, что был раньше
     */
    private void restoreDisplayingType() {
        // Needs pendingDisplayingType to be set. It is consumed and cleared, so a second call
        // without a new pending state passes null.
        setDisplayingType(pendingDisplayingType);

        comboAddressesView.setFocusable(false);
        dragAnimator.setPosition(BaseDragAnimator.Position.MAIN_POSITION);
        dragAnimator.attachView(mainContainer);

        pendingDisplayingType = null;

        // Restoring the pre-screen also puts the drag animator back into its pre-screen state.
        if (displayingType == ScreenState.PRE_SCREEN) {
            dragAnimator.setState(BaseDragAnimator.State.PRE_SCREEN);
        }
    }

    private void initRequirementsView() {
        bottomPanel = new MainMenuPaymentView(getContext());
        bottomPanel.setListener(this);
    }

    private void markAnimationDone() throws Exception {
        animationCompleted = true;
    }

    private void initHelperObjects() {
        dragAnimator = new MainMenuDragAnimator(this);
    }

    private void initDragStateListener() {
        if (!isDetailBackground) {
            isDetailBackground = true;
            isTransparentBackground = false;
            isWhiteBackground = false;

            // Switches the main container to the crew group detail drawable, and only when that
            // background is not already set.
            mainContainer.setBackgroundResource(R.drawable.crew_group_detail_info_background);
        }
    }

    private void initRequirementsPanel() {
        crewDetailsView = new CrewDetailsView(getContext());
        updateWorkMode();
        crewDetailsView.setListener(this);

        crewDetailsView.setPaymentOptionsListener(this);

        crewDetailsView.setRequirementsListListener(this);
        crewDetailsView.setRequirementsPreOrderListener(this);
        crewDetailsView.setRequirementsListener(this);

        crewDetailsView.setPreOrderListener(this);

        crewDetailsView.setScrollable(false);

        crewDetailsView.refreshDisplay();
    }

    private void setBackgroundTransparent() {
        if (!isTransparentBackground) {
            isTransparentBackground = true;
            isDetailBackground = false;
            isWhiteBackground = false;

            int backgroundColor = ContextCompat.getColor(getContext(), android.R.color.transparent);
            mainContainer.setBackgroundColor(backgroundColor);
        }
    }

    private void initDragger() {
        swipeDetector = new SwipeDetector(getContext()) {
            @Override
            public void onSwipeDetected(SwipeDetector.SwipeDirection direction) {
                // The detector only records the direction; canDragDown and isDragLocked read it
                // later.
                MainMenuView.this.dragDirection = direction;
            }
        };
    }

    private void setBackgroundWhite() {
        if (!isWhiteBackground) {
            isWhiteBackground = true;
            isDetailBackground = false;
            isTransparentBackground = false;

            int backgroundColor = ContextCompat.getColor(getContext(), R.color.white);
            mainContainer.setBackgroundColor(backgroundColor);
        }
    }

    private void notifyMenuHeightChanged() {
        getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        // One-shot: the height is reported after the next layout, so it reflects
                        // the new size.
                        getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        if (listener != null) {
                            listener.onMenuHeightChanged(getMenuHeight());
                        }
                    }
                });
    }

    private boolean hasDordeZo() {
        final CrewType currentCrewType = CrewTypeManager.getInstance().getSelectedCrewType();
        boolean hasOptions = OrderManager.getInstance().hasOptions();
        boolean hasBonuses = OrderManager.getInstance().hasBonuses();
        List<Requirement> requirements = RequirementsManager.getInstance().getRequirements(currentCrewType);
        // A null requirements list counts as no requirements. Any option or bonus alone is enough.
        return hasOptions || hasBonuses || (requirements != null && !requirements.isEmpty());
    }

    private boolean canDragDown(boolean isActiveOrder) {
        // An active order ignores dragDownBlocked. A drag down also needs a detected DOWN swipe
        // and a height strictly above the minimum. A MATCH_PARENT or WRAP_CONTENT height is
        // negative, so it never passes.
        final int minHeight = dragAnimator.getMinHeight();
        ViewGroup.LayoutParams params = mainContainer.getLayoutParams();
        return (isActiveOrder || !dragDownBlocked)
                && dragDirection == SwipeDetector.SwipeDirection.DOWN
                && params.height > minHeight;
    }

    private boolean isCrewGroupDetailShown() {
        return OrderManager.getInstance().isCrewGroupsEnabled() && CrewTypeManager.getInstance().hasCrewGroups();
    }

    /**
     * Находится ли касание не дальше 30 px от точки начала касания
     */
    private boolean isNearStartPoint(final float eventY, final float eventX) {
        // -1 in either start coordinate means no touch start was recorded, so nothing counts as
        // near.
        if (touchStartX == -1 || touchStartY == -1) {
            return false;
        }
        final float diffX = Math.abs(touchStartX - eventX);
        final float diffY = Math.abs(touchStartY - eventY);
        // The 30 px limit applies to each axis on its own, so the allowed area is a square, not a
        // circle. The parameters come Y first, then X.
        return diffX < 30F && diffY < 30F;
    }

    private boolean isDragLocked() {
        // A null direction means no swipe has been seen yet. Any detected direction, including
        // DOWN or UP, counts as locked.
        return dragDirection != null && dragDirection != SwipeDetector.SwipeDirection.NOT_DETECTED;
    }
}
