/*
 * Main menu of the ordering screen. It implements the listener interfaces of its child panels and
 * turns their events into changes of a ScreenState held in displayingType. Back presses first step
 * out of endpoint address selection, then go to each child panel in a fixed order until one
 * consumes it. The completion handlers onMenuClosed and onMenuRefresh act only while isAnimating
 * is set; they restore alpha, heights and container attachment, re-anchor the drag animator, and
 * notify the presenter and MainMenuListener. The branches taken depend on shared singletons:
 * OrderManager, OrderStateManager, CrewTypeManager, PaymentManager and RequirementsManager.
 */
package ru.zenrenix.taxophone.view.view.main_menu;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.tabs.TabLayout;

import search.AddressService;

import analytics.Analytics;

import crewtypes.CrewTypeManager;

import dialogs.PhoneToDialErrorDialog;

import groups.GroupManager;

import model.AddressPoint;
import model.OrderTemplate;

import app.order.OrderManager;

import panels.AddressPanelView;
import panels.AddressView;
import panels.BonusPanelView;
import panels.CommentPanelView;
import panels.OrderDetailsView;
import panels.OrderPanelView;
import panels.PreOrderView;

import app.payments.PaymentManager;

import io.reactivex.disposables.CompositeDisposable;

import presenter.MainMenuPresenter;

import requirements.RequirementsManager;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.ActiveOrder;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationCallbacks;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.utils.animation_utils.BaseDragAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.MainMenuDragAnimator;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.base.CrewSelectionView;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import ru.zenrenix.taxophone.view.view.base.SwipeDetector;

import state.OrderStateManager;

import addresslist.AddressKind;
import types.DisplayType;
import types.MenuOption;
import menustate.ScreenState;

import ui.MenuAnalytics;

/**
 * Listens to every child panel and dialog of the menu, so their callbacks all come back here and
 * are routed through displayingType and the drag animator.
 */
