/*
 * Switches the main menu between screens by moving child panels in and out of three layout
 * containers (main, crew types, bottom) and changing their visibility. The current ScreenState is
 * kept in displayingType, and the helper methods branch on it. Two private inner classes split the
 * work. ContainerVisibility only rearranges views. MenuActionRunner opens panels, either by
 * attaching them directly or by running an animation queue from appSettings through
 * animationQueueRunner, with callbacks for the steps. Outward events go through the
 * MainMenuListener interface declared at the end.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.view.View;
import android.view.ViewGroup;

import dialogs.PhoneToDialErrorDialog;

import java.util.Queue;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.subjects.BehaviorSubject;

import addresslist.AddressKind;
import mapdata.MapMode;
import menustate.ScreenState;

import app.order.OrderManager;

import panels.AddressPanelView;
import panels.AddressView;
import panels.BonusPanelView;
import panels.OrderDetailsView;
import panels.OrderPanelView;
import panels.PreOrderView;
import panels.SpecialTransportView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationCallbacks;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.utils.animation_utils.BaseDragAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.MainMenuDragAnimator;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.base.DisplayingType;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import ru.zenrenix.taxophone.view.view.base.SwipeDetector;

import app.ui.transitions.MainScreenTransitions;

import ui.AnimationQueueRunner;
import ui.AnimationStep;

/**
 * Acts as listener for the many child panels it hosts and keeps the shared view references that
 * both helper classes read and change.
 */
