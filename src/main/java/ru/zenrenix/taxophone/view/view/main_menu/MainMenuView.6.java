/*
 * Coordinates the main ordering menu: it takes callbacks from many child panels, decides which
 * panel fills the main, crew-types and bottom containers, and drives a drag animator that anchors
 * mainContainer. Screen swaps are wrapped by small inner helper classes as AnimationCallback
 * objects, so a swap can be handed to a transition and run only when that callback fires. Most
 * swap methods replace a container's content and then set and apply the animator's anchor.
 * Subscriptions links Rx streams about data loading, updates and client info to reloads of the
 * detail panels, collecting each subscription in one CompositeDisposable. The current and previous
 * ScreenState, the animator's anchor and several flags are shared by the outer view and all inner
 * helpers.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.tabs.TabLayout;

import app.clientinfo.ClientInfoRepository;
import app.ui.transitions.MainScreenTransitions;
import checks.UpdateChecks;

import crewtypes.CrewTypeManager;

import dialogs.PhoneToDialErrorDialog;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.List;

import logging.ErrorLogger;

import addresslist.AddressKind;
import mapdata.MapMode;
import menustate.ScreenState;

import analytics.Analytics;

import app.sybera.SybeRaManager;
import app.order.OrderManager;

import panels.AddressPanelView;
import panels.AddressView;
import ru.zenrenix.taxophone.view.view.main_menu.BottomMenuView;
import ru.zenrenix.taxophone.view.view.base.CrewSelectionView;
import panels.CrewTypesPanelView;
import panels.OrderDetailsView;
import panels.OrderPanelView;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationCallbacks;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.utils.animation_utils.BaseDragAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.MainMenuDragAnimator;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import panels.PreOrderView;
import ru.zenrenix.taxophone.view.view.base.ViewStateObserver;

import app.sync.DataSyncManager;

import updates.UpdatesProvider;

/**
 * Implements the listener interfaces of the panels it hosts, so each panel reports user actions
 * straight back here; this view then rearranges its containers or forwards the event to its own
 * MainMenuListener.
 */
public class MainMenuView extends BaseView implements AddressSelectionView.AddressSelectionListener, MainMenuView2.MainMenuListener, CrewTypeSelectView.CrewTypeSelectListener, TabPage.Listener, RequirementsTabsView.RequirementsTabsListener, OrderDetailsView.Listener, CrewSelectionView.CrewSelectionListener, AddressPanelView.Listener, PreOrderView.Listener, CrewDetailsView.Listener, MenuSelectRequirementsListView.Listener, MenuSelectPreOrderView.PreOrderListener, MainMenuPaymentView.TabClickListener, AdditionalView.Listener, MenuCommentView.Listener, MenuTrackListView.Listener, PhoneToDialErrorDialog.Listener, PhoneToDialView.Listener, AddressView.Listener, CrewTypeListView.CrewTypeListListener, OrderPanelView.Listener, BottomMenuView.Listener, SelectCrewView.Listener, MenuBonusView.BonusListener, ReferralCodeView.ReferralCodeListener, MainMenuCallbacks, MenuPreScreenView.Listener, MenuComboAddressesView.Listener, EntranceInputView.EntranceListener {

