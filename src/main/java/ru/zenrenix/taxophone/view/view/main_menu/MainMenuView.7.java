/*
 * Switches the main menu's bottom panels between screen states. The inner ContainerVisibility
 * class picks which panel view goes into the main view container for each ScreenState. Most show
 * methods first ask isAlreadyShown, so a repeated request does nothing or only refreshes part of
 * the panel. When canAnimate allows, a method builds two AnimationStep queues from
 * mainScreenTransitions: one for the state change, carrying shown/hidden callbacks, and one for
 * panel alpha. It passes both, with a transition from menuTransitions or viewTransitions, to
 * animationScene.play; otherwise it attaches the view directly with showInContainer. Which branch
 * runs depends on the shared displayingType field and on the OrderManager, CrewTypeManager,
 * SybeRaManager and RequirementsManager singletons.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.tabs.TabLayout;

import analytics.Analytics;

import crewtypes.CrewTypeManager;

import io.reactivex.subjects.BehaviorSubject;

import java.util.Queue;

import app.order.OrderManager;

import app.sybera.SybeRaManager;

import panels.AddressView;
import panels.BonusPanelView;
import panels.ComboRouteView;
import panels.CommentView;
import panels.OrderDetailsView;
import panels.PaymentView;
import panels.PreOrderView;

import dialogs.PhoneToDialErrorDialog;

import requirements.RequirementsManager;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.utils.animation_utils.BaseDragAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.MainMenuDragAnimator;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.base.CrewSelectionView;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import ru.zenrenix.taxophone.view.view.base.SwipeDetector;

import ui.AnimationStep;
import scene.SceneRunner;

import menustate.ScreenState;

import app.ui.transitions.MainScreenTransitions;

/**
 * Implements the listener interface of each child panel and dialog, so every panel reports its
 * events back to this one view, which owns the shared screen state below.
 */
public class MainMenuView extends BaseView implements AddressSelectionView.AddressSelectionListener, MainMenuView2.MainMenuListener, CrewTypeSelectView.CrewTypeSelectListener, TabPage.TabListener, RequirementsTabsView.RequirementsTabsListener, ComboRouteView.RouteListener, PaymentView.PaymentListener, PreOrderView.PreOrderViewListener, CrewSelectionView.CrewSelectionListener, CrewDetailsView.CrewDetailsListener, MenuSelectRequirementsListView.RequirementsListener, MenuSelectPreOrderView.PreOrderListener, MainMenuPaymentView.TabClickListener, MenuAdditionalView.MenuAdditionalListener, MenuCommentView.CommentListener, MenuTrackListView.TrackListListener, PhoneToDialErrorDialog.PhoneDialListener, PhoneToDialView.DialListener, AddressView.AddressViewListener, CrewTypeListView.CrewTypeListListener, BonusPanelView.BonusPanelListener, CommentView.CommentListener2, BottomMenuView.BottomMenuListener, MenuBonusView.BonusListener, ReferralCodeView.ReferralCodeListener, MainMenuCallbacks, MenuPreScreenView.PreScreenListener, MenuComboAddressesView.Listener, EntranceInputView.EntranceListener {

    private CommentView commentView;

    private BonusPanelView bonusPanel;

    private CrewGroupDetailInfoPagerView crewGroupDetailPager;

    private CrewDetailsView crewDetailsView;

    private MenuAdditionalView additionalView;

    private MenuTrackListView trackListView;

    private MenuBonusView bonusView;

    private MenuPreScreenView preScreenView;

    private TabLayout tabLayout;

    private MenuComboAddressesView comboAddressesView;

    private EntranceInputView requirementsView;

    /**
     * Holds the sheet's drag state and position; the show methods set it, for example to
     * MAIN_POSITION or PRE_POSITION, before or after swapping panels.
     */
    private MainMenuDragAnimator dragAnimator;

    /**
     * Builds the AnimationStep queues for each target ScreenState; also tracks its own current
     * state, which some methods sync through setState.
     */
    private MainScreenTransitions mainScreenTransitions;

    /**
     * Plays a transition queue and a panel queue together with one transition description.
     */
    private SceneRunner animationScene;

    /**
     * Supplies the transitions used for most states; viewTransitions is used instead on the
     * extended-order paths without order stops.
     */
    private MenuTransitions menuTransitions;

    private ViewTransitions viewTransitions;

    private AlternateTransitions alternateTransitions;

    private boolean isAnimating;