public class MainMenuView extends BaseView implements
        AddressSelectionView.AddressSelectionListener,
        BottomMenuView.BottomMenuListener,
        CrewTypesView.CrewTypeSelectListener,
        TabPage.TabPageListener,
        RequirementsTabsView.RequirementsTabsListener,
        OrderPanelView.OrderPanelListener,
        AddressPanelView.AddressPanelListener,
        PreOrderView.PreOrderPanelListener,
        CrewSelectionView.CrewSelectionListener,
        CrewDetailsView.CrewDetailsListener,
        MenuSelectRequirementsListView.RequirementsListener,
        MenuSelectPreOrderView.PreOrderListener,
        OptionsTabsView.TabClickListener,
        AdditionalGroupView.AdditionalGroupListener,
        MenuCommentView.CommentListener,
        MenuTrackListView.TrackListListener,
        PhoneToDialErrorDialog.ErrorDialogListener,
        PhoneToDialView.PhoneListener,
        AddressView.AddressViewListener,
        CrewTypeListView.CrewTypeListListener,
        BonusPanelView.BonusPanelListener,
        OrderDetailsView.OrderDetailsListener,
        ReferralCodeView.ReferralCodeListener,
        MenuBonusView.BonusListener,
        CodeInputView.CodeInputListener,
        MainMenuCallbacks,
        MenuPreScreenView.PreScreenListener,
        MenuComboAddressesView.Listener,
        EntranceInputView.EntranceListener {

    private OrderDetailsView orderDetailsView;
    private BonusPanelView bonusPanel;
    private CrewGroupDetailInfoPagerView crewGroupDetailPager;
    private CrewDetailsView crewDetailsView;
    private OptionsTabsView optionsTabsView;
    private AdditionalGroupView additionalView;
    private MenuCommentView commentView;
    private PhoneToDialView phoneToDialView;
    private MenuTrackListView trackListView;
    private CodeInputView codeInputView;
    private MenuBonusView bonusView;
    private TabLayout tabLayout;
    private MenuComboAddressesView comboAddressesView;
    private EntranceInputView entranceInputView;
    /**
     * Holds the menu's drag position (TOP, MAIN, BOTTOM) and state.
     * setCurrentState(...).runAfter(...) chains the next step of a transition onto a state change.
     */
    private MainMenuDragAnimator dragAnimator;
    private MainMenuPresenter presenter;
    private MenuAnalytics menuAnalytics;
    private ViewTransitions viewTransitions;
    private MenuActionRunner actionRunner;
    private MainMenuListener listener;
    // Типы отображаемых панелей
    private ScreenState displayingType;
    /**
     * Read only by onMenuRefresh, to decide whether the additional group and the bottom separator
     * are shown again after returning to the main screen.
     */
    private ScreenState previousDisplayingType;
    /**
     * Picks the branch of updateContainersState: expand to edit all addresses, or fall back to the
     * main screen.
     */
    private boolean hasExpandedContent;
    private ViewGroup expandedContainer;
    private ViewGroup bottomContainer;
    private boolean isMainContainerDragging;
    private InterceptableFrameLayout mainContainer;
    private SwipeDetector.SwipeDirection dragDirection;
    private ViewGroup crewTypesContainer;
    /**
     * Guards both animation-completion handlers. onMenuRefresh clears it. onMenuClosed clears it
     * only in its NOTHING_SELECTED / PRE_SCREEN branch.
     */
    private boolean isAnimating;
    private ViewGroup additionalContainer;
    private AddressSelectionView addressSearchView;
    private BottomMenuView bottomMenuView;
    private boolean frameAttached;
    private ReferralCodeView referralCodeView;
    private CrewTypesView crewTypesView;
    private CrewTypeListView cardPanel;
    private boolean bottomViewVisible;
    private OrderPanelView orderPanel;
    private AddressPanelView addressPanel;
    private float downY;
    private PreOrderView preOrderView;
    private AddressView addressView;
    private CommentPanelView menuCommentView;
    /**
     * Emptied by releaseResources. CompositeDisposable.clear disposes the held subscriptions and
     * leaves the container usable for new ones.
     */
    private final CompositeDisposable addressSelectionHolder = new CompositeDisposable();
    /**
     * Starts true and is set to false at the end of onMenuClosed and onMenuRefresh, whether or not
     * an animation was running.
     */
    private boolean isPreScreenShownFlag = true;
    /**
     * Last value reported by onScrolled. Together with addressPendingFlag it decides whether the
     * main container may be dragged. Both flags are reset to false after the menu returns from an
     * animation.
     */
    private boolean bottomSeparatorFlag = false;
    private boolean addressPendingFlag = false;

    /**
     * Callbacks to the screen hosting the menu. Every call in this class first checks that
     * listener is not null, so a missing host only skips the notification.
     */
    public interface MainMenuListener {
        void onCrewTypesShown();

        void animateFromViews(View fromView, View toView, View containerView, View[] animatedViews, int height,
                AnimationCallbacks.AnimationCallback callback);

        void onMainScreenChanged(boolean show);

        void onAddressChosen();

        void onArrivalSuggested();

        void onEntranceRequested();

        void onDisplayingTypeChanged(ScreenState displayingType);

        void onMainMenuClosed();

        void onAddressConfirmed();

        void onKeyboardHidden();

        void onPanelExpanded();

        void onAdditionalGroupHidden();

        void onMenuHeightChanged(int height);

        void onAdditionalGroupShown();

        void onDismiss();

        void onDetached();

        void onMenuOpened();

        void onMenuOptionSelected(MenuOption option);

        void onBackRequested();

        void onClearRequested();

        void onFinish();

        void onCancelled();

        void onBottomMenuAttached(BottomMenuView menuView);

        void onCancelRequested();

        void onDataLoaded();

        void onMenuResumed();

        void onAddressTextChanged(AddressKind addressKind, String text);

        void onBackPressedInPanel();

        void onAddressSelectionClosed();

        void onBackToMain();

        void onBackPressedInList();

        void onMenuHidden();

        void animateTransition(View fromView, View toView, View containerView, View[] animatedViews, int startHeight,
                int endHeight, AnimationCallbacks.AnimationCallback callback);

        void onBottomMenuDetached(BottomMenuView menuView);
    }

    /**
     * Returns true when the press was consumed. Endpoint address selection is handled first: it
     * steps back to the matching FROM_SUGGESTED state and rebuilds the containers. For example,
     * with no expanded content, SELECTING_ARRIVAL_ADDRESS becomes
     * SELECTING_ARRIVAL_FROM_SUGGESTED, and updateContainersState then overrides that with
     * NOTHING_SELECTED. After that, each panel is asked in turn and the first one that returns
     * true ends the chain, so the order of these checks sets which panel closes first.
     */
    public boolean handleBackPress() {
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
        // Each panel's onBackPressed is only reached when every earlier panel declined, so a later
        // panel never sees a press that an earlier one consumed.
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
        // Closing the track list is the one case here that also sends an analytics event.
        if (trackListView != null && trackListView.onBackPressed()) {
            Analytics.getInstance().sendTrackListClosedEvent();
            return true;
        }
        if (bonusPanel != null && bonusPanel.onBackPressed()) {
            return true;
        }
        // commentView.onBackPressed runs whenever the view exists. Its true result consumes the
        // press only while an active order is being edited; otherwise the press continues to the
        // address, referral, code and bonus panels.
        if (commentView != null && commentView.onBackPressed()
                && OrderStateManager.getInstance().hasActiveOrder()
                && OrderManager.getInstance().isEditingOrder()) {
            return true;
        }
        if (addressView != null && addressView.onBackPressed()) {
            return true;
        }
        if (referralCodeView != null && referralCodeView.onBackPressed()) {
            return true;
        }
        if (codeInputView != null && codeInputView.onBackPressed()) {
            return true;
        }
        if (bonusView != null && bonusView.onBackPressed()) {
            return true;
        }
        // Applying combo address changes counts as consuming the press, and turns animation back
        // on for the refresh that follows.
        if (comboAddressesView != null && comboAddressesView.applyAddressChanges()) {
            setNeedToUseAnimation(true);
            return true;
        }
        if (entranceInputView != null && entranceInputView.onBackPressed()) {
            return true;
        }
        return false;
    }

    /**
     * Completes the closing animation, branching on the state the menu was in. NOTHING_SELECTED or
     * PRE_SCREEN does a full reset toward the top anchor. SELECTING_CREW_TYPE reveals the crew
     * group detail. Any other state only fades back views that were left partly transparent.
     * Nothing happens unless isAnimating is set.
     */
    @Override
    public void onMenuClosed() {
        if (isAnimating) {
            View currentView = getViewToShow();

            if (displayingType == ScreenState.NOTHING_SELECTED || displayingType == ScreenState.PRE_SCREEN) {
                isAnimating = false;
                AnimationUtils.cancelAnimation(crewTypesContainer);
                AnimationUtils.cancelAnimation(additionalContainer);

                // At the top position the current child is already in place, so it is only faded
                // back in. At any other position the view is put into the main container again.
                if (dragAnimator.getPosition() != BaseDragAnimator.DragPosition.TOP_POSITION) {
                    showInMainContainer(currentView);
                } else {
                    View topView = mainContainer.getChildAt(0);
                    if (topView != null) {
                        topView.animate().alpha(1.0f).setDuration(150).start();
                    }
                }
                // The target height depends on whether the view being shown is the track list.
                setMainContainerTargetHeight(currentView instanceof MenuTrackListView);
                clearContainer(R.id.crew_types_view_container);
                bottomMenuView.getAdditionalGroup().setVisibility(View.GONE);
                // The combo address view leaves the bottom container empty and the tabs in
                // NOTHING_SELECTED. Any other view keeps the bottom menu collapsed under
                // EDITING_ALL_ADDRESS, with dragging turned off.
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
                expandedContainer.animate().alpha(1.0f).setDuration(150).start();
                if (listener != null) {
                    listener.onFinish();
                }
                updateMenuState();
                // After this branch the drag animator rests at the top anchor, and the presenter
                // sees the state left in displayingType.
                dragAnimator.setAnchorPosition(BaseDragAnimator.DragPosition.TOP_POSITION);
                presenter.onDisplayingTypeChanged(displayingType);

                setNeedToUseAnimation(true);
                bottomSeparatorFlag = false;
                addressPendingFlag = false;
            } else if (displayingType == ScreenState.SELECTING_CREW_TYPE) {
                showCrewGroupDetail();
                // The background turns transparent 500 ms later, through a Handler bound to the
                // calling thread's looper, after the crew group detail and bottom menu have faded
                // in over 150 ms.
                new Handler().postDelayed(this::setBackgroundTransparent, 500);

                crewGroupDetailPager.animate()
                        .alpha(1f).setDuration(150).start();
                bottomMenuView.animate().alpha(1f).setDuration(150).start();
            } else {
                // Only views whose alpha is still below 1 are faded back. The crew type child is
                // included only in SELECTING_CREW, and only while it is visible.
                expandedContainer.animate()
                        .alpha(1f).setDuration(150).start();

                View view = mainContainer.getChildAt(0);
                if (view != null && view.getAlpha() < 1.0f) {
                    view.animate().alpha(1.0f).setDuration(150).start();
                }

                if (bottomMenuView.getAlpha() < 1.0f) {
                    bottomMenuView.animate().alpha(1.0f).setDuration(150).start();
                }
                View crewTypeView = crewTypesContainer.getChildAt(0);

                if (displayingType == ScreenState.SELECTING_CREW
                        && crewTypeView != null && crewTypeView.getVisibility() == VISIBLE
                        && crewTypeView.getAlpha() < 1.0f) {
                    crewTypeView.animate().alpha(1.0f).setDuration(150).start();
                }
            }
        }
        // Runs even when no animation was active, so the pre-screen flag is always cleared by a
        // close.
        isPreScreenShownFlag = false;
    }

    public boolean isAnimatingState() {
        return isAnimating;
    }

    /**
     * Releases the child views that own resources. Each may still be null if the menu was never
     * fully built.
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
    }

    /**
     * Maps a tab index from the crew details pager adapter onto a ScreenState. Payment is checked
     * first, then requirements, then pre-order. crewDetailsView must already exist, since it is
     * used without a null check. The three states select options tabs 1, 0 and 2 respectively.
     */
    @Override
    public void onTabSelected(int index) {
        if (index == crewDetailsView.getPagerAdapter().paymentTabIndex) {
            setTabsAndButtonDisplayingType(ScreenState.SELECTING_PAYMENT_OPTIONS);
            setDisplayingType(ScreenState.SELECTING_PAYMENT_OPTIONS);
            sendPaymentOptionsOpen();
            if (optionsTabsView != null) optionsTabsView.setSelectedTab(1);
            // Dragging is enabled only when there is more than one payment method to scroll
            // through.
            if (!PaymentManager.getInstance().hasMultiplePaymentMethods()) {
                setMainContainerDraggingState(false);
            } else {
                setMainContainerDraggingState(true);
            }
        } else if (index == crewDetailsView.getPagerAdapter().requirementsTabIndex) {
            setTabsAndButtonDisplayingType(ScreenState.SELECTING_REQUIREMENTS);
            setDisplayingType(ScreenState.SELECTING_REQUIREMENTS);
            sendRequirementsOpenEvent();
            if (optionsTabsView != null) optionsTabsView.setSelectedTab(0);
            // Dragging is turned on only when the requirements list does not fit without
            // scrolling. Otherwise the current dragging state is left as it is.
            if (!RequirementsManager.getInstance().fitsWithoutScrolling()) setMainContainerDraggingState(true);
        } else if (index == crewDetailsView.getPagerAdapter().preOrderTabIndex) {
            // Outside tabs mode the pre-order tab changes no state; only the bottom menu refresh
            // below runs.
            if (OrderManager.getInstance().isTabsModeEnabled()) {
                setTabsAndButtonDisplayingType(ScreenState.SELECTING_PRE_ORDER_TIME);
                setDisplayingType(ScreenState.SELECTING_PRE_ORDER_TIME);
                if (optionsTabsView != null) optionsTabsView.setSelectedTab(2);
                setMainContainerDraggingState(false);
                sendPreOrderOpenEvent();
            }
        }
        bottomMenuView.refreshDisplay();
    }

    public void resetCrewTypesView() {
        if (crewTypesView != null) {
            crewTypesView.reset();
        }
    }

    /**
     * Completes the refresh animation by returning the whole menu to the main address-search
     * screen. Nothing happens unless isAnimating is set.
     */
    @Override
    public void onMenuRefresh() {
        if (isAnimating) {
            isAnimating = false;
            // Pending combo address and entrance edits are flushed with their finish-view event
            // switched off, then switched back on, so the reset itself does not raise that event.
            if (comboAddressesView != null) {
                comboAddressesView.setCanSendFinishViewEvent(false);
                comboAddressesView.applyAddressChanges();
                comboAddressesView.setCanSendFinishViewEvent(true);
            }

            if (entranceInputView != null) {
                entranceInputView.setCanSendFinishViewEvent(false);
                entranceInputView.onBackPressed();
                entranceInputView.setCanSendFinishViewEvent(true);
            }
            // Address changes that are still pending are dropped from the order rather than kept.
            if (AddressService.getInstance().hasPendingChanges()) {
                OrderManager.getInstance().discardChanges();
            }

            if (OrderManager.getInstance().isAdditionalGroupEnabled()) {
                bottomMenuView.setCollapsed(false);
            }

            resetSelection();
            setBackgroundWhite();


            // Running height and alpha animations are cancelled before new ones start, so the old
            // ones cannot overwrite the heights set below.
            AnimationUtils.cancelAnimation(mainContainer);
            AnimationUtils.cancelAnimation(crewTypesContainer);
            AnimationUtils.cancelAnimation(additionalContainer);

            crewTypesView.restoreState();
            // Crew types are refreshed 250 ms after their state is restored, posted on the view
            // itself.
            crewTypesView.postDelayed(this::refreshCrewTypes, 250);

            expandedContainer.removeAllViews();
            expandedContainer.setVisibility(View.GONE);

            tabLayout.setVisibility(View.GONE);

            if (additionalContainer.getVisibility() != View.VISIBLE) {
                additionalContainer.setVisibility(VISIBLE);
            }

            addressSearchView.animate().alpha(1f).setDuration(150).start();
            bottomMenuView.animate().alpha(1f).setDuration(150).start();
            expandedContainer.animate().alpha(0f).setDuration(150).start();
            if (presenter.isCrewTypesShown()) {
                crewTypesView.animate().alpha(1f).setDuration(150).start();
                // The crew types height is animated to the larger of its measured and original
                // heights. A measured 0 while collapsed still expands to the original height.
                int targetHeight1 = Math.max(AnimationUtils.measureHeight(crewTypesView),
                        crewTypesView.getViewOriginalHeight());
                AnimationUtils.animateHeight(crewTypesView,
                        targetHeight1);
            }

            if (OrderManager.getInstance().isAdditionalGroupEnabled()
                    && OrderManager.getInstance().isAdditionalGroupExpanded()) {
                // The additional group is made visible again only when the previous state is in
                // this list. In any other previous state it keeps its current visibility and is
                // only faded and resized.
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
            // In tabs mode, returning from one of the three option tabs restores the bottom
            // separator to the screen corner radius height.
            if (OrderManager.getInstance().isTabsModeEnabled()) {
                if (previousDisplayingType == ScreenState.SELECTING_REQUIREMENTS
                        || previousDisplayingType == ScreenState.SELECTING_PAYMENT_OPTIONS
                        || previousDisplayingType == ScreenState.SELECTING_PRE_ORDER_TIME) {
                    bottomMenuView.getBottomSeparator().setAlpha(1f);
                    bottomMenuView.getBottomSeparator().setVisibility(View.VISIBLE);

                    int targetHeight2 = (int) getResources()
                            .getDimension(R.dimen.screen_default_corner_radius);
                    AnimationUtils.animateHeight(bottomMenuView.getBottomSeparator(), targetHeight2);
                }
            }
            // Crew types are attached when the presenter shows them. When it hides them, they are
            // removed only in tabs mode.
            if (presenter.isCrewTypesShown()) {
                if (!isAttachedToContainer(R.id.crew_types_view_container, crewTypesView)) {
                    attachToContainer(R.id.crew_types_view_container, crewTypesView);
                }
            }
            if (!presenter.isCrewTypesShown()) {
                if (OrderManager.getInstance().isTabsModeEnabled()) {
                    crewTypesContainer.removeAllViews();
                }
            }

            // The bottom menu is re-attached if an earlier screen detached it.
            if (!isAttachedToContainer(R.id.bottom_view_container, bottomMenuView)) {
                attachToContainer(R.id.bottom_view_container, bottomMenuView);
            }

            bottomContainer.setVisibility(View.VISIBLE);

            crewTypesView.setVisibility(View.VISIBLE);
            bottomMenuView.setVisibility(View.VISIBLE);

            // The anchor moves to MAIN_POSITION, but address search is shown at once only if the
            // animator is already at that position.
            dragAnimator.setAnchorPosition(BaseDragAnimator.DragPosition.MAIN_POSITION);
            bottomMenuView.refreshDisplay();
            if (dragAnimator.getPosition() == BaseDragAnimator.DragPosition.MAIN_POSITION) {
                showInMainContainer(addressSearchView);
            }
            setMainContainerDraggingState(true);
            presenter.onDisplayingTypeChanged(displayingType);
            if (listener != null) {
                // The host is told about the return to main before it is told that the transition
                // finished.
                listener.onBackToMain();
                listener.onFinish();
            }

            bottomSeparatorFlag = false;
            addressPendingFlag = false;
        }

        isPreScreenShownFlag = false;
    }

    @Override
    public void setCrewTypesSelectable(boolean clickable) {
        crewTypesView.setSelectable(clickable);
    }

    /**
     * True only when the pre-screen feature is enabled and the menu is in PRE_SCREEN.
     */
    public boolean isPreScreenShown() {
        return OrderManager.getInstance().isPreScreenEnabled()
                && displayingType == ScreenState.PRE_SCREEN;
    }

    /**
     * Applies the template only when both an order and a template exist; the click is still logged
     * otherwise. trackExtra adds a second analytics event to the one that is always logged. The
     * expanded container is hidden at once, while the crews screen opens only through runAfter on
     * the MAIN_SCREEN state change.
     */
    @Override
    public void onPreScreenTemplateClick(OrderTemplate template, boolean trackExtra) {
        ActiveOrder order = OrderManager.getInstance().getOrder();
        if (order != null && template != null) {
            order.applyTemplate(template);
        }
        if (trackExtra) Analytics.getInstance().sendPreScreenTemplateEvent();

        Analytics.getInstance().logEvent("on_pre_screen_template_click", new Bundle());

        dragAnimator.setCurrentState(BaseDragAnimator.State.MAIN_SCREEN)
                .runAfter(() -> openCrewsScreen());
        expandedContainer.setVisibility(View.GONE);
    }

    /**
     * FROM_SUGGESTED and crew or option states count as default; only the pre-screen and the two
     * endpoint address searches do not.
     */
    public boolean isDefaultState() {
        return !isPreScreenShown() && !isSelectingEndpointAddress();
    }

    public void dismissPhoneInput() {
        if (phoneToDialView != null) phoneToDialView.hideInput();
    }

    public boolean isTopPosition() {
        return dragAnimator.getPosition() == BaseDragAnimator.DragPosition.TOP_POSITION;
    }

    /**
     * With expanded content, the main child and bottom menu become invisible (alpha 0) and the
     * animator expands before editing of all addresses starts. Otherwise the state becomes
     * NOTHING_SELECTED, animations are cancelled, and the display refreshes without animation
     * before the animator returns to the main screen and then to its main position.
     */
    public void updateContainersState() {
        if (hasExpandedContent) {
            expandedContainer.setVisibility(View.VISIBLE);
            View mainView = mainContainer.getChildAt(0);
            if (mainView != null) {
                mainView.setAlpha(0.0f);
            }
            bottomMenuView.setAlpha(0.0f);
            dragAnimator.setCurrentState(BaseDragAnimator.State.EXPANDED)
                    .runAfter(() -> startEditingAllAddress());
        } else {
            expandedContainer.setVisibility(View.GONE);
            setDisplayingType(ScreenState.NOTHING_SELECTED);
            AnimationUtils.cancelAnimation(mainContainer);
            AnimationUtils.cancelAnimation(additionalContainer);
            AnimationUtils.cancelAnimation(crewTypesContainer);
            setNeedToUseAnimation(false);
            refreshDisplay();
            dragAnimator.setCurrentState(BaseDragAnimator.State.MAIN_SCREEN)
                    .runAfter(() -> returnToMainPosition());
        }
    }

    @Override
    public void refreshBonusPanel() {
        if (bonusPanel != null) bonusPanel.refresh();
    }

    /**
     * Despite the name, also true for crew type, requirements and payment option selection: five
     * states in all.
     */
    public boolean isSelectingFromSuggested() {
        return displayingType == ScreenState.SELECTING_ARRIVAL_FROM_SUGGESTED ||
                displayingType == ScreenState.SELECTING_DEPARTURE_FROM_SUGGESTED ||
                displayingType == ScreenState.SELECTING_CREW_TYPE ||
                displayingType == ScreenState.SELECTING_REQUIREMENTS ||
                displayingType == ScreenState.SELECTING_PAYMENT_OPTIONS;
    }

    /**
     * A null point does nothing. Departure and destination have their own editors. Any other point
     * is treated as an intermediate stop: its index is stored first, so the all-addresses editor
     * opens on that stop.
     */
    public void handleMenuAction(AddressPoint point) {
        if (point != null) {
            if (point == AddressPoint.DEPARTURE) {
                editDepartureAddress();
            } else if (point == AddressPoint.DESTINATION) {
                editDestinationAddress();
            } else {
                OrderManager.getInstance().setEditingStopIndex(point.getStopIndex());
                showAllAddressesEditing();
            }
        }
    }

    /**
     * Also true whenever the drag animator sits at the bottom position, whatever displayingType
     * holds.
     */
    public boolean isSelectingAddress() {
        return displayingType == ScreenState.SELECTING_ARRIVAL_ADDRESS ||
                displayingType == ScreenState.SELECTING_DEPARTURE_ADDRESS ||
                dragAnimator.getPosition() == BaseDragAnimator.DragPosition.BOTTOM_POSITION;
    }

    /**
     * The crew group selection is reset only outside SELECTING_CREW_TYPE and only when there is no
     * active order. Crew types are refreshed before the addresses, and their selection is updated
     * last.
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
            bottomMenuView.refreshAddresses();
        }

        if (crewTypesView != null) {
            crewTypesView.updateSelection();
        }
    }

    /**
     * Dragging stays enabled while either flag is true, for example a pending address with no
     * separator.
     */
    @Override
    public void onScrolled(boolean hasBottomSeparator, boolean hasAddressPending) {
        this.bottomSeparatorFlag = hasBottomSeparator;
        this.addressPendingFlag = hasAddressPending;
        setMainContainerDraggingState(hasAddressPending || hasBottomSeparator);
    }

    public boolean isSelectingEndpointAddress() {
        return displayingType == ScreenState.SELECTING_DEPARTURE_ADDRESS ||
                displayingType == ScreenState.SELECTING_ARRIVAL_ADDRESS;
    }

    /**
     * Only recomputes the address search view's layout height; it stays a no-op until that view
     * exists.
     */
    public void clearBottomSheet() {
        if (addressSearchView != null) addressSearchView.updateLayoutHeight();
    }

    @Override
    public void onHidden() {

    }

    /**
     * Same return-to-main sequence as onAddressesConfirmed: reset the state, animate the refresh,
     * then tell the host.
     */
    @Override
    public void onAddressesReset() {
        resetDisplayingType();
        setNeedToUseAnimation(true);
        refreshDisplay();
        if (listener != null) listener.onBackToMain();
    }

    /**
     * Addresses are prepared before the state changes, so refreshDisplay runs in
     * EDITING_ALL_ADDRESS. The combo view switches to STOP mode, and the bottom menu gets the
     * matching value from its own DisplayType enum.
     */
    @Override
    public void showAllAddressesEditing() {
        prepareAddressEditing();
        setDisplayingType(ScreenState.EDITING_ALL_ADDRESS);
        refreshDisplay();
        if (comboAddressesView != null) {
            comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.STOP);
        }
        if (listener != null) {
            listener.onAddressConfirmed();
        }
        bottomMenuView.setDisplayingType(DisplayType.EDITING_ALL_ADDRESS);
        bottomMenuView.refreshDisplay();
    }

    @Override
    public void onAddressesConfirmed() {
        resetDisplayingType();
        setNeedToUseAnimation(true);
        refreshDisplay();
        if (listener != null) listener.onBackToMain();
    }

    /**
     * Does nothing while no group is selected. Otherwise it clears tags and cancels animations on
     * the child views, then rebuilds the crew types area and returns to NOTHING_SELECTED with
     * animation off.
     */
    public void resetMenu() {
        if (GroupManager.getInstance().getSelectedGroup() == null) return;
        OrderManager manager = OrderManager.getInstance();
        CrewTypeManager crewTypeManager = CrewTypeManager.getInstance();

        updateWorkMode();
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

        if (bottomMenuView != null) {
            AnimationUtils.cancelAnimation(bottomMenuView);
            bottomMenuView.setTag(null);
        }
        if (additionalContainer != null) {
            AnimationUtils.cancelAnimation(additionalContainer);
        }

        // With the additional group enabled and shown by the presenter, the group replaces the
        // bottom separator. Enabled but not shown leaves both views as they are. Disabled always
        // shows the separator.
        if (manager.isAdditionalGroupEnabled()) {
            if (presenter.isAdditionalGroupShown()) {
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

        // With no crew types and no crew groups the container is emptied. Otherwise a new
        // CrewTypesView is created and attached only when the container has no child, and it
        // replaces the crewTypesView field.
        if (!crewTypeManager.hasCrewTypes(manager.isTabsModeEnabled()) && !crewTypeManager.hasCrewGroups()) {
            AnimationUtils.cancelAnimation(crewTypesContainer);
            crewTypesContainer.removeAllViews();
        } else {
            if (crewTypesContainer.getChildCount() == 0) {
                AnimationUtils.cancelAnimation(crewTypesContainer);
                crewTypesContainer = findViewById(R.id.crew_types_view_container);
                crewTypesView = new CrewTypesView(getContext());
                crewTypesView.setListener(this);
                crewTypesView.refreshDisplay();
                attachToContainer(R.id.crew_types_view_container, crewTypesView);
            }
        }

        // The tabs and requirements panels are shown after the state reset, and layout heights are
        // reset before the final refresh so that it draws at the default sizes.
        setDisplayingType(ScreenState.NOTHING_SELECTED);
        showTabsPanel();
        showRequirementsPanel();
        setNeedToUseAnimation(false);
        resetLayoutHeights();
        refreshDisplay();
    }

    /**
     * Moves to SELECTING_CREW and redraws, without touching the drag animator.
     */
    public void showCrewSelection() {
        setDisplayingType(ScreenState.SELECTING_CREW);
        refreshDisplay();
    }
}