    /**
     * Resets the detail pager and the address search before notifying the listener, then
     * recomputes menu state and rebuilds the requirements panel; the order-details panel is
     * refreshed only while SybeRaManager reports itself active. Each reset is skipped if its view
     * is null.
     */
    @Override
    public void onCrewSelectRequested() {
        if (crewGroupDetailPager != null) {
            crewGroupDetailPager.resetPages();
        }
        if (addressSearchView != null) {
            addressSearchView.resetSearch();
        }
        if (listener != null) {
            listener.onMenuOpened();
        }
        updateMenuState();
        if (SybeRaManager.getInstance().isActive()) {
            orderDetailsView.update();
        }
        initRequirementsPanel();
        setNeedToUseAnimation(true);
        // The first child of bottomContainer and the container itself both follow
        // isNotSpecialTransportState; INVISIBLE rather than GONE keeps their layout space reserved
        // while hidden.
        bottomContainer.getChildAt(0).setVisibility(isNotSpecialTransportState() ? View.VISIBLE : View.INVISIBLE);
        bottomContainer.setVisibility(isNotSpecialTransportState() ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Closes the requirements view only when canClose allows it; otherwise the empty-entrance
     * error is shown and the view stays open. Nothing happens while requirementsView is null.
     */
    @Override
    public void onNothingSelected() {
        if (requirementsView != null && requirementsView.canClose()) {
            requirementsView.onDone();
        } else if (requirementsView != null) {
            requirementsView.showEmptyEntranceError();
        }
    }

    /**
     * Acts only when no state is set yet or the state is one of the three address-selection
     * states; in any other state the call is ignored.
     */
    public void showWhenReady(boolean z) {
        if (addressSearchView != null &&
                (displayingType == null
                        || displayingType == ScreenState.NOTHING_SELECTED
                        || displayingType == ScreenState.SELECTING_DEPARTURE_ADDRESS
                        || displayingType == ScreenState.SELECTING_ARRIVAL_ADDRESS)) {
            // Posting defers the change to the search view's message queue, so it runs after work
            // already queued there, such as a pending layout pass; z is captured by the lambda.
            addressSearchView.post(() -> this.setArrivalSearchEnabled(z));
        }
    }

    /**
     * Switches to special-transport selection only while SybeRaManager is active, and the state
     * check avoids a redundant refreshDisplay when that state is already shown.
     */
    public void showSpecialTransport() {
        if (SybeRaManager.getInstance().isActive()
                && displayingType != ScreenState.SELECTING_AVAILABLE_SPECIAL_TRANSPORT) {
            setDisplayingType(ScreenState.SELECTING_AVAILABLE_SPECIAL_TRANSPORT);
            refreshDisplay();
        }
    }
    /**
     * Pure pass-through to the owning listener; without a listener the callback is never handed
     * on, so whatever action it wraps does not run.
     */
    @Override
    public void animateTransition(View view, View view2, View view3, View[] listView, int i, int i2, AnimationCallbacks.AnimationCallback callback) {
        if (listener != null) {
            listener.animateTransition(view, view2, view3, listView, i, i2, callback);
        }
    }

    /**
     * Once a page is ready, reports bottomMenuView as detached; skipped when no listener is set.
     */
    @Override
    public void onPageReady() {
        if (listener != null) {
            listener.onMenuDetached(bottomMenuView);
        }
    }

    /**
     * Callbacks through which this view reports state changes and hands animations up to its
     * owner. Of these, this view invokes onMenuOpened, animateTransition, onMenuDetached and
     * onDataLoaded.
     */
    public interface MainMenuListener {
        void onCancel();

        void animateFromViews(View view, View view2, View view3, View[] listView, int i, AnimationCallbacks.AnimationCallback callback);

        void onMainScreenChanged(boolean z);

        void onMenuOpened();

        void onFinish();

        void onAddressConfirmed();

        void onDisplayingTypeChanged(ScreenState displayingType);

        void onAdditionalGroupHidden();

        void onAdditionalGroupShown();

        void onAddressChosen();

        void onArrivalSuggested();

        void onBackPressed();

        void onMenuHeightChanged(int i);

        void onBackRequested();

        void onEntranceRequested();

        void onKeyboardHidden();

        void onMenuClosed();

        void onPaymentSelected(MapMode mapMode);

        void onDismiss();

        void onResumed();

        void onMainMenuClosed();

        void onCrewTypesShown();

        void onMenuAttached(MainMenuView2 mainMenuView);

        void onPanelExpanded();

        void onCancelled();

        void onBackToMain();

        void onAddressTextChanged(AddressKind addressKind, String str);

        void onDataLoaded();

        void onDetached();

        void onCommentAdded();

        void onClearRequested();

        void onCloseRequested();

        /**
         * Receives the three views, the view array, the two ints and the callback exactly as
         * MainMenuView.animateTransition forwards them.
         */
        void animateTransition(View view, View view2, View view3, View[] listView, int i, int i2,
                AnimationCallbacks.AnimationCallback callback);

        void onMenuDetached(MainMenuView2 mainMenuView);
    }

    /**
     * Builds AnimationCallback objects for panels in main_view_container; each factory returns a
     * method reference or lambda, so the swap runs when the callback is invoked, not when it is
     * created.
     */
    private class MenuTransitions {
        private AnimationCallbacks.AnimationCallback showCrewDetailAction() {
            return this::showCrewDetailScreen;
        }
        
        private AnimationCallbacks.AnimationCallback closeDetailAction() {
            return this::closeDetailScreen;
        }
        
        /**
         * The parameter shadows the outer displayingType field, so the page and state are captured
         * at creation time and later changes to the outer state do not change what opens.
         */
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
         * Puts the requirements view in the main container, pins it to the top anchor and turns
         * dragging off, so the user cannot drag it away while it is open.
         */
        private void showRequirementsAction() {
            replaceContainerView(R.id.main_view_container, requirementsView);
            replaceContainerView(R.id.main_view_container, requirementsView);
            animationHelper.setAnchorPosition(BaseDragAnimator.AnchorPosition.TOP_POSITION);
            animationHelper.applyTo(mainContainer);
            setMainContainerDraggingState(false);
            // Comment focus is requested only if an address was shown before; the flag is cleared
            // at the end, so a later opening refocuses only if isAddressShown is set again.
            if (isAddressShown) {
                requirementsView.requestCommentFocus();
            }
            bottomMenuView.refresh();
            isAddressShown = false;
        }

        /**
         * The list is refreshed after it is attached, the pager is hidden and the opening is
         * logged before the container is pinned to the top with dragging off.
         */
        private void showTrackListAction() {
            replaceContainerView(R.id.main_view_container, trackListView);
            trackListView.refresh();
            setPagerVisibility(View.GONE);
            Analytics.getInstance().logTrackListOpened();
            animationHelper.setAnchorPosition(BaseDragAnimator.AnchorPosition.TOP_POSITION);
            animationHelper.applyTo(mainContainer);
            setMainContainerDraggingState(false);
            hasExpandedContent = false;
        }

        /**
         * Generic variant for any view: it only swaps and pins, leaving dragging and pager
         * visibility in whatever state they had.
         */
        private void showViewAction(View view) {
            replaceContainerView(R.id.main_view_container, view);
            animationHelper.setAnchorPosition(BaseDragAnimator.AnchorPosition.TOP_POSITION);
            animationHelper.applyTo(mainContainer);
        }

        private void showFavoritesAction() {
            replaceContainerView(R.id.main_view_container, additionalView);
            animationHelper.setAnchorPosition(BaseDragAnimator.AnchorPosition.TOP_POSITION);
            animationHelper.applyTo(mainContainer);
        }

        private void showComboAddressesAction() {
            replaceContainerView(R.id.main_view_container, comboAddressesView);
            animationHelper.setAnchorPosition(BaseDragAnimator.AnchorPosition.TOP_POSITION);
            animationHelper.applyTo(mainContainer);
        }

        /**
         * Logs the opening with an empty Bundle, so the event carries no parameters.
         */
        private void showCrewSelectAction() {
            replaceContainerView(R.id.main_view_container, selectCrewView);
            Analytics.getInstance().logEvent("on_main_select_crew_screen_open", new Bundle());
            animationHelper.setAnchorPosition(BaseDragAnimator.AnchorPosition.TOP_POSITION);
            animationHelper.applyTo(mainContainer);
        }

        /**
         * Picks the detail panel via getCrewGroupDetailView and adjusts by concrete type: a
         * CrewTypeListView gets showCrewGroupDetail, the info pager gets a transparent background,
         * any other view gets neither.
         */
        private void showCrewDetailScreen() {
            prepareTransition(MainMenuView.this);
            BaseView view = getCrewGroupDetailView();
            replaceContainerView(R.id.main_view_container, view);

            if (view instanceof CrewTypeListView) {
                showCrewGroupDetail();
            } else if (view instanceof CrewGroupDetailInfoPagerView) {
                setBackgroundTransparent();
            }

            // An anchor already at BOTTOM_POSITION is kept, any other is moved to MAIN_POSITION;
            // for example TOP becomes MAIN while BOTTOM stays BOTTOM, and applyTo runs in both
            // cases.
            if (animationHelper.getAnchorPosition() != BaseDragAnimator.AnchorPosition.BOTTOM_POSITION) {
                animationHelper.setAnchorPosition(BaseDragAnimator.AnchorPosition.MAIN_POSITION);
            }

            animationHelper.applyTo(mainContainer);

        }

        /**
         * Returns to the main anchor without changing container content, tells the listener that
         * data is loaded, then clears both pending flags, as openMainScreen also does.
         */
        private void closeDetailScreen() {
            prepareTransition(MainMenuView.this);
            if (animationHelper.getAnchorPosition() != BaseDragAnimator.AnchorPosition.BOTTOM_POSITION)
                animationHelper.setAnchorPosition(BaseDragAnimator.AnchorPosition.MAIN_POSITION);
            animationHelper.applyTo(mainContainer);
            if (listener != null)
                listener.onDataLoaded();

            bottomSeparatorPending = false;
            addressPendingFlag = false;
        }

        /**
         * Shows crewDetailsView on the given page and removes the crew-types panel; only the
         * requirements and payment-options states open an extra page, while other states just show
         * the details.
         */
        private void openPageScreen(int page, ScreenState displayingType) {
            MainMenuView.this.replaceContainerView(R.id.main_view_container, crewDetailsView);
            crewDetailsView.setSelectedPage(page);
            removeContainerView(R.id.crew_types_view_container);
            AnimationUtils.animateContainer(additionalContainer);
            animationHelper.setAnchorPosition(BaseDragAnimator.AnchorPosition.TOP_POSITION);
            animationHelper.applyTo(mainContainer);
            if (displayingType == ScreenState.SELECTING_REQUIREMENTS) {
                showRequirementsPage();
            } else if (displayingType == ScreenState.SELECTING_PAYMENT_OPTIONS) {
                showPaymentOptionsPage();
            }
        }

        /**
         * Places orderPanel in the main container, pinned to the top with dragging turned off.
         */
        private void showCommentScreen() {
            replaceContainerView(R.id.main_view_container, orderPanel);
            animationHelper.setAnchorPosition(BaseDragAnimator.AnchorPosition.TOP_POSITION);
            animationHelper.applyTo(mainContainer);
            setMainContainerDraggingState(false);
        }
    }

    /**
     * Callbacks for four top-level screens; each replaces the main container and pins it to
     * TOP_POSITION, and they differ in the panel shown and in background and pager handling.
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
            replaceContainerView(R.id.main_view_container, crewTypesPanel);
            setBackgroundTransparent();
            List<CrewType> crewTypes = CrewTypeManager.getInstance().getCrewTypes(false);
            // The pager is shown only with at least two crew types: a null, empty or one-element
            // list hides it. For example, a list of 3 gives VISIBLE and a list of 1 gives GONE.
            setPagerVisibility(crewTypes == null || crewTypes.size() <= 1 ? View.GONE : View.VISIBLE);
            animationHelper.setAnchorPosition(BaseDragAnimator.AnchorPosition.TOP_POSITION);
            animationHelper.applyTo(mainContainer);
        }

        /**
         * Uses crewSelectionView on a white background with the pager hidden, the reverse of
         * showMainScreen's transparent background.
         */
        private void showPagerScreen() {
            MainMenuView.this.replaceContainerView(R.id.main_view_container, crewSelectionView);
            setBackgroundWhite();
            setPagerVisibility(View.GONE);
            animationHelper.setAnchorPosition(BaseDragAnimator.AnchorPosition.TOP_POSITION);
            animationHelper.applyTo(mainContainer);
        }

        private void showServiceScreen() {
            MainMenuView.this.replaceContainerView(R.id.main_view_container, orderDetailsView);
            animationHelper.setAnchorPosition(BaseDragAnimator.AnchorPosition.TOP_POSITION);
            animationHelper.applyTo(MainMenuView.this.mainContainer);
        }

        private void showBottomScreen() {
            // bottomMenuView2 is the BottomMenuView field, not bottomMenuView, which holds a
            // MainMenuView2.
            MainMenuView.this.replaceContainerView(R.id.main_view_container, bottomMenuView2);
            animationHelper.setAnchorPosition(BaseDragAnimator.AnchorPosition.TOP_POSITION);
            animationHelper.applyTo(mainContainer);
        }
    }

    /**
     * Static, so it holds no reference to the outer view; it only adds subscriptions to the
     * CompositeDisposable it was built with, and disposing them is left to the owner of that
     * container.
     */
    private static class Subscriptions {

        final CompositeDisposable disposables;

        public Subscriptions(CompositeDisposable disposables) {
            this.disposables = disposables;
        }

        /**
         * Only true emissions of the data-loaded subject reach the main thread and reload the
         * details panel; false values are filtered out. An error is logged and, under Rx rules,
         * ends this subscription.
         */
        private void subscribeToDataLoaded(CrewDetailsView crewDetailsView) {
            Disposable disposable = DataSyncManager.getInstance().getDataLoadedSubject()
                    .filter(data -> data)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(data -> {
                        // crewDetailsView is captured when subscribing, so a null argument turns
                        // every emission into a no-op.
                        if (crewDetailsView != null) {
                            crewDetailsView.reload();
                        }
                    },
                            throwable -> {
                            ErrorLogger.getInstance().log(throwable);
                            });
            disposables.add(disposable);
        }

        /**
         * Same pipeline as subscribeToDataLoaded, driven by the addresses-loaded subject instead.
         */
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
                                ErrorLogger.getInstance().log(throwable);
                            });
            disposables.add(disposable);
        }

        /**
         * Only updates accepted by UpdateChecks.check trigger a reload; other updates are dropped
         * before the main thread.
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
                            ErrorLogger.getInstance().log(throwable);
                            });
            disposables.add(disposable);
        }

        private void subscribeToClientInfo(CrewDetailsView crewDetailsView, MainMenuView2 bottomMenuView, CrewTypeSelectView crewTypesView,
                       MainMenuPaymentView bottomPanel) {
            // ignoreElements turns the stream into a Completable, so the refresh runs once on
            // completion and never for individual items; each of the four panels is refreshed only
            // if it is non-null.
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
                                ErrorLogger.getInstance().log(throwable);
                            });
            disposables.add(disposable);
        }
    }

    /**
     * Callbacks used when returning to address selection or opening a details page from it.
     */
    private class SelectionTransitions {
        private AnimationCallbacks.AnimationCallback openMainAction() {
            return this::openMainScreen;
        }

        private AnimationCallbacks.AnimationCallback openPageAction(ScreenState displayingType, int page) {
            return () -> openPageScreen(page, displayingType);
        }

        /**
         * Unlike the other swaps, the anchor is applied before the content is replaced. The
         * address search always takes the main container, while crewTypesView is placed only when
         * the crew-types panel setting is on; otherwise that container keeps its content.
         */
        private void openMainScreen() {
            prepareTransition(MainMenuView.this);
            if (animationHelper.getAnchorPosition() != BaseDragAnimator.AnchorPosition.BOTTOM_POSITION)
                animationHelper.setAnchorPosition(BaseDragAnimator.AnchorPosition.MAIN_POSITION);
            animationHelper.applyTo(mainContainer);
            MainMenuView.this.replaceContainerView(R.id.main_view_container, addressSearchView);

            if (appSettings.isCrewTypesPanelEnabled()) {
                MainMenuView.this.replaceContainerView(R.id.crew_types_view_container, crewTypesView);
            }

            // Clears both pending flags, matching closeDetailScreen.
            bottomSeparatorPending = false;
            addressPendingFlag = false;
        }

        /**
         * Differs from MenuTransitions.openPageScreen: it refreshes bottomPanel and leaves
         * crew_types_view_container as it is.
         */
        private void openPageScreen(int page, ScreenState displayingType) {
            MainMenuView.this.replaceContainerView(R.id.main_view_container, crewDetailsView);
            crewDetailsView.setSelectedPage(page);
            AnimationUtils.animateContainer(additionalContainer);
            bottomPanel.refresh();
            animationHelper.setAnchorPosition(BaseDragAnimator.AnchorPosition.TOP_POSITION);
            animationHelper.applyTo(mainContainer);
            if (displayingType == ScreenState.SELECTING_REQUIREMENTS) {
                showRequirementsPage();
            } else if (displayingType == ScreenState.SELECTING_PAYMENT_OPTIONS) {
                showPaymentOptionsPage();
            }
        }
    }

    /**
     * Bundles container removals and visibility changes for the menu panels; only collapseDetails
     * starts an animation.
     */
    private class ContainerVisibility {
        private void hideMainAndCrewTypes() {
            removeContainerView(R.id.main_view_container);
            removeContainerView(R.id.crew_types_view_container);
        }

        /**
         * Does nothing unless OrderManager reports the timer enabled; then it resets the menu and
         * shows the additional group only if the settings allow, otherwise the group keeps its
         * current visibility.
         */
        private void showOrderOptions() {
            if (OrderManager.getInstance().isTimerEnabled()) {
                bottomMenuView.resetState();
                if (appSettings.isAdditionalGroupEnabled()) {
                    bottomMenuView.getAdditionalGroup().setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * Makes bottomMenuView visible and expanded with its additional group hidden before
         * clearing the main and crew-types containers.
         */
        private void resetToOrderView() {
            bottomMenuView.setVisibility(View.VISIBLE);
            bottomMenuView.setExpanded(true);
            bottomMenuView.getAdditionalGroup().setVisibility(View.GONE);
            removeContainerView(R.id.main_view_container);
            removeContainerView(R.id.crew_types_view_container);
        }

        private void hideCrewTypesAndBottom() {
            removeContainerView(R.id.crew_types_view_container);
            removeContainerView(R.id.bottom_view_container);
        }

        private void hideBottomIfNotTransport() {
            // The bottom container is kept whenever the settings pin the bottom panel.
            if (!appSettings.isBottomPanelPinned()) {
                removeContainerView(R.id.bottom_view_container);
            }
        }

        private void hideCrewTypes() {
            removeContainerView(R.id.crew_types_view_container);
        }

        private void resetPaymentPanel() {
            bottomMenuView.resetState();
            bottomMenuView.setExpanded(true);
        }

        private void hideAdditionalGroup() {
            bottomMenuView.getAdditionalGroup().setVisibility(View.GONE);
        }

        private void hideBottomPanel() {
            bottomPanel.setVisibility(View.GONE);
        }

        private void resetRequirementsPanel() {
            bottomMenuView.resetState();
            bottomMenuView.setExpanded(true);
        }

        private void hideAdditionalGroupAgain() {
            bottomMenuView.getAdditionalGroup().setVisibility(View.GONE);
        }

        private void hideBottomPanelAgain() {
            bottomPanel.setVisibility(View.GONE);
        }

        /**
         * Both panels are set to alpha 0 before attaching, so they are attached fully transparent;
         * the isShownInContainer checks avoid replacing a view already in place, while the alpha
         * is reset either way.
         */
        private void showCrewTypesPanel() {
            crewTypesView.setAlpha(0);
            if (!MainMenuView.this.isShownInContainer(R.id.crew_types_view_container, crewTypesView)) {
                MainMenuView.this.replaceContainerView(R.id.crew_types_view_container, crewTypesView);
            }
            bottomMenuView.setAlpha(0);
            if (!MainMenuView.this.isShownInContainer(R.id.bottom_view_container, bottomMenuView)) {
                MainMenuView.this.replaceContainerView(R.id.bottom_view_container, bottomMenuView);
            }
        }

        /**
         * Acts only when the anchor is not BOTTOM_POSITION. The background, slide container and
         * transition preparation change in that case, but the collapse transition starts only when
         * comboAddressesView is not in the main container.
         */
        private void collapseDetails() {
            if (animationHelper.getAnchorPosition() != BaseDragAnimator.AnchorPosition.BOTTOM_POSITION) {
                setBackgroundWhite();
                showSlideContainer();
                prepareTransition(MainMenuView.this);
                if (!isShownInContainer(R.id.main_view_container, comboAddressesView)) {
                    animationHelper
                            .setCurrentState(BaseDragAnimator.State.COLLAPSE)
                            .startTransition(this::showOrderBottom);
                }
            }
        }
    }
    private AddressSelectionView addressSearchView;
    private CrewTypeSelectView crewTypesView;
    /**
     * A BottomMenuView, distinct from bottomMenuView, which is typed MainMenuView2.
     */
    private BottomMenuView bottomMenuView2;
    private ViewGroup topContainer;
    private CrewGroupDetailInfoPagerView crewGroupDetailPager;
    private CrewTypeListView cardPanel;
    private ViewGroup bottomContainer;
    private MainMenuView2 bottomMenuView;
    private OrderDetailsView orderDetailsView;
    private ViewGroup crewTypesContainer;
    private ViewGroup additionalContainer;
    private AddressPanelView addressPanel;
    private CrewSelectionView crewSelectionView;
    private AddressView addressView;
    private MainMenuPaymentView bottomPanel;
    private AdditionalView additionalView;
    private OrderPanelView orderPanel;
    private CrewTypesPanelView crewTypesPanel;
    private MenuCommentView commentView;
    private PhoneToDialView phoneToDialView;
    private MenuTrackListView trackListView;
    private MenuBonusView bonusView;
    private SelectCrewView selectCrewView;
    private ReferralCodeView menuBonusContainer;
    private MenuPreScreenView preScreenView;
    private MenuComboAddressesView comboAddressesView;
    private CrewDetailsView crewDetailsView;
    private EntranceInputView requirementsView;
    /**
     * Target of each animationHelper.applyTo call here, so anchor changes move this container.
     */
    private InterceptableFrameLayout mainContainer;
    private ViewGroup allMenuContainer;
    private TabLayout tabLayout;
    /**
     * Drag animator whose anchor position and state are read and written by all the transition
     * helpers.
     */
    private MainMenuDragAnimator animationHelper;
    private MainMenuListener listener;
    /**
     * Supplies the setting flags read by the helpers: crew-types panel enabled, additional group
     * enabled and bottom panel pinned.
     */
    private MainScreenTransitions appSettings;
    private ViewStateObserver.Listener viewStateListener;
    private final CompositeDisposable disposables = new CompositeDisposable();
    private boolean frameAttached;
    /**
     * Read and then cleared by showRequirementsAction to decide whether the comment field takes
     * focus.
     */
    private boolean isAddressShown;
    /**
     * This flag and addressPendingFlag are cleared together by closeDetailScreen and
     * openMainScreen.
     */
    private boolean bottomSeparatorPending = false;
    private boolean addressPendingFlag = false;
    private boolean hasExpandedContent;
    /**
     * Starts at -1, below any valid list index.
     */
    private int lastSelectedIndex = -1;
    private float downY;
    /**
     * Current screen state; showWhenReady treats null the same as an address-selection state.
     */
    private ScreenState displayingType;
    private ScreenState previousDisplayingType;
}
