/*
 * A controller view for the bottom ordering menu that keeps a current screen state and switches
 * child panels as that state changes. Child panels and dialogs report events through the many
 * listener interfaces it implements. Most handlers call setDisplayingType and then refreshDisplay,
 * so the refresh always sees the new state, and some set the animation flag first. Outward events
 * go to one MainMenuListener, and each call to it is guarded by a null check, so the view works
 * with no listener set. Collapsing and expanding go through MainMenuDragAnimator, and order data
 * comes from the OrderManager and CrewTypeManager singletons.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.tabs.TabLayout;

import io.reactivex.subjects.BehaviorSubject;

import dialogs.PhoneToDialErrorDialog;

import app.sybera.SybeRaManager;

import crewtypes.CrewTypeManager;

import addresslist.AddressKind;
import mapdata.MapMode;
import lj.MenuAction;
import menustate.ScreenState;

import oj.AddressPanel;
import oj.BonusPanel;
import oj.ListPanel;
import menuviews.MenuCommentPanel;
import panels.OrderDetailsView;
import oj.OrderPanel;
import panels.PreOrderView;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationCallbacks;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.utils.animation_utils.BaseDragAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.MainMenuDragAnimator;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import ru.zenrenix.taxophone.view.view.base.SelectionView;
import ru.zenrenix.taxophone.view.view.base.SwipeDetector;

import cities.City;

import app.order.OrderManager;

import auth.AuthProvider;

/**
 * MainMenuView - главное меню заказа такси.
 */
