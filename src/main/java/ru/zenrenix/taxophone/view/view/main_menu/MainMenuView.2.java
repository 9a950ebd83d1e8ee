/*
 * Hosts the main order menu panel, turning raw touches on its drag handle and main container into
 * either menu drags, through the drag animator, or content scrolling and clicks in the hosted
 * view. Both touch handlers also feed every gesture to the swipe detector and share the
 * per-gesture fields dragDirection, dragLocked, detailOpened, isMainContainerDragging and the down
 * coordinates, which are cleared when a gesture ends. Header, tab and bottom-menu heights are
 * measured in posted callbacks, cached with -1 meaning not yet measured, and combined by
 * postMenuHeight into heightSubject once the parts it needs are known. The current ScreenState
 * decides which confirm handler a click runs, which address mode the search view shows, and
 * whether touch handling is skipped for special transport screens.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import analytics.Analytics;

import crewtypes.CrewTypeManager;

import dialogs.PhoneToDialErrorDialog;

import io.reactivex.subjects.BehaviorSubject;

import java.util.List;

import enums.AddressDisplayingType;
import addresslist.AddressKind;
import menu.DisplayingType;
import menu_types.PaymentType;
import menustate.ScreenState;

import app.sybera.SybeRaManager;

import app.order.OrderManager;

import panels.AvailableSpecialTransportView;
import panels.PartnerView;
import panels.SpecialTransportAttrsView;
import panels.SpecialTransportOptionsView;
import panels.SpecialTransportWorkTimeView;
import panels.SpecialTransportWorkTypeView;

import requirements.RequirementsManager;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CurrentOrder;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationCallbacks;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.utils.animation_utils.BaseDragAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.MainMenuDragAnimator;
import ru.zenrenix.taxophone.view.view.base.BasePanelView;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import ru.zenrenix.taxophone.view.view.base.SwipeDetector;

import screen.ScreenUtils;

import settings.MenuSettings;

public class MainMenuView extends BaseView implements AddressSelectionView.AddressSelectionListener,
        MenuBottomView.Listener, CrewTypeSelectView.CrewTypeSelectListener, TabPage.TabListener,
        RequirementsTabsView.RequirementsTabsListener, SpecialTransportOptionsView.Listener,
        SpecialTransportAttrsView.Listener, SpecialTransportWorkTypeView.Listener, BasePanelView.Listener,
        OrderOptionsPagerView.Listener, MenuSelectRequirementsListView.RequirementsListener,
        MenuSelectPreOrderView.PreOrderListener, CrewTypesView.Listener, MenuNotesView.NotesListener,
        MenuCommentView.CommentListener, MenuTrackListView.TrackListListener, PhoneToDialErrorDialog.ErrorListener,
        PhoneToDialView.PhoneListener, AvailableSpecialTransportView.Listener, CrewGroupCardView.Listener,
        PartnerView.Listener, SpecialTransportWorkTimeView.Listener, CrewSelectPanelView.CrewSelectListener,
        MenuBonusView.BonusListener, ReferralCodeView.ReferralCodeListener, MainMenuCallbacks,
        MenuPreScreenView.PreScreenListener, MenuComboAddressesView.Listener, EntranceInputView.EntranceListener {

    /**
     * Callbacks the menu raises toward its host; in the code here every call is preceded by a null
     * check on listener, so the host is optional.
     */
    public interface MainMenuListener {
        void onMainMenuClosed();

        void animateFromViews(View fromView, View anchorView, View clickableView, View[] viewsToAnimate, int durationFactor, AnimationCallbacks.AnimationCallback animationCallback);

        void onMainScreenChanged(boolean changed);

        void onCrewTypesShown();

        void onEntranceRequested();

        void onCommentAdded();

        void onDisplayingTypeChanged(ScreenState displayingType);

        void onArrivalSuggested();

        void onAddressChosen();

        void onBackToMain();

        void onDataLoaded();

        void onDismiss();

        void onMenuHeightChanged(int height);

        void onDetached();

        void onMenuDragStarted();

        void onCancelled();

        void onAdditionalGroupHidden();

        void onPaymentSelected(PaymentType paymentType);

        void onBackRequested();

        void onMenuOpened();

        void onArrivalSelectionShown();

        void onAdditionalGroupShown();

        void onMenuAttached(MenuBottomView bottomMenuView);

        void onFinish();

        void onClearRequested();

        void onMenuClosed();

        void onAddressTextChanged(AddressKind addressKind, String text);

        void onCancel();

        void onPanelExpanded();

        void onKeyboardHidden();

        void onNavigateBack();

        void onMenuResumed();

        void animateTransition(View fromView, View anchorView, View clickableView, View[] viewsToAnimate, int durationFactor, int duration, AnimationCallbacks.AnimationCallback animationCallback);

        void onMenuDetached(MenuBottomView bottomMenuView);
    }

    private SpecialTransportWorkTimeView workTimeView;
    private PartnerView partnerView;
    private CrewGroupDetailInfoPagerView crewGroupDetailPager;
    private OrderOptionsPagerView optionsPagerView;
    private CrewTypesView crewTypesView;
    private MenuNotesView additionalView;
    private MenuCommentView commentView;
    private MenuTrackListView trackListView;
    private MenuPreScreenView preScreenView;
    private MenuComboAddressesView comboAddressesView;
    private SwipeDetector touchDetector;
    private MainMenuDragAnimator dragAnimator;
    private MenuSettings appSettings;
    private MainMenuListener listener;
    private ScreenState displayingType;
    private ViewGroup menuContainer;
    private ViewGroup dragHandle;
    private InterceptableFrameLayout mainContainer;
    /**
     * Only UP and DOWN count as an active drag; the main touch handler resets it to NOT_DETECTED
     * when a gesture ends.
     */
    private SwipeDetector.SwipeDirection dragDirection;
    private ViewGroup additionalContainer;
    /**
     * Makes showCrewGroupDetail run at most once per gesture, even though every qualifying move
     * event re-checks the dragged view; cleared on up or cancel.
     */
    private boolean detailOpened;
    private AddressSelectionView addressSearchView;
    private MenuBottomView bottomMenuView;
    /**
     * Makes onMenuDragStarted fire only on the first move of a pre-screen gesture; cleared on up
     * or cancel.
     */
    private boolean isDraggingDown;
    private CrewSelectPanelView crewSelectPanel;
    private CrewTypeSelectView crewTypeSelectView;
    private CrewGroupCardView cardPanel;
    /**
     * Once set, the closing up or cancel event is also delivered to the main view, so the content
     * sees a complete gesture.
     */
    private boolean isMainContainerDragging;
    /**
     * Raw screen coordinates of the gesture start; set to -1 when the gesture ends.
     */
    private float downX;
    private float downY;
    /**
     * Once the content has claimed a gesture for scrolling, later moves of that same gesture stay
     * with the main view even if the menu could now be dragged.
     */
    private boolean dragLocked;
    /**
     * A BehaviorSubject replays the last emitted menu height to each new subscriber.
     */
    private final BehaviorSubject<Integer> heightSubject = BehaviorSubject.create();
    /**
     * -1 marks a height not yet measured; postMenuHeight emits nothing while a height it needs is
     * still -1.
     */
    private int headerHeight = -1;
    private int bottomMenuHeight = -1;
    private int crewTypeSelectHeight = -1;
    /**
     * Starts true so the first closeAddressesEdit call takes effect and logs its event; later
     * calls do nothing until this is set true again.
     */
    private boolean addressesEditing = true;
    private boolean dragEnabled = true;
    /**
     * When the content can scroll in the swipe direction, the menu does not expand or collapse and
     * the gesture goes to the content instead.
     */
    private boolean contentScrollableUp = false;
    private boolean contentScrollableDown = false;

    /**
     * Maps a screen state to the handler that confirms that screen's panel. It returns null for a
     * null state, for SELECTING_ARRIVAL_ADDRESS and for any state not listed. Building the
     * listener for the departure, arrival and edit-all-address states also calls
     * closeAddressesEdit, so just asking for the listener ends address editing.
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
                case SELECTING_SPECIAL_TRANSPORT_OPTIONS -> this::onOptionsClick;
                case SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT -> this::onCommentEditClick;
                case ADDING_SPECIAL_TRANSPORT -> this::onAddingSpecialTransport;
                case SELECTING_SPECIAL_TRANSPORT_ATTRS -> this::onAttrsClick;
                case SELECTING_DEPARTURE_FROM_SUGGESTED -> this::onSuggestedAddressClick;
                case SELECTING_ARRIVAL_FROM_SUGGESTED -> this::onSuggestedAddressClick;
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
                // With grouped crew types and no group chosen yet, the click confirms the group
                // card; otherwise it confirms the selection in the detail pager.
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

    private boolean isTrackListMode() {
        CurrentOrder currentOrder = OrderManager.getInstance().getCurrentOrder();
        // Without a current order, route mode is treated as off, so getViewToShow falls back to
        // the combo addresses view.
        if (currentOrder == null) {
            return false;
        }
        return currentOrder.isRouteMode();
    }

    /**
     * Touch listener for the drag handle; it always returns true, so the handle consumes every
     * event, including those ignored in special transport states. Down, move and up are forwarded
     * to the drag animator unless the gesture is a downward swipe on the pre-screen, so the
     * pre-screen panel cannot be dragged down.
     */
    private boolean handlePreScreenTouch(View view, MotionEvent event) {
        if (isNotSpecialTransportState() && event != null) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    dragEnabled = true;
                    if (dragDirection != SwipeDetector.SwipeDirection.DOWN || displayingType != ScreenState.PRE_SCREEN) {
                        dragAnimator.handleTouch(buildTouchTarget(event), this);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Only the first move of a gesture notifies the host, because isDraggingDown
                    // stays true until up or cancel.
                    if (listener != null && !isDraggingDown) {
                        isDraggingDown = true;
                        listener.onMenuDragStarted();
                    }

                    if (dragEnabled) {
                        // Moves reach the animator only while the menu can still grow upward or
                        // shrink downward; past that limit the panel stops following the finger.
                        if ((dragDirection != SwipeDetector.SwipeDirection.DOWN || displayingType != ScreenState.PRE_SCREEN)
                                && (canExpandMenu(true) || canDragDown(true))) {
                            dragAnimator.handleTouch(buildTouchTarget(event), this);
                        }
                    }
                    break;
                case MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP:
                    dragEnabled = true;
                    isDraggingDown = false;
                    // The drag is finished before the up event is forwarded, so the animator
                    // settles the container before it sees the final touch.
                    dragAnimator.finishDrag(mainContainer);
                    if (dragDirection != SwipeDetector.SwipeDirection.DOWN || displayingType != ScreenState.PRE_SCREEN) {
                        dragAnimator.handleTouch(buildTouchTarget(event), this);
                    }
                    break;
                default:
                    break;
            }
            touchDetector.onTouchEvent(event);
        }
        return true;
    }

    /**
     * True only for an upward swipe while the container is shorter than the height
     * computeAvailableHeight gives for the current view. For the main container, where isTopPanel
     * is false, a content view that can still scroll up blocks expansion, so the list scrolls
     * before the menu grows.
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
     * Null and NOT_DETECTED both mean that no drag direction has been recognised yet.
     */
    private boolean isDragActive() {
        return dragDirection != null && (dragDirection == SwipeDetector.SwipeDirection.DOWN || dragDirection == SwipeDetector.SwipeDirection.UP);
    }

    /**
     * Leaves the container visible but with alpha 0, so it takes part in layout while nothing of
     * it is seen.
     */
    private void resetScreenContainer() {
        menuContainer.setVisibility(View.GONE);
        menuContainer.setAlpha(0f);
        menuContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Touch listener for the main container; it returns false and delivers events itself to the
     * draggable panel and the main view. On down both targets receive the event. Moves are ignored
     * until isDragDetected holds, go to the main view while no direction is known, then go to the
     * animator if the menu can move, or to the content if it can scroll that way. A move that
     * neither can handle is delivered to neither. In special transport states every event goes
     * straight to the main view.
     */
    private boolean handleMainTouch(View view, MotionEvent event) {
        if (isNotSpecialTransportState() && event != null) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN -> {
                    downY = event.getRawY();
                    downX = event.getRawX();
                    dispatchTouchToDraggable(event);
                    dispatchTouchToMainView(event);
                }
                case MotionEvent.ACTION_MOVE -> {
                    if (!isDragDetected()) {
                        break;
                    }
                    if (!isDragActive()) {
                        dispatchTouchToMainView(event);
                        isMainContainerDragging = true;
                        break;
                    }
                    if (canExpandMenu(false) || canDragDown(false)) {
                        // Dragging the crew group detail pager opens the detail view on the first
                        // qualifying move of the gesture.
                        if (!detailOpened && dragAnimator.getDraggedView() instanceof CrewGroupDetailInfoPagerView) {
                            detailOpened = true;
                            showCrewGroupDetail();
                        }
                        if (!dragLocked)
                            dispatchTouchToDraggable(event);
                        else
                            dispatchTouchToMainView(event);
                        break;
                    }
                    // The content itself can scroll in the swipe direction, so the gesture goes to it
                    if (dragDirection == SwipeDetector.SwipeDirection.UP && contentScrollableUp) {
                        dragLocked = true;
                        dispatchTouchToMainView(event);
                        isMainContainerDragging = true;
                    } else if (dragDirection == SwipeDetector.SwipeDirection.DOWN && contentScrollableDown) {
                        dragLocked = true;
                        dispatchTouchToMainView(event);
                        isMainContainerDragging = true;
                    }
                }
                case MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                    dispatchTouchToDraggable(event);
                    // The up event reaches the content only if the content was receiving the drag,
                    // or if isNearStartPoint holds for the lift position, so a tap that did not
                    // turn into a drag can still reach the content.
                    if (isMainContainerDragging || isNearStartPoint(event.getRawY(), event.getRawX()))
                        dispatchTouchToMainView(event);
                    // Clears all per-gesture state so the next down starts fresh.
                    dragDirection = SwipeDetector.SwipeDirection.NOT_DETECTED;
                    detailOpened = false;
                    isMainContainerDragging = false;
                    downY = -1;
                    downX = -1;
                    dragLocked = false;
                }
                default -> {
                }
            }
            touchDetector.onTouchEvent(event);
        } else if (event != null) {
            dispatchTouchToMainView(event);
        }
        return false;
    }

    /**
     * measure(0, 0) passes UNSPECIFIED specs, so the view reports its natural height regardless of
     * its current layout size.
     */
    private void measureTabsHeight() {
        crewTypeSelectView.measure(0, 0);
        crewTypeSelectHeight = crewTypeSelectView.getMeasuredHeight();
        postMenuHeight();
    }

    /**
     * After clearing, postMenuHeight stays silent until all three posted measurements have
     * completed again.
     */
    private void resetLayoutHeights() {
        headerHeight = -1;
        bottomMenuHeight = -1;
        crewTypeSelectHeight = -1;
        postMeasurements();
    }

    /**
     * The card panel takes precedence whenever it is shown; otherwise the detail pager is the crew
     * group detail view.
     */
    private BaseView getCrewGroupDetailView() {
        if (isCrewGroupCardShown()) {
            return cardPanel;
        }
        return crewGroupDetailPager;
    }

    private int getMainContainerHeight() {
        // Base content height is 60 dp, or 120 dp for a tall main container, converted to pixels.
        int unit = OrderManager.getInstance().isTallMainContainer() ? 120 : 60;
        return ScreenUtils.dpToPx(unit);
    }

    /**
     * Space below the status bar and the small header. Example: a 2000 px screen with an 80 px
     * status bar and a 150 px header gives 1770 px.
     */
    private int getMenuExpandedHeight() {
        int status = ScreenUtils.getStatusBarHeight();
        int header = (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.header_view_height_small);
        return ScreenUtils.getScreenHeight() - status - header;
    }

    /**
     * With grouped crew types, the plain payment page is used when requirements are selected or
     * payment is fixed or locked, and the extended payment page otherwise; without grouping it is
     * always the plain payment page.
     */
    private int getPaymentPagerIndex() {
        if (OrderManager.getInstance().isGroupedCrewTypes()) {
            return (RequirementsManager.getInstance().hasSelectedRequirements() || OrderManager.getInstance().isPaymentFixed() || OrderManager.getInstance().isPaymentLocked())
                    ? optionsPagerView.getPagerAdapter().paymentIndex
                    : optionsPagerView.getPagerAdapter().extendedPaymentIndex;
        } else
            return optionsPagerView.getPagerAdapter().paymentIndex;
    }

    private Bundle getRequirementsEventBundle() {
        CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();
        List<Requirement> requirements = RequirementsManager.getInstance().getRequirements(crewType, true, true);
        Bundle params = new Bundle();
        // The analytics value is the text "true" or "false", not a boolean, and is "false" for a
        // null list as well as an empty one.
        params.putString("requirements_selected", (requirements != null && !requirements.isEmpty()) ? "true" : "false");
        return params;
    }

    /**
     * Example: a 180 px base, a shown 100 px crew type tab bar and a 200 px bottom menu give 480
     * px; without the tab bar it would be 380 px.
     */
    private int getTargetMainScreenHeight() {
        int contentHeight = getMainContainerHeight();
        if (appSettings.isCrewTypeSelectShown()) {
            contentHeight += AnimationUtils.getViewHeight(crewTypeSelectView);
        }
        return contentHeight + AnimationUtils.getViewHeight(bottomMenuView);
    }

    /**
     * Route mode shows the multi-stop track list; otherwise the combined addresses view is shown.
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
     * The comment is stored on the order before switching screens, so the next screen already sees
     * it.
     */
    private void saveCommentAndProceed() {
        OrderManager.getInstance().setComment(commentView.getOrderComment());
        showScreen(SybeRaManager.getInstance().isSpecialTransportMode() ? DisplayingType.SELECTING_SPECIAL_TRANSPORT_REQUEST : DisplayingType.SELECTING_REQUIREMENTS);
    }

    private void measureMiddleHeight() {
        bottomMenuView.measure(0, 0);
        // Unlike the header and tab measurements, the height is taken from
        // AnimationUtils.getViewHeight after measuring, not from getMeasuredHeight.
        bottomMenuHeight = AnimationUtils.getViewHeight(bottomMenuView);
        postMenuHeight();
    }

    private void resetDisplayingType() {
        setDisplayingType(ScreenState.NOTHING_SELECTED);
    }

    private void setArrivalSearchEnabled(boolean enabled) {
        addressSearchView.setSearchEnabled(enabled);
    }

    /**
     * Runs its reset and analytics only on the transition out of editing.
     */
    private void closeAddressesEdit() {
        if (addressesEditing) {
            addressesEditing = false;
            scheduleDelayedReset();
            Analytics.getInstance().logEvent("on_addresses_edit_close", new Bundle());
        }
    }

    private void showPreScreenArrival() {
        // The container is cleared and the combo view reset only when it is not already shown, so
        // an arrival search in progress keeps its addresses.
        if (!isInContainer(R.id.main_view_container, comboAddressesView)) {
            clearContainer(R.id.main_view_container);
            comboAddressesView.resetAddresses();
            comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.ARRIVAL);
            putInContainer(R.id.main_view_container, comboAddressesView);
        }

        menuContainer.setVisibility(View.VISIBLE);
        preScreenView.setAlpha(1f);
        setDisplayingType(ScreenState.SELECTING_ARRIVAL_FROM_SUGGESTED);
        setTabsAndButtonDisplayingType(ScreenState.NOTHING_SELECTED);
        // Moves the panel to its top anchor so the arrival search opens fully expanded.
        dragAnimator.moveTo(BaseDragAnimator.AnchorPosition.TOP_POSITION);
        Analytics.getInstance().logEvent("on_pre_screen_where_click", new Bundle());
        Analytics.getInstance().logArrivalSearchOpened();
        comboAddressesView.setFocusable(true);
        if (listener != null) {
            listener.onArrivalSelectionShown();
        }
        // Marks that the next change should be animated.
        setNeedToUseAnimation(true);
    }

    /**
     * Pre-screen needs only the header; other states need header and bottom menu, plus the tab bar
     * when the settings include crew type select. Example: header 300, bottom 200, tabs 100 and
     * corner radius 24 emit 624. If a needed part is still -1, nothing is emitted and subscribers
     * keep the previous value.
     */
    private void postMenuHeight() {
        int cornerRadius = (int) getResources().getDimension(R.dimen.main_screen_default_corner_radius);

        if (displayingType == ScreenState.PRE_SCREEN) {
            if (headerHeight != -1) {
                heightSubject.onNext(headerHeight + cornerRadius);
            }
        } else {
            if (headerHeight != -1 && bottomMenuHeight != -1) {
                if (!appSettings.hasCrewTypeSelect() || crewTypeSelectHeight != -1) {
                    heightSubject.onNext(headerHeight + bottomMenuHeight
                            + (appSettings.hasCrewTypeSelect() ? crewTypeSelectHeight : 0) + cornerRadius);
                }
            }
        }
    }

    /**
     * The view is added only when the container is empty or shows a different first child, so
     * showing the same view again does nothing.
     */
    private void showInMainContainer(View view) {
        if (view != null) {
            if (mainContainer.getChildCount() == 0) {
                putInContainer(R.id.main_view_container, view);
            } else if (mainContainer.getChildAt(0) != view) {
                putInContainer(R.id.main_view_container, view);
            }
        }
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
     * Keeps the combined height steady by taking the crew types height from the main container
     * when that view is added and giving it back when it is removed. The saved original height is
     * used unless it is 0, then the current height. Example: container 800 px, crew types 200 px,
     * becomes 600 px. When visibility already matches shouldBeShown, nothing changes.
     */
    private void updateCrewTypesHeight() {
        ViewGroup.LayoutParams params;
        int crewTypesHeight;

        if (crewTypesView.shouldBeShown() && !isInContainer(R.id.crew_types_view_container, crewTypesView)) {
            putInContainer(R.id.crew_types_view_container, crewTypesView);
            int viewOriginalHeight = crewTypesView.getViewOriginalHeight();
            crewTypesHeight = viewOriginalHeight == 0 ? AnimationUtils.getViewHeight(crewTypesView) : viewOriginalHeight;
            params = mainContainer.getLayoutParams();
            params.height -= crewTypesHeight;
        } else if (!crewTypesView.shouldBeShown() && isInContainer(R.id.crew_types_view_container, crewTypesView)) {
            int viewOriginalHeight = crewTypesView.getViewOriginalHeight();
            crewTypesHeight = viewOriginalHeight == 0 ? AnimationUtils.getViewHeight(crewTypesView) : viewOriginalHeight;
            clearContainer(R.id.crew_types_view_container);
            params = mainContainer.getLayoutParams();
            params.height += crewTypesHeight;
        } else {
            return;
        }
        mainContainer.setLayoutParams(params);
        mainContainer.requestLayout();
    }

    private void onCrewGroupDetailClick(View view) {
        if (crewGroupDetailPager != null) {
            crewGroupDetailPager.confirmSelection();
        }
    }

    private void sendRequirementsOpenEvent() {
        // The requirements tab takes precedence; the pre-order event is logged only when that tab
        // is not selected and the order is a pre-order.
        if (isRequirementsTabSelected()) {
            Analytics.getInstance().logEvent("on_requirements_open", getRequirementsEventBundle());
        } else if (OrderManager.getInstance().isPreOrder()) {
            Analytics.getInstance().logEvent("on_pre_order_open", new Bundle());
        }
    }

    private void setupPreScreenTouch() {
        dragHandle.setOnTouchListener(this::handlePreScreenTouch);
    }

    private void onWorkTimeClick(View view) {
        if (workTimeView != null) {
            workTimeView.confirmWorkTime();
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

    private void showBottomMenuPanel() {
        // The height animation runs only while the view carries no tag.
        if (bottomMenuView.getTag() == null) {
            animateHeight(AnimationUtils.getViewHeight(bottomMenuView), bottomMenuView);
        }
    }

    /**
     * Each measurement is posted to its own view, so it runs after pending layout; each one calls
     * postMenuHeight, and the height is emitted once the needed parts are all known.
     */
    private void postMeasurements() {
        crewTypeSelectView.post(this::measureTabsHeight);
        addressSearchView.post(this::measureHeaderHeight);
        bottomMenuView.post(this::measureMiddleHeight);
    }

    private void onTrackListDone(View view) {
        if (trackListView != null) {
            trackListView.applyAddresses();
            Analytics.getInstance().logAddressesEdited();
        }
    }

    private void showSavedAddressSelection() {
        // Only departure or arrival changes the state; any other address kind, including null,
        // leaves the displaying type unchanged.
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
     * False for the six special transport states, where both touch handlers skip drag handling.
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

    private void showTabsPanel() {
        if (crewTypeSelectView.getTag() == null) {
            animateHeight(AnimationUtils.getViewHeight(crewTypeSelectView), crewTypeSelectView);
        }
    }

    private void onPartnerClick(View view) {
        if (partnerView != null) {
            partnerView.confirmPartner();
        }
    }

    /**
     * Default requirements are applied only when the current list is null or empty and defaults
     * exist, so a non-empty selection is never overwritten.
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
        if (crewSelectPanel != null) {
            crewSelectPanel.confirmCrew();
        }
    }

    private void resetSelection() {
        setDisplayingType(ScreenState.NOTHING_SELECTED);
        setTabsAndButtonDisplayingType(ScreenState.NOTHING_SELECTED);
    }

    /**
     * Sets the height at once, without animation, and requests a new layout pass.
     */
    private void setMainContainerTargetHeight(boolean isTrackList) {
        int targetHeight = computeAvailableHeight(isTrackList);
        ViewGroup.LayoutParams params = mainContainer.getLayoutParams();
        params.height = targetHeight;
        mainContainer.setLayoutParams(params);
        mainContainer.requestLayout();
    }

    /**
     * NOTHING_SELECTED is treated as departure selection; any state other than the departure or
     * arrival ones, and null, leaves the search view's mode unchanged.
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

}
