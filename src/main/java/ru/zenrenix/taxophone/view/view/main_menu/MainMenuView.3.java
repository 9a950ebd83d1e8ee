/*
 * Main menu bottom panel that tracks which ScreenState is on screen and shows the child panels
 * that match it. It also serves as the listener for those panels and forwards their events to a
 * single MainMenuListener host. Most handlers do two steps: they call setDisplayingType with a new
 * state, then refreshDisplay. refreshDisplay updates the crew types container, runs
 * applyDisplayingType to choose a presenter call, then updates pager visibility, the bottom view
 * and the main container. Order data is read from and written to the shared OrderManager
 * singleton. dragAnimator moves the panel between the expanded, pre-screen and main-screen states.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.google.android.material.tabs.TabLayout;

import analytics.Analytics;

import app.sybera.SybeRaManager;

import dialogs.PhoneToDialErrorDialog;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.subjects.BehaviorSubject;

import logging.ErrorLogger;

import addresslist.AddressKind;
import mapdata.MapMode;
import menustate.MenuDisplayType;
import menustate.ScreenState;

import panels.AddressPanelView;
import panels.BonusPanelView;
import menuviews.MenuCodeView;
import menuviews.MenuCommentPanel;
import menuviews.OrderControlsView;
import panels.PreOrderView;
import menuviews.TransportItemView;

import app.order.OrderManager;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportItem;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationCallbacks;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.utils.animation_utils.BaseDragAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.MainMenuDragAnimator;
import ru.zenrenix.taxophone.view.activities.FavoriteAddressActivity;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.base.CrewSelectionView;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import ru.zenrenix.taxophone.view.view.base.SwipeDetector;

import app.ui.transitions.MainScreenTransitions;

import tracks.TrackItem;

public class MainMenuView extends BaseView implements AddressSelectionView.AddressSelectionListener, MainMenuView2.MainMenuListener, CrewTypeSelectView.CrewTypeSelectListener, TabPage.TabChangeListener, RequirementsTabsView.RequirementsTabsListener, OrderControlsView.ControlsListener, AddressPanelView.AddressPanelListener, PreOrderView.PreOrderListener, CrewSelectionView.CrewSelectionListener, CrewDetailsView.CrewDetailsListener, MenuSelectRequirementsListView.RequirementsListener, MenuSelectPreOrderView.PreOrderListener, MainMenuPaymentView.TabClickListener, AdditionalView.AdditionalListener, MenuCommentView.CommentListener, MenuTrackListView.TrackListListener, PhoneToDialErrorDialog.ErrorDialogListener, PhoneToDialView.PhoneListener, MenuCodeView.MenuCodeListener, CrewTypeListView.CrewTypeListListener, BonusPanelView.BonusPanelListener, TransportItemView.TransportItemListener, OrderDetailsView.OrderDetailsListener, MenuBonusView.BonusListener, ReferralCodeView.ReferralCodeListener, MainMenuCallbacks, MenuPreScreenView.PreScreenListener, MenuComboAddressesView.Listener, EntranceInputView.EntranceListener
{
    private final CompositeDisposable addressSelectionHolder = new CompositeDisposable();
    private final BehaviorSubject<Integer> heightSubject = BehaviorSubject.create();
    private InterceptableFrameLayout mainContainer;
    private ViewGroup bottomContainer;
    private ViewGroup crewTypesContainer2;
    private AddressPanelView addressPanel;
    private OrderControlsView orderPanel;
    private PreOrderView preOrderView;
    private AdditionalView additionalView;
    private MainMenuPaymentView bottomPanel;
    private CrewTypeSelectView crewTypesView;
    private MainMenuView2 bottomMenuView;
    private TransportItemView transportItemView;
    /**
     * Gates onCrewTypeSelected: while this is false, taps on a crew type change neither the pager
     * nor the state.
     */
    private boolean crewTypeSelectable = true;
    /**
     * Set to false by switchToPreScreen on every call, even when no pre-screen switch is pending.
     */
    private boolean bottomViewVisible = true;

    private MainScreenTransitions appSettings;
    private CrewDetailsView crewDetailsView;
    private MenuComboAddressesView comboAddressesView;
    private OrderDetailsView orderDetailsView;
    private MenuPreScreenView preScreenView;
    private EntranceInputView requirementsView;

    private MenuCommentPanel menuCommentView;
    private MenuCommentView commentView;
    private PhoneToDialView phoneToDialView;
    private MenuTrackListView trackListView;
    private CrewTypeListView cardPanel;
    private MenuBonusView bonusView;
    private ReferralCodeView menuBonusContainer;
    private BonusPanelView bonusPanel;

    private CrewGroupDetailInfoPagerView crewGroupDetailPager;
    private TabLayout tabLayout;

    /**
     * Host callbacks. Every call through it in this code is guarded by a null check, so events are
     * dropped while no host is set.
     */
    private MainMenuListener listener;
    //Текущее состояние приложения
    private ScreenState displayingType;
    //Предыдущее состояние приложения
    private ScreenState previousDisplayingType;

    /**
     * Handles most states in applyDisplayingType. The special-transport states, and
     * ADDING_ENTRANCE while SybeRa is active, go to animationHelper instead.
     */
    private ContainerVisibility displayingPresenter;
    private MenuActionRunner animationHelper;
    private SwipeDetector.SwipeDirection dragDirection;

    /**
     * Moved between the EXPANDED, PRE_SCREEN and MAIN_SCREEN states. Some handlers pass it a
     * method reference for startTransition to run.
     */
    private MainMenuDragAnimator dragAnimator;
    private SelectionTransitions addressMenuFactory;
    private float downY;
    private boolean frameAttached;
    private boolean addressesEditing = true;
    private boolean stopAddedFromTrack;
    /**
     * One-shot flag. switchToPreScreen does its layout work only while this is true, and clears it
     * at once.
     */
    private boolean preScreenPending;
    /**
     * One-shot flag. The next refreshDisplay that passes its initialization guard calls
     * notifyMenuHeightChanged once, then clears it.
     */
    private boolean initialPending;

    /**
     * Events this view raises to its host. Several of them, such as animateViews and
     * onCrewTypesShown, are passed through unchanged from child panels.
     */
    public interface MainMenuListener
    {
        void onPanelExpanded();

        void animateViews(View first, View second, View third, View[] others, int position, AnimationCallbacks.AnimationCallback callback);

        void onMainScreenChanged(boolean shown);

        void onDataLoaded();

        void onClearRequested();

        void onMainMenuClosed();

        void onDisplayingTypeChanged(ScreenState type);

        void onOrderCreated();

        void onAddressSelected();

        void onBackRequested();

        void onArrivalSuggested();

        void onCrewTypesReset();

        void onMenuHeightChanged(int height);

        void onAddressChosen();

        void onDismiss();

        void onMenuSelected();

        void onOrderRestored();

        void onMapModeChanged(MapMode mode);

        void onEntranceRequested();

        void onCancel();

        void onMenuOpened();

        void onMenuShown();

        void onBottomMenuShown(MainMenuView2 menuView);

        void onMenuHidden();

        void onRouteChanged();

        void onPaymentsRequested();

        void onAddressKindSelected(AddressKind kind, String text);

        void onCommentChanged();

        void onPhoneChanged();

        void onRequirementsChanged();

        void onSettingsChanged();

        void onCrewTypesShown();

        /**
         * Same as animateViews, with an extra offset argument.
         */
        void animateViewsWithOffset(View first, View second, View third, View[] others, int position, int offset,
                AnimationCallbacks.AnimationCallback callback);

        void onBottomMenuHidden(MainMenuView2 menuView);
    }

    /**
     * Maps a ScreenState to the MenuDisplayType that the bottom menu uses for its tabs and button.
     * Most states map to the constant with the same name. Four special-transport states are
     * renamed, for example SELECTING_SPECIAL_TRANSPORT_OPTIONS becomes
     * SELECTING_SPECIAL_TRANSPORT_REQUEST. Any state without a case, such as
     * SELECTING_ARRIVAL_ADDRESS or PRE_SCREEN, becomes NOTHING_SELECTED. A null state leaves the
     * bottom menu untouched.
     */
    private void setTabsAndButtonDisplayingType(ScreenState type)
    {
        if (type != null)
        {
            MenuDisplayType menuType;

            switch (type)
            {
                case SELECTING_REQUIREMENTS:
                {
                    menuType = MenuDisplayType.SELECTING_REQUIREMENTS;
                    break;
                }
                case SELECTING_CREW_TYPE:
                {
                    menuType = MenuDisplayType.SELECTING_CREW_TYPE;
                    break;
                }
                case SELECTING_PAYMENT_OPTIONS:
                {
                    menuType = MenuDisplayType.SELECTING_PAYMENT_OPTIONS;
                    break;
                }
                case SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT:
                {
                    menuType = MenuDisplayType.SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT;
                    break;
                }
                case SELECTING_SPECIAL_TRANSPORT_OPTIONS:
                {
                    menuType = MenuDisplayType.SELECTING_SPECIAL_TRANSPORT_REQUEST;
                    break;
                }
                case SELECTING_AVAILABLE_SPECIAL_TRANSPORT:
                {
                    menuType = MenuDisplayType.SELECTING_AVAILABLE_SPECIAL_TRANSPORT;
                    break;
                }
                case ADDING_SPECIAL_TRANSPORT:
                {
                    menuType = MenuDisplayType.ADDING_SPECIAL_TRANSPORT;
                    break;
                }
                case SELECTING_SPECIAL_TRANSPORT_WORK_TYPE:
                {
                    menuType = MenuDisplayType.SELECTING_WORK_TYPE;
                    break;
                }
                case SELECTING_SPECIAL_TRANSPORT_ATTRS:
                {
                    menuType = MenuDisplayType.SELECTING_WORK_ATTRS;
                    break;
                }
                case SELECTING_SPECIAL_TRANSPORT_WORK_TIME:
                {
                    menuType = MenuDisplayType.SELECTING_WORK_TIME;
                    break;
                }
                case SELECTING_PRE_ORDER_TIME:
                {
                    menuType = MenuDisplayType.SELECTING_PRE_ORDER_TIME;
                    break;
                }
                case ADDING_COMMENT:
                {
                    menuType = MenuDisplayType.ADDING_COMMENT;
                    break;
                }
                case ADDING_PHONE:
                {
                    menuType = MenuDisplayType.ADDING_PHONE;
                    break;
                }
                case EDITING_ALL_ADDRESS:
                {
                    menuType = MenuDisplayType.EDITING_ALL_ADDRESS;
                    break;
                }
                case PARTNER:
                {
                    menuType = MenuDisplayType.PARTNER;
                    break;
                }
                case SELECTING_CREW:
                {
                    menuType = MenuDisplayType.SELECTING_CREW;
                    break;
                }
                case CODE_INPUT:
                {
                    menuType = MenuDisplayType.CODE_INPUT;
                    break;
                }
                case BONUS_SELECT:
                {
                    menuType = MenuDisplayType.BONUS_SELECT;
                    break;
                }
                case ADDING_ENTRANCE:
                {
                    menuType = MenuDisplayType.ADDING_ENTRANCE;
                    break;
                }
                default:
                {
                    menuType = MenuDisplayType.NOTHING_SELECTED;
                    break;
                }
            }

            // Unlike most uses in this class, bottomMenuView is not null-checked here, so it must
            // already exist.
            bottomMenuView.setDisplayingType(menuType);
        }
    }

    /**
     * Closes the referral code view through its back handling first, then tells the bottom menu
     * that code input is done.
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

    /**
     * Chooses the state to return to after address editing. An active order always goes to
     * EDITING_ALL_ADDRESS. Without one, arriving from PRE_SCREEN goes to arrival suggestions, and
     * any other state goes to departure suggestions. It sets the state only and does not call
     * refreshDisplay.
     */
    private void resetDisplayingType2()
    {
        // Must be captured before setDisplayingType replaces the current state, because the branch
        // below reads it.
        previousDisplayingType = displayingType;

        if (hasActiveOrder())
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
     * Keeps the crew types container in step with the state and the crew-type visibility setting
     * from appSettings.
     */
    private void updateCrewTypesView()
    {
        if (displayingType == ScreenState.PRE_SCREEN)
        {
            // A null tag means the view's height has not been measured yet, since animateHeight
            // stores it there. So on PRE_SCREEN the view is added and collapsed only the first
            // time.
            if (crewTypesView.getTag() == null)
            {
                showInContainer(R.id.crew_types_view_container, crewTypesView);
                collapseContainer(R.id.crew_types_view_container);
            }
        }
        else if (!isShownInContainer(R.id.crew_types_view_container, crewTypesView) && appSettings.isCrewTypeVisible()
                && !isTransitionRunning() && displayingType == ScreenState.NOTHING_SELECTED)
        {
            // The view is added only when it is not already shown, the setting allows it, no
            // transition is running, and the state is NOTHING_SELECTED. Otherwise it is left as it
            // is.
            showInContainer(R.id.crew_types_view_container, crewTypesView);
        }
        else if (!appSettings.isCrewTypeVisible())
        {
            // When the setting is off, the container is emptied and its layout reset, whatever the
            // state.
            crewTypesContainer2.removeAllViews();
            AnimationUtils.resetLayout(crewTypesContainer2);
        }
    }

    /**
     * Same pattern as onCodeInputClick: the bonus view handles back first, then the bottom menu
     * receives the done event.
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
     * Timer mode takes priority and gives FAST. Otherwise an extended order gives FULL. When
     * neither holds, the current work mode is kept.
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
     * Turns the current state into a panel change. Before the switch it returns on a null state,
     * logs the state name, reports the menu height to the host, turns off partial selection and
     * records whether the card panel is showing.
     */
    private void applyDisplayingType()
    {
        if (displayingType == null)
        {
            return;
        }

        // Uses the error logger as a trace of each state that is applied.
        ErrorLogger.getInstance().logError(MainMenuView.class, displayingType.name());

        if (listener != null)
        {
            listener.onMenuHeightChanged(getMenuHeight());
        }

        // Partial selection is switched off on every apply. Nothing carries over from the previous
        // state.
        if (crewTypesView != null)
        {
            crewTypesView.setPartialSelectable(false);
        }

        FrameLayout frame = cardPanel;
        // True only when cardPanel exists, is attached to a window and is VISIBLE. It is computed
        // before the switch, so it reflects the panel's state before the change.
        frameAttached = frame != null && frame.isAttachedToWindow() && cardPanel.getVisibility() == View.VISIBLE;

        // Any state without a case here falls through and changes no panel.
        switch (displayingType)
        {
            case SELECTING_ARRIVAL_FROM_SUGGESTED:
            case SELECTING_DEPARTURE_FROM_SUGGESTED:
            {
                displayingPresenter.showAddressSelection();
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
                // The page index comes from crewDetailsView's pager adapter, so crewDetailsView
                // must be non-null in this state.
                displayingPresenter.showSelectingState(ScreenState.SELECTING_REQUIREMENTS, crewDetailsView.getPagerAdapter().requirementsPageIndex);
                break;
            }

            case SELECTING_CREW_TYPE:
            {
                displayingPresenter.showCrewSelection();
                break;
            }

            case SELECTING_PAYMENT_OPTIONS:
            {
                displayingPresenter.showSelectingState(ScreenState.SELECTING_PAYMENT_OPTIONS, getPaymentPagerIndex());
                break;
            }

            case SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT:
            {
                // The special-transport states below are handled by animationHelper, not
                // displayingPresenter.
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
                displayingPresenter.showSelectingState(ScreenState.SELECTING_PRE_ORDER_TIME, crewDetailsView.getPagerAdapter().preOrderPageIndex);
                break;
            }

            case ADDING_COMMENT:
            {
                // Comment and phone input share one presenter path, and each passes its own view.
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
                // Code input and bonus selection share showBonusSelection; only the view passed
                // differs.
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
                // The same state leads to entrance selection while SybeRa is active, and to
                // pre-order selection otherwise.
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
            requirementsView.onBackPressed();
        }
    }

    /**
     * Only SELECTING_CREW_TYPE can show the pager. With the timer enabled it is VISIBLE; without
     * it the pager is INVISIBLE, so it keeps its layout space. Every other state makes it GONE,
     * and a null state changes nothing.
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

    /**
     * Asks crewDetailsView to rebuild its pager, if it exists.
     */
    private void onPagerClick(View view)
    {
        if(crewDetailsView != null)
        {
            crewDetailsView.refreshPager();
        }
    }

    /**
     * Works like updateCrewTypesView for the bottom menu, without the visibility setting. On
     * PRE_SCREEN it is added and collapsed only while unmeasured. Otherwise it is added only when
     * not shown, no transition is running and the state is NOTHING_SELECTED. It is never removed
     * here.
     */
    private void updateBottomView()
    {
        if (displayingType == ScreenState.PRE_SCREEN)
        {
            if (bottomMenuView.getTag() == null)
            {
                showInContainer(R.id.bottom_view_container, bottomMenuView);
                collapseContainer(R.id.bottom_view_container);
            }
        }
        else
        {
            if (!isShownInContainer(R.id.bottom_view_container, bottomMenuView))
            {
                if (!isTransitionRunning())
                {
                    if (displayingType == ScreenState.NOTHING_SELECTED)
                    {
                        showInContainer(R.id.bottom_view_container, bottomMenuView);
                    }
                }
            }
        }
    }

    /**
     * Commits the edits made in the combo address view.
     */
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
            view.setTag(height);
        }
    }

    /**
     * Recomputes which order controls are visible.
     */
    private void onOrderClick(View view)
    {
        if(orderPanel != null)
        {
            orderPanel.updateControlsVisibility();
        }
    }

    /**
     * Adds the crew types view and measures its height once. This runs only when the setting
     * allows it, the view is not shown and no height is stored yet. The height can only be read
     * after a layout pass, so measuring waits for a global layout callback.
     */
    private void addCrewTypesLayoutListener()
    {
        if (appSettings.isCrewTypeVisible() && !isShownInContainer(R.id.crew_types_view_container, crewTypesView))
        {
            if (crewTypesView.getTag() == null)
            {
                updateCrewTypesView();

                ViewTreeObserver viewTreeObserver = crewTypesView.getViewTreeObserver();
                // Registering on an observer that is no longer alive throws IllegalStateException,
                // so the check comes first.
                if (viewTreeObserver.isAlive())
                {
                    viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
                    {
                        @Override
                        public void onGlobalLayout()
                        {
                            // A global layout listener fires on every layout pass. It is removed
                            // on the first call so measuring happens once. The observer is fetched
                            // again because the one captured earlier may no longer be alive.
                            crewTypesView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                            int height = AnimationUtils.measureHeight(crewTypesView);
                            // The stored tag makes later calls here, and the PRE_SCREEN branch of
                            // updateCrewTypesView, skip re-adding the view.
                            animateHeight(height, crewTypesView);
                            // The state is read when layout happens, not when the listener was
                            // registered. A switch to PRE_SCREEN in between still collapses the
                            // container.
                            if (displayingType == ScreenState.PRE_SCREEN)
                            {
                                MainMenuView.this.collapseContainer(R.id.crew_types_view_container);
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
            // Reloads the transport list in the address panel.
            addressPanel.refreshTransports();
        }
    }

    /**
     * Sets visibility only when it differs, which avoids redundant calls.
     */
    private void showSlideContainer()
    {
        if (bottomContainer.getVisibility() != View.VISIBLE)
        {
            bottomContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAddCommentRequested()
    {
        // Setting the state alone shows nothing; refreshDisplay applies it.
        setDisplayingType(ScreenState.ADDING_COMMENT);
        refreshDisplay();
    }

    @Override
    public void onRequirementsReset()
    {
        // Requirements and their group are both cleared before the bottom menu returns to
        // requirement selection.
        OrderManager.getInstance().setRequirements(null);
        OrderManager.getInstance().setRequirementGroup(null);
        onMenuItemSelected(MenuDisplayType.SELECTING_REQUIREMENTS);
    }

    @Override
    public void onCrewTypesReset()
    {
        if (listener != null)
        {
            listener.onCrewTypesReset();
        }

        if (crewTypesView != null)
        {
            crewTypesView.refreshAdapter();
        }
    }

    @Override
    public void onArrivalClick()
    {
        // Sets NOTHING_SELECTED without calling refreshDisplay, then tells the host the menu
        // closed.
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
            // The flag is passed to the bottom menu as the footer's in-progress state.
            bottomMenuView.setFooterInProgress(animated);
        }
    }

    @Override
    public void onSaveClicked()
    {
        collapseDetails();
    }

    @Override
    public boolean canExpand()
    {
        // The panel can be expanded only from the default screen or the pre-screen.
        return displayingType == ScreenState.NOTHING_SELECTED || displayingType == ScreenState.PRE_SCREEN;
    }

    @Override
    public void onCrewTypesShown()
    {
        if (listener != null)
        {
            listener.onCrewTypesShown();
        }
    }

    @Override
    public void animateViews(View first, View second, View third, View[] others, int position,
            AnimationCallbacks.AnimationCallback callback)
    {
        if (listener != null)
        {
            listener.animateViews(first, second, third, others, position, callback);
        }
    }

    @Override
    public void onFooterButtonStateChanged(boolean enabled)
    {
        if (bottomMenuView != null)
        {
            bottomMenuView.setFooterButtonState(enabled);
        }
    }

    /**
     * Toggles pre-order time selection, and only for extended orders. The first click selects the
     * pre-order page, updates tabs and state, and turns off dragging without a refresh. A click
     * while already in that state goes back to NOTHING_SELECTED and refreshes.
     */
    @Override
    public void onPreOrderTimeClick()
    {
        if (OrderManager.getInstance().isExtendedOrder())
        {
            if (crewDetailsView != null)
            {
                ScreenState type = ScreenState.SELECTING_PRE_ORDER_TIME;
                if (displayingType != type)
                {
                    crewDetailsView.setSelectedPage(crewDetailsView.getPagerAdapter().preOrderPageIndex);
                    setTabsAndButtonDisplayingType(type);
                    setDisplayingType(type);
                    // Dragging the main container is turned off while the time is being chosen.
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

    @Override
    public void onBonusSelectRequested()
    {
        setDisplayingType(ScreenState.BONUS_SELECT);
        refreshDisplay();
    }

    @Override
    public void onExpandRequested()
    {
        // Sets the EXPANDED state, then passes showPreScreenArrival as the callback for
        // startTransition.
        dragAnimator.setCurrentState(BaseDragAnimator.State.EXPANDED).startTransition(this::showPreScreenArrival);
    }

    public void setBottomMenuLoading(boolean loading)
    {
        // Not null-checked, so bottomMenuView must already exist.
        bottomMenuView.setLoadingState(loading);
    }

    public void refreshOrderDetails()
    {
        if (orderDetailsView != null)
        {
            orderDetailsView.refreshDetails();
        }
    }

    @Override
    public void setTransportItem(SpecialTransportItem item)
    {
        transportItemView.setTransportItem(item);
    }

    /**
     * Turns the pending track stop into a route stop and selects the last stop. For example, with
     * 3 stops the selected index becomes 2. With zero stops the index passed is -1. The route is
     * then updated, and the event is logged twice: once through a dedicated method and once as a
     * generic event with an empty Bundle.
     */
    @Override
    public void onStopAddedFromTrack()
    {
        stopAddedFromTrack = true;
        OrderManager.getInstance().getOrderDraft().setTrackStop(null);
        int stopsCount = OrderManager.getInstance().getOrderDraft().getStopsCount();
        OrderManager.getInstance().setSelectedStopIndex(stopsCount - 1);
        updateRoute();
        Analytics.getInstance().logStopAddedFromTrack();
        Analytics.getInstance().logEvent("on_stop_add_from_track", new Bundle());
    }

    public void showComboAddresses()
    {
        if (comboAddressesView != null)
        {
            // Asks the combo address view to reload its addresses, passing true.
            comboAddressesView.refreshAddresses(true);
        }
    }

    /**
     * Does the pre-screen layout only once per pending request. It moves the animator to
     * PRE_POSITION, resets the main container, makes sure the pre-screen view is shown, fades it
     * in if needed, collapses the bottom and crew type containers, and finally sets the PRE_SCREEN
     * state.
     */
    @Override
    public void switchToPreScreen()
    {
        if (preScreenPending)
        {
            preScreenPending = false;
            dragAnimator.setPosition(BaseDragAnimator.Position.PRE_POSITION);
            AnimationUtils.resetLayout(mainContainer);

            if (!isShownInContainer(R.id.main_view_container, preScreenView))
            {
                showInContainer(R.id.main_view_container, preScreenView);
                preScreenView.setVisibility(View.VISIBLE);
            }

            // The fade to full opacity over 150 ms starts only when the view is not already
            // opaque, so a repeat call does not restart it.
            if (preScreenView.getAlpha() != 1.0F)
            {
                preScreenView.animate().alpha(1.0F).setDuration(150L).start();
            }

            if (isShownInContainer(R.id.bottom_view_container, bottomMenuView))
            {
                collapseContainer(R.id.bottom_view_container);
            }

            if (isShownInContainer(R.id.crew_types_view_container, crewTypesView))
            {
                collapseContainer(R.id.crew_types_view_container);
            }

            dragAnimator.setCurrentState(BaseDragAnimator.State.PRE_SCREEN);
        }

        bottomViewVisible = false;
    }

    @Override
    public void onPaymentsUpdated()
    {
        // Refreshes the payment panel first, then the bottom menu; onRequirementsUpdated uses the
        // reverse order.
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
        // Not null-checked; only the footer button text is updated.
        bottomMenuView.updateFooterButtonText();
    }

    @Override
    public void onRequirementsUpdated()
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

    @Override
    public void onBackRequested()
    {
        if (listener != null)
        {
            listener.onBackRequested();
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

    @Override
    public boolean isAddingEntrance()
    {
        // True while entrance input is the current state.
        return displayingType == ScreenState.ADDING_ENTRANCE;
    }

    public void showTabs()
    {
        crewDetailsView.showTabs();
    }

    @Override
    public void enablePagerScrolling()
    {
        // Re-enables swiping in the crew details pager; crewDetailsView must be non-null.
        crewDetailsView.setScrollable(true);
    }

    @Override
    public void onCodeInputRequested()
    {
        setDisplayingType(ScreenState.CODE_INPUT);
        refreshDisplay();
    }

    @Override
    public void onDialogShown()
    {

    }

    @Override
    public void onArrivalEdit()
    {
        // Animation is turned on before the state change so the refresh below animates.
        setNeedToUseAnimation(true);

        if (comboAddressesView != null)
        {
            // The combo view is switched to arrival mode before the refresh, so it shows arrival
            // addresses when it appears.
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
     * Restores an order from a track item, and only when both the item and the host exist. The
     * order is reset first so no fields from the old draft survive. It is then marked changed and
     * filled from the item. The menu goes back to NOTHING_SELECTED before the host hears that the
     * order was restored.
     */
    @Override
    public void onTrackItemSelected(TrackItem item)
    {
        if (item != null && listener != null)
        {
            OrderManager.getInstance().resetOrder();
            OrderManager.getInstance().setOrderChanged(true);
            OrderManager.getInstance().getOrderDraft().fillFrom(item);
            onMenuItemSelected(MenuDisplayType.NOTHING_SELECTED);
            listener.onOrderRestored();
        }
    }

    @Override
    public void onExpandStateChanged(boolean expanded)
    {

    }

    @Override
    public void onEntranceSelected()
    {
        setNeedToUseAnimation(true);

        // Unlike the crew-type path, this sets both the screen state and the tab/button type
        // before refreshing, then asks the host for entrance input.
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
        // Confirming moves the bottom menu to payment option selection.
        onMenuItemSelected(MenuDisplayType.SELECTING_PAYMENT_OPTIONS);
    }

    @Override
    public void onPreScreenSwitch()
    {
        // The host is told the main screen is hidden before the transition to MAIN_SCREEN starts.
        // showMainScreen is passed as the transition callback.
        if (listener != null)
        {
            listener.onMainScreenChanged(false);
        }

        dragAnimator.setCurrentState(BaseDragAnimator.State.MAIN_SCREEN).startTransition(this::showMainScreen);
        Analytics.getInstance().logEvent("on_pre_screen_switch", new Bundle());
    }

    @Override
    public void onFavoritesRequested()
    {
        FavoriteAddressActivity.startForResult(getContext());
    }

    @Override
    public void onCrewTypeSelected(CrewType type)
    {
        // The pager gets the chosen type before the state change, so the refresh below shows the
        // right crew type.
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
     * Redraws the menu for the current state, and does nothing before the view is initialized. The
     * steps run in a fixed order. The container updates check the state and whether a transition
     * is running, so callers must call setDisplayingType before this. The bottom menu is put into
     * its loading state first.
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
            bottomMenuView.setLoadingState(true);
        }

        updateCrewTypesView();
        applyDisplayingType();
        updatePagerVisibility();
        updateBottomView();
        updateMainContainer();
        // Reports the menu height only on the first refresh after initialPending was set.
        if (initialPending)
        {
            initialPending = false;
            notifyMenuHeightChanged();
        }
        // Requirements are synced last, after every panel has been updated for the new state.
        syncRequirements();
    }
}