public class MainMenuView extends BaseView implements
        AddressSelectionView.AddressSelectionListener,
        MainMenuView2.MainMenuListener,
        CrewTypeSelectView.CrewTypeSelectListener,
        TabPage.TabPageListener,
        RequirementsTabsView.RequirementsTabsListener,
        OrderPanel.OrderPanelListener,
        AddressPanel.AddressPanelListener,
        PreOrderView.PreOrderViewListener,
        SelectionView.CrewSelectionListener,
        CrewDetailsView.CrewDetailsListener,
        MenuSelectRequirementsListView.RequirementsSelectionListener,
        MenuSelectPreOrderView.PreOrderListener,
        MainMenuPaymentView.TabClickListener,
        MenuSelectPaymentView.PaymentSelectionListener,
        MenuCommentView.CommentListener,
        MenuTrackListView.TrackListListener,
        PhoneToDialErrorDialog.DialogListener,
        PhoneToDialView.PhoneToDialListener,
        ListPanel.ListPanelListener,
        CrewTypeListView.CrewTypeListListener,
        BonusPanel.BonusPanelListener,
        OrderDetailsView.OrderDetailsListener,
        MenuOptionsView.OptionsListener,
        MenuBonusView.BonusListener,
        MenuSectionView.SectionListener,
        MainMenuCallbacks,
        MenuPreScreenView.PreScreenListener,
        MenuComboAddressesView.Listener,
        EntranceInputView.EntranceListener {

    /**
     * Tag under which onPhoneRequested shows the phone error dialog in the activity's support
     * fragment manager.
     */
    private static final String PHONE_TO_DIAL_ERROR_DIALOG_TAG = "PHONE_TO_DIAL_ERROR_DIALOG_TAG";

    // ScreenState - текущее состояние экрана
    private ScreenState displayingType;
    /**
     * Set to the current state just before collapseToBottomAnimated starts its collapse, so the
     * state in effect before collapsing is kept.
     */
    private ScreenState pendingDisplayingType;
    /**
     * Updated by setDisplayingType on every change, so it always holds the state just before the
     * latest one. The special transport branch reads it to choose whether to animate.
     */
    private ScreenState previousDisplayingType;

    // Контейнеры для различных уровней View
    private ViewGroup crewTypesContainer2;
    private ViewGroup additionalContainer;
    private ViewGroup bottomContainer;
    private ViewGroup allMenuContainer;
    private ViewGroup crewTypesContainer;

    // Основные View компоненты
    private MenuPreScreenView preScreenView;
    private AddressSelectionView addressSearchView;
    private MainMenuPaymentView bottomPanel;
    private MenuCommentView commentView;
    private PhoneToDialView phoneToDialView;
    private MenuComboAddressesView comboAddressesView;
    private MainMenuView2 bottomMenuView;
    private MainMenuListener listener;
    private CrewTypeSelectView crewTypesView;
    private CrewDetailsView crewDetailsView;
    private TabLayout tabLayout;
    private PreOrderView preOrderView;
    private BonusPanel bonusPanel;
    private CrewTypeListView cardPanel;
    private AddressPanel addressPanel;
    private OrderPanel orderPanel;
    private OrderDetailsView orderDetailsView;
    private MenuOptionsView optionsView;
    private MenuCommentPanel commentPanel;
    private InterceptableFrameLayout mainContainer;
    private SwipeDetector.Direction swipeDirection;

    /**
     * A BehaviorSubject replays its latest value to each new subscriber, so late subscribers from
     * getHeightMeasureSubject get the last known height at once.
     */
    private final BehaviorSubject<Integer> heightSubject = BehaviorSubject.create();

    // Аниматор для Drag-and-drop с состояниями
    private MainMenuDragAnimator dragAnimator;

    private boolean initialPending;
    /**
     * Starts true and is overwritten only through setEnabledState.
     */
    private boolean crewTypeSelectable = true;
    private boolean hasExpandedContent;
    private boolean isMenuVisible = true;
    /**
     * When true, onCrewTypesClosed goes back to SELECTING_CREW_TYPE instead of staying in the
     * reset state.
     */
    private boolean returnToCrewTypeSelection;
    /**
     * Set to true in onMenuDismiss.
     */
    private boolean isLocked;
    private boolean isTransitionPending;
    private boolean isKeyboardShown = false;
    private boolean isRestoring;
    /**
     * Set by setAddressShown.
     */
    private boolean isAddressShown;
    private boolean isLayoutReady;

    /**
     * Колбэки для MainMenuView - события взаимодействия.
     */
    public interface MainMenuListener {
        /**
         * This view calls these methods only after checking that the listener is non-null.
         */
        void onDepartureSuggested();
        void onBackPressed2();
        /**
         * Both animation methods take a source, a destination, one more view, an array of views,
         * an int flag and a completion callback. Only animateTransition also takes a duration.
         */
        void animateTransition(View source, View destination, View otherView,
                               View[] views, int flag, int duration, AnimationCallbacks.AnimationCallback callback);
        void onArrivalSuggested();
        void animateFromViews(View source, View destination, View otherView,
                              View[] views, int flag, AnimationCallbacks.AnimationCallback callback);
        /**
         * Fired from setDisplayingType after both state fields have been updated, so the receiver
         * sees the new state.
         */
        void onDisplayingTypeChanged(ScreenState displayingType);
        void onBackRequested();
        void onCrewTypeUpdated();
        void onCommentAdded();
        void onKeyboardHidden();
        void onMenuHeightChanged(int menuHeight);
        void onDataLoaded();
        void onPanelExpanded();
        void onCancelled();
        void onDismiss();
        void onReset();
        void onMenuAttached(MainMenuView2 menu);
        void onCancel();
        void onCrewTypesShown();
        void onAdditionalGroupHidden();
        void onAdditionalGroupShown();
        void onMenuDetached(MainMenuView2 menu);
        void onPaymentSelected(MapMode mode);
        void onMenuOpened();
        void onDetailsBack();
        void onAddressChosen();
        void onBackToMain();
        void onMenuClosed();
        void onCrewTypesClosed();
        void onMainScreenChanged(boolean expanded);
        void onPaymentOptionsRequested();
        void onStop();
        void onClearRequested();
        void onAddressTextChanged(AddressKind addressKind, String address);
    }

    /**
     * Обработка события изменения типа экрана.
     *
     * @param menuAction MenuAction - тип действия
     */
    @Override
    public void onDisplayingTypeChanged(MenuAction menuAction) {
        // Animation is enabled up front, and some branches override it before their
        // refreshDisplay. An action with no case leaves only this flag changed.
        setNeedToUseAnimation(true);

        switch (menuAction) {
            case NOTHING_SELECTED:
                // Delegates to onBackPressed, which resets the state, refreshes and notifies
                // onBackToMain.
                onBackPressed();
                break;
            case SELECTING_REQUIREMENTS:
                // This branch resets crewDetailsView without a null check, and after the refresh
                // it selects tab 0 of bottomPanel. Payment uses tab 1 and pre-order time uses tab
                // 2.
                attachView(this);
                setDisplayingType(ScreenState.SELECTING_REQUIREMENTS);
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
                // previousDisplayingType already holds the state from before this call, because
                // setDisplayingType has just shifted it. Coming back from work type, work time or
                // comment does not animate. Coming from any other state, for example
                // NOTHING_SELECTED, does animate.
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
            case SELECTING_WORK_TYPE:
                setDisplayingType(ScreenState.SELECTING_SPECIAL_TRANSPORT_WORK_TYPE);
                setNeedToUseAnimation(false);
                refreshDisplay();
                break;
            case SELECTING_WORK_ATTRS:
                setDisplayingType(ScreenState.SELECTING_SPECIAL_TRANSPORT_ATTRS);
                setNeedToUseAnimation(false);
                refreshDisplay();
                break;
            case SELECTING_WORK_TIME:
                setDisplayingType(ScreenState.SELECTING_SPECIAL_TRANSPORT_WORK_TIME);
                setNeedToUseAnimation(true);
                refreshDisplay();
                break;
            case SELECTING_PAYMENT_OPTIONS:
                setDisplayingType(ScreenState.SELECTING_PAYMENT_OPTIONS);
                refreshDisplay();
                bottomPanel.setSelectedTab(1);
                // The payment-open event is sent only after the state change, the refresh and the
                // tab switch.
                sendPaymentOptionsOpen();
                break;
            case SELECTING_PRE_ORDER_TIME:
                setDisplayingType(ScreenState.SELECTING_PRE_ORDER_TIME);
                // The pager page is chosen by priority. An extended order selects preOrderPage.
                // Otherwise an enabled timer selects requirementsPage. Otherwise page index 1 is
                // selected. prepareSelection runs first whenever the details view exists.
                if (crewDetailsView != null) {
                    crewDetailsView.prepareSelection();
                }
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
                // The net result for these two actions is ADDING_PHONE, with
                // previousDisplayingType left at SELECTING_PAYMENT_OPTIONS and refreshDisplay run
                // twice.
                setDisplayingType(ScreenState.SELECTING_PAYMENT_OPTIONS);
                refreshDisplay();
                // без break: далее выполняется переход к ADDING_PHONE
            case ADDING_PHONE:
                setDisplayingType(ScreenState.ADDING_PHONE);
                refreshDisplay();
                break;
        }
    }

    @Override
    public void setEnabledState(boolean isEnabled) {
        crewTypeSelectable = isEnabled;
    }

    @Override
    public void onBackPressed2() {
        if (listener != null) {
            listener.onBackPressed2();
        }
    }

    @Override
    public void onEntranceFocusRequested() {
        // The guard stops a repeated focus request from setting the same state again and
        // re-running the animated refresh.
        if (displayingType != ScreenState.ADDING_ENTRANCE) {
            setDisplayingType(ScreenState.ADDING_ENTRANCE);
            setNeedToUseAnimation(true);
            refreshDisplay();
        }
    }

    @Override
    public void onPaymentTypeClicked() {
        // Acts only for an extended order that has a details view, and works as a toggle. The
        // first click moves the pager to paymentPage and enters SELECTING_PAYMENT_OPTIONS. A click
        // while already there returns to NOTHING_SELECTED. Only the closing branch calls
        // refreshDisplay.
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
        pendingDisplayingType = displayingType;
        // Any running animation is cancelled before the new transition starts, so two transitions
        // never drive the menu at the same time. resetToBottomPosition is passed as the transition
        // callback.
        dragAnimator.cancelAnimations();
        final MainMenuView self = this;
        dragAnimator.setCurrentState(BaseDragAnimator.State.COLLAPSE)
                .startTransition(self::resetToBottomPosition);
    }

    @Override
    public void onBackPressed() {
        // The state is reset before the refresh so the main layout is drawn. The listener hears
        // about it only after that.
        resetDisplayingType();
        refreshDisplay();
        if (listener != null) {
            listener.onBackToMain();
        }
    }

    @Override
    public void onCrewGroupChanged() {
        if (listener != null) {
            listener.onCrewTypeUpdated();
        }
        // Only a super-group crew type is pushed to bonusPanel, and the departure address is
        // refreshed only in that case.
        if (bonusPanel != null) {
            ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType crewType =
                    CrewTypeManager.getInstance().getSelectedCrewType();
            if (crewType != null && crewType.isSuperGroup()) {
                bonusPanel.setCrewType(crewType);
                if (addressSearchView != null) {
                    addressSearchView.refreshDepartureAddress();
                }
            }
        }
    }

    /**
     * Раскрыть с анимацией.
     */
    public void expandAnimated() {
        // Mirrors collapseToBottomAnimated for the EXPANDED state, with restoreDisplayingType as
        // the callback. pendingDisplayingType is left untouched here.
        dragAnimator.cancelAnimations();
        final MainMenuView self = this;
        dragAnimator.setCurrentState(BaseDragAnimator.State.EXPANDED)
                .startTransition(self::restoreDisplayingType);
    }

    @Override
    public void onCommentSaved() {
        saveCommentAndProceed();
    }

    /**
     * Получить текущую высоту дочерних View.
     * @return высота
     */
    public int getChildViewsHeight() {
        // Sums the last measured heights of four views, and a null view adds 0. For example, 120 +
        // 80 + 0 + 200 gives 400. The result may be stale before a measure pass.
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
        // Returns the crew type view's original height rather than its current measured height, or
        // 0 when the view is absent.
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

    public int getMenuHeight() {
        // Same four views as getChildViewsHeight, but each height comes from
        // AnimationUtils.getViewHeight instead of getMeasuredHeight.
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
     * Returns the same object as getTabsAndButtonView, typed only as View.
     */
    public View getMenuTabsAndButtonView() {
        return bottomMenuView;
    }

    public MainMenuView2 getTabsAndButtonView() {
        return bottomMenuView;
    }

    @Override
    public void onBackRequested() {
        if (listener != null) {
            listener.onBackRequested();
        }
    }

    @Override
    public void onReturnToTrack() {
        // comboAddressesView is used without a null check, so it must already exist when this
        // callback arrives.
        hasExpandedContent = true;
        comboAddressesView.setReturnToTrack(true);
    }

    @Override
    public void onDismiss() {
        if (listener != null) {
            listener.onDismiss();
        }
    }

    @Override
    public void refreshFooter() {
        bottomMenuView.refreshFooterStatus();
    }

    @Override
    public void onAddressSelected() {
        // The state changes first. The combo addresses view switches to ARRIVAL after the refresh,
        // and the listener is told last.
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

    @Override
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

    @Override
    public void onRequirementsChanged() {
        // Refreshes the details view and the bottom panel only for an extended order.
        if (OrderManager.getInstance().isExtendedOrder()) {
            if (crewDetailsView != null) {
                crewDetailsView.refreshState();
            }
            if (bottomPanel != null) {
                bottomPanel.refreshDisplay();
            }
        }
    }

    @Override
    public void onDetached() {
        // The details view is refreshed and moved to paymentPage whatever the order type.
        // Requirements and the bottom panel are updated only for an extended order, and the
        // listener's onStop comes last.
        if (crewDetailsView != null) {
            crewDetailsView.refreshState();
            crewDetailsView.refreshDisplay();
            crewDetailsView.setSelectedPage(crewDetailsView.getPagerAdapter().paymentPage);
        }
        if (OrderManager.getInstance().isExtendedOrder()) {
            updateRequirementsView();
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
    public void onCityChanged(City city) {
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

    @Override
    public void onPhoneRequested() {
        // There are three outcomes. An empty number clears the draft route. An invalid number
        // shows the error dialog and returns, so the state does not change. A valid number is
        // stored as the draft route. The empty and valid cases both go on to
        // SELECTING_REQUIREMENTS.
        String phone = phoneToDialView.getPhoneNumber();
        if (TextUtils.isEmpty(phone)) {
            OrderManager.getInstance().setDraftRoute(null);
        } else if (!AuthProvider.getInstance().isPhoneValid(phone)) {
            // The dialog can only be shown from an AppCompatActivity context. With any other
            // context the method still returns without changing state.
            if (getContext() instanceof AppCompatActivity) {
                AppCompatActivity activity = (AppCompatActivity) getContext();
                PhoneToDialErrorDialog dialog = new PhoneToDialErrorDialog();
                // A non-cancelable DialogFragment cannot be dismissed with back or an outside
                // touch, so the user must answer through the dialog, which reports to this view as
                // its DialogListener.
                dialog.setCancelable(false);
                dialog.setDialogListener(this);
                dialog.show(activity.getSupportFragmentManager(), PHONE_TO_DIAL_ERROR_DIALOG_TAG);
            }
            return;
        } else {
            OrderManager.getInstance().setDraftRoute(phone);
        }
        onDisplayingTypeChanged(MenuAction.SELECTING_REQUIREMENTS);
    }

    @Override
    public void disablePager() {
        crewDetailsView.setScrollable(false);
    }

    @Override
    public void noOp() {
    }

    @Override
    public boolean isPagerReady() {
        // A position of -1 means ready. Any other position shows the work type error for that
        // position and returns false. For example, position 2 shows the error for 2 and returns
        // false.
        int position = orderPanel.getSelectedPosition();
        if (position != -1) {
            showWorkTypeNotSelectedError(position);
        }
        return position == -1;
    }

    @Override
    public void onCommentUpdated() {
        commentView.refreshDisplay();
    }

    @Override
    public void onHeightChanged(int height) {
        // The animator's main-screen and expanded heights are updated on every call. The animation
        // and the new target position are applied only when a listener is set.
        dragAnimator.setMainScreenHeight(getTargetMainScreenHeight());
        dragAnimator.setExpandedHeight(getMenuExpandedHeight());
        if (listener != null) {
            if (displayingType == ScreenState.PRE_SCREEN) {
                animateHeight(height, mainContainer);
            }
            final MainMenuView self = this;
            // The target position is posted to the view's message queue, so it is applied after
            // the current UI pass rather than inside it.
            preScreenView.post(() -> self.setTargetPosition(height));
        }
    }

    @Override
    public void onAddressTextChanged(AddressKind addressKind, String address) {
        if (listener != null) {
            listener.onAddressTextChanged(addressKind, address);
        }
    }

    @Override
    public void onReset() {
        // The state reset and the animated refresh come before the order draft is cleared with a
        // null argument. Then the listener is sent back to the main screen.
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

    @Override
    public void onSelectionUpdated() {
        // The requirements panel and view are rebuilt first, then the tabs and button view is
        // refreshed with animation, the address section height is adjusted and the listener is
        // told that the crew type changed.
        initRequirementsPanel();
        initRequirementsView();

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

        // While the SybeRaManager instance is active, the order panel is refreshed and every state
        // except departure or arrival address selection is reset.
        if (sybeRaManager.isActive()) {
            orderPanel.refresh();
            ScreenState state = displayingType;
            if (state != ScreenState.SELECTING_DEPARTURE_ADDRESS
                    && state != ScreenState.SELECTING_ARRIVAL_ADDRESS) {
                onReset();
            }
        }
        // The same reset applies when the selected crew type belongs to a group or is a super
        // group. Together with the check above, onReset can run twice in one call.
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

        // && binds tighter than ||, so this holds when the type is non-null and neither a super
        // group nor a group member, or when it is non-null and a favorite.
        if (cardPanel != null && (crewType != null && !crewType.isSuperGroup()
                && !crewType.isGroupMember() || crewType != null && crewType.isFavorite())) {
            // crewType is replaced by its resolved super group, so the later bonus-panel check
            // works on the resolved value, not the originally selected type.
            crewType = crewTypeManager.resolveSuperGroup(crewType);
            cardPanel.setSuperGroup(crewType);
            // Crew type selection opens only for an extended order, while SybeRaManager is
            // inactive, and when the resolved group has at least one crew type.
            if (orderManager.isExtendedOrder() && !sybeRaManager.isActive()
                    && crewType != null && !crewTypeManager.getGroupCrewTypes(crewType).isEmpty()) {
                onDisplayingTypeChanged(MenuAction.SELECTING_CREW_TYPE);
            }
        }

        // The options view is made non-selectable before it is refreshed, so the refresh draws it
        // in that mode.
        if (optionsView != null) {
            optionsView.setSelectable(false);
            optionsView.refresh();
        }

        // The else branch covers a missing bonus panel, a null crew type and any type that is not
        // a super group.
        if (bonusPanel != null && crewType != null && crewType.isSuperGroup()) {
            bonusPanel.setCrewType(crewType);
            if (addressSearchView != null) {
                addressSearchView.refreshDepartureAddress();
            }
        } else {
            if (addressSearchView != null) {
                addressSearchView.refreshDepartureAddress();
            }
            setNeedToUseAnimation(true);
            // Child 0 of bottomContainer must exist. It is shown outside special transport states
            // and otherwise made INVISIBLE, which keeps its layout space.
            bottomContainer.getChildAt(0).setVisibility(
                    isNotSpecialTransportState() ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Очистить детали экипажа.
     */
    public void clearCrewDetails() {
        // Does nothing when the details view has not been created.
        if (crewDetailsView != null) {
            crewDetailsView.clearSelection();
        }
    }

    @Override
    public void onStateReset() {
        if (listener != null) {
            listener.onReset();
        }
    }

    @Override
    public void onEditAllAddress() {
        // The tabs and button state is updated inside setDisplayingType, so no separate call is
        // needed here.
        setDisplayingType(ScreenState.EDITING_ALL_ADDRESS);
        refreshDisplay();
    }

    @Override
    public void onMapSearchRequested() {
        // Collapses for map search without cancelling running animations and without saving
        // pendingDisplayingType, unlike collapseToBottomAnimated. switchToMapSearch is the
        // callback.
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
        // The old state is saved before it is overwritten. The saved-address kind changes only for
        // the departure and arrival address states, and every other state leaves it as it was.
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
            // The click listener is rebuilt from the new state on each change, so a click on the
            // crew types container always acts on the current state.
            crewTypesContainer.setOnClickListener(createClickListener(displayingType));
        }
        if (listener != null) {
            // The listener is notified last, after the address type, the tabs and the click
            // listener already match the new state.
            listener.onDisplayingTypeChanged(targetScreenState);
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
        // While dragging, the main container is put into its interceptable mode.
        mainContainer.setInterceptable(isDragging);
    }

    public void setNeedToMeasureView(boolean needToMeasure) {
        // Stores the flag only, and no method shown here reads it.
        initialPending = needToMeasure;
    }

    @Override
    public void setPagerState(boolean isDragging) {
        // crewDetailsView is used without a null check, so it must exist before pager dragging is
        // reported.
        crewDetailsView.setScrollable(isDragging);
    }

    public void setPagerVisibility(int visibility) {
        // Does nothing until tabLayout exists.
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

    @Override
    public void onOrderSwapped() {
        // setDisplayingType already updates the tabs. The explicit call after the animation flag
        // sets the same state again before the refresh.
        setDisplayingType(ScreenState.EDITING_ALL_ADDRESS);
        setNeedToUseAnimation(true);
        setTabsAndButtonDisplayingType(ScreenState.EDITING_ALL_ADDRESS);
        refreshDisplay();
    }

    @Override
    public void onMenuAttached() {
        if (listener != null) {
            listener.onMenuAttached(bottomMenuView);
        }
    }

    public void selectNothing() {
        onDisplayingTypeChanged(MenuAction.NOTHING_SELECTED);
    }

    @Override
    public void onMenuDismiss() {
        // Locks the menu and whitens the background. The combo addresses view goes back to
        // DEPARTURE only when the animator rests at the bottom or main anchor, or at none.
        isLocked = true;
        setBackgroundWhite();
        if (dragAnimator.getAnchorPosition() == BaseDragAnimator.AnchorPosition.BOTTOM_POSITION
                || dragAnimator.getAnchorPosition() == BaseDragAnimator.AnchorPosition.MAIN_POSITION
                || dragAnimator.getAnchorPosition() == BaseDragAnimator.AnchorPosition.NONE) {
            comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.DEPARTURE);
        }
    }

    @Override
    public void onBackPressedFromMenu() {
        // Takes the same path as a hardware back press.
        onBackPressed();
    }

    public void setAddressShown() {
        isAddressShown = true;
    }

    @Override
    public void onClosed() {
        // Both bottom views are redrawn before the listener hears that the menu closed.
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
        // addressPanel is used without a null check.
        addressPanel.refresh();
    }

    @Override
    public void onDepartureSelected() {
        // Mirrors onAddressSelected for the departure side: state first, then the combo view
        // switches to DEPARTURE, and the listener is told last.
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

    @Override
    public void onCrewTypesClosed() {
        // The reset always runs first. When returnToCrewTypeSelection is set, crew type selection
        // then overrides it before the single refresh.
        resetDisplayingType();
        if (returnToCrewTypeSelection) {
            setDisplayingType(ScreenState.SELECTING_CREW_TYPE);
        }
        refreshDisplay();
        if (listener != null) {
            listener.onBackToMain();
        }
    }

    @Override
    public void onPaymentOptionsRequested() {
        // Goes through the menu action path so that tab 1 is selected and the payment-open event
        // is sent.
        onDisplayingTypeChanged(MenuAction.SELECTING_PAYMENT_OPTIONS);
    }

    @Override
    public void onCommentDismissed() {
        // Does nothing when the comment panel is absent.
        if (commentPanel != null) {
            commentPanel.dismiss();
        }
    }

}