    private ScreenState previousDisplayingType;

    /**
     * The state currently on screen; the show methods read it to learn which state they are
     * leaving, and none of them assign it.
     */
    private ScreenState displayingType;

    private boolean isAddressShown;

    private boolean hasExpandedContent;

    /**
     * Its first child is the panel that showEditAllAddress fades to zero alpha before animating.
     */
    private InterceptableFrameLayout additionalContainer;

    private SwipeDetector.SwipeDirection dragDirection;

    private boolean isDraggingDown;

    /**
     * Its translation is reset before several panels are shown, so a partly dragged container does
     * not offset the new panel.
     */
    private ViewGroup mainContainer;

    private boolean isMainContainerDragging;

    private AddressSelectionView addressView;

    /**
     * The bottom menu; its additional group and bottom separator are toggled against each other
     * depending on the order layout.
     */
    private MainMenuView2 bottomMenuView;

    private boolean detailOpened;

    private BottomMenuView crewPanel;

    private CrewTypeSelectView crewTypesView;

    private CrewTypeListView crewTypeListView;

    private boolean frameAttached;

    private float dragStartX;

    private float dragStartY;

    private PreOrderView preOrderView;

    private boolean isDragging;

    private AddressView addressPanel;

    private boolean dragLocked;

    private OrderDetailsView orderDetailsView;

    private boolean layoutPending;

    /**
     * A BehaviorSubject replays its latest value to each new subscriber, so a late observer still
     * receives the last height pushed.
     */
    private final BehaviorSubject<Integer> heightSubject = BehaviorSubject.create();

    private int headerHeight = -1;

    private int lastHeight = -1;

    private boolean crewTypeSelectable = true;

    private boolean addressesEditing = true;

    private boolean bottomViewVisible = true;

    /**
     * Together with addressPendingFlag, cleared by restoreDefaultScreen once the SybeRa separator
     * has been restored.
     */
    private boolean bottomSeparatorPending = false;

    private boolean addressPendingFlag = false;

    private boolean isBackgroundDefault = true;

    /**
     * Non-static inner class, so it reads and changes the outer view's fields directly;
     * MainMenuView.this is used where a call must reach the outer instance.
     */
    private class ContainerVisibility {

        /**
         * Shows the combined addresses view for picking an arrival from suggestions. The white
         * background, slide container and MAIN_POSITION drag position are applied even when that
         * view is already displayed.
         */
        private void showArrivalFromSuggested() {
            setBackgroundWhite();
            showSlideContainer();
            dragAnimator.setPosition(BaseDragAnimator.Position.MAIN_POSITION);
            if (!isAlreadyShown(R.id.main_view_container, comboAddressesView)) {
                if (canAnimate()) {
                    Queue<AnimationStep> transitionQueue = mainScreenTransitions.getTransitionQueue(ScreenState.SELECTING_ARRIVAL_FROM_SUGGESTED, () -> onSuggestedArrivalShown(), () -> onSuggestedArrivalHidden());
                    Queue<AnimationStep> panelQueue;
                    // When leaving the default screen, the container is reset and panels get an
                    // alpha queue; from any other state the panels are already out of the default
                    // layout, so an empty queue is used.
                    if (displayingType == ScreenState.NOTHING_SELECTED) {
                        resetScreenContainer();
                        panelQueue = mainScreenTransitions.buildAlphaQueue(true, null);
                    } else {
                        panelQueue = mainScreenTransitions.buildEmptyQueue();
                    }
                    // The shown/hidden callbacks given above run as part of the transition queue,
                    // not when play is called.
                    animationScene.play(transitionQueue, panelQueue, menuTransitions.suggestedArrivalTransition());
                } else {
                    showInContainer(R.id.main_view_container, comboAddressesView);
                }
            }
        }

