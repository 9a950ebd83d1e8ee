package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import address.Address2;

import analytics.Analytics;

import auth.AuthProvider;

import cities.City;

import dialogs.PhoneToDialErrorDialog;

import addresslist.AddressKind;
import enums.ContainerState;
import enums.CrewTab;
import app.address.OrderEvent;
import enums.OrderStateKind;

import crews.Crew;

import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.List;

import logging.ErrorLogger;

import app.order.OrderManager;

import app.payments.PaymentManager;

import requirements.RequirementsManager;

import search.AddressService;

import settings.AppSettings;

import utils.DateUtils;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.ActiveOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.view.activities.FavoriteAddressActivity;
import ru.zenrenix.taxophone.view.activities.SelectCrewActivity;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.base.CrewSelectionView;
import ru.zenrenix.taxophone.view.view.main_menu.CrewGroupDetailInfoPagerView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuComboAddressesView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuCommentView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuSelectPreOrderView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuSelectRequirementsListView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuTrackListView;
import ru.zenrenix.taxophone.view.view.main_menu.PhoneToDialView;

/**
 * Implements the listener interface of each child view and pager, so taps, edits and page changes
 * inside the children come back to this class, which then decides what the host must show.
 */
public class OrderContentView extends BaseView
        implements MenuTrackListView.TrackListListener,
        MenuComboAddressesView.Listener,
        OrderDetailView.OrderDetailListener,
        CrewSelectionView.CrewSelectionListener,
        MenuSelectRequirementsListView.RequirementsListener,
        MenuCommentView.CommentListener,
        PhoneToDialView.PhoneListener,
        MenuSelectPreOrderView.PreOrderListener,
        PhoneToDialErrorDialog.Listener,
        SelectCrewPagerView.PagerListener,
        SelectCrewSwipePagerView.SwipePagerListener {
    /**
     * Pager positions that onTabSelected maps to CrewTab values. Integer.equals compares by value,
     * so any position other than 0, 1 or 2 leaves currentTab unchanged.
     */
    public static final Integer NEAREST_TAB_INDEX = 0;
    public static final Integer MOST_RATED_TAB_INDEX = 1;
    public static final Integer FAVOURITE_TAB_INDEX = 2;
    /**
     * Read once, when the class is loaded, from the application instance, so that instance must
     * already exist by then. formatInfoMessage fills it with the tab, the crew and the formatted
     * crew list for the error log.
     */
    private static final String infoMessageFormat = TaxophoneApplication.instance()
            .getString(ru.zenrenix.taxophone.R.string.select_crew_list_view_tab_content_info);
    /**
     * The last crew list pushed into the swipe pager. showAvailableCrews compares each newly
     * loaded list against it before overwriting it, and showCreatedOrderCrew replaces it with a
     * single-element list.
     */
    private List<Crew> crewList;
    /**
     * Chooses which crew views updateVisibilityForState shows. It stays null until initViews calls
     * applyContainerState, and while it is null that method returns without changing anything.
     */
    private ContainerState animatingState;
    /**
     * Set by startCrewGroupRefresh. resetAutoSearch consumes it and clears currentEdit, but only
     * when a listener is attached.
     */
    private boolean editResetPending;
    /**
     * Set by markOrderCheckPending and onPagerDragged. showCreatedOrderCrew consumes it once no
     * order is created and a crew is known.
     */
    private boolean orderCheckPending;
    /**
     * Set by markEditClearPending. The next showCrewSwipePager or showCrewInfoOnly call with a
     * listener attached consumes it and clears currentEdit.
     */
    private boolean editClearPending;
    /**
     * Null means no editor is open and DETAIL means orderDetail itself is showing. Any other value
     * names the open editor, which getViewToHide and getCurrentEditView map to its view.
     */
    private CurrentParamEdit currentEdit;
    /**
     * Which address was last chosen for editing. onReturnToTrack and onOpenMapRequested pass it to
     * the host's enterOrderEditMode.
     */
    private AddressKind lastDisplayType;
    /**
     * Turned on when the suggested-address edit is handed to the host and turned off in
     * startSuggestedEdit. isOrderUpdated reports it.
     */
    private boolean suggestedShown;
    /**
     * While true, onTrackClick, onCommentClick, onRequirementsClick, onTariffClick, onPhoneClick,
     * onPreOrderTimeClick and showSuggestedAddresses return without opening anything.
     * onPartnerClick does not check it.
     */
    private boolean orderUpdatedNow;
    /**
     * Passed to every setActionButtonState call. finishEditCommit confirms the crew-group
     * selection only when it is set, and resets it at its end. onCommentDone and onPhoneDone set
     * it after that reset, so it stays true afterwards.
     */
    private boolean doneButtonClicked;
    /**
     * True from the moment enterOrderEditMode is requested until startSuggestedEdit runs. While it
     * is true, finishEditCommit calls startSuggestedEdit instead of committing.
     */
    private boolean suggestedInProgress;
    /**
     * The editor that captureEditView recorded. restoreViewsAfterEdit shows it again, or shows
     * orderDetail when it is null.
     */
    private View editView;
    /**
     * Cached row height, where 0 means not measured. getItemHeight fills it lazily,
     * getItemHeightForSelection may overwrite it, and resetItemHeight clears it.
     */
    private int itemHeight;
    /**
     * True once the user has picked a crew from the list. While it is true, showAvailableCrews
     * neither preselects the first crew nor clears the selection. onTabSelected resets it.
     */
    private boolean listItemSelected;
    private ViewGroup rootView;
    private SelectCrewPagerView availableCrewsPager;
    private SelectCrewSwipePagerView crewSwipePager;
    private ComboCrewInfoView comboCrewInfo;
    private OrderDetailView orderDetail;
    private TextView infoText;
    private MenuTrackListView trackList;
    private MenuComboAddressesView addressesView;
    private CrewGroupDetailInfoPagerView crewGroupView;
    private MenuSelectRequirementsListView requirementsView;
    private MenuCommentView commentView;
    private PhoneToDialView phoneView;
    private MenuSelectPreOrderView preOrderView;
    private TransporterInfoView transporterView;
    private ProgressBar costProgress;
    private TextView preliminaryCostText;
    private CrewsPagerPlaceholder crewsPagerPlaceholder;
    private SingleLineViewPlaceholder singleLinePlaceholder;
    private DoubleLineViewPlaceholder doubleLinePlaceholder;
    private ProgressBar orderUpdateProgress;
    /**
     * Host callbacks. Every use is null-checked, so without a listener the view still updates
     * itself but buttons, indicators and edit-mode hand-offs are skipped.
     */
    private OrderContentListener listener;

    private CrewTab currentTab = CrewTab.NEAREST;
    private OrderStateKind orderState = OrderStateKind.SELECTING_AVAILABLE_CREW;
    /**
     * onDepartureEdit returns early when this is false.
     */
    private boolean swipeEnabled = true;
    /**
     * Shared with comboCrewInfo and orderDetail so their loads are tied to this view. releaseViews
     * clears it.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();


    /**
     * Does not inflate anything. initViews must be called before the view is used.
     */
    public OrderContentView(Context context) {
        super(context);
    }

    /**
     * The persisted collapsed flag picks the starting state: true gives COLLAPSED, false gives
     * EXPANDED.
     */
    private void applyContainerState() {
        ContainerState state = AppSettings.getInstance().isCrewListCollapsed()
                ? ContainerState.COLLAPSED
                : ContainerState.EXPANDED;
        setAnimatingContainerState(state);
    }

    private void notifyCrewSwipe() {
        Analytics.getInstance().logEvent("on_crew_swipe", new Bundle());
    }

    private void setupCommentView() {
        if (commentView != null) {
            commentView.setListener(this);
            commentView.setWorkMode(MenuCommentView.WorkMode.CREATED_ORDER);
        }
    }

    private void notifyCrewSelectFromList() {
        Analytics.getInstance().logEvent("on_crew_select_from_list", new Bundle());
    }

    /**
     * The page indicator is attached only when the view lives inside SelectCrewActivity, because
     * the tab layout is taken from that activity.
     */
    private void setupCrewGroupView() {
        if (crewGroupView != null) {
            crewGroupView.setListener(this);
            crewGroupView.setWorkMode(CrewGroupDetailInfoPagerView.WorkMode.ORDER_EDIT);
            if (getContext() instanceof SelectCrewActivity) {
                SelectCrewActivity activity = (SelectCrewActivity) getContext();
                crewGroupView.setIndicator(activity.getTabLayout());
            }
        }
    }

    /**
     * Not null-checked, unlike the other setup methods, so bindViews must have found orderDetail.
     */
    private void setupOrderDetailView() {
        orderDetail.setListener(this);
    }

    private void setupPhoneView() {
        if (phoneView != null) {
            phoneView.setListener(this);
            phoneView.setWorkMode(MenuCommentView.WorkMode.CREATED_ORDER);
        }
    }

    private void setupPreOrderView() {
        if (preOrderView != null) {
            preOrderView.setListener(this);
            preOrderView.setWorkMode(MenuCommentView.WorkMode.CREATED_ORDER);
            preOrderView.initialize();
        }
    }

    /**
     * Seeds the editor with a new CreatedOrder built from OrderManager's draft, so changes stay in
     * the editor until commitEdit stores them.
     */
    private void setupRequirementsView() {
        if (requirementsView != null) {
            requirementsView.setListener(this);
            requirementsView.setWorkMode(MenuSelectRequirementsListView.WorkMode.CREATED_ORDER);
            requirementsView.setUpdatedOrder(copyCurrentOrder());
            requirementsView.updateViews();
        }
    }

    /**
     * The suggestion list starts hidden with the departure address selected. onTrackClick and the
     * address-edit callbacks switch the display type later.
     */
    private void setupAddressesView() {
        addressesView.setListener(this);
        addressesView.setVisibility(GONE);
        addressesView.setWorkMode(MenuComboAddressesView.WorkMode.ORDER_EDIT);
        addressesView.setDisplayType(MenuComboAddressesView.DisplayType.DEPARTURE);
        addressesView.refreshAddresses(false);
    }

    private void setupTrackListView() {
        trackList.setListener(this);
        trackList.setDisplayType(MenuTrackListView.DisplayType.CREATED_ORDER);
        trackList.setVisibility(GONE);
    }

    /**
     * Looks up every child once. Both progress bars start GONE, while the cost text starts
     * INVISIBLE so its layout space is kept before any cost is loaded.
     */
    private void bindViews() {
        rootView = findViewById(ru.zenrenix.taxophone.R.id.root_view);

        crewsPagerPlaceholder = findViewById(ru.zenrenix.taxophone.R.id.crews_pager_placeholder);
        singleLinePlaceholder = findViewById(ru.zenrenix.taxophone.R.id.single_line_placeholder);
        doubleLinePlaceholder = findViewById(ru.zenrenix.taxophone.R.id.double_line_placeholder);

        crewSwipePager = findViewById(ru.zenrenix.taxophone.R.id.horizontal_swipe_stack_view);
        comboCrewInfo = findViewById(ru.zenrenix.taxophone.R.id.available_crews_info_view);
        // Hands the shared disposables to the crew info view, so releaseViews can clear its loads
        // together with the rest.
        comboCrewInfo.attachLoader(disposables);

        infoText = findViewById(ru.zenrenix.taxophone.R.id.info_message);
        orderUpdateProgress = findViewById(ru.zenrenix.taxophone.R.id.order_update_progress);
        orderUpdateProgress.setVisibility(GONE);
        costProgress = findViewById(ru.zenrenix.taxophone.R.id.cost_load_progress);
        costProgress.setVisibility(GONE);
        preliminaryCostText = findViewById(ru.zenrenix.taxophone.R.id.preliminary_cost_value_text_view);
        preliminaryCostText.setVisibility(INVISIBLE);

        availableCrewsPager = findViewById(ru.zenrenix.taxophone.R.id.available_crews_pager_view);
        availableCrewsPager.setListener(this);

        orderDetail = findViewById(ru.zenrenix.taxophone.R.id.order_detail_view);
        orderDetail.setDisposable(disposables);

        trackList = findViewById(ru.zenrenix.taxophone.R.id.menu_track_list_view);
        addressesView = findViewById(ru.zenrenix.taxophone.R.id.suggested_addresses_view);
        crewGroupView = findViewById(ru.zenrenix.taxophone.R.id.crew_groups_pager_view);
        requirementsView = findViewById(ru.zenrenix.taxophone.R.id.requirements_view);
        commentView = findViewById(ru.zenrenix.taxophone.R.id.comment_view);
        phoneView = findViewById(ru.zenrenix.taxophone.R.id.phone_view);
        preOrderView = findViewById(ru.zenrenix.taxophone.R.id.pre_order_view);
        transporterView = findViewById(ru.zenrenix.taxophone.R.id.transporter_view);
    }

    private void setInfoTextNormal() {
        infoText.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
    }

    /**
     * Picks the cached list for currentTab. A null or empty list, or a tab outside the three
     * handled, gives false.
     */
    private boolean hasItemsForCurrentTab() {
        AppSettings appSettings = AppSettings.getInstance();
        List<Crew> list = null;
        if (currentTab.equals(CrewTab.NEAREST)) {
            list = appSettings.getNearestCrews();
        } else if (currentTab.equals(CrewTab.MOST_RATED)) {
            list = appSettings.getMostRatedCrews();
        } else if (currentTab.equals(CrewTab.FAVOURITE)) {
            list = appSettings.getFavouriteCrews();
        }
        return list != null && !list.isEmpty();
    }

    // True only for the detail and suggested-address edits.
    private boolean isCustomEditActive() {
        // No editor open counts as not custom.
        if (currentEdit == null) {
            return false;
        }
        switch (currentEdit) {
            case REQUIREMENTS:
            case CREW_GROUP:
            case ADDRESSES:
            case COMMENT:
            case PHONE:
            case TRANSPORTER:
            case ORDER_TIME:
                return false;
            default:
                return true;
        }
    }

    private void setInfoTextBold() {
        infoText.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
    }

    /**
     * Selects a tapped swipe card only when canEditOrder allows it, that is with no current order
     * or a driver_refused order, and only when the card is not already the selected crew. The old
     * selection is reset before the new crew is set, then the views and the host are refreshed and
     * the source is logged.
     */
    private void onSwipePagerClick(final ViewPager viewPager) {
        if (crewSwipePager != null) {
            Crew crew = crewSwipePager.getSelectedItem();
            OrderManager orderManager = OrderManager.getInstance();
            AppSettings appSettings = AppSettings.getInstance();
            Analytics analytics = Analytics.getInstance();

            if (crew != null && canEditOrder()) {
                boolean isExistingOrderCrew = orderManager.isSelectedCrew(crew);
                if (!isExistingOrderCrew) {
                    orderManager.resetCrewSelection();
                    orderManager.setSelectedCrew(crew);
                    appSettings.setCrewChosenByUser(true);
                    updateViews();

                    if (listener != null) {
                        listener.onSelectedCrewChanged();
                    }
                    analytics.setCrewSelectionSource("by_crew_info");
                    analytics.logCrewSelected();
                }
            }
        }
    }

    /**
     * End action of the fade from the track list back to detail. With the addresses edit open it
     * stores the track list's draft as OrderManager's created order. It then hides the action
     * button and shows the close button for every edit except ADDRESSES.
     */
    private void onAddressesAnimationEnd() {
        if (listener != null) {
            if (currentEdit == CurrentParamEdit.ADDRESSES &&
                    trackList != null &&
                    trackList.getUpdatedOrder() != null) {
                OrderManager.getInstance()
                        .setCreatedOrder(new CreatedOrder(trackList.getUpdatedOrder()));
            }
            listener.setActionButtonState(false, null, doneButtonClicked);
            listener.setCloseButtonVisible(currentEdit != CurrentParamEdit.ADDRESSES);
        }
    }

    /**
     * Fades from out and to in over 150 ms each. When either view is null, nothing animates and
     * onEnd is never run, so a null view from getViewToHide also skips commitEdit.
     */
    private void animateViewSwap(final View from, final View to, Runnable onEnd) {
        if (from == null || to == null) {
            return;
        }

        from.animate()
                .alpha(0f)
                .setInterpolator(new AccelerateInterpolator())
                .setDuration(150)
                .withEndAction(() -> hideAndResetAlpha(from))
                .start();

        // Starting at alpha 0 before making the view visible stops it flashing at full opacity for
        // a frame.
        to.setAlpha(0f);
        to.setVisibility(VISIBLE);
        to.animate()
                .alpha(1f)
                .setInterpolator(new AccelerateInterpolator())
                .setDuration(150)
                .withEndAction(onEnd)
                .start();
    }

    private void animateTrackBackToDetail() {
        animateViewSwap(trackList, orderDetail, this::onAddressesAnimationEnd);
    }

    /**
     * Steps back one level: any field editor returns to DETAIL, and SUGGESTED returns to ADDRESSES
     * because the suggestions were opened from the track list. DETAIL is left as it is.
     */
    private void switchToDetailEdit() {
        if (currentEdit == null) {
            currentEdit = CurrentParamEdit.DETAIL;
        } else {
            switch (currentEdit) {
                case ADDRESSES:
                case CREW_GROUP:
                case REQUIREMENTS:
                case COMMENT:
                case PHONE:
                case ORDER_TIME:
                case TRANSPORTER:
                    currentEdit = CurrentParamEdit.DETAIL;
                    break;
                case SUGGESTED:
                    currentEdit = CurrentParamEdit.ADDRESSES;
                    break;
            }
        }
    }

    /**
     * End action of the fade back from an editor. Each case moves the editor's draft into
     * OrderManager. ADDRESSES also marks the order's addresses as changed and drops its route when
     * isChanged reports a change, and REQUIREMENTS also saves the crew type. SUGGESTED stores
     * nothing and only pushes the suggestion draft back into the track list it returns to.
     */
    private void commitEdit() {
        if (currentEdit != null) {
            switch (currentEdit) {
                case ADDRESSES:
                    if (trackList.getUpdatedOrder() != null) {
                        OrderManager.getInstance()
                                .setCreatedOrder(new CreatedOrder(trackList.getUpdatedOrder()));
                        if (OrderManager.getInstance()
                                .isChanged(CreatedOrder.RequirementType.ADDRESSES)) {
                            Order order = OrderManager.getInstance().getCurrentOrder();
                            if (order != null) {
                                order.setAddressesChanged(true);
                                order.setRoute(null);
                            }
                        }
                    }
                    break;
                case CREW_GROUP:
                    if (crewGroupView.getUpdatedOrder() != null) {
                        OrderManager.getInstance()
                                .setCreatedOrder(new CreatedOrder(crewGroupView.getUpdatedOrder()));
                    }
                    break;
                case REQUIREMENTS:
                    if (requirementsView.getUpdatedOrder() != null) {
                        CreatedOrder updatedOrder = requirementsView.getUpdatedOrder();
                        OrderManager.getInstance().setCreatedOrder(updatedOrder);
                        CrewType type = updatedOrder.getCrewType();
                        RequirementsManager.getInstance().saveCrewType(type);
                    }
                    break;
                case COMMENT:
                    if (commentView.getUpdatedOrder() != null) {
                        CreatedOrder updatedOrder =
                                commentView.getUpdatedOrder();
                        updatedOrder.setComment(commentView.getOrderComment());
                        OrderManager.getInstance().setCreatedOrder(updatedOrder);
                    }
                    break;
                case PHONE:
                    if (phoneView.getUpdatedOrder() != null) {
                        CreatedOrder updatedOrder =
                                phoneView.getUpdatedOrder();
                        updatedOrder.setPhone(phoneView.getPhoneNumber());
                        OrderManager.getInstance().setCreatedOrder(updatedOrder);
                    }
                    break;
                case ORDER_TIME:
                    if (preOrderView.getUpdatedOrder() != null) {
                        OrderManager.getInstance()
                                .setCreatedOrder(new CreatedOrder(preOrderView.getUpdatedOrder()));
                    }
                    break;
                case SUGGESTED:
                    if (trackList != null && addressesView != null) {
                        trackList.setUpdatedOrder(addressesView.getUpdatedOrder());
                        trackList.setOrderState(OrderManager.getInstance().getOrderState());
                        trackList.updateViews();
                    }
                    break;
            }
        }
        updateSuggestedDetails();
        if (listener != null) {
            // Evaluated before switchToDetailEdit. For SUGGESTED, the action button stays, its
            // action fades the track list back to detail, the close button shows, and currentEdit
            // then becomes ADDRESSES. For COMMENT, both buttons hide and currentEdit becomes
            // DETAIL.
            boolean customEdit = isCustomEditActive();
            listener.setActionButtonState(
                    customEdit,
                    customEdit ? this::animateTrackBackToDetail : null,
                    doneButtonClicked
            );
            listener.setCloseButtonVisible(currentEdit == CurrentParamEdit.SUGGESTED);
            switchToDetailEdit();
        }
    }

    /**
     * A non-empty phone that AuthProvider rejects leaves the order untouched. Otherwise the order
     * gets the entered number when it differs from the account phone, and the account phone
     * otherwise, including when the entry is null.
     */
    private void applyPhoneFromView() {
        if (phoneView != null) {
            String enteredPhone = phoneView.getPhoneNumber();
            String originalPhone = AuthProvider.getInstance().getPhone();
            if (enteredPhone != null && !enteredPhone.isEmpty()
                    && !AuthProvider.getInstance().isPhoneValid(enteredPhone)) {
                return;
            }

            CreatedOrder order = OrderManager.getInstance().getCreatedOrder();
            if (order != null) {
                if (enteredPhone != null && !enteredPhone.equals(originalPhone)) {
                    order.setPhone(enteredPhone);
                } else {
                    order.setPhone(originalPhone);
                }
            }
        }
    }

    /**
     * End action of the fade into the track list. The editor gets a fresh draft copy, while
     * OrderManager's own draft has its edited-address index cleared to -1. The host shows the
     * done-style button wired to finishEditCommit and stops the main container from being dragged.
     */
    private void showTrackList() {
        if (listener != null) {
            listener.onScrollChanged(false, false);
        }

        trackList.setUpdatedOrder(copyCurrentOrder());
        trackList.setOrderState(OrderManager.getInstance().getOrderState());
        trackList.updateViews();
        trackList.setVisibility(VISIBLE);

        CreatedOrder updated = OrderManager.getInstance().getCreatedOrder();
        if (updated != null) {
            updated.setEditedAddressIndex(-1);
        }

        if (listener != null) {
            listener.setActionButtonState(true, this::finishEditCommit, doneButtonClicked);
            listener.setCloseButtonVisible(true);
            String buttonText = getResources().getString(ru.zenrenix.taxophone.R.string.fragment_referral_code_checked_button);
            listener.setActionButtonText(buttonText);
            listener.showActionButton();
            listener.setMainContainerDraggingState(false);
        }
    }

    /**
     * EXPANDED shows the list pager, COLLAPSED shows the info text, SELECTION shows the swipe
     * stack, or the info text when crew selection is disabled, and STATUS shows crew info.
     * Placeholders are hidden only on the paths that reach the end. STATUS, null and disabled
     * selection return before that.
     */
    private void updateVisibilityForState() {
        if (animatingState == ContainerState.EXPANDED) {
            availableCrewsPager.setVisibility(VISIBLE);
            crewSwipePager.setVisibility(GONE);
            comboCrewInfo.setVisibility(GONE);
            infoText.setVisibility(GONE);
        } else if (animatingState == ContainerState.COLLAPSED) {
            availableCrewsPager.setVisibility(GONE);
            crewSwipePager.setVisibility(GONE);
            comboCrewInfo.setVisibility(GONE);
            infoText.setVisibility(VISIBLE);
        } else if (animatingState == ContainerState.SELECTION) {
            if (!OrderManager.getInstance().isCrewSelectionEnabled()) {
                comboCrewInfo.setVisibility(GONE);
                availableCrewsPager.setVisibility(GONE);
                crewSwipePager.setVisibility(GONE);
                infoText.setVisibility(VISIBLE);
                return;
            } else {
                availableCrewsPager.setVisibility(GONE);
                crewSwipePager.setVisibility(VISIBLE);
                infoText.setVisibility(GONE);
            }
            comboCrewInfo.setVisibility(GONE);
        } else if (animatingState == ContainerState.STATUS) {
            availableCrewsPager.setVisibility(GONE);
            crewSwipePager.setVisibility(GONE);
            infoText.setVisibility(GONE);
            comboCrewInfo.setVisibility(VISIBLE);
            return;
        } else {
            return;
        }

        hidePlaceholders();
    }

    /**
     * End action of the fade into the phone editor. The editor gets a draft copy and the host gets
     * the done-style button wired to finishEditCommit, with the indicator hidden.
     */
    private void showPhoneView() {
        phoneView.setUpdatedOrder(copyCurrentOrder());
        phoneView.updateViews();
        phoneView.setVisibility(VISIBLE);

        if (listener != null) {
            listener.setActionButtonState(true, this::finishEditCommit, doneButtonClicked);
            listener.setCloseButtonVisible(true);
            listener.setIndicatorVisible(false);
            String buttonText = getResources().getString(ru.zenrenix.taxophone.R.string.fragment_referral_code_checked_button);
            listener.setActionButtonText(buttonText);
            listener.showActionButton();
        }
    }

    /**
     * Hides the list pager and the swipe stack.
     */
    private void hideCrewViews() {
        availableCrewsPager.setVisibility(GONE);
        crewSwipePager.setVisibility(GONE);
    }

    /**
     * End action of the fade into the comment editor, configured the same way as the phone editor.
     */
    private void showCommentView() {
        commentView.setUpdatedOrder(copyCurrentOrder());
        commentView.updateViews();
        commentView.setVisibility(VISIBLE);

        if (listener != null) {
            listener.setActionButtonState(true, this::finishEditCommit, doneButtonClicked);
            listener.setCloseButtonVisible(true);
            listener.setIndicatorVisible(false);
            String buttonText = getResources().getString(ru.zenrenix.taxophone.R.string.fragment_referral_code_checked_button);
            listener.setActionButtonText(buttonText);
            listener.showActionButton();
        }
    }

    /**
     * Dispatches on orderState: auto search hides the crew pagers and shows bold search text,
     * updating shows the order's crew, and selecting refreshes the available crews. A null state,
     * or a state with no case here, does nothing.
     */
    private void updateSelectionState() {
        if (orderState == null) {
            return;
        }
        switch (orderState) {
            case ORDER_AUTO_SEARCH:
                resetAutoSearch();
                setAutoSearchText(true);
                setInfoTextBold();
                break;
            case UPDATING_CREATED_ORDER_STATE:
                hideOrderUpdateInfo();
                showCreatedOrderCrew();
                setInfoTextBold();
                break;
            case SELECTING_AVAILABLE_CREW:
                showAvailableCrews();
                setInfoTextNormal();
                break;
        }
    }

    /**
     * End action of the fade into the crew-group editor. With no draft it still prepares and shows
     * the editor, just without a preselected type. The host shows the page indicator and the
     * select-group button.
     */
    private void showCrewGroupView() {
        CreatedOrder orderCopy = copyCurrentOrder();
        if (orderCopy != null) {
            crewGroupView.setUpdatedOrder(orderCopy);
            crewGroupView.setSelectedCrewType(orderCopy.getCrewType());
        }
        crewGroupView.prepareForEdit();
        crewGroupView.updateViews();
        crewGroupView.setVisibility(VISIBLE);

        if (listener != null) {
            listener.setActionButtonState(true, this::finishEditCommit, doneButtonClicked);
            listener.setCloseButtonVisible(true);
            listener.setIndicatorVisible(true);
            String buttonText = getResources().getString(ru.zenrenix.taxophone.R.string.crew_group_list_select_group_button_msg);
            listener.setActionButtonText(buttonText);
            listener.showSelectGroupButton();
        }
    }

    /**
     * currentEdit is cleared only with a listener attached and either no current order or a
     * pending reset. Placeholders are hidden only when an order exists, and both crew pagers are
     * always hidden.
     */
    private void resetAutoSearch() {
        if (listener != null) {
            if (OrderManager.getInstance().getCurrentOrder() == null || editResetPending) {
                editResetPending = false;
                currentEdit = null;
            }
        }

        if (OrderManager.getInstance().getCurrentOrder() != null) {
            hidePlaceholders();
        }

        hideCrewViews();
    }

    /**
     * Fills the transporter view from the live current order instead of a draft copy, and labels
     * the button with the error-dialog string.
     */
    private void showTransporterView() {
        transporterView.setCreatedOrder(OrderManager.getInstance().getCurrentOrder());
        transporterView.updateViews();
        transporterView.setVisibility(VISIBLE);

        if (listener != null) {
            listener.setActionButtonState(true, this::finishEditCommit, doneButtonClicked);
            listener.setCloseButtonVisible(true);
            listener.setIndicatorVisible(false);
            String buttonText = getResources().getString(ru.zenrenix.taxophone.R.string.app_error_dialog_btn);
            listener.setActionButtonText(buttonText);
            listener.showActionButton();
        }

    }

    /**
     * Without a created order this always answers orderDetail, whatever editor is recorded.
     */
    private View getCurrentEditView() {
        if (currentEdit == null || !OrderManager.getInstance().isOrderCreated()) {
            return orderDetail;
        }
        switch (currentEdit) {
            case ADDRESSES:
                return trackList;
            case CREW_GROUP:
                return crewGroupView;
            case REQUIREMENTS:
                return requirementsView;
            case COMMENT:
                return commentView;
            case PHONE:
                return phoneView;
            case ORDER_TIME:
                return preOrderView;
            case TRANSPORTER:
                return transporterView;
            case SUGGESTED:
                return addressesView;
            case DETAIL:
                return orderDetail;
            default:
                return orderDetail;
        }
    }

    /**
     * commitEdit becomes the end action of the fade back from an editor.
     */
    private Runnable getFinishClickHandler() {
        return this::commitEdit;
    }

    /**
     * Null for no edit and for DETAIL. Through animateViewSwap, that means no fade and no
     * commitEdit.
     */
    private View getViewToHide() {
        if (currentEdit == null) {
            return null;
        }

        switch (currentEdit) {
            case ADDRESSES:
                return trackList;
            case CREW_GROUP:
                return crewGroupView;
            case REQUIREMENTS:
                return requirementsView;
            case COMMENT:
                return commentView;
            case PHONE:
                return phoneView;
            case ORDER_TIME:
                return preOrderView;
            case TRANSPORTER:
                return transporterView;
            case SUGGESTED:
                return addressesView;
            default:
                return null;
        }
    }

    /**
     * Pairs with getViewToHide: for COMMENT it hides commentView and shows orderDetail, and for
     * SUGGESTED it hides addressesView and shows trackList.
     */
    private View getViewToShow() {
        if (currentEdit == null) {
            return orderDetail;
        }

        switch (currentEdit) {
            case ADDRESSES:
            case CREW_GROUP:
            case REQUIREMENTS:
            case COMMENT:
            case PHONE:
            case ORDER_TIME:
            case TRANSPORTER:
                return orderDetail;
            case SUGGESTED:
                return trackList;
            default:
                return orderDetail;
        }
    }

    /**
     * End action of the fade into the pre-order editor. Unlike the other editors, it also resets
     * the host's scroll state and does not call showActionButton.
     */
    private void showOrderTimeView() {
        preOrderView.setUpdatedOrder(copyCurrentOrder());
        preOrderView.updateViews();
        preOrderView.setVisibility(VISIBLE);

        if (listener != null) {
            listener.setActionButtonState(true, this::finishEditCommit, doneButtonClicked);
            listener.setCloseButtonVisible(true);
            listener.setIndicatorVisible(false);
            listener.onScrollChanged(false, false);
            String buttonText = getResources().getString(ru.zenrenix.taxophone.R.string.fragment_referral_code_checked_button);
            listener.setActionButtonText(buttonText);
        }
    }

    /**
     * Refreshes the swipe pager for the current tab. The first crew of the tab is preselected only
     * when the user has not picked from the list, and either the new order still needs a crew or
     * the driver refused. Otherwise the selection is cleared, unless the user picked from the list.
     */
    private void showAvailableCrews() {
        OrderManager orderManager = OrderManager.getInstance();
        AppSettings appSettings = AppSettings.getInstance();
        Crew singleCrew = orderManager.getSelectedCrew();
        List<Crew> crewLoadedList;

        // The swipe stack is made visible only when the order draft already has a selected crew.
        if (hasCreatedOrderList()) {
            crewSwipePager.setVisibility(VISIBLE);
        }

        comboCrewInfo.setVisibility(GONE);
        if (currentTab.equals(CrewTab.NEAREST)) {
            crewLoadedList = appSettings.getNearestCrews();
        } else if (currentTab.equals(CrewTab.MOST_RATED)) {
            crewLoadedList = appSettings.getMostRatedCrews();
        } else if (currentTab.equals(CrewTab.FAVOURITE)) {
            crewLoadedList = appSettings.getFavouriteCrews();
        } else {
            crewLoadedList = null;
        }

        // Example: the list has not been used, NEAREST holds three crews and the order still needs
        // one, so the first of the three is preselected.
        boolean newOrderNoCrew =
                !listItemSelected
                        && crewLoadedList != null
                        && !crewLoadedList.isEmpty()
                        && orderManager.needsCrewSelection();
        boolean refusedOrderFirst =
                !listItemSelected
                        && orderManager.getOrderState() != null
                        && orderManager.getOrderState().equals("driver_refused")
                        && crewLoadedList != null
                        && !crewLoadedList.isEmpty();

        if (newOrderNoCrew || refusedOrderFirst) {
            singleCrew = crewLoadedList.get(0);
            if (!orderManager.isSelectedCrew(singleCrew)) {
                orderManager.setSelectedCrew(singleCrew);
            }
        } else if (!listItemSelected) {
            orderManager.setSelectedCrew(null);
        }

        ErrorLogger.getInstance()
                .log(OrderContentView.class, formatInfoMessage(singleCrew, crewLoadedList));

        // Highlights singleCrew on the map only when the previous list is non-empty and
        // containsCrew reports it absent. Every other branch clears the highlight.
        if (crewList != null
                && singleCrew != null
                && !appSettings.containsCrew(crewList, singleCrew)) {
            if (!crewList.isEmpty()) {
                if (listener != null) {
                    listener.onCrewHighlighted(singleCrew);
                }
            } else {
                if (listener != null) {
                    listener.onCrewHighlighted(null);
                }
            }
        } else if (listener != null) {
            listener.onCrewHighlighted(null);
        }

        // crewList still holds the previous list at this point. The comparison detects a tab or
        // data change, and a change drops the selection unless the first crew was just
        // preselected. A null list clears both the cache and the
        // pager.
        if (crewLoadedList != null) {
            if (!appSettings.isSameList(crewList, crewLoadedList)) {
                crewSwipePager.setItems(crewLoadedList);
                if (!newOrderNoCrew && !refusedOrderFirst) {
                    orderManager.setSelectedCrew(null);
                }
            }
        } else {
            crewList = null;
            crewSwipePager.setItems(null);
            if (listener != null) {
                listener.onCrewHighlighted(null);
            }
        }

        // Syncs the pager with singleCrew. With no selected card, the matching instance found in
        // the loaded list is selected. A card with a different id is replaced and highlighted, and
        // a matching card is just highlighted.
        if (singleCrew != null) {
            if (crewSwipePager.getSelectedItem() == null) {
                Crew preselected = appSettings.findCrew(crewLoadedList, singleCrew);
                if (preselected != null) {
                    crewSwipePager.setSelectedItem(preselected);
                }
            } else if (crewSwipePager.getSelectedItem().getId() != singleCrew.getId()) {
                crewSwipePager.setSelectedItem(singleCrew);
                if (listener != null) {
                    listener.onCrewHighlighted(singleCrew);
                }
            } else if (listener != null) {
                listener.onCrewHighlighted(singleCrew);
            }
        }

        // Cached only at the end, so the next call compares against this list.
        crewList = crewLoadedList;
        setListVisible(true);
        updateVisibilityForState();
    }

    /**
     * End action of the fade into the requirements editor. The editor is made active before it
     * renders, and showActionButton is not called.
     */
    private void showRequirementsView() {
        requirementsView.setUpdatedOrder(copyCurrentOrder());
        requirementsView.setVisibility(VISIBLE);
        requirementsView.setActive(true);
        requirementsView.updateViews();

        if (listener != null) {
            listener.setActionButtonState(true, this::finishEditCommit, doneButtonClicked);
            listener.setCloseButtonVisible(true);
            listener.setIndicatorVisible(false);
            String buttonText = getResources().getString(ru.zenrenix.taxophone.R.string.fragment_referral_code_checked_button);
            listener.setActionButtonText(buttonText);
        }
    }

    /**
     * Prefers the crew on the current order. Failing that it uses the selected crew and writes it
     * into an order that has none. In both cases a single-element list goes to the swipe pager
     * while the crew itself is shown in comboCrewInfo.
     */
    private void showCreatedOrderCrew() {
        OrderManager orderManager = OrderManager.getInstance();
        Order order = orderManager.getCurrentOrder();
        Crew crew = order != null && order.getCrew() != null
                ? order.getCrew()
                : null;
        Crew singleCrew = orderManager.getSelectedCrew();
        if (crew != null) {
            crewList = new ArrayList<>();
            crewList.add(crew);
            orderManager.setSelectedCrew(crew);
            comboCrewInfo.setContent(order);
            crewsPagerPlaceholder.setVisibility(GONE);
            singleLinePlaceholder.setVisibility(GONE);
            doubleLinePlaceholder.setVisibility(GONE);
            comboCrewInfo.updateViews();
            if (listener != null && !listener.isInfoHidden() && currentEdit == null && comboCrewInfo != null) {
                comboCrewInfo.setVisibility(VISIBLE);
            }
            if (currentEdit == null && comboCrewInfo != null) {
                comboCrewInfo.setVisibility(VISIBLE);
                if (comboCrewInfo.getAlpha() != 1f) {
                    comboCrewInfo.setAlpha(1f);
                }
            }
        } else if (singleCrew != null) {
            crewList = new ArrayList<>();
            crewList.add(singleCrew);
            if (order != null && order.getCrew() == null) {
                order.setCrew(singleCrew);
            }
            comboCrewInfo.setContent(order);
            comboCrewInfo.updateViews();
            if (currentEdit == null) {
                comboCrewInfo.setVisibility(VISIBLE);
            }
        }

        if (crewList != null && !crewList.isEmpty()) {
            crewSwipePager.setItems(crewList);
        }

        OrderManager.getInstance().isOrderCreated();
        setListVisible(OrderManager.getInstance().isOrderCreated());
        crewSwipePager.setVisibility(GONE);

        // With no host, or with the host hiding its info, the placeholder line and the info text
        // show instead.
        if (listener == null || listener.isInfoHidden()) {
            singleLinePlaceholder.setVisibility(VISIBLE);
            infoText.setVisibility(VISIBLE);
        } else {
            infoText.setVisibility(GONE);
        }

        availableCrewsPager.setVisibility(GONE);
        hideCrewViews();

        // Consumes the pending order check once no order is created, a crew is known and either
        // the current order has a crew or a check was requested, and closes any edit.
        if (!OrderManager.getInstance().isOrderCreated()
                && (crew != null || singleCrew != null)
                && listener != null
                && (hasCreatedOrderAddress() || orderCheckPending)) {
            orderCheckPending = false;
            currentEdit = null;
        }
    }

    /**
     * End action of the fade from the track list into suggestions. The suggestions edit the same
     * draft the track list holds. The action button is hidden but already wired to
     * finishEditCommit.
     */
    private void showAddressesSuggestion() {
        orderDetail.setVisibility(GONE);
        trackList.setVisibility(GONE);
        trackList.updateViews();
        addressesView.setUpdatedOrder(trackList.getUpdatedOrder());
        addressesView.updateViews();
        addressesView.setVisibility(VISIBLE);
        if (listener != null) {
            listener.setActionButtonState(false, this::finishEditCommit, doneButtonClicked);
            listener.setCloseButtonVisible(true);
            listener.onSuggestedAddressesShown();
            String buttonText = getResources().getString(ru.zenrenix.taxophone.R.string.fragment_referral_code_checked_button);
            listener.setActionButtonText(buttonText);
        }
    }

    /**
     * When the live order state changes while a field editor is open (crew group, requirements,
     * comment, order time or phone), fades that editor back to detail without committing.
     * currentEdit keeps its value. Address, suggestion and transporter edits are not affected, and
     * a null or empty state does nothing.
     */
    private void updateEditForOrderState() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order == null) {
            return;
        }

        String state = order.getState();
        if (state == null || state.isEmpty()) {
            return;
        }

        switch (state) {
            case "client_inside":
            case "waiting_confirm":
            case "driver_refused":
                if (currentEdit == CurrentParamEdit.CREW_GROUP
                        || currentEdit == CurrentParamEdit.REQUIREMENTS
                        || currentEdit == CurrentParamEdit.COMMENT
                        || currentEdit == CurrentParamEdit.ORDER_TIME
                        || currentEdit == CurrentParamEdit.PHONE) {
                    // For these states the host's indicator and action button are hidden once the
                    // fade ends.
                    animateViewSwap(
                            getViewToHide(),
                            orderDetail,
                            this::clearEditAfterCrewAssigned
                    );
                }
                break;
            case "crew_assigned":
            case "crew_at_place":
                if (currentEdit == CurrentParamEdit.CREW_GROUP
                        || currentEdit == CurrentParamEdit.REQUIREMENTS
                        || currentEdit == CurrentParamEdit.COMMENT
                        || currentEdit == CurrentParamEdit.ORDER_TIME
                        || currentEdit == CurrentParamEdit.PHONE) {
                    animateViewSwap(
                            getViewToHide(),
                            orderDetail,
                            null
                    );
                }
                break;
        }
    }

    /**
     * Handed to the host's hideBottomViews, so the back-fade starts only when the host calls it.
     */
    private void finishEditTransition() {
        animateViewSwap(
                getViewToHide(),
                getViewToShow(),
                getFinishClickHandler()
        );
    }

    private static void hideAndResetAlpha(View view) {
        view.setVisibility(GONE);
        view.setAlpha(1f);
    }

    /**
     * In the suggestion edit, an arrival address that exists but is empty is replaced by the
     * draft's last address. A null arrival is left as it is.
     */
    private void updateSuggestedDetails() {
        if (currentEdit != null && currentEdit == CurrentParamEdit.SUGGESTED) {
            CreatedOrder draft = OrderManager.getInstance().getCreatedOrder();
            if (draft != null) {
                Address2 destination = draft.getArrivalAddress();

                if (destination != null && destination.isEmpty()) {
                    draft.setArrivalAddress(draft.getLastAddress());
                    trackList.updateViews();
                }
            }
        }
    }

    private void clearEditAfterCrewAssigned() {
        if (listener != null) {
            listener.setIndicatorVisible(false);
            listener.setActionButtonState(false, null, doneButtonClicked);
        }
    }

    private void setupCrewSwipeListeners() {
        crewSwipePager.setListener(this);
        crewSwipePager.setOnViewPagerClickListener(this::onSwipePagerClick);
    }

    /**
     * True when the current order has a crew assigned.
     */
    private boolean hasCreatedOrderAddress() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        return order != null && order.getCrew() != null;
    }

    private String formatInfoMessage(Crew crew, List<Crew> crewList) {
        return String.format(
                infoMessageFormat,
                currentTab,
                crew,
                ErrorLogger.getInstance().formatList(crewList)
        );
    }

    /**
     * force lets the text be set when there is no current order. A pre-order, or a scheduled
     * draft, gets a two-line accepted message. A suggested crew gets the suggested message unless
     * expanded, without changing visibility here. Any other case gets the one-line auto-search
     * text.
     */
    private void setAutoSearchText(boolean force) {
        if (OrderManager.getInstance().isAutoSearchTextHidden() || infoText == null) {
            return;
        }

        Order order = OrderManager.getInstance().getCurrentOrder();
        ActiveOrder activeOrder = OrderManager.getInstance().getOrderDraft();

        if (order != null || force) {
            if (order != null && order.isPreOrder() || activeOrder != null && activeOrder.isScheduled()) {
                String orderAcceptedMessage = getContext().getString(ru.zenrenix.taxophone.R.string.pre_order_accepted_message, DateUtils.formatOrderTime(order, true));
                infoText.setText(orderAcceptedMessage);
                infoText.setLines(2);
                infoText.setMinHeight((int) getResources().getDimension(ru.zenrenix.taxophone.R.dimen.suggested_addresses_view_entrance_width));
            } else if (OrderManager.getInstance().hasSuggestedCrew()) {
                if (animatingState != ContainerState.EXPANDED) {
                    showSuggestedCrewMessage();
                }
                return;
            } else {
                infoText.setText(ru.zenrenix.taxophone.R.string.order_list_state_auto_search);
                infoText.setLines(1);
                infoText.setMinHeight((int) getResources().getDimension(ru.zenrenix.taxophone.R.dimen.pre_screen_bottom_min_height));
            }
            // Reached only by the pre-order and auto-search branches.
            infoText.setVisibility(VISIBLE);
        }
    }

    private void hideOrderUpdateInfo() {
        infoText.setVisibility(GONE);
    }

    /**
     * Hides every editor and the cost views but leaves orderDetail as it is.
     */
    private void hideEditViews() {
        trackList.setVisibility(GONE);
        addressesView.setVisibility(GONE);
        crewGroupView.setVisibility(GONE);
        requirementsView.setVisibility(GONE);
        preOrderView.setVisibility(GONE);
        commentView.setVisibility(GONE);
        phoneView.setVisibility(GONE);
        costProgress.setVisibility(GONE);
        preliminaryCostText.setVisibility(GONE);
        transporterView.setVisibility(GONE);
    }

    // Hides the keyboard of the view being edited.
    private void finishCurrentEdit() {
        if (currentEdit == CurrentParamEdit.COMMENT) {
            if (commentView != null) {
                hideKeyboard(commentView);
            }
        } else if (currentEdit == CurrentParamEdit.PHONE) {
            if (phoneView != null) {
                hideKeyboard(phoneView);
            }
        } else {
            hideKeyboard(this);
        }
    }

    private void hidePlaceholders() {
        crewsPagerPlaceholder.setVisibility(GONE);
        singleLinePlaceholder.setVisibility(GONE);
        doubleLinePlaceholder.setVisibility(GONE);
    }

    /**
     * Runs as the finishEditor callback from enterOrderEditMode, and also from finishEditCommit
     * while suggestedInProgress is set. The back-fade uses whatever currentEdit holds when the
     * host runs finishEditTransition. Clearing suggestedInProgress lets the next finishEditCommit
     * take the normal path, and nothing happens without a listener.
     */
    private void startSuggestedEdit() {
        if (listener != null) {
            listener.hideBottomViews(this::finishEditTransition);
            suggestedShown = false;

            if (addressesView != null) {
                addressesView.updateViews();
                addressesView.setVisibility(GONE);
                currentEdit = CurrentParamEdit.ADDRESSES;
            }

            if (trackList != null) {
                trackList.setVisibility(VISIBLE);
                trackList.updateViews();
            }
            suggestedInProgress = false;
        }
    }

    @Override
    public void onAddressesLoaded() {

    }

    /**
     * Puts the account phone back on OrderManager's draft, clears the field and closes the editor.
     */
    @Override
    public void onPhoneCleared() {
        String defaultPhone = AuthProvider.getInstance().getPhone();
        CreatedOrder order = OrderManager.getInstance().getCreatedOrder();
        if (order != null) {
            order.setPhone(defaultPhone);
        }
        phoneView.resetPhone();
        finishEditCommit();
    }

    /**
     * Reloads every editor with a fresh draft copy, which discards any uncommitted changes. The
     * requirements editor is reloaded only when it holds a draft, and the crew type of that draft
     * is restored first.
     */
    public void refreshEditedOrderViews() {
        if (orderDetail != null) {
            orderDetail.updateViews();
        }
        if (addressesView != null) {
            addressesView.setUpdatedOrder(copyCurrentOrder());
            addressesView.updateViews();
        }
        if (trackList != null) {
            trackList.setUpdatedOrder(copyCurrentOrder());
            trackList.updateViews();
        }
        if (crewGroupView != null) {
            crewGroupView.setUpdatedOrder(copyCurrentOrder());
            crewGroupView.updateViews();
        }
        if (requirementsView != null) {
            CreatedOrder updatedOrder = requirementsView.getUpdatedOrder();
            if (updatedOrder != null) {
                RequirementsManager.getInstance()
                        .restoreCrewType(updatedOrder.getCrewType());
                requirementsView.setUpdatedOrder(copyCurrentOrder());
                requirementsView.updateViews();
            }

        }
        if (commentView != null) {
            commentView.setUpdatedOrder(copyCurrentOrder());
            commentView.updateViews();
        }
        if (phoneView != null) {
            phoneView.setUpdatedOrder(copyCurrentOrder());
            phoneView.updateViews();
        }
        if (preOrderView != null) {
            preOrderView.setUpdatedOrder(copyCurrentOrder());
            preOrderView.updateViews();
        }
    }

    /**
     * Records the open editor only when it is not DETAIL. Otherwise editView keeps its previous
     * value.
     */
    public void captureEditView() {
        if (hasActiveEdit()) {
            editView = getCurrentEditView();
        }
    }

    /**
     * True when the order draft already has a selected crew.
     */
    public boolean hasCreatedOrderList() {
        ActiveOrder activeOrder = OrderManager.getInstance().getOrderDraft();
        return activeOrder != null && activeOrder.getSelectedCrew() != null;
    }

    /**
     * Works only when arrival selection is allowed. The track list draft loses its destination and
     * marks the last address as edited, so with three addresses the index becomes 2, before the
     * fade to suggestions. With no draft, the suggestions become visible but no fade starts.
     */
    @Override
    public void onArrivalAddressEdit() {
        if (OrderManager.getInstance().isArrivalSelectionAllowed()) {
            lastDisplayType = AddressKind.ARRIVAL;
            addressesView.setDisplayType(MenuComboAddressesView.DisplayType.ARRIVAL);
            addressesView.updateViews();
            addressesView.setVisibility(VISIBLE);

            if (trackList != null) {
                CreatedOrder draft = trackList.getUpdatedOrder();
                if (draft != null) {
                    draft.setDestination(null);
                    draft.setEditedAddressIndex(draft.getAddressCount() - 1);
                    trackList.setUpdatedOrder(draft);
                    trackList.setOrderState(OrderManager.getInstance().getOrderState());
                    showSuggestedAddresses();
                }
            }
        }
    }

    /**
     * Makes the next resetAutoSearch close the open edit.
     */
    public void startCrewGroupRefresh() {
        editResetPending = true;
        orderDetail.markNewOrder();
    }

    @Override
    public void onRequirementsChanged() {
        if (listener != null) {
            listener.onRequirementsChanged(requirementsView.getUpdatedOrder());
        }
    }

    /**
     * Makes the next qualifying showCreatedOrderCrew close the open edit.
     */
    public void markOrderCheckPending() {
        orderCheckPending = true;
    }

    public void hideCrewSelection() {
        crewSwipePager.setVisibility(GONE);
        comboCrewInfo.setVisibility(GONE);
    }

    /**
     * A crew picked in the list: flags a pending order check, which showCreatedOrderCrew consumes,
     * and refreshes the views with the pick kept.
     */
    @Override
    public void onPagerDragged() {
        orderCheckPending = true;
        listItemSelected = true;
        updateViews();
        if (listener != null) {
            listener.onSelectedCrewChanged();
        }
        notifyCrewSelectFromList();
    }

    public void markEditClearPending() {
        editClearPending = true;
    }

    /**
     * Changes only the text, style and height. Visibility is left to the caller.
     */
    public void showNoCrewsMessage() {
        if (infoText != null) {
            setInfoTextNormal();
            infoText.setText(ru.zenrenix.taxophone.R.string.available_crews_no_available_crews);
            infoText.setMinHeight((int) getResources().getDimension(ru.zenrenix.taxophone.R.dimen.long_map_padding));
        }
    }

    /**
     * The crew views become INVISIBLE rather than GONE so the layout keeps its size during the
     * fade. currentEdit is set before the fade so a later finish finds preOrderView.
     */
    @Override
    public void onPreOrderTimeClick() {
        if (orderUpdatedNow) {
            return;
        }

        comboCrewInfo.setVisibility(INVISIBLE);
        crewSwipePager.setVisibility(INVISIBLE);
        currentEdit = CurrentParamEdit.ORDER_TIME;

        animateViewSwap(
                orderDetail,
                preOrderView,
                this::showOrderTimeView
        );
    }

    public boolean isRequirementsEdit() {
        return currentEdit != null && currentEdit == CurrentParamEdit.REQUIREMENTS;
    }

    /**
     * Asks comboCrewInfo to show its order-cancelled content.
     */
    public void refreshCrewInfo() {
        comboCrewInfo.showOrderCancelled();
    }

    public void onCrewListRefreshed() {

    }

    public boolean isOrderUpdated() {
        return suggestedShown;
    }

    /**
     * 0 once releaseViews has nulled the crew info view.
     */
    public int getCrewInfoHeight() {
        return comboCrewInfo != null
                ? AnimationUtils.getViewHeight(comboCrewInfo)
                : 0;
    }

    @Override
    public void onDialogShown() {

    }

    /**
     * Answers whatever comboCrewInfo.isEmpty reports. getItemHeightForAnimation adds photo and
     * margin space when it is true.
     */
    public boolean hasExtraCrewInfo() {
        return comboCrewInfo.isEmpty();
    }

    /**
     * INVISIBLE counts as visible here, since only GONE gives false.
     */
    public boolean isOrderInfoVisible() {
        return orderUpdateProgress.getVisibility() != GONE;
    }

    public void setDetailEdit() {
        currentEdit = CurrentParamEdit.DETAIL;
    }

    public boolean isSuggestedEdit() {
        return currentEdit != null && currentEdit == CurrentParamEdit.SUGGESTED;
    }

    public void clearCurrentEdit() {
        currentEdit = null;
    }

    @Override
    public void onFavoritesRequested() {
        FavoriteAddressActivity.startForResult(getContext());
    }

    public boolean isCommentEdit() {
        return currentEdit != null && currentEdit == CurrentParamEdit.COMMENT;
    }

    /**
     * true means the cost is loading: the progress bar shows and the text becomes INVISIBLE. false
     * reverses that. Nothing changes when preliminary cost is disabled.
     */
    public void setPreliminaryCostVisible(boolean visible) {
        if (OrderManager.getInstance().isPreliminaryCostEnabled()) {
            costProgress.setVisibility(visible ? VISIBLE : GONE);
            preliminaryCostText.setVisibility(visible ? INVISIBLE : VISIBLE);
        }
    }

    /**
     * The main refresh. It updates selection and info text first, then the detail. An open
     * suggestion edit closes when the track list's state was "new" but the live order has moved
     * on. A transporter edit is refreshed from the live order.
     */
    @Override
    public void updateViews() {
        updateSelectionState();
        OrderManager orderMgr = OrderManager.getInstance();
        if (!orderMgr.isCrewSelectionEnabled() && canEditOrder()) {
            showInfoTextForState();
            hidePlaceholders();
        }

        if (orderMgr.getCreatedOrder() != null) {
            orderDetail.updateViews();
        }

        if (currentEdit == CurrentParamEdit.SUGGESTED
                && trackList != null
                && trackList.getOrderState() != null
                && trackList.getOrderState().equals("new")
                && orderMgr.getOrderState() != null
                && !orderMgr.getOrderState().equals("new")) {
            finishEditCommit();
        } else if (currentEdit == CurrentParamEdit.TRANSPORTER && transporterView != null) {
            transporterView.setCreatedOrder(orderMgr.getCurrentOrder());
            transporterView.updateViews();
        }

        boolean noOrder = !orderMgr.isOrderCreated();
        boolean noAutoSearch = orderState != OrderStateKind.ORDER_AUTO_SEARCH;

        // No created order and no auto search: any state other than crew selection hides the
        // detail and editors. Selection refreshes both pagers, shows the open-list hint when
        // collapsed with crews, and shows the search text when there are no crews and the list
        // pager is not visible.
        if (noOrder && noAutoSearch) {
            if (orderState != OrderStateKind.SELECTING_AVAILABLE_CREW) {
                hideDetailAndEdits();
                return;
            }

            if (availableCrewsPager != null) {
                availableCrewsPager.updateViews();
            }
            if (crewSwipePager != null) {
                crewSwipePager.updateViews();
            }

            if (hasItemsForCurrentTab()) {
                if (animatingState == ContainerState.COLLAPSED) {
                    showOpenListMessage();
                }
            } else if (availableCrewsPager.getVisibility() != VISIBLE) {
                showAutoSearchInfo();
            }
        } else {
            // With an order or auto search, the swipe stack hides, open field editors close on
            // state changes, the keyboard hides in SELECTION, and the search text shows while no
            // crew is selected.
            crewSwipePager.setVisibility(GONE);
            updateEditForOrderState();
            setListVisible(true);
            if (animatingState == ContainerState.SELECTION) {
                finishCurrentEdit();
            }

            if (orderMgr.getSelectedCrew() == null) {
                setAutoSearchText(false);
            }
        }

    }

    public boolean isCrewGroupEdit() {
        return currentEdit != null && currentEdit == CurrentParamEdit.CREW_GROUP;
    }

    public void setListVisible(boolean visible) {
        if (listener != null) {
            listener.setCrewListVisible(visible);
        }
    }

    /**
     * Same pattern as the other field taps: guard, crew views kept INVISIBLE, edit recorded, then
     * a fade from detail into the comment editor.
     */
    @Override
    public void onCommentClick() {
        if (orderUpdatedNow) {
            return;
        }

        comboCrewInfo.setVisibility(INVISIBLE);
        crewSwipePager.setVisibility(INVISIBLE);
        currentEdit = CurrentParamEdit.COMMENT;

        animateViewSwap(
                orderDetail,
                commentView,
                this::showCommentView
        );
    }

    public boolean isDetailEdit() {
        return currentEdit != null && currentEdit == CurrentParamEdit.DETAIL;
    }

    /**
     * The info text shows only without a host or when the host hides its info. Every crew view is
     * hidden.
     */
    public void showInfoTextForState() {
        if (listener == null || listener.isInfoHidden()) {
            infoText.setVisibility(VISIBLE);
        } else {
            infoText.setVisibility(GONE);
        }

        comboCrewInfo.setVisibility(GONE);
        availableCrewsPager.setVisibility(GONE);
        crewSwipePager.setVisibility(GONE);
    }

    /**
     * DETAIL is not counted as an active edit.
     */
    public boolean hasActiveEdit() {
        return currentEdit != null && currentEdit != CurrentParamEdit.DETAIL;
    }

    /**
     * Without a host, or when the host hides its info, shows the search text, and also hides crew
     * info for "new" and "driver_refused" orders. Otherwise shows the no-crews message.
     */
    public void showAutoSearchInfo() {
        if (infoText != null) {
            if (listener == null || listener.isInfoHidden()) {
                infoText.setText(ru.zenrenix.taxophone.R.string.order_list_state_auto_search);
                infoText.setMinHeight((int) getResources().getDimension(ru.zenrenix.taxophone.R.dimen.pre_screen_bottom_min_height));
                infoText.setVisibility(VISIBLE);
                Order order = OrderManager.getInstance().getCurrentOrder();
                String state = order != null
                        ? order.getState()
                        : null;

                if (state != null && (state.equals("new") || state.equals("driver_refused"))) {
                    comboCrewInfo.setVisibility(GONE);
                }
            } else {
                setInfoTextNormal();
                infoText.setText(ru.zenrenix.taxophone.R.string.available_crews_no_available_crews);
                infoText.setVisibility(VISIBLE);
                infoText.setMinHeight((int) getResources().getDimension(ru.zenrenix.taxophone.R.dimen.long_map_padding));
            }
        }
    }

    public boolean isPhoneEdit() {
        return currentEdit != null && currentEdit == CurrentParamEdit.PHONE;
    }

    /**
     * A non-fixed, positive cost gets a "~" prefix, so 350 is shown as "~" followed by the
     * formatted 350, while a cost of 0 gets no prefix. The two early returns leave the progress
     * bar as it was, and every other path hides it.
     */
    public void updatePreliminaryCost() {
        if (OrderManager.getInstance().isPreliminaryCostEnabled()) {
            CreatedOrder draft = OrderManager.getInstance().getCreatedOrder();
            Order order = OrderManager.getInstance().getCurrentOrder();
            if (draft == null || order == null) {
                return;
            }

            OrderPreliminaryInfo orderPreliminaryInfo = OrderManager.getInstance().getPreliminaryInfo();
            CrewType crewType = draft.getCrewType();
            if (crewType == null) {
                return;
            }

            OrderPreliminaryInfo.Cost cost = orderPreliminaryInfo.getCostFor(crewType);
            String percentsSign = "";
            if (!crewType.isFixedCost() && cost.getCost() > 0) {
                percentsSign = "~";
            }

            String formattedCost =
                    PaymentManager.getInstance().formatCurrency(cost.getCost());

            String costText =
                    String.format(
                            "%1$s%2$s",
                            percentsSign,
                            formattedCost
                    );

            preliminaryCostText.setText(costText);
            preliminaryCostText.setVisibility(VISIBLE);
        } else {
            preliminaryCostText.setVisibility(GONE);
        }

        costProgress.setVisibility(GONE);
    }

    public boolean isRequirementsEditActive() {
        return currentEdit != null && currentEdit == CurrentParamEdit.REQUIREMENTS;
    }

    /**
     * PRE_ORDER shows only the two-line placeholder and returns. The other types hide it at the
     * end, and ORDER_STATE ends with all three hidden.
     */
    public void showPlaceholder(PlaceHoldersType type) {
        switch (type) {
            case LIST_CHOICE:
                crewsPagerPlaceholder.setVisibility(VISIBLE);
                singleLinePlaceholder.setVisibility(GONE);
                break;
            case ORDER_STATE:
                crewsPagerPlaceholder.setVisibility(GONE);
                singleLinePlaceholder.setVisibility(GONE);
                break;
            case AUTO_SEARCH:
                crewsPagerPlaceholder.setVisibility(GONE);
                singleLinePlaceholder.setVisibility(VISIBLE);
                break;
            case PRE_ORDER:
                crewsPagerPlaceholder.setVisibility(GONE);
                singleLinePlaceholder.setVisibility(GONE);
                doubleLinePlaceholder.setVisibility(VISIBLE);
                return;
        }

        doubleLinePlaceholder.setVisibility(GONE);
    }

    public boolean isNoEdit() {
        return currentEdit == null;
    }

    public void showOpenListMessage() {
        if (infoText != null) {
            setInfoTextNormal();
            infoText.setText(ru.zenrenix.taxophone.R.string.select_crew_open_list);
            infoText.setMinHeight((int) getResources().getDimension(ru.zenrenix.taxophone.R.dimen.pre_screen_bottom_min_height));
            infoText.setVisibility(VISIBLE);
        }
    }

    public void showSuggestedCrewMessage() {
        if (infoText != null) {
            setInfoTextBold();
            infoText.setText(ru.zenrenix.taxophone.R.string.suggested_crew_msg);
            infoText.setMinHeight((int) getResources().getDimension(ru.zenrenix.taxophone.R.dimen.pre_screen_bottom_min_height));
            infoText.setVisibility(VISIBLE);
        }
    }

    @Override
    public void onScrolled(boolean isUp, boolean isDown) {
        if (listener != null) {
            listener.onScrollChanged(isUp, isDown);
        }
    }

    /**
     * A null position is ignored, while an unknown position keeps the tab but still runs the rest.
     * The selection is cleared unless the manager keeps it, and listItemSelected is reset so the
     * next refresh may preselect again. Only the text changes here, and the event is logged as a
     * crew swipe.
     */
    @Override
    public void onTabSelected(Integer position) {
        if (position == null) {
            return;
        }

        if (position.equals(NEAREST_TAB_INDEX)) {
            currentTab = CrewTab.NEAREST;
        } else if (position.equals(MOST_RATED_TAB_INDEX)) {
            currentTab = CrewTab.MOST_RATED;
        } else if (position.equals(FAVOURITE_TAB_INDEX)) {
            currentTab = CrewTab.FAVOURITE;
        }

        if (!OrderManager.getInstance().isCrewSelectionKept()) {
            OrderManager.getInstance().setSelectedCrew(null);
        }

        listItemSelected = false;
        updateSelectionState();

        if (listener != null) {
            listener.onListTabSelected(currentTab);
        }

        if (hasItemsForCurrentTab()) {
            infoText.setText(ru.zenrenix.taxophone.R.string.select_crew_open_list);
            infoText.setMinHeight((int) getResources().getDimension(ru.zenrenix.taxophone.R.dimen.pre_screen_bottom_min_height));
        } else {
            infoText.setText(ru.zenrenix.taxophone.R.string.available_crews_no_available_crews);
            infoText.setMinHeight((int) getResources().getDimension(ru.zenrenix.taxophone.R.dimen.long_map_padding));
        }

        notifyCrewSwipe();
    }

    @Override
    public void onCommentChanged() {

    }

    @Override
    public void onCommentCleared() {

    }

    /**
     * Runs only with a created order. The suggestions show the STOP type while lastDisplayType
     * records ARRIVAL.
     */
    @Override
    public void onArrivalStopEdit() {
        if (OrderManager.getInstance().isOrderCreated()) {
            lastDisplayType = AddressKind.ARRIVAL;
            if (addressesView != null) {
                addressesView.setDisplayType(MenuComboAddressesView.DisplayType.STOP);
            }

            showSuggestedAddresses();
        }
    }

    /**
     * Opens the transporter view without checking orderUpdatedNow.
     */
    @Override
    public void onPartnerClick() {
        comboCrewInfo.setVisibility(INVISIBLE);
        crewSwipePager.setVisibility(INVISIBLE);
        currentEdit = CurrentParamEdit.TRANSPORTER;

        animateViewSwap(
                orderDetail,
                transporterView,
                this::showTransporterView
        );
    }

    public void onOrderEvent(OrderEvent orderEvent) {

    }

    @Override
    public void onConfirmAddress() {

    }

    /**
     * The keyboard hides first. The flag is set after finishEditCommit has reset it, so it stays
     * true.
     */
    @Override
    public void onCommentDone() {
        finishCurrentEdit();
        finishEditCommit();
        doneButtonClicked = true;
    }

    /**
     * The cost is refreshed before the fade so the editor opens with a current value.
     */
    @Override
    public void onRequirementsClick() {
        if (orderUpdatedNow) {
            return;
        }

        comboCrewInfo.setVisibility(INVISIBLE);
        crewSwipePager.setVisibility(INVISIBLE);
        currentEdit = CurrentParamEdit.REQUIREMENTS;
        infoText.setVisibility(GONE);
        updatePreliminaryCost();

        animateViewSwap(
                orderDetail,
                requirementsView,
                this::showRequirementsView
        );
    }

    public void refreshCrewInfoView() {
        comboCrewInfo.updateViews();
    }

    public ContainerState getAnimatingState() {
        return animatingState;
    }

    public int getInfoTextHeight() {
        return AnimationUtils.getViewHeight(infoText);
    }

    /**
     * Prefers the list pager's height. When the pager reports 0, the crew info height is measured
     * and cached. If that is also 0, the next call measures again.
     */
    public int getItemHeight() {
        if (itemHeight == 0) {
            if (availableCrewsPager != null) {
                itemHeight = availableCrewsPager.getItemHeight();
                if (itemHeight > 0) {
                    return itemHeight;
                }
            }

            if (comboCrewInfo != null) {
                itemHeight = AnimationUtils.getViewHeight(comboCrewInfo);
            }
        }
        return itemHeight;
    }

    /**
     * Takes the larger of the measured and inner heights, and adds the photo size plus two small
     * margins when hasExtraCrewInfo is true.
     */
    public int getItemHeightForAnimation() {
        int height = Math.max(
                AnimationUtils.getViewHeight(comboCrewInfo),
                comboCrewInfo.getInnerHeight()
        );
        if (hasExtraCrewInfo()) {
            height += (int) getResources().getDimension(ru.zenrenix.taxophone.R.dimen.driver_photo_size);
            height += (int) getResources().getDimension(ru.zenrenix.taxophone.R.dimen.small_margin);
            height += (int) getResources().getDimension(ru.zenrenix.taxophone.R.dimen.small_margin);
        }

        return height;
    }

    /**
     * With selection disabled, gives the crew info height minus its state line. Otherwise the
     * swipe height is measured once from a fresh CrewInfoView, and with no crews the info text
     * height is used and cached.
     */
    public int getItemHeightForSelection() {
        if (!OrderManager.getInstance().isCrewSelectionEnabled()) {
            return AnimationUtils.getViewHeight(comboCrewInfo)
                    - AnimationUtils.getViewHeight(comboCrewInfo.getStateView());
        }

        if (crewSwipePager.getOriginalHeight() == 0) {
            int crewInfoHeight = AnimationUtils.getViewHeight(new CrewInfoView(getContext()));
            crewSwipePager.setOriginalHeight(crewInfoHeight);
        }

        if (hasItemsForCurrentTab()) {
            return crewSwipePager.getOriginalHeight();
        } else {
            itemHeight = AnimationUtils.getViewHeight(infoText);
            return itemHeight;
        }
    }

    public int getItemHeightForState() {
        return AnimationUtils.getViewHeight(comboCrewInfo);
    }

    @Override
    public ViewGroup getRootView() {
        return rootView;
    }

    public View getTextInfoView() {
        return comboCrewInfo.getStateView();
    }

    /**
     * A driver_refused order takes precedence with whichever crew view is visible. When expanded
     * outside crew selection, the open editor fades. Null means there is nothing to fade.
     */
    public View getViewToAlphaAnimation() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null
                && order.getState() != null
                && order.getState().equals("driver_refused")) {
            if (comboCrewInfo.getVisibility() == VISIBLE) {
                return comboCrewInfo;
            } else if (crewSwipePager.getVisibility() == VISIBLE) {
                return crewSwipePager;
            }
        }

        if (animatingState == ContainerState.EXPANDED) {
            if (orderState != OrderStateKind.SELECTING_AVAILABLE_CREW) {
                return getCurrentEditView();
            }

            if (availableCrewsPager.getVisibility() == VISIBLE) {
                return availableCrewsPager;
            } else if (crewSwipePager.getVisibility() == VISIBLE) {
                return crewSwipePager;
            }
        } else if (animatingState == ContainerState.SELECTION) {
            return crewSwipePager;
        } else if (animatingState == ContainerState.COLLAPSED) {
            return infoText;
        }

        return null;
    }

    /**
     * Resets the suggestions to departure, so a later suggestion opened from the track list starts
     * there.
     */
    @Override
    public void onTrackClick() {
        if (orderUpdatedNow) {
            return;
        }

        comboCrewInfo.setVisibility(INVISIBLE);
        crewSwipePager.setVisibility(INVISIBLE);
        currentEdit = CurrentParamEdit.ADDRESSES;
        addressesView.setDisplayType(MenuComboAddressesView.DisplayType.DEPARTURE);

        animateViewSwap(
                orderDetail,
                trackList,
                this::showTrackList
        );
    }

    @Override
    public void onTrackListScrolled() {
    }

    /**
     * Refreshes the track list, then closes the suggestion or address edit that is open.
     */
    @Override
    public void onAddressChanged() {
        if (trackList != null) {
            trackList.updateViews();
        }
        finishEditCommit();
    }

    /**
     * Runs only with a created order. The suggestions open for the arrival address.
     */
    @Override
    public void onArrivalEdit() {
        if (OrderManager.getInstance().isOrderCreated()) {
            lastDisplayType = AddressKind.ARRIVAL;
            if (addressesView != null) {
                addressesView.setDisplayType(MenuComboAddressesView.DisplayType.ARRIVAL);
            }

            showSuggestedAddresses();
        }
    }

    /**
     * Does nothing without a host. Clears the edit when there is no current order or a clear is
     * pending.
     */
    public void showCrewSwipePager() {
        if (listener != null) {
            crewSwipePager.setVisibility(VISIBLE);
            availableCrewsPager.setVisibility(GONE);
            if (listener != null
                    && (OrderManager.getInstance().getCurrentOrder() == null || editClearPending)) {
                editClearPending = false;
                currentEdit = null;
            }
        }
    }

    @Override
    public void onPreOrderChanged() {
        if (orderDetail != null) {
            orderDetail.updateViews();
        }
    }

    /**
     * True with no current order or with a driver_refused order. Every other state locks crew
     * changes.
     */
    public boolean canEditOrder() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        return order == null || order.getState() != null && order.getState().equals("driver_refused");
    }

    @Override
    public void onRouteReady(City city) {
        if (listener != null) {
            listener.onRouteReady(city);
        }
    }

    /**
     * Marks a pick from the list, so showAvailableCrews keeps it, and tells the host only when a
     * card is actually selected.
     */
    @Override
    public void onCrewSelected() {
        listItemSelected = true;

        if (crewSwipePager != null) {
            Crew crew = crewSwipePager.getSelectedItem();
            if (crew != null) {
                OrderManager.getInstance().setSelectedCrew(crew);
                if (listener != null) {
                    listener.notifyCrewSelected();
                }
            }
        }
    }

    /**
     * Teardown. Listeners are detached and most children nulled, so the methods that use them
     * without a null check can no longer be called afterwards.
     */
    public void releaseViews() {
        if (crewSwipePager != null) {
            crewSwipePager.refreshAdapter();
            crewSwipePager.setListener(null);
            crewSwipePager = null;
        }
        if (availableCrewsPager != null) {
            availableCrewsPager.refreshPages();
            availableCrewsPager.setListener(null);
            availableCrewsPager = null;
        }
        if (comboCrewInfo != null) {
            comboCrewInfo.cancelLoading();
            comboCrewInfo = null;
        }
        if (orderDetail != null) {
            orderDetail.setListener(null);
            orderDetail.refreshCrewInfo();
            orderDetail = null;
        }
        if (trackList != null) {
            trackList.setListener(null);
            trackList = null;
        }
        if (addressesView != null) {
            addressesView.setListener(null);
            addressesView = null;
        }
        if (crewGroupView != null) {
            crewGroupView.setListener(null);
            crewGroupView = null;
        }
        if (requirementsView != null) {
            requirementsView.setListener(null);
            requirementsView.release();
            requirementsView = null;
        }
        if (commentView != null) {
            commentView.setListener(null);
            commentView = null;
        }
        if (phoneView != null) {
            phoneView.setListener(null);
            phoneView = null;
        }
        if (preOrderView != null) {
            preOrderView.setListener(null);
            preOrderView.release();
            preOrderView = null;
        }
        disposables.clear();
    }

    /**
     * applyPhoneFromView runs first so a valid number reaches the draft. A rejected number makes
     * finishEditCommit show the error dialog and return with the editor still open.
     */
    @Override
    public void onPhoneDone() {
        applyPhoneFromView();
        finishCurrentEdit();
        finishEditCommit();
        doneButtonClicked = true;
    }

    @Override
    public void onPhoneChanged() {

    }

    /**
     * Editors work on this copy. Null when OrderManager has no draft.
     */
    public CreatedOrder copyCurrentOrder() {
        CreatedOrder order = OrderManager.getInstance().getCreatedOrder();
        return order != null
                ? new CreatedOrder(order)
                : null;
    }

    /**
     * Does nothing without a host. Shows only crew info and clears the edit under the same rule as
     * showCrewSwipePager.
     */
    public void showCrewInfoOnly() {
        if (listener != null) {
            crewSwipePager.setVisibility(GONE);
            availableCrewsPager.setVisibility(GONE);
            comboCrewInfo.setVisibility(VISIBLE);
            comboCrewInfo.updateViews();
            if (listener != null
                    && (OrderManager.getInstance().getCurrentOrder() == null || editClearPending)) {
                editClearPending = false;
                currentEdit = null;
            }
        }
    }

    @Override
    public void onDialogDismissed() {

    }

    /**
     * The branch sets the info text for the order state. The lines after it hide crew info, the
     * pagers, the detail and every editor, so only the info text keeps what the branch gave it.
     */
    public void resetToDetail() {
        if (hasCreatedOrderList()) {
            comboCrewInfo.setVisibility(VISIBLE);
            comboCrewInfo.setAlpha(1f);
            infoText.setVisibility(GONE);
        } else {
            comboCrewInfo.setVisibility(GONE);
            infoText.setVisibility(VISIBLE);
            infoText.setAlpha(1f);

            String state = OrderManager.getInstance().getOrderState();
            if (state != null) {
                if (state.equals("new")) {
                    setAutoSearchText(false);
                } else if (state.equals("driver_refused") && hasItemsForCurrentTab()) {
                    showOpenListMessage();
                }
            }
        }

        availableCrewsPager.setVisibility(GONE);
        comboCrewInfo.setVisibility(GONE);
        crewSwipePager.setVisibility(GONE);
        orderDetail.setVisibility(GONE);
        trackList.setVisibility(GONE);
        addressesView.setVisibility(GONE);
        crewGroupView.setVisibility(GONE);
        requirementsView.setVisibility(GONE);
        commentView.setVisibility(GONE);
        phoneView.setVisibility(GONE);
        preOrderView.setVisibility(GONE);
        transporterView.setVisibility(GONE);

        editView = null;
        currentEdit = null;
    }

    @Override
    public void onSearchRequested(AddressKind kind, String query) {

    }

    public void resetItemHeight() {
        itemHeight = 0;
    }

    /**
     * Writes the number into the phone editor's own draft, not OrderManager's, and re-renders. A
     * null draft is passed back as it is.
     */
    public void setPhoneNumber(String phoneNumber) {
        if (phoneView != null) {
            CreatedOrder updatedOrder = phoneView.getUpdatedOrder();
            if (updatedOrder != null) {
                updatedOrder.setPhone(phoneNumber);
            }
            phoneView.setUpdatedOrder(updatedOrder);
            phoneView.updateViews();
        }
    }

    /**
     * Runs only when no order is created and crews are being selected. The list pager fades in and
     * the other views get full alpha for their next show.
     */
    public void showSelectingCrews() {
        boolean active = !OrderManager.getInstance().isOrderCreated();
        boolean selecting = orderState == OrderStateKind.SELECTING_AVAILABLE_CREW;
        if (active && selecting) {
            infoText.setVisibility(GONE);
            comboCrewInfo.setVisibility(GONE);
            crewSwipePager.setVisibility(GONE);
            availableCrewsPager.setVisibility(VISIBLE);
            availableCrewsPager.animate().alpha(1f).setDuration(100).start();
            infoText.setAlpha(1f);
            crewSwipePager.setAlpha(1f);
        }
    }

    /**
     * Hands the suggestion draft to the host with startSuggestedEdit as its finish callback, and
     * keeps suggestedInProgress set until that callback runs.
     */
    @Override
    public void onReturnToTrack() {
        if (listener != null && addressesView != null) {
            currentEdit = CurrentParamEdit.SUGGESTED;
            suggestedShown = true;
            listener.enterOrderEditMode(lastDisplayType, addressesView.getUpdatedOrder(), this::startSuggestedEdit);
            suggestedInProgress = true;
        }
    }

    /**
     * Hides the keyboard, then enters the same edit mode as onReturnToTrack, but sets the edit
     * state even without a host. Map search is flagged and logged either way.
     */
    @Override
    public void onOpenMapRequested() {
        finishCurrentEdit();
        currentEdit = CurrentParamEdit.SUGGESTED;
        suggestedShown = true;
        if (listener != null) {
            listener.enterOrderEditMode(lastDisplayType, addressesView.getUpdatedOrder(), this::startSuggestedEdit);
            suggestedInProgress = true;
        }

        AddressService.getInstance().setMapSearchActive(true);
        Analytics.getInstance().onMapSearchStarted();
        Analytics.getInstance().logEvent("on_map_search_tab_select", new Bundle());
    }

    public void hideCrewInfo() {
        comboCrewInfo.setVisibility(GONE);
    }

    /**
     * Fades from the track list into suggestions. currentEdit is set first so a later finish hides
     * addressesView and shows trackList again.
     */
    public void showSuggestedAddresses() {
        if (orderUpdatedNow) {
            return;
        }

        comboCrewInfo.setVisibility(INVISIBLE);
        crewSwipePager.setVisibility(INVISIBLE);
        currentEdit = CurrentParamEdit.SUGGESTED;

        animateViewSwap(
                trackList,
                addressesView,
                this::showAddressesSuggestion
        );
    }

    /**
     * Read by updateVisibilityForState, setAutoSearchText and the height and alpha getters.
     */
    public void setAnimatingContainerState(ContainerState animatingContainerState) {
        animatingState = animatingContainerState;
    }

    public void setCurrentTabsState(CrewTab currentTabsState) {
        currentTab = currentTabsState;
    }

    public void setDoneButtonClicked(boolean doneButtonClicked) {
        this.doneButtonClicked = doneButtonClicked;
    }

    public void setListItemSelected(boolean value) {
        listItemSelected = value;
    }

    public void setListener(OrderContentListener listener) {
        this.listener = listener;
    }

    public void setMainContainerDraggingState(boolean draggingState) {

    }

    /**
     * The crew pager turns this off while a crew page loads and on when it has loaded; the main
     * container may be dragged only in between.
     */
    @Override
    public void setSwipeEnabled(boolean enabled) {
        if (listener != null) {
            listener.setMainContainerDraggingState(enabled);
        }
    }

    public void setOrderState(OrderStateKind orderState) {
        this.orderState = orderState;
    }

    /**
     * While true, the field tap handlers ignore taps.
     */
    public void setOrderUpdatedNow(boolean orderUpdatedNow) {
        this.orderUpdatedNow = orderUpdatedNow;
    }

    public void setScreenHeight(int screenHeight) {
        if (addressesView != null) {
            addressesView.setScreenHeight(screenHeight);
        }
    }

    @Override
    public void onOrderSwapped() {

    }

    /**
     * Also hides the host's indicator, since no editor is left to page.
     */
    public void hideDetailAndEdits() {
        orderDetail.setVisibility(GONE);
        hideEditViews();
        if (listener != null) {
            listener.setIndicatorVisible(false);
        }
    }

    /**
     * Closes the open editor. Each branch first copies that editor's values into OrderManager's
     * draft and may show the suggested-crew message. The view then fades back, and commitEdit runs
     * at the end of that fade.
     */
    public void finishEditCommit() {
        // The suggestion edit opened through the host is finished by the host hand-off instead.
        if (suggestedInProgress && listener != null) {
            startSuggestedEdit();
            return;
        }

        finishCurrentEdit();

        CreatedOrder order = OrderManager.getInstance().getCreatedOrder();
        if (listener != null && currentEdit == CurrentParamEdit.CREW_GROUP) {
            listener.setIndicatorVisible(false);

            // The crew-group choice is confirmed only when the done button was pressed, so closing
            // without it leaves the previous group.
            if (doneButtonClicked && crewGroupView != null) {
                crewGroupView.confirmSelection();
            }

            if (OrderManager.getInstance().hasSuggestedCrew()) {
                showSuggestedCrewMessage();
            }
        } else if (currentEdit == CurrentParamEdit.PHONE) {
            // Example: a non-empty number that AuthProvider rejects opens the error dialog and
            // returns before the fade, so the editor stays open. An empty entry falls back to the
            // account phone.
            String phone = phoneView.getPhoneNumber();
            if (phone != null
                    && !phone.isEmpty()
                    && !AuthProvider.getInstance().isPhoneValid(phone)) {
                // The dialog needs a fragment manager, so in any other context the method just
                // returns.
                if (getContext() instanceof AppCompatActivity) {
                    FragmentActivity activity = (AppCompatActivity) getContext();
                    PhoneToDialErrorDialog dialog = new PhoneToDialErrorDialog();
                    dialog.setListener(this);
                    dialog.setCancelable(false);
                    dialog.show(activity.getSupportFragmentManager(), "PHONE_TO_DIAL_ERROR_DIALOG_TAG");
                }

                return;
            } else if (phone != null && !phone.isEmpty()) {
                if (order != null) {
                    order.setPhone(phone);
                }
            } else if (order != null) {
                phone = AuthProvider.getInstance().getPhone();
                order.setPhone(phone);
            }

            if (OrderManager.getInstance().hasSuggestedCrew()) {
                showSuggestedCrewMessage();
            }
        } else if (currentEdit == CurrentParamEdit.REQUIREMENTS) {
            // Leaving requirements hides the cost progress and keeps the cost text's space.
            preliminaryCostText.setVisibility(INVISIBLE);
            costProgress.setVisibility(GONE);

            if (OrderManager.getInstance().hasSuggestedCrew()) {
                showSuggestedCrewMessage();
            }
        } else if (currentEdit == CurrentParamEdit.COMMENT) {
            String comment = commentView.getOrderComment();
            if (order != null) {
                order.setComment(comment);
            }

            if (OrderManager.getInstance().hasSuggestedCrew()) {
                showSuggestedCrewMessage();
            }
        } else if (currentEdit == CurrentParamEdit.SUGGESTED) {
            if (order != null) {
                order.setEditedAddressIndex(-1);
            }
            if (listener != null) {
                listener.setMainContainerDraggingState(false);
                finishCurrentEdit();
            }
        } else if (currentEdit == CurrentParamEdit.ADDRESSES
                && OrderManager.getInstance().hasSuggestedCrew()) {
            showSuggestedCrewMessage();
        }

        // The crew info is hidden but keeps its space during the fade. The detail is refreshed
        // first so it shows the new values when it fades in.
        comboCrewInfo.setVisibility(INVISIBLE);
        orderDetail.updateViews();
        // Both views are read before the fade, while currentEdit still names the editor.
        // commitEdit changes it only at the end.
        View viewToShow = getViewToShow();
        View viewToHide = getViewToHide();
        animateViewSwap(
                viewToHide,
                viewToShow,
                getFinishClickHandler()
        );
        // Leaving the crew group deactivates requirements and tells the host to scroll up without
        // the divider. Leaving suggestions for the track list tells the host that the address edit
        // closed, and leaving the track list scrolls up.
        if (viewToShow instanceof OrderDetailView
                && viewToHide instanceof CrewGroupDetailInfoPagerView) {
            if (listener != null) {
                listener.onScrollChanged(true, false);
                listener.setTopDividerVisible(false);
            }
            requirementsView.setActive(false);
            infoText.setVisibility(GONE);
        } else if (viewToShow instanceof MenuTrackListView
                && viewToHide instanceof MenuComboAddressesView) {
            if (listener != null) {
                listener.onAddressesEditClosed();
            }
        } else if (viewToHide instanceof MenuTrackListView) {
            if (listener != null) {
                listener.onScrollChanged(true, false);
            }
        }

        doneButtonClicked = false;
    }

    /**
     * Opens the crew-group editor and hides the info text first.
     */
    @Override
    public void onTariffClick() {
        if (orderUpdatedNow) {
            return;
        }

        comboCrewInfo.setVisibility(INVISIBLE);
        crewSwipePager.setVisibility(INVISIBLE);
        currentEdit = CurrentParamEdit.CREW_GROUP;
        infoText.setVisibility(GONE);

        animateViewSwap(
                orderDetail,
                crewGroupView,
                this::showCrewGroupView
        );
    }

    /**
     * For a "new" order, hides the placeholders and shows the search text. For "driver_refused",
     * shows the order's crew unless the host hides info. Other states are left as they are.
     */
    public void updateAutoSearchForState() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null) {
            String state = order.getState();
            if (state != null) {
                if (state.equals("new")) {
                    crewsPagerPlaceholder.setVisibility(GONE);
                    singleLinePlaceholder.setVisibility(GONE);
                    doubleLinePlaceholder.setVisibility(GONE);
                    setAutoSearchText(false);
                } else if (state.equals("driver_refused")) {
                    crewsPagerPlaceholder.setVisibility(GONE);
                    singleLinePlaceholder.setVisibility(GONE);
                    doubleLinePlaceholder.setVisibility(GONE);
                    comboCrewInfo.setContent(order);
                    if (listener != null
                            && !listener.isInfoHidden()) {
                        comboCrewInfo.setVisibility(VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * False without a host.
     */
    @Override
    public boolean isInfoHidden() {
        return listener != null && listener.isInfoHidden();
    }

    /**
     * Shows only the swipe stack and hides the editors, but currentEdit is kept and orderDetail is
     * not changed.
     */
    public void showCrewSwipeOnly() {
        infoText.setVisibility(GONE);
        comboCrewInfo.setVisibility(GONE);
        availableCrewsPager.setVisibility(GONE);
        crewSwipePager.setVisibility(VISIBLE);
        availableCrewsPager.setAlpha(1f);

        trackList.setVisibility(GONE);
        addressesView.setVisibility(GONE);
        crewGroupView.setVisibility(GONE);
        requirementsView.setVisibility(GONE);
        commentView.setVisibility(GONE);
        phoneView.setVisibility(GONE);
        preOrderView.setVisibility(GONE);
        transporterView.setVisibility(GONE);

        editView = null;
    }

    public void showOrderUpdateProgress(boolean visible) {
        orderUpdateProgress.setVisibility(visible ? VISIBLE : GONE);
    }

    @Override
    public void onPhoneClick() {
        if (orderUpdatedNow) {
            return;
        }

        comboCrewInfo.setVisibility(INVISIBLE);
        crewSwipePager.setVisibility(INVISIBLE);
        currentEdit = CurrentParamEdit.PHONE;
        animateViewSwap(
                orderDetail,
                phoneView,
                this::showPhoneView
        );
    }

    /**
     * Runs only when the draft has a selected crew. Shows crew info alone with full alpha and
     * drops the captured editor.
     */
    public void showCrewInfoForActiveOrder() {
        if (hasCreatedOrderList()) {
            infoText.setVisibility(GONE);
            comboCrewInfo.setVisibility(VISIBLE);
            comboCrewInfo.setAlpha(1f);
            availableCrewsPager.setVisibility(GONE);
            crewSwipePager.setVisibility(GONE);
            crewSwipePager.setAlpha(1f);
            availableCrewsPager.setAlpha(1f);
            orderDetail.setVisibility(GONE);
            trackList.setVisibility(GONE);
            addressesView.setVisibility(GONE);
            crewGroupView.setVisibility(GONE);
            requirementsView.setVisibility(GONE);
            commentView.setVisibility(GONE);
            phoneView.setVisibility(GONE);
            preOrderView.setVisibility(GONE);
            transporterView.setVisibility(GONE);
            editView = null;
        }
    }

    /**
     * Ignored when swipeEnabled is false or no order is created. The suggestions open for the
     * departure address.
     */
    @Override
    public void onDepartureEdit() {
        if (!swipeEnabled || !OrderManager.getInstance().isOrderCreated()) {
            return;
        }

        lastDisplayType = AddressKind.DEPARTURE;
        if (addressesView != null) {
            addressesView.setDisplayType(MenuComboAddressesView.DisplayType.DEPARTURE);
        }

        showSuggestedAddresses();
    }

    /**
     * Shows the captured editor, or the detail, at full alpha, and hides the rest. orderDetail,
     * when it is not the captured view, only gets a scroll-state notice. fullReset returns to
     * DETAIL, and dragging is allowed again.
     */
    public void restoreViewsAfterEdit(boolean fullReset) {
        comboCrewInfo.setVisibility(GONE);
        comboCrewInfo.setAlpha(0f);
        infoText.setVisibility(GONE);
        infoText.setAlpha(0f);
        crewSwipePager.setVisibility(GONE);
        availableCrewsPager.setVisibility(GONE);

        if (editView != null) {
            editView.setVisibility(VISIBLE);
            editView.setAlpha(1f);
        } else {
            orderDetail.setVisibility(VISIBLE);
            orderDetail.setAlpha(1f);
        }

        if (trackList != editView) {
            trackList.setVisibility(GONE);
        }
        if (addressesView != editView) {
            addressesView.setVisibility(GONE);
        }
        if (crewGroupView != editView) {
            crewGroupView.setVisibility(GONE);
        } else if (listener != null) {
            listener.onCrewGroupViewRestored();
        }
        if (requirementsView != editView) {
            requirementsView.setVisibility(GONE);
        }
        if (commentView != editView) {
            commentView.setVisibility(GONE);
        }
        if (phoneView != editView) {
            phoneView.setVisibility(GONE);
        }
        if (preOrderView != editView) {
            preOrderView.setVisibility(GONE);
        }
        if (orderDetail != editView) {
            orderDetail.notifyScrollStateChanged();
        }
        if (transporterView != editView) {
            transporterView.setVisibility(GONE);
        }

        if (fullReset) {
            currentEdit = CurrentParamEdit.DETAIL;
            editView = null;
        }

        if (listener != null) {
            listener.setMainContainerDraggingState(true);
        }
        if (OrderManager.getInstance().hasSuggestedCrew()) {
            showSuggestedCrewMessage();
        }
    }

    /**
     * The pagers become INVISIBLE, so they keep their space for a later fade.
     */
    public void hideSelectionViews() {
        hideDetailAndEdits();
        crewSwipePager.setVisibility(INVISIBLE);
        availableCrewsPager.setVisibility(INVISIBLE);
    }

    /**
     * Acts only while crews are being selected.
     */
    public void hideEditsWhenSelecting() {
        if (orderState == OrderStateKind.SELECTING_AVAILABLE_CREW) {
            orderDetail.setVisibility(GONE);
            hideEditViews();
        }
    }

    public void refreshRequirements() {
        if (orderDetail != null) {
            orderDetail.updateViews();
        }
        if (requirementsView != null) {
            requirementsView.updateViews();
        }
    }

    /**
     * Setup order matters: inflating attaches the layout to this view, bindViews fills the fields,
     * and each setup step then uses those fields. setupRequirementsView also reads OrderManager's
     * current draft.
     */
    public void initViews() {
        LayoutInflater.from(getContext())
                .inflate(ru.zenrenix.taxophone.R.layout.layout_order_content_view, this, true);
        bindViews();
        setupOrderDetailView();
        applyContainerState();
        setupCrewSwipeListeners();
        setupTrackListView();
        setupAddressesView();
        setupCrewGroupView();
        setupRequirementsView();
        setupCommentView();
        setupPhoneView();
        setupPreOrderView();
    }

    @Keep
    public enum PlaceHoldersType {
        LIST_CHOICE,
        PRE_ORDER,
        AUTO_SEARCH,
        ORDER_STATE,
    }

    /**
     * Values of currentEdit. SUGGESTED is the suggestion list opened from the track list and
     * returns to ADDRESSES, while the other editors return to DETAIL.
     */
    @Keep
    private enum CurrentParamEdit {
        DETAIL,
        ADDRESSES,
        SUGGESTED,
        CREW_GROUP,
        REQUIREMENTS,
        COMMENT,
        PHONE,
        ORDER_TIME,
        TRANSPORTER,
    }

    /**
     * Callbacks to the host screen, which owns the action and close buttons, the indicator, the
     * map and the main container.
     */
    public interface OrderContentListener {
        void notifyCrewSelected();

        /**
         * finishEditor is startSuggestedEdit, and the host runs it when its map or address edit
         * ends.
         */
        void enterOrderEditMode(AddressKind kind, CreatedOrder order, Runnable finishEditor);

        void setTopDividerVisible(boolean isVisible);

        void onSuggestedAddressesShown();

        void setCloseButtonVisible(boolean visible);

        void onSelectedCrewChanged();

        void setCrewListVisible(boolean visible);

        void onCrewHighlighted(Crew crew);

        void showSelectGroupButton();

        void onScrollChanged(boolean isUp, boolean isDown);

        void onListTabSelected(CrewTab tab);

        void onAddressesEditClosed();

        void showActionButton();

        void onRequirementsChanged(CreatedOrder order);

        void onRouteReady(City city);

        void setIndicatorVisible(boolean visible);

        void setActionButtonText(String text);

        void setMainContainerDraggingState(boolean draggingState);

        /**
         * action runs when the button is pressed and may be null. doneButtonClicked reflects the
         * current value of that flag.
         */
        void setActionButtonState(boolean visible, Runnable action, boolean doneButtonClicked);

        boolean isInfoHidden();

        void onCrewGroupViewRestored();

        /**
         * The runnable is finishEditTransition, to be run once the host's bottom views are hidden.
         */
        void hideBottomViews(Runnable runnable);
    }
}