public class MainMenuView extends BaseView implements AddressSelectionView.AddressSelectionListener,
        MainMenuView2.MainMenuListener, CrewTypeSelectView.CrewTypeSelectListener,
        TabPage.Listener, RequirementsTabsView.RequirementsTabsListener,
        OrderPanelView.Listener, AddressPanelView.Listener, PreOrderView.Listener,
        DisplayingType.CrewSelectionListener, CrewDetailsView.Listener,
        MenuSelectRequirementsListView.Listener, MenuSelectPreOrderView.PreOrderListener,
        MainMenuPaymentView.TabClickListener, AdditionalMenuView.Listener,
        MenuCommentView.Listener, MenuTrackListView.Listener, PhoneToDialErrorDialog.DialogListener,
        PhoneToDialView.Listener, AddressView.Listener, CrewTypeListView.CrewTypeListListener,
        BonusPanelView.Listener, OrderDetailsView.Listener,
        MenuButtonsView.Listener, MenuBonusView.BonusListener, ReferralCodeView.ReferralCodeListener, MainMenuCallbacks, MenuPreScreenView.Listener, MenuComboAddressesView.Listener, EntranceInputView.EntranceListener {

    /**
     * Helpers that toggle visibility, alpha and container membership of child views. The only
     * field assigned directly here is hasExpandedContent, in restoreTrackList.
     */
    private class ContainerVisibility {

        /**
         * Resets the bottom menu to its plain state and empties both the crew-type and main
         * containers.
         */
        private void showOrderMenu() {
            bottomMenuView.setVisibility(VISIBLE);
            bottomMenuView.setSeparatorVisible(true);
            bottomMenuView.getAdditionalGroup().setVisibility(GONE);
            removeFromContainer(R.id.crew_types_view_container);
            removeFromContainer(R.id.main_view_container);
        }

        /**
         * Re-adds the bottom menu only while one of the two suggested-address states is active. In
         * any other state the bottom container is left unchanged.
         */
        private void restoreSuggestedBottom() {
            if (displayingType == ScreenState.SELECTING_ARRIVAL_FROM_SUGGESTED || displayingType == ScreenState.SELECTING_DEPARTURE_FROM_SUGGESTED) {
                addToContainer(R.id.bottom_view_container, bottomMenuView);
            }
        }

        /**
         * Dragging of the main container is switched off before the track list is placed, and
         * hasExpandedContent is cleared afterwards.
         */
        private void restoreTrackList() {
            setMainContainerDraggingState(false);
            addToContainer(R.id.main_view_container, trackListView);
            addToContainer(R.id.bottom_view_container, bottomMenuView);
            hasExpandedContent = false;
        }

        /**
         * Places the combo address view with focus disabled, moves the drag anchor to the bottom
         * and restores the saved address selection. If a listener is set, it then gets the hidden
         * callback followed by the shown callback, in that order.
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
            removeFromContainer(R.id.crew_types_view_container);
            removeFromContainer(R.id.bottom_view_container);
        }

        /**
         * Alpha is reset to 1 along with visibility, because a view left at alpha 0 by an earlier
         * fade stays unseen even when VISIBLE.
         */
        private void showHeaderImage() {
            crewTypesContainer.setVisibility(VISIBLE);
            crewTypesContainer.setAlpha(1f);
        }

        /**
         * The separator is animated in only while the order timer is on. When the bottom menu is
         * missing it is attached, then set to alpha 0 and GONE, so it is in place but not seen. A
         * later show must restore both alpha and visibility.
         */
        private void hideBottomIfNeeded() {
            if (OrderManager.getInstance().isTimerEnabled()) {
                bottomMenuView.showSeparatorAnimated();
            }
            if (!isInContainer(R.id.bottom_view_container, bottomMenuView)) {
                addToContainer(R.id.bottom_view_container, bottomMenuView);
                bottomMenuView.setAlpha(0f);
                bottomMenuView.setVisibility(GONE);
            }
        }

        /**
         * Empties the crew container, hides both side containers and keeps the bottom menu visible
         * without its additional group. It ends with setBottomVisibility(false, false).
         */
        private void showCrewTypesMain() {
            removeFromContainer(R.id.crew_types_view_container);
            AnimationUtils.hide(crewTypesContainer2);
            AnimationUtils.hide(additionalContainer);
            bottomMenuView.setVisibility(VISIBLE);
            bottomMenuView.getAdditionalGroup().setVisibility(GONE);
            setBottomVisibility(false, false);
        }

        /**
         * The pager is made visible only when the crew group detail is not shown; otherwise its
         * visibility is left as it was.
         */
        private void showPagerIfAllowed() {
            if (!isCrewGroupDetailShown()) {
                setPagerVisibility(VISIBLE);
            }
        }

        /**
         * Every child of mainContainer is removed directly rather than through
         * removeFromContainer. Both side containers are hidden before the slide container is
         * shown.
         */
        private void clearOverlayAndPanels() {
            mainContainer.removeAllViews();
            AnimationUtils.hide(crewTypesContainer2);
            AnimationUtils.hide(additionalContainer);
            showSlideContainer();
        }

        /**
         * Crew types are added only when the settings allow them. The isInContainer check keeps
         * the bottom menu from being added a second time, and setBottomVisibility(true, true) runs
         * last.
         */
        private void showOrderDetailsState() {
            crewTypesView.setVisibility(VISIBLE);
            bottomMenuView.setVisibility(VISIBLE);
            addToContainer(R.id.main_view_container, addressSearchView);
            if (appSettings.isCrewTypeVisible()) {
                addToContainer(R.id.crew_types_view_container, crewTypesView);
            }
            if (!isInContainer(R.id.bottom_view_container, bottomMenuView)) {
                addToContainer(R.id.bottom_view_container, bottomMenuView);
            }
            setBottomVisibility(true, true);
        }

        private void hideMainImage() {
            crewTypesContainer.setVisibility(GONE);
        }

        /**
         * The slide container is shown only in SELECTING_CREW_TYPE. The additional group becomes
         * visible whenever the setting enables it, whatever the state.
         */
        private void clearOverlayForCrew() {
            mainContainer.removeAllViews();
            AnimationUtils.hide(crewTypesContainer2);
            AnimationUtils.hide(additionalContainer);
            if (displayingType == ScreenState.SELECTING_CREW_TYPE) {
                showSlideContainer();
            }
            if (appSettings.isAdditionalGroupEnabled()) {
                bottomMenuView.getAdditionalGroup().setVisibility(VISIBLE);
            }
        }

        /**
         * Unlike showOrderDetailsState, this forces the additional group's alpha back to 1 when it
         * is below full. Crew types are added only if enabled and not already present, and the
         * bottom container is not touched.
         */
        private void showOrderDetailsWithCrew() {
            crewTypesView.setVisibility(VISIBLE);
            bottomMenuView.setVisibility(VISIBLE);
            addToContainer(R.id.main_view_container, addressSearchView);
            if (appSettings.isAdditionalGroupEnabled() && bottomMenuView.getAdditionalGroup().getAlpha() < 1f) {
                bottomMenuView.getAdditionalGroup().setAlpha(1f);
            }
            if (appSettings.isCrewTypeVisible() && !isInContainer(R.id.crew_types_view_container, crewTypesView)) {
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
         * Crew type, PARTNER and FRAME_PARTNER get the slide container. Requirements, payment
         * options and pre-order time get the separator instead. Any other state only has the main
         * container cleared and the additional container hidden.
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

        /**
         * When crew types are disabled, the crew container is emptied instead of filled. The
         * additional group appears only when hasAdditionalOptions is true.
         */
        private void showPanelsAfterCrew() {
            if (appSettings.isCrewTypeVisible()) {
                crewTypesView.setVisibility(VISIBLE);
            }
            bottomMenuView.setVisibility(VISIBLE);
            addToContainer(R.id.main_view_container, addressSearchView);
            if (appSettings.isCrewTypeVisible()) {
                addToContainer(R.id.crew_types_view_container, crewTypesView);
            } else {
                removeFromContainer(R.id.crew_types_view_container);
            }
            if (appSettings.hasAdditionalOptions()) {
                bottomMenuView.getAdditionalGroup().setVisibility(VISIBLE);
            }
        }

        private void clearPanelAnimations() {
            AnimationUtils.hide(crewTypesContainer2);
            AnimationUtils.hide(additionalContainer);
        }

        /**
         * Crew types are always hidden. The additional group is shown only when it is enabled and
         * the screen is comment, phone, code input or bonus selection. The animated show is called
         * before the visibility flag is set.
         */
        private void hideCrewDetailsForComment() {
            crewTypesView.setVisibility(GONE);
            if (appSettings.isAdditionalGroupEnabled()
                    && (displayingType == ScreenState.ADDING_COMMENT
                    || displayingType == ScreenState.ADDING_PHONE
                    || displayingType == ScreenState.CODE_INPUT
                    || displayingType == ScreenState.BONUS_SELECT)) {
                AnimationUtils.show(bottomMenuView.getAdditionalGroup());
                bottomMenuView.getAdditionalGroup().setVisibility(VISIBLE);
            }
        }

        /**
         * Narrower than hideCrewDetailsForComment: only the comment and phone states make the
         * additional group visible.
         */
        private void showCommentAdditional() {
            if (appSettings.isAdditionalGroupEnabled() && (displayingType == ScreenState.ADDING_COMMENT || displayingType == ScreenState.ADDING_PHONE)) {
                bottomMenuView.getAdditionalGroup().setVisibility(VISIBLE);
            }
        }

        /**
         * With the payment panel enabled, comment and phone show the panel. SELECTING_CREW_TYPE
         * hides it and shows the bottom container. Any other state puts the hidden panel into the
         * crew container. The slide container is shown in every case, whether the panel is enabled
         * or not.
         */
        private void updateCrewTypesVisibility() {
            if (appSettings.isPaymentPanelEnabled()) {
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

        /**
         * Runs from a post, so the appearance animation starts on the UI thread after the current
         * message finishes, not inside the caller.
         */
        private void startCrewDetailsAnimation() {
            bottomPanel.setVisibility(VISIBLE);
            bottomPanel.animateAppearance();
        }

        /**
         * For states other than comment and phone, the appearance animation is queued first;
         * comment and phone hide the panel instead. In SELECTING_CREW_TYPE the separator is turned
         * off and the panel goes into the crew container. With the payment panel disabled, the
         * crew container is only emptied.
         */
        private void showCrewDetailsWhenReady() {
            if (appSettings.isPaymentPanelEnabled()) {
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
                removeFromContainer(R.id.crew_types_view_container);
            }
        }
    }

    /**
     * Entry actions for individual menu screens. The panel-opening methods first paint the
     * background white and show the slide container. They then either attach their panel directly
     * or, when transitions are enabled, run a state queue from appSettings against a preceding
     * queue and a position action.
     */
    private class MenuActionRunner {

        private void clearMainContainer() {
            removeFromContainer(R.id.main_view_container);
        }

        /**
         * Turns off the add-tech item and removes the additional group from layout.
         */
        private void hideAdditionalGroup() {
            bottomMenuView.setAddTechVisible(false);
            bottomMenuView.getAdditionalGroup().setVisibility(GONE);
        }

        /**
         * Fades the additional group in and the additional container out. The visibility flag is
         * set after the show call.
         */
        private void showAdditionalGroupAnimated() {
            AnimationUtils.show(bottomMenuView.getAdditionalGroup());
            AnimationUtils.hide(additionalContainer);
            bottomMenuView.getAdditionalGroup().setVisibility(VISIBLE);
        }

        /**
         * Empties the main container and brings the additional group to full alpha with add-tech
         * on and the separator off.
         */
        private void showAdditionalGroupAndHideMain() {
            removeFromContainer(R.id.main_view_container);
            bottomMenuView.setAddTechVisible(true);
            bottomMenuView.getAdditionalGroup().setAlpha(1f);
            bottomMenuView.setSeparatorVisible(false);
        }

        private void showMenuDefault() {
            bottomMenuView.setVisibility(VISIBLE);
            bottomMenuView.setSeparatorVisible(true);
            bottomMenuView.getAdditionalGroup().setVisibility(GONE);
            removeFromContainer(R.id.main_view_container);
            removeFromContainer(R.id.crew_types_view_container);
        }

        /**
         * The address view is attached only once. On that first attach the drag anchor goes to the
         * top and the animator is attached to mainContainer, so repeated calls do not re-anchor.
         */
        private void showLowerPanel() {
            setBackgroundWhite();
            showSlideContainer();
            if (!isInContainer(R.id.main_view_container, addressView)) {
                addToContainer(R.id.main_view_container, addressView);
                dragAnimator.setAnchorPosition(BaseDragAnimator.AnchorPosition.TOP_POSITION);
                dragAnimator.attachContainer(mainContainer);
            }
        }

        /**
         * Acts only when orderDetailsView is absent and transitions are enabled. Unlike
         * showUnderlyingPanel, there is no branch that attaches the view directly.
         */
        private void showTransportSelection() {
            setBackgroundWhite();
            showSlideContainer();
            if (!isInContainer(R.id.main_view_container, orderDetailsView) && isTransitionsEnabled()) {
                setBackgroundWhite();
                showSlideContainer();
                prepareTransition(MainMenuView.this);
                Queue<AnimationStep> queue = appSettings.getBaseQueue();
                // The three callbacks are passed in this order: separator animation, main
                // container removal, additional group hiding. The queue decides when each one
                // runs.
                Queue<AnimationStep> queue1 = appSettings.getTransitionQueue(ScreenState.SELECTING_SPECIAL_TRANSPORT_WORK_TIME, () -> this.refreshOrder(), () -> this.clearMainContainer(), () -> this.hideAdditionalGroup());
                // The state queue is passed first and the base queue second, followed by the
                // bottom position action.
                animationQueueRunner.run(queue1, queue, viewTransitions.bottomPositionAction());
            }
        }

        /**
         * prepareTransition runs before the containment check, so it is called even when
         * addressPanel is already shown. Without transitions the panel is attached directly.
         */
        private void showUnderlyingPanel() {
            setBackgroundWhite();
            showSlideContainer();
            prepareTransition(MainMenuView.this);
            if (!isInContainer(R.id.main_view_container, addressPanel)) {
                if (isTransitionsEnabled()) {
                    Queue<AnimationStep> queue = appSettings.getBaseQueue();
                    Queue<AnimationStep> queue1 = appSettings.getTransitionQueue(ScreenState.SELECTING_AVAILABLE_SPECIAL_TRANSPORT, () -> this.showAdditionalGroupAnimated(), () -> this.showAdditionalGroupAndHideMain());
                    animationQueueRunner.run(queue1, queue, viewTransitions.pagerPositionAction());
                } else {
                    addToContainer(R.id.main_view_container, addressPanel);
                }
            }
        }

        /**
         * Same single-attach pattern as showLowerPanel, applied to the pre-order view.
         */
        private void showPaymentPanel() {
            setBackgroundWhite();
            showSlideContainer();
            if (!isInContainer(R.id.main_view_container, preOrderView)) {
                addToContainer(R.id.main_view_container, preOrderView);
                dragAnimator.setAnchorPosition(BaseDragAnimator.AnchorPosition.TOP_POSITION);
                dragAnimator.attachContainer(mainContainer);
            }
        }

        /**
         * The screen container is reset first, and a reset queue built with true and no callback
         * takes the place of the base queue. The state queue gets null for its first callback and
         * showMenuDefault for its second, and the action comes from menuTransitions rather than
         * viewTransitions.
         */
        private void showEntranceSelection() {
            setBackgroundWhite();
            showSlideContainer();
            prepareTransition(MainMenuView.this);
            if (!isInContainer(R.id.main_view_container, entranceInputView) && isTransitionsEnabled()) {
                resetScreenContainer();
                Queue<AnimationStep> queue = appSettings.getResetQueue(true, null);
                Queue<AnimationStep> queue1 = appSettings.getTransitionQueue(ScreenState.ADDING_ENTRANCE, null, () -> this.showMenuDefault());
                animationQueueRunner.run(queue1, queue, menuTransitions.entranceAction());
            }
        }

        private void showCommentPanel() {
            setBackgroundWhite();
            showSlideContainer();
            if (!isInContainer(R.id.main_view_container, commentView)) {
                addToContainer(R.id.main_view_container, commentView);
                dragAnimator.setAnchorPosition(BaseDragAnimator.AnchorPosition.TOP_POSITION);
                dragAnimator.attachContainer(mainContainer);
            }
        }

        /**
         * The preceding queue depends on where the menu comes from. From NOTHING_SELECTED or
         * either address-selection state, the screen container is reset and the reset queue is
         * used; from any other state the base queue is used. Without transitions, the order panel
         * is attached directly and setNeedToUseAnimation(true) is called.
         */
        private void showSpecialTransportOptions() {
            setBackgroundWhite();
            showSlideContainer();
            prepareTransition(MainMenuView.this);
            if (!isInContainer(R.id.main_view_container, orderPanel)) {
                if (isTransitionsEnabled()) {
                    Queue<AnimationStep> queue;
                    if (displayingType != ScreenState.NOTHING_SELECTED && displayingType != ScreenState.SELECTING_DEPARTURE_ADDRESS && displayingType != ScreenState.SELECTING_ARRIVAL_ADDRESS) {
                        queue = appSettings.getBaseQueue();
                    } else {
                        resetScreenContainer();
                        queue = appSettings.getResetQueue(true, null);
                    }
                    Queue<AnimationStep> queue1 = appSettings.getTransitionQueue(ScreenState.SELECTING_SPECIAL_TRANSPORT_OPTIONS, null, () -> this.showCrewDefault());
                    animationQueueRunner.run(queue1, queue, viewTransitions.servicePositionAction());
                } else {
                    addToContainer(R.id.main_view_container, orderPanel);
                    setNeedToUseAnimation(true);
                }
            }
        }

        /**
         * Passes three step callbacks: animate the separator, empty the main container and hide
         * the draggable, then hide the additional group. The main position action is used.
         */
        private void showSpecialTransportAdding() {
            setBackgroundWhite();
            showSlideContainer();
            prepareTransition(MainMenuView.this);
            if (!isInContainer(R.id.main_view_container, specialTransportView)) {
                if (isTransitionsEnabled()) {
                    Queue<AnimationStep> queue = appSettings.getBaseQueue();
                    Queue<AnimationStep> queue1 = appSettings.getTransitionQueue(ScreenState.ADDING_SPECIAL_TRANSPORT, () -> this.refreshOrderDetails(), () -> this.hideMainAndIntercept(), () -> this.hideAdditionalOnly());
                    animationQueueRunner.run(queue1, queue, viewTransitions.mainPositionAction());
                } else {
                    addToContainer(R.id.main_view_container, specialTransportView);
                }
            }
        }

        /**
         * Same steps as showMenuDefault. It is passed as the second callback of the special
         * transport options queue.
         */
        private void showCrewDefault() {
            bottomMenuView.setVisibility(VISIBLE);
            bottomMenuView.setSeparatorVisible(true);
            bottomMenuView.getAdditionalGroup().setVisibility(GONE);
            removeFromContainer(R.id.main_view_container);
            removeFromContainer(R.id.crew_types_view_container);
        }

        private void refreshOrderDetails() {
            bottomMenuView.showSeparatorAnimated();
        }

        /**
         * Empties the main container and then calls hideDraggable, in that order.
         */
        private void hideMainAndIntercept() {
            removeFromContainer(R.id.main_view_container);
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

    private OrderDetailsView orderDetailsView;
    private BonusPanelView bonusPanel;
    private CrewGroupDetailInfoPagerView crewGroupDetailPager;
    private CrewDetailsView crewDetailsView;
    private MainMenuPaymentView bottomPanel;
    private AdditionalMenuView additionalView;
    private MenuCommentView commentView;
    private PhoneToDialView phoneToDialView;
    private MenuTrackListView trackListView;
    private MenuComboAddressesView comboAddressesView;
    private EntranceInputView entranceInputView;
    /**
     * Anchored to the top and attached to mainContainer when a top-anchored panel is first placed.
     * showOrderBottom moves the anchor to the bottom.
     */
    private MainMenuDragAnimator dragAnimator;
    /**
     * Source of the feature switches checked above (crew types, additional group, payment panel,
     * additional options) and of the animation queues for each ScreenState.
     */
    private MainScreenTransitions appSettings;
    /**
     * Runs a state queue after a preceding queue together with a position action.
     */
    private AnimationQueueRunner animationQueueRunner;
    private MenuTransitions menuTransitions;
    private ViewTransitions viewTransitions;
    private boolean isDraggingDown;
    private MainMenuListener listener;
    private ScreenState previousDisplayingType;
    /**
     * Read on every helper call, so each helper reflects the state at the moment it runs.
     */
    private ScreenState displayingType;
    private ViewGroup allMenuContainer;
    /**
     * Cleared by restoreTrackList when the track list is restored.
     */
    private boolean hasExpandedContent;
    private ViewGroup crewTypesContainer;
    private ViewGroup bottomContainer;
    private boolean isAnimating;
    /**
     * Several helpers clear it with removeAllViews, and the drag animator is attached to it.
     */
    private InterceptableFrameLayout mainContainer;
    private SwipeDetector.Direction swipeDirection;
    private ViewGroup crewTypesContainer2;
    private boolean detailOpened;
    private ViewGroup additionalContainer;
    private boolean dragLocked;
    private AddressSelectionView addressSearchView;
    /**
     * The bottom menu shared by almost every helper for its separator, additional group and
     * add-tech item.
     */
    private MainMenuView2 bottomMenuView;
    private boolean isAddressShown;
    private CrewTypeSelectView crewTypesView;
    private boolean isMainContainerDragging;
    private OrderPanelView orderPanel;
    private float downX;
    private AddressPanelView addressPanel;
    private float downY;
    private PreOrderView preOrderView;
    private boolean addressPendingFlag;
    private AddressView addressView;
    private boolean initialPending;
    private SpecialTransportView specialTransportView;
    private boolean isBackgroundDefault;
    private boolean stateRestored;
    /**
     * Collects RxJava subscriptions so they can be disposed together.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * A BehaviorSubject replays its latest value to each new subscriber; it starts with no value.
     */
    private final BehaviorSubject<Integer> heightSubject = BehaviorSubject.create();
    /**
     * Starts at -1, a value no real measured size can take.
     */
    private int headerHeight = -1;
    private int lastHeight = -1;
    /**
     * Starts at -1, a value no real index can take.
     */
    private int currentPosition = -1;
    private boolean crewTypeSelectable = true;
    private boolean addressesEditing = true;
    private boolean bottomViewVisible = true;
    private boolean bottomSeparatorPending = false;
    private boolean addressPendingFlagInit = false;
    private boolean isBackgroundDefaultInit = true;

    /**
     * Callbacks sent outward by the menu. The listener field may be null, and showOrderBottom
     * checks for that before calling it.
     */
    public interface MainMenuListener {

        void onAddressConfirmed();

        /**
         * Takes parent first, then the views to animate from and to, the buttons, an index and a
         * completion callback.
         */
        void animateFromViews(View parent, View from, View to, View[] buttons, int index, AnimationCallbacks.AnimationCallback callback);

        void onMainScreenChanged(boolean isMain);

        void onArrivalSuggested();

        void onFinish();

        void onMainMenuClosed();

        /**
         * Receives the new ScreenState value.
         */
        void onDisplayingTypeChanged(ScreenState displayingType);

        void onCancel();

        void onMenuOpened();

        void onPanelExpanded();

        void onDataLoaded();

        void onCrewTypesShown();

        void onMenuHeightChanged(int heightRatio);

        void onAdditionalGroupHidden();

        void onAdditionalGroupShown();

        void onBackRequested();

        void onAddressChosen();

        /**
         * Receives the chosen MapMode.
         */
        void onPaymentSelected(MapMode paymentMode);

        void onClearRequested();

        void onCancelled();

        void onEntranceRequested();

        void onDetached();

        void onMenuAttached(MainMenuView2 menu);

        void onKeyboardHidden();

        void onBackToMain();

        void onBackPressed();

        /**
         * Receives which address is edited as an AddressKind, together with the new text.
         */
        void onAddressTextChanged(AddressKind kind, String text);

        void onDismiss();

        void onMenuClosed();

        void onResumed();

        void onCommentAdded();

        void onCloseRequested();

        /**
         * Parameter order differs from animateFromViews: parent comes third here, and both an
         * animation id and a target id precede the callback.
         */
        void animateTransition(View from, View to, View parent, View[] buttons, int animationId, int targetId,
                AnimationCallbacks.AnimationCallback callback);

        /**
         * Paired with onMenuAttached, and takes the same MainMenuView2 type.
         */
        void onMenuDetached(MainMenuView2 bottomMenuView);
    }
}