        /**
         * Shows the crew group detail pager. If it is already displayed and a crew type is
         * selected, it only re-shows the pager and reapplies the scroll state.
         */
        private void showCrewSelection() {
            MainMenuView.this.hideDraggable();
            final OrderManager orderManager = OrderManager.getInstance();
            final CrewTypeManager crewTypeManager = CrewTypeManager.getInstance();

            // getCrewGroupDetailView is used for both the check and the direct show, so both refer
            // to the same view.
            if (!isAlreadyShown(R.id.main_view_container, getCrewGroupDetailView())) {
                if (canAnimate()) {
                    resetScreenContainer();
                    Queue<AnimationStep> transitionQueue = mainScreenTransitions.getTransitionQueue(ScreenState.SELECTING_CREW_TYPE, () -> showCrewTypesMain(), () -> showPagerIfAllowed());
                    Queue<AnimationStep> panelQueue = mainScreenTransitions.buildAlphaQueue(true, () -> afterCrewGroupShown());
                    animationScene.play(transitionQueue, panelQueue, menuTransitions.crewGroupDetailTransition());
                } else {
                    showInContainer(R.id.main_view_container, getCrewGroupDetailView());
                    // Without animation, the pager stays GONE for an extended order with no crew
                    // type chosen yet, since nothing has been picked to page through.
                    if (orderManager.isExtendedOrder() && !crewTypeManager.hasSelection()) {
                        setPagerVisibility(View.GONE);
                    } else {
                        setPagerVisibility(View.VISIBLE);
                    }
                }
            } else if (crewTypeManager.hasSelection()) {
                setPagerVisibility(View.VISIBLE);
                applyScrollState(false, false);
            }
        }

        /**
         * Returns the screen to NOTHING_SELECTED with the address view in the main container. If
         * the address view is already shown, it only rebalances the bottom menu's additional group
         * and separator. The closing SybeRa block runs on every path.
         */
        private void restoreDefaultScreen() {
            MainMenuView.this.setBackgroundWhite();
            // Panels are hidden and dragging is re-enabled before any branch, so every route back
            // to the default screen starts from the same panel state.
            hideAllPanels(MainMenuView.this);
            MainMenuView.this.setMainContainerDraggingState(true);
            if (!isAlreadyShown(R.id.main_view_container, addressView)) {
                if (canAnimate()) {
                    // SybeRa mode takes priority over order stops and extended orders; the crew
                    // types view is re-measured and re-attached while GONE, so the transition
                    // controls its appearance.
                    if (SybeRaManager.getInstance().isEnabled()) {
                        crewTypesView.adjustHeight();
                        crewTypesView.setVisibility(View.GONE);
                        if (mainScreenTransitions.isCrewTypeVisible()) {
                            showInContainer(R.id.crew_types_view_container, crewTypesView);
                        }
                        Queue<AnimationStep> transitionQueue = mainScreenTransitions.getTransitionQueue(ScreenState.NOTHING_SELECTED, () -> hideMainImage(), () -> clearOverlayForCrew());
                        Queue<AnimationStep> panelQueue = mainScreenTransitions.buildAlphaQueue(false, () -> hideImageLate());
                        animationScene.play(transitionQueue, panelQueue, menuTransitions.defaultTransition());
                    } else if (!OrderManager.getInstance().hasOrderStops()) {
                        if (OrderManager.getInstance().isExtendedOrder()) {
                            // Coming from a suggested-address, frame-partner or partner screen
                            // (the last only without a crew type), the bottom menu was detached,
                            // so it is re-attached GONE before the transition.
                            if (displayingType == ScreenState.SELECTING_ARRIVAL_FROM_SUGGESTED || displayingType == ScreenState.SELECTING_DEPARTURE_FROM_SUGGESTED || displayingType == ScreenState.FRAME_PARTNER || (displayingType == ScreenState.PARTNER && !mainScreenTransitions.hasCrewType())) {

                                bottomMenuView.setVisibility(View.GONE);
                                showInContainer(R.id.bottom_view_container, bottomMenuView);
                            }
                            Queue<AnimationStep> panelQueue = mainScreenTransitions.buildAlphaQueue(false, () -> hideImageAgain());
                            Queue<AnimationStep> transitionQueue = mainScreenTransitions.getTransitionQueue(ScreenState.NOTHING_SELECTED, () -> resetCrewSelection(), () -> showPanelsAfterCrew(), () -> clearPanelAnimations());
                            animationScene.play(transitionQueue, panelQueue, viewTransitions.defaultTransition());
                        }
                    } else {
                        // The separator is turned off here unless leaving the entrance screen,
                        // which manages the separator itself on its own path.
                        if (displayingType != ScreenState.ADDING_ENTRANCE && mainScreenTransitions.isBottomSeparatorVisible()) {
                            bottomMenuView.updateSeparator(false);
                        }

                        if (displayingType == ScreenState.SELECTING_ARRIVAL_FROM_SUGGESTED || displayingType == ScreenState.SELECTING_DEPARTURE_FROM_SUGGESTED) {
                            bottomMenuView.setVisibility(View.GONE);
                            showInContainer(R.id.bottom_view_container, bottomMenuView);
                        } else if (displayingType == ScreenState.SELECTING_CREW_TYPE) {
                            bottomMenuView.getAdditionalGroup().setVisibility(View.GONE);
                        }

                        crewTypesView.adjustHeight();
                        crewTypesView.setVisibility(View.GONE);
                        if (mainScreenTransitions.isCrewTypeVisible()) {
                            showInContainer(R.id.crew_types_view_container, crewTypesView);
                        }

                        // Puts mainScreenTransitions into the edit-all-address state before the
                        // queue toward NOTHING_SELECTED is requested.
                        if (displayingType == ScreenState.EDITING_ALL_ADDRESS) {
                            mainScreenTransitions.setState(ScreenState.EDITING_ALL_ADDRESS);
                        }

                        Queue<AnimationStep> transitionQueue = mainScreenTransitions.getTransitionQueue(ScreenState.NOTHING_SELECTED, () -> showOrderOptions(), () -> resetToOrderView());
                        Queue<AnimationStep> panelQueue = mainScreenTransitions.buildAlphaQueue(false, () -> clearOverlayAndPanels());
                        animationScene.play(transitionQueue, panelQueue, menuTransitions.defaultTransition());
                    }
                } else {
                    // The instant path re-measures the crew types view, attaches both default
                    // views, then animates each to its measured height and marks the state as
                    // NOTHING_SELECTED.
                    crewTypesView.adjustHeight();
                    showInContainer(R.id.main_view_container, addressView);
                    showInContainer(R.id.bottom_view_container, bottomMenuView);
                    if (OrderManager.getInstance().hasOrderStops() && mainScreenTransitions.isBottomSeparatorVisible()) {
                        bottomMenuView.updateSeparator(false);
                    }
                    animateHeight(AnimationUtils.getViewHeight(bottomMenuView), bottomMenuView);
                    animateHeight(AnimationUtils.getViewHeight(crewTypesView), crewTypesView);
                    mainScreenTransitions.setState(ScreenState.NOTHING_SELECTED);
                }
                // Cleared only when the address view actually had to be shown again, not when it
                // was already displayed.
                comboAddressesView.setReturnToTrack(false);
            } else if (SybeRaManager.getInstance().isEnabled()) {
                bottomMenuView.getAdditionalGroup().setVisibility(View.GONE);
                bottomMenuView.getBottomSeparator().setVisibility(View.VISIBLE);
                bottomMenuView.refreshContent();
            } else if (OrderManager.getInstance().hasOrderStops() && mainScreenTransitions.isBottomSeparatorVisible() && bottomMenuView.getAdditionalGroup().getVisibility() != View.VISIBLE) {
                bottomMenuView.getAdditionalGroup().setVisibility(View.VISIBLE);
                bottomMenuView.getBottomSeparator().setVisibility(View.GONE);
                bottomMenuView.refreshContent();
            }
            // In SybeRa mode the separator must end visible, non-zero in height and fully opaque,
            // whatever branch ran above.
            if (SybeRaManager.getInstance().isEnabled()) {
                if (bottomMenuView.getBottomSeparator().getVisibility() != View.VISIBLE) {
                    bottomMenuView.updateSeparator(true);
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
         * Shows the crew details view on tab tabIndex for screenState. If that view is already
         * shown, it only switches to tabIndex. Coming from crew type selection, the slide
         * container is left as it is.
         */
        private void showSelectingState(ScreenState screenState, final int tabIndex) {
            MainMenuView.this.setBackgroundWhite();
            if (displayingType != ScreenState.SELECTING_CREW_TYPE) {
                showSlideContainer();
            }
            if (!isAlreadyShown(R.id.main_view_container, crewDetailsView)) {
                if (canAnimate()) {
                    Queue<AnimationStep> panelQueue;
                    // Leaving the default screen resets the container and syncs
                    // mainScreenTransitions to NOTHING_SELECTED, so the queue below is built from
                    // the default state.
                    if (displayingType == ScreenState.NOTHING_SELECTED) {
                        resetScreenContainer();
                        panelQueue = mainScreenTransitions.buildAlphaQueue(true, null);
                        mainScreenTransitions.setState(ScreenState.NOTHING_SELECTED);
                    } else {
                        panelQueue = mainScreenTransitions.buildEmptyQueue();
                    }
                    Queue<AnimationStep> transitionQueue;
                    // Order stops use menuTransitions and extended orders use viewTransitions; if
                    // neither applies, no queue is played although the panel queue was built.
                    if (OrderManager.getInstance().hasOrderStops()) {
                        transitionQueue = mainScreenTransitions.getTransitionQueue(screenState, () -> onSelectingShown(), () -> onSelectingHidden());
                        animationScene.play(transitionQueue, panelQueue, menuTransitions.crewDetailsTransition(screenState, tabIndex));
                    } else if (OrderManager.getInstance().isExtendedOrder()) {
                        transitionQueue = mainScreenTransitions.getTransitionQueue(screenState, () -> onExtendedSelectingShown(), () -> onExtendedSelectingHidden());
                        animationScene.play(transitionQueue, panelQueue, viewTransitions.crewDetailsTransition(screenState, tabIndex));
                    }
                } else {
                    showInContainer(R.id.main_view_container, crewDetailsView);
                }
                // Dragging is disabled when requirements are off; this runs after either the
                // animated or the direct show, but not when the view was already displayed.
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
         * Shows the pre-screen immediately, with no isAlreadyShown check and no animation. The
         * drag state is set to PRE_SCREEN before the view is attached, and the PRE_POSITION
         * position after it. The two layout listeners are registered last, so they observe the new
         * layout.
         */
        private void showPreScreen() {
            tabLayout.setVisibility(View.GONE);
            hideAllPanels(MainMenuView.this);
            dragAnimator.setState(BaseDragAnimator.State.PRE_SCREEN);
            showInContainer(R.id.main_view_container, preScreenView);
            dragAnimator.setPosition(BaseDragAnimator.Position.PRE_POSITION);
            attachBottomViewWhenLaidOut();
            addCrewTypesLayoutListener();
        }

        /**
         * Shows the entrance input view for the ADDING_ENTRANCE state.
         */
        private void showPreOrderSelection() {
            MainMenuView.this.setBackgroundWhite();
            showSlideContainer();
            hideAllPanels(MainMenuView.this);
            if (!isAlreadyShown(R.id.main_view_container, requirementsView)) {
                if (canAnimate()) {
                    Queue<AnimationStep> panelQueue;
                    Queue<AnimationStep> transitionQueue;
                    // Coming from an options screen inline with the stops, the container is not
                    // reset and panels get an empty queue; only a hidden callback is given.
                    if (isPreOrderMode()) {
                        AnimationUtils.resetTranslation(mainContainer);
                        // On both branches, with stops and a visible separator, the additional
                        // group is collapsed before the entrance panel slides in.
                        if (OrderManager.getInstance().hasOrderStops() && mainScreenTransitions.isBottomSeparatorVisible()) {
                            bottomMenuView.collapseAdditionalGroup();
                        }
                        panelQueue = mainScreenTransitions.buildEmptyQueue();
                        transitionQueue = mainScreenTransitions.getTransitionQueue(ScreenState.ADDING_ENTRANCE, null, () -> showViewOrderAction());
                    } else {
                        resetScreenContainer();
                        AnimationUtils.resetTranslation(mainContainer);
                        if (OrderManager.getInstance().hasOrderStops() && mainScreenTransitions.isBottomSeparatorVisible()) {
                            bottomMenuView.collapseAdditionalGroup();
                        }
                        panelQueue = mainScreenTransitions.buildAlphaQueue(true, null);
                        transitionQueue = mainScreenTransitions.getTransitionQueue(ScreenState.ADDING_ENTRANCE, () -> showEntranceOrderAction(), () -> hideEntranceOrderAction());
                    }
                    animationScene.play(transitionQueue, panelQueue, menuTransitions.entranceTransition());
                } else {
                    showInContainer(R.id.main_view_container, requirementsView);
                }
            }
        }

        /**
         * Shows the bonus panel as a frame partner. From the default screen or either
         * address-selection state the container is reset and panels fade; otherwise the panels are
         * left as they are.
         */
        private void showFramePartnerSelection() {
            MainMenuView.this.setBackgroundWhite();
            MainMenuView.this.hideDraggable();
            if (!isAlreadyShown(R.id.main_view_container, bonusPanel)) {
                if (canAnimate()) {
                    Queue<AnimationStep> panelQueue;
                    if (displayingType == ScreenState.NOTHING_SELECTED || displayingType == ScreenState.SELECTING_DEPARTURE_ADDRESS || displayingType == ScreenState.SELECTING_ARRIVAL_ADDRESS) {
                        resetScreenContainer();
                        panelQueue = mainScreenTransitions.buildAlphaQueue(true, null);
                    } else {
                        panelQueue = mainScreenTransitions.buildEmptyQueue();
                    }
                    // Only a hidden callback is passed, so nothing extra runs when the frame
                    // partner panel finishes showing.
                    Queue<AnimationStep> transitionQueue = mainScreenTransitions.getTransitionQueue(ScreenState.FRAME_PARTNER, null, () -> showFrameDetails());
                    animationScene.play(transitionQueue, panelQueue, menuTransitions.partnerTransition());
                } else {
                    showInContainer(R.id.main_view_container, bonusPanel);
                }
            }
        }

        /**
         * Same entry rules as showFramePartnerSelection, but for PARTNER, with both shown and
         * hidden callbacks and the same partnerTransition.
         */
        private void showPartnerSelection() {
            MainMenuView.this.setBackgroundWhite();
            MainMenuView.this.hideDraggable();
            if (!isAlreadyShown(R.id.main_view_container, bonusPanel)) {
                if (canAnimate()) {
                    Queue<AnimationStep> panelQueue;
                    if (displayingType == ScreenState.NOTHING_SELECTED || displayingType == ScreenState.SELECTING_DEPARTURE_ADDRESS || displayingType == ScreenState.SELECTING_ARRIVAL_ADDRESS) {
                        resetScreenContainer();
                        panelQueue = mainScreenTransitions.buildAlphaQueue(true, null);
                    } else {
                        panelQueue = mainScreenTransitions.buildEmptyQueue();
                    }
                    Queue<AnimationStep> transitionQueue = mainScreenTransitions.getTransitionQueue(ScreenState.PARTNER, () -> showPartnerDetails(), () -> hidePartnerDetails());
                    animationScene.play(transitionQueue, panelQueue, menuTransitions.partnerTransition());
                } else {
                    showInContainer(R.id.main_view_container, bonusPanel);
                }
            }
        }

        /**
         * Shows detailView for a bonus state. The isAlreadyShown check tests bonusView, while the
         * direct path attaches detailView itself.
         */
        private void showBonusSelection(final ScreenState screenState, final View detailView) {
            setBackgroundWhite();
            showSlideContainer();
            if (!isAlreadyShown(R.id.main_view_container, bonusView)) {
                if (canAnimate()) {
                    Queue<AnimationStep> transitionQueue;
                    Queue<AnimationStep> panelQueue;
                    if (OrderManager.getInstance().hasOrderStops()) {
                        AnimationUtils.resetTranslation(mainContainer);
                        transitionQueue = mainScreenTransitions.getTransitionQueue(screenState, () -> showBonusDetails(), () -> hideBonusDetails());
                        panelQueue = mainScreenTransitions.buildEmptyQueue();
                    } else if (OrderManager.getInstance().isExtendedOrder() && mainScreenTransitions.isBottomSeparatorVisible()) {
                        panelQueue = mainScreenTransitions.buildEmptyQueue();
                        transitionQueue = mainScreenTransitions.getTransitionQueue(screenState, null, () -> showBonusAdditional());
                    } else {
                        return;
                    }
                    animationScene.play(transitionQueue, panelQueue, menuTransitions.bonusTransition(detailView));
                } else {
                    showInContainer(R.id.main_view_container, detailView);
                }
            }
        }

        /**
         * Shows detailView wrapped in the additional view. It uses the same order-stops,
         * extended-order or return branching as showBonusSelection.
         */
        private void showTrackListSelection(final ScreenState screenState, final View detailView) {
            setBackgroundWhite();
            showSlideContainer();
            // The content is set before the check, so even an already displayed additional view
            // switches to the new detailView.
            additionalView.setView(detailView);
            if (!isAlreadyShown(R.id.main_view_container, additionalView)) {
                if (canAnimate()) {
                    Queue<AnimationStep> transitionQueue;
                    Queue<AnimationStep> panelQueue;
                    if (OrderManager.getInstance().hasOrderStops()) {
                        AnimationUtils.resetTranslation(mainContainer);
                        transitionQueue = mainScreenTransitions.getTransitionQueue(screenState, () -> showTrackDetails(), () -> hideTrackDetails());
                        panelQueue = mainScreenTransitions.buildEmptyQueue();
                    } else if (OrderManager.getInstance().isExtendedOrder() && mainScreenTransitions.isBottomSeparatorVisible()) {
                        panelQueue = mainScreenTransitions.buildEmptyQueue();
                        transitionQueue = mainScreenTransitions.getTransitionQueue(screenState, null, () -> showTrackAdditional());
                    } else {
                        return;
                    }
                    animationScene.play(transitionQueue, panelQueue, menuTransitions.additionalTransition());
                } else {
                    showInContainer(R.id.main_view_container, additionalView);
                }
            }
        }

        /**
         * Shows the crew panel. Unlike the other show methods it does not consult canAnimate, so
         * it always plays a transition.
         */
        private void showCrewGroupSelection() {
            MainMenuView.this.setBackgroundWhite();
            showSlideContainer();
            if (!isAlreadyShown(R.id.main_view_container, crewPanel)) {
                resetScreenContainer();
                AnimationUtils.resetTranslation(mainContainer);
                // The additional group is collapsed unconditionally here, not only when the order
                // has stops.
                bottomMenuView.collapseAdditionalGroup();
                Queue<AnimationStep> panelQueue = mainScreenTransitions.buildAlphaQueue(true, null);
                Queue<AnimationStep> transitionQueue = mainScreenTransitions.getTransitionQueue(ScreenState.SELECTING_CREW, () -> showCrewSelecting());
                animationScene.play(transitionQueue, panelQueue, menuTransitions.crewSelectionTransition());
            }
        }

        // Options screens shown inline with the order stops
        private boolean isPreOrderMode() {
            // Example: an order with stops and an options panel, while SELECTING_REQUIREMENTS is
            // displayed, gives true; the same order on NOTHING_SELECTED gives false.
            return OrderManager.getInstance().hasOrderStops() && OrderManager.getInstance().hasOptionsPanel() &&
                    (displayingType == ScreenState.SELECTING_PAYMENT_OPTIONS || displayingType == ScreenState.SELECTING_REQUIREMENTS || displayingType == ScreenState.SELECTING_PRE_ORDER_TIME);
        }

        /**
         * Shows the track list for editing all addresses. It passes three callbacks:
         * refreshBottomView, showOrderMenu and restoreSuggestedBottom.
         */
        private void showEditAllAddress() {
            MainMenuView.this.setBackgroundWhite();
            showSlideContainer();
            hideAllPanels(MainMenuView.this);
            if (!isAlreadyShown(R.id.main_view_container, trackListView)) {
                if (canAnimate()) {
                    AnimationUtils.resetTranslation(mainContainer);
                    Queue<AnimationStep> transitionQueue = mainScreenTransitions.getTransitionQueue(ScreenState.EDITING_ALL_ADDRESS, () -> refreshBottomView(), () -> showOrderMenu(), () -> restoreSuggestedBottom());
                    Queue<AnimationStep> panelQueue;
                    if (displayingType == ScreenState.NOTHING_SELECTED) {
                        resetScreenContainer();
                        panelQueue = mainScreenTransitions.buildAlphaQueue(true, null);
                    } else {
                        panelQueue = mainScreenTransitions.buildEmptyQueue();
                    }
                    animationScene.play(transitionQueue, panelQueue, menuTransitions.trackListTransition());
                } else {
                    // The instant path makes the main container visible, then fades in the first
                    // panel of the additional container and the bottom menu from zero alpha
                    // through the drag animator.
                    if (mainContainer.getVisibility() != View.VISIBLE) {
                        mainContainer.setVisibility(View.VISIBLE);
                    }
                    View panel = additionalContainer.getChildAt(0);
                    // The additional container may be empty; the null panel is still passed to
                    // animateWithButtons.
                    if (panel != null) {
                        panel.setAlpha(0.0f);
                    }

                    bottomMenuView.setAlpha(0.0f);
                    dragAnimator.animateWithButtons(bottomMenuView, panel, () -> restoreTrackList());
                    // The analytics event is logged only on this non-animated path.
                    Analytics.getInstance().logEvent();
                }
            }
        }

        /**
         * Passed as the first callback from showEditAllAddress. It collapses the bottom menu's
         * additional group only when the order has stops.
         */
        private void refreshBottomView() {
            if (OrderManager.getInstance().hasOrderStops()) {
                bottomMenuView.collapseAdditionalGroup();
            }
        }
    }
}
