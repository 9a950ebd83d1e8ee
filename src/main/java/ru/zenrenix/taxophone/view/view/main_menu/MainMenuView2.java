/*
 * Drives the bottom part of a taxi order screen: payment and requirements tabs, pre-order time and
 * flight number labels, a comment field, an add-tech button and a footer button whose label and
 * click action change with the order flow. Six Rx subscriptions made at construction turn
 * singleton manager updates into updateState calls. When canRefresh allows, updateState first
 * derives currentAppMode (which can also reset displayingType), then refreshes tabs, comment
 * field, footer and tab colors in that order. displayingType and currentAppMode are the shared
 * state every refresh switches on, sometimes by enum ordinal. User actions go to a
 * MainMenuListener, FooterButtonHelper builds the price or hint text from order, crew and payment
 * state, and disposeSubscriptions releases the streams.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import addresses.OrderAddress;

import analytics.Analytics;

import auth.AuthProvider;

import checks.DataChecks;

import app.clientinfo.ClientInfoRepository;

import crewgroups.CrewGroup;

import crewtypes.CrewTypeManager;

import app.sync.DataSyncManager;

import dates.DateFormatter;

import java.util.Date;
import java.util.List;

import location.LocationManager;

import logging.ErrorLogger;

import menu.AppMode;
import menu.DisplayingType;

import app.order.OrderManager;

import app.sybera.SybeRaManager;

import app.payments.PaymentManager;

import requirements.RequirementsManager;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.ManagedCrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.ActiveOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.BankCard;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.requirements_provider.models.RequirementsInfo;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransport;
import ru.zenrenix.taxophone.ui.auth.AuthActivity;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.view.view.FooterButtonView;

import settings.AppSettings;

import tariffmodels.Tariff;

import tariffs.TariffManager;

/**
 * Every refresh path reads the displayingType and currentAppMode fields below and the singleton
 * managers directly; updateState takes no arguments, so a caller that changes manager state or
 * calls setDisplayingType must call updateState afterwards for the view to follow.
 */
public class MainMenuView2 extends BaseMenuView {

    /**
     * Holds the six stream subscriptions made in subscribeToData. disposeSubscriptions uses clear,
     * which disposes the contained subscriptions but leaves the container usable, so a later add
     * would still register.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    private FooterButtonView footerButton;
    private EditText commentInput;
    private Group paymentOptionsGroup;

    private Group requirementsGroup;

    private ConstraintLayout additionalGroup;

    private Button addTechButton;
    private TextView paymentTypeText;
    private TextView paymentSubtitleText;
    private TextView preOrderTimeText;
    private TextView requirementsCountText;
    private TextView requirementsLabel;
    private TextView flightNumberText;
    /**
     * Set by setListener after construction, so it is null during initViews and any delivery
     * before setListener can't reach it; most handlers check it and do nothing while it is null.
     */
    private MainMenuListener listener;
    private ImageView paymentIcon;

    private ImageView paymentIconBackground;
    private ImageView requirementsIcon;
    private ImageView requirementsIconBackground;

    private View paymentOptionsTab;
    private View requirementsTab;
    private View tabsSeparator;
    private View footerSeparator;

    /**
     * One-shot request, set from outside through setUseAnimation, to bring the additional group in
     * with animateTabsIn on the next updateTabsVisibility pass. The special transport branch and
     * the busy-order fast-mode branch reset it after use.
     */
    private boolean useAnimation;

    /**
     * Cached heights, where zero means not yet measured. measureButtonsHeight fills each one only
     * while it is zero, so they are measured once and then kept; getButtonsViewHeight and
     * getWithoutButtonsViewHeight expose them.
     */
    private int buttonsViewHeight;
    private int withoutButtonsViewHeight;

    /**
     * What the menu currently shows. The tab and footer handlers and outside callers change it
     * through setDisplayingType, and enterSpecialTransportMode can reset it. The tab, footer and
     * animation switches read it, several of them by ordinal.
     */
    private DisplayingType displayingType = DisplayingType.NOTHING_SELECTED;
    /**
     * Written only through setCurrentAppMode, which is called only from the updateOrderMode path;
     * the starting unspecified mode stays until the first updateState pass that decides another.
     */
    private AppMode currentAppMode = AppMode.APP_IN_UNSPECIFIED_MODE;

    /**
     * Everything is wired in initViews. Because the listener is still null here, the
     * setCrewTypesSelectionEnabled call made during construction has no effect. The tab-enable
     * calls do take effect: both tabs are left without click listeners, and grey where a tint
     * applies, until updateTabs enables them.
     */
    public MainMenuView2(Context context) {
        super(context);
        initViews();
    }

    /**
     * The five static loggers below all do the same thing; each is the error consumer of one
     * stream in subscribeToData. An Rx error ends its stream, so once one of these runs, the
     * matching updates stop arriving.
     */
    private static void logFailure(final Throwable throwable) throws Exception {
        ErrorLogger.getInstance().logError(throwable);
    }

    private static void logError(final Throwable throwable) throws Exception {
        ErrorLogger.getInstance().logError(throwable);
    }

    private static void logRequestError(Throwable throwable) throws Exception {
        ErrorLogger.getInstance().logError(throwable);
    }

    private static void logThrowable(final Throwable throwable) throws Exception {
        ErrorLogger.getInstance().logError(throwable);
    }

    private static void logNetworkError(Throwable throwable) throws Exception {
        ErrorLogger.getInstance().logError(throwable);
    }

    private void initViews() {
        // Inflates with attachToRoot true so the layout's children become this view's children;
        // every findViewById call in the init methods that follow depends on this running first.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_main_activity_menu_tabs_and_button_view, this, true);

        // additionalGroup is the ConstraintLayout whose guideline updateGuideline moves and whose
        // visibility the tab updates, setCollapsed and animateTabsIn toggle.
        additionalGroup = findViewById(R.id.additional_buttons);

        // The view lookups must come before setupTabClickListeners and setupCommentInput, which
        // attach listeners to the tabs found here and to commentInput found in initGroups.
        initPaymentViews();
        initRequirementsViews();
        initGroups();
        initAddTechButton();
        setupTabClickListeners();
        setupCommentInput();

        // Everything starts disabled because no data has arrived yet; updateTabs later enables
        // each part once its data is loaded.
        setCrewTypesSelectionEnabled(false);
        setPaymentOptionsTabEnabled(false);
        setRequirementsTabEnabled(false);

        // From here on, each stream emission can trigger updateState.
        subscribeToData();
        initSeparators();
    }

    private void initAddTechButton(){
        addTechButton = findViewById(R.id.add_tech);
        addTechButton.setText(R.string.special_transport_create_order_add_tech);
        // The icon sits at the end of the text. The button starts hidden and is shown only through
        // setAddTechVisible; updateTabsVisibility and hideAllTabs hide it again in most modes.
        BitmapUtils.setButtonIcon(addTechButton, R.drawable.icon_add, R.drawable.add_tech_drawable, BitmapUtils.IconPosition.END);
        addTechButton.setOnClickListener(this::onAddTechClicked);
        addTechButton.setVisibility(GONE);
    }
    /**
     * Works only while the special transport flow is active and a listener is set. The type is
     * stored before the listener hears of it and before updateState, so both see
     * ADDING_SPECIAL_TRANSPORT; enterSpecialTransportMode inside updateState then keeps or resets
     * it depending on its ordinal.
     */
    private void onAddTechClicked(View view) {
        if (SybeRaManager.getInstance().isActive())  {
            if(listener != null){
                setDisplayingType(DisplayingType.ADDING_SPECIAL_TRANSPORT);
                listener.onDisplayingTypeChanged(displayingType);
                updateState();
            }
        }
    }
    private void initGroups() {
        paymentOptionsGroup = findViewById(R.id.payment_options_view_group);
        requirementsGroup = findViewById(R.id.requirements_view_group);
        commentInput = findViewById(R.id.menu_comment);
        footerButton = findViewById(R.id.footer_button);
    }

    private void initPaymentViews() {
        paymentOptionsTab = findViewById(R.id.select_payment_options_tab_view);
        paymentIcon = findViewById(R.id.select_payment_options_icon);
        paymentIconBackground = findViewById(R.id.select_payment_options_icon_background);
        // Cash is only the starting icon; updatePaymentTab replaces it with the selected payment
        // method's icon.
        paymentIcon.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_cash));
        paymentTypeText = findViewById(R.id.payment_type);
        paymentSubtitleText = findViewById(R.id.payment_type_subtitle);
    }

    private void initRequirementsViews() {
        requirementsTab = findViewById(R.id.select_requirements_tab_view);

        requirementsIcon = findViewById(R.id.select_requirements_icon);
        // Each tab has a plain icon and a tinted copy of the same drawable behind it;
        // updateTabsAnimation cross-fades their alpha to mark which tab is selected.
        requirementsIcon.setImageDrawable(BitmapUtils.getIconDrawable(R.drawable.ic_requirements_pre_order));
        requirementsIconBackground = findViewById(R.id.select_requirements_icon_background);
        requirementsIconBackground.setImageDrawable(BitmapUtils.getColoredDrawable(R.drawable.ic_requirements_pre_order, R.color.secondary_accent_color));

        requirementsCountText = findViewById(R.id.select_requirements_count_text_view);
        requirementsLabel = findViewById(R.id.requirements_label);

        preOrderTimeText = findViewById(R.id.pre_order_time);
        flightNumberText = findViewById(R.id.flight_number_msg);

    }

    private void initSeparators() {
        tabsSeparator = findViewById(R.id.tabs_large_separator);
        footerSeparator = findViewById(R.id.footer_button_separator);
    }

    /**
     * Listeners built here capture displayingType at this moment, the starting NOTHING_SELECTED,
     * so each one opens its tab. setPaymentOptionsTabEnabled and setRequirementsTabEnabled rebuild
     * them on every updateTabs, so the toggle target follows the current type.
     */
    private void setupTabClickListeners() {
        paymentOptionsTab.setOnClickListener(createPaymentTabListener());
        requirementsTab.setOnClickListener(createRequirementsTabListener());
    }

    private void setupCommentInput() {
        // The touch handler only switches the window to pan mode and returns false, so the
        // EditText still handles the touch and takes focus.
        commentInput.setOnTouchListener(this::onCommentTouched);

        commentInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable text) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before,
                                      int count) {
                // Every keystroke stores the whole text as the order's draft comment.
                // updateCommentInput writes the draft back with setText, which fires this watcher
                // again with the same text.
                OrderManager.getInstance().setDraftComment(text.toString());
            }
        });
    }

    /**
     * Five streams only trigger updateState and ignore their payload: crew group, requirements,
     * tariff, addresses-loaded and data-loaded. The client stream also resets the crew selection.
     * Results are observed on the main thread, which the view updates in every handler require.
     */
    private void subscribeToData() {
        disposables.add(
                CrewTypeManager.getInstance().getCrewGroupSubject()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::onOrderUpdated, MainMenuView2::logError)
        );

        disposables.add(
                RequirementsManager.getInstance().getRequirementsSubject()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::onRequirementsUpdated, MainMenuView2::logRequestError)
        );

        disposables.add(
                TariffManager.getInstance().getTariffSubject()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::onPaymentUpdated, MainMenuView2::logFailure)
        );

        disposables.add(
                DataSyncManager.getInstance().getAddressesLoadedSubject()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::onDataReady, MainMenuView2::logNetworkError)
        );

        disposables.add(
                DataSyncManager.getInstance().getDataLoadedSubject()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::onPrefsUpdated, MainMenuView2::logThrowable)
        );

        // Subscribed on the io scheduler and observed on the main thread. doOnNext disables
        // crew-type selection before onClientInfoCrewTypeChanged clears the selection; an error is
        // logged and re-enables selection, and it also ends this stream.
        disposables.add(ClientInfoRepository.getInstance().getClientSubject()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(this::onClientInfoChanged)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onClientInfoCrewTypeChanged, this::onCrewTypesError));
    }

    private boolean onCommentTouched(View view, MotionEvent motionEvent) {
        adjustSoftInput();
        return false;
    }

    /**
     * Pan mode keeps the window from resizing when the keyboard opens. It is set on the whole
     * activity window and stays set after this call; when the context is not an AppCompatActivity
     * nothing changes.
     */
    private void adjustSoftInput() {
        final Context context = getContext();
        if (context instanceof AppCompatActivity) {
            ((AppCompatActivity) context).getWindow()
                    .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
    }

    /**
     * This handler and the similar ones through onOrderUpdated ignore their payload; updateState
     * reads everything it needs from the managers.
     */
    private void onDataReady(Boolean isAddressesApplied) throws Exception {
        updateState();
    }

    private void onPrefsUpdated(Boolean isPreferencesApplied) throws Exception {
        updateState();
    }

    private void onRequirementsUpdated(RequirementsInfo requirementsInfo) throws Exception {
        updateState();
    }

    private void onPaymentUpdated(Tariff tariff) throws Exception {
        updateState();
    }

    /**
     * Runs in doOnNext before onClientInfoCrewTypeChanged. Selection is turned back on by
     * updateCrewTypesEnabled in a later updateTabs or by onCrewTypesError, and the call has no
     * effect while no listener is set.
     */
    private void onClientInfoChanged(ClientInfo info) throws Exception {
        setCrewTypesSelectionEnabled(false);
    }

    private void onOrderUpdated(CrewGroup crewGroup) throws Exception {
        updateState();
    }

    private void onCrewTypesError(Throwable throwable) throws Exception {
        ErrorLogger.getInstance().logError(throwable);
        setCrewTypesSelectionEnabled(true);
    }

    /**
     * Sends the Done editor action to the comment field as if the keyboard's Done key were
     * pressed; with no editor-action listener on the field, TextView's default handling hides the
     * soft keyboard.
     */
    private void submitCommentField() {
        commentInput.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /**
     * Same action as submitCommentField; this one is used from the footer's My Orders path.
     */
    private void finishCommentInput() {
        commentInput.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /**
     * The toggle target is chosen when the listener is built, not when the tab is tapped. A
     * listener built while SELECTING_PAYMENT_OPTIONS is shown returns to NOTHING_SELECTED; one
     * built in any other type opens payment options.
     */
    private View.OnClickListener createPaymentTabListener() {
        return createTabClickListener(displayingType.equals(DisplayingType.SELECTING_PAYMENT_OPTIONS)
                ? DisplayingType.NOTHING_SELECTED
                : DisplayingType.SELECTING_PAYMENT_OPTIONS);
    }

    private View.OnClickListener createRequirementsTabListener() {
        return createTabClickListener(displayingType.equals(DisplayingType.SELECTING_REQUIREMENTS)
                ? DisplayingType.NOTHING_SELECTED
                : DisplayingType.SELECTING_REQUIREMENTS);
    }

    /**
     * Captures the target type; the click itself goes through onTabClicked.
     */
    private View.OnClickListener createTabClickListener(DisplayingType type) {
        return view -> onTabClicked(type, view);
    }

    /**
     * Returns a new method reference on each call; refreshFooter uses it for the plain
     * create-order action.
     */
    private View.OnClickListener getCreateOrderClickListener() {
        return this::onCreateOrderClicked;
    }

    /**
     * An unauthorized user goes to sign-in through startInMode with true, and nothing else
     * happens. Otherwise the comment field gets its Done action on a later main-thread pass. With
     * a listener set, a new order UUID is generated first when the profile is unfilled or
     * unverified, and then the order is requested.
     */
    private void onCreateOrderClicked(View view) {
        if (!AuthProvider.getInstance().isAuthorized()) {
            AuthActivity.startInMode(getContext(), true);
            return;
        }

        commentInput.post(this::submitCommentField);

        if (listener != null) {
            if (needsProfileUpdate()) {
                OrderManager.getInstance().generateOrderUuid();
            }
            listener.onCreateOrderRequested();
        }
    }

    /**
     * The parameter shadows the field. With no listener the tap is ignored entirely, so tabs do
     * nothing until setListener. updateState runs last so that mode, footer and tab colors reflect
     * the new type.
     */
    private void onTabClicked(DisplayingType displayingType, View view) {
        if (listener != null) {
            setDisplayingType(displayingType);
            listener.onDisplayingTypeChanged(displayingType);
            updateState();
        }
    }

    /**
     * Bound by refreshFooter when the stop limit is reached, or when no trip has started and there
     * is one stop. Unauthorized users get a progress state and the sign-in screen. Authorized
     * users get the comment field's Done action queued and then, with a listener, My Orders.
     */
    private void onFooterClicked(View view) {
        if (!AuthProvider.getInstance().isAuthorized()) {
            footerButton.setInProgress(true);
            AuthActivity.start(getContext());
            return;
        }

        commentInput.post(this::finishCommentInput);

        if (listener != null) {
            listener.onMyOrdersRequested();
        }
    }

    /**
     * Analytics is logged only when a listener took the request.
     */
    private void onPartnerClicked(View view) {
        if (listener != null) {
            listener.onPartnerRequested();
            Analytics.getInstance().logPartnerSelected();
        }
    }

    private void onCrewSelectClicked(View view) {
        if (listener != null) {
            listener.onCrewSelectRequested();
        }
    }

    /**
     * The code-done event is logged even when there is no listener. onCodeClicked does the same;
     * refreshFooter binds the two in different app modes.
     */
    private void onCodeRequested(View view) {
        if (listener != null) {
            listener.onCodeRequested();
        }
        sendCodeDoneEvent();
    }

    /**
     * Default footer action of the middle screen. Unauthorized users get progress plus sign-in.
     * With location off, the footer's click listener is cleared, so further taps do nothing until
     * refreshFooter binds a new one.
     */
    private void onPartnerFooterClicked(OrderManager orderManager, CrewTypeManager crewTypeManager, View view) {
        if (!AuthProvider.getInstance().isAuthorized()) {
            footerButton.setInProgress(true);
            AuthActivity.start(getContext());
            return;
        }

        if (!LocationManager.getInstance().isLocationEnabled(false))  {
            footerButton.setClickListener(null);
            return;
        }

        // Confirms only when an entrance is required, there is no promo and crew selection is not
        // locked. Otherwise the footer routes by the selected crew's group properties.
        if (orderManager.isEntranceRequired() && orderManager.hasNoPromo() && !CrewTypeManager.getInstance().isSelectionLocked()) {
            listener.onConfirm();
        } else if (listener != null) {
            // A partner or frame-partner crew switches the screen to that flow and logs it. Any
            // other crew, or no crew selected, goes on through the step cascade in
            // getFullModeClickHandler.
            final CrewType crewType = crewTypeManager.getSelectedCrewType();
            if (crewType != null) {
                CrewType.CrewGroupProperties properties = crewType.getGroupProperties();
                if (properties == CrewType.CrewGroupProperties.PARTNER) {
                    listener.onDisplayingTypeChanged(DisplayingType.PARTNER);
                    Analytics.getInstance().logPartnerCrew();
                    return;
                } else if(properties == CrewType.CrewGroupProperties.FRAME_PARTNER){
                    listener.onDisplayingTypeChanged(DisplayingType.FRAME_PARTNER);
                    Analytics.getInstance().logFramePartnerCrew();
                    return;
                }
            }
            getFullModeClickHandler();
        }
    }

    /**
     * Used by the middle screen while payment, requirements or pre-order time are shown. Unlike
     * onPartnerFooterClicked, the confirm path ignores the selection lock, and unlike
     * onCreateOrderClicked, no Done action is sent to the comment field.
     */
    private void onFooterOrderClicked(OrderManager orderManager, View view) {
        if (!AuthProvider.getInstance().isAuthorized()) {
            AuthActivity.start(getContext());
            footerButton.setInProgress(true);
            return;
        }

        if (!LocationManager.getInstance().isLocationEnabled(false))  {
            footerButton.setClickListener(null);
            return;
        }

        if (orderManager.isEntranceRequired() && orderManager.hasNoPromo()) {
            listener.onConfirm();
        } else {
            if (listener != null) {
                if (needsProfileUpdate()) {
                    orderManager.generateOrderUuid();
                }
                listener.onCreateOrderRequested();
            }
        }
    }

    /**
     * onAddressEntered has the same effect; refreshFooter binds this one in fast and final modes
     * and that one in the middle screen.
     */
    private void onAddressEditClicked(View view) {
        if (listener != null) {
            listener.onAddressesConfirmed();
            Analytics.getInstance().logAddressesDone();
        }
    }

    private void onPhoneClicked(View view) {
        if (listener != null) {
            listener.onPhoneRequested();
        }
    }

    private void onCommentClicked(View view) {
        if (listener != null) {
            listener.onCommentRequested();
        }
    }

    private void onCrewTypeSelectClicked(View view) {
        if (listener != null) {
            listener.onCrewSelectRequested();
        }
    }

    private void onCodeClicked(View view) {
        if (listener != null) {
            listener.onCodeRequested();
        }
        sendCodeDoneEvent();
    }

    /**
     * Same effect as onBonusSelectClicked; each mode binds its own.
     */
    private void onBonusDoneClicked(View view) {
        if (listener != null) {
            listener.onBonusDone();
        }
        sendBonusDoneEvent();
    }

    private void onBonusSelectClicked(View view) {
        if (listener != null) {
            listener.onBonusDone();
        }
        sendBonusDoneEvent();
    }

    /**
     * An extended order whose crew selection is enabled, automatic or locked moves on through
     * getFullModeClickHandler; otherwise the crew list is requested. Example: an extended order
     * with auto-select on goes forward, while a non-extended order asks for crew selection when a
     * listener is set.
     */
    private void onFinalCreateOrderClicked(OrderManager orderManager, CrewTypeManager crewTypeManager, View view) {
        if (orderManager.isExtendedOrder()
                && (crewTypeManager.isEnabledForOrder() || crewTypeManager.isAutoSelect() || crewTypeManager.isSelectionLocked())) {
            getFullModeClickHandler();
        } else if (listener != null) {
            listener.onCrewSelectRequested();
        }
    }

    /**
     * Unlike most handlers, the type changes even without a listener, and no updateState follows,
     * so the rest of the screen catches up on the next refresh.
     */
    private void onNothingSelectedClicked(View view) {
        setDisplayingType(DisplayingType.NOTHING_SELECTED);
        if (listener != null) {
            listener.onNothingSelected();
        }
    }

    private void onAddingCommentClicked(View view) {
        if (listener != null) {
            listener.onCommentRequested();
        }
    }

    /**
     * Both entrance handlers report nothing selected without changing displayingType.
     */
    private void onEntranceClicked(View view) {
        if (listener != null) {
            listener.onNothingSelected();
        }
    }

    private void onAddingEntranceClicked(View view) {
        if (listener != null) {
            listener.onNothingSelected();
        }
    }

    private void onAddressEntered(View view) {
        if (listener != null) {
            listener.onAddressesConfirmed();
            Analytics.getInstance().logAddressesDone();
        }
    }

    private void onPhoneEntered(View view) {
        if (listener != null) {
            listener.onPhoneRequested();
        }
    }

    /**
     * Binds the footer's click action for the current mode and type, after updateFooterButtonText
     * has set its label. Each call writes a trace such as APP_IN_FAST_MODE -> NOTHING_SELECTED to
     * the debug log.
     */
    private void refreshFooter() {
        final OrderManager orderManager = OrderManager.getInstance();
        final CrewTypeManager crewTypeManager = CrewTypeManager.getInstance();
        final SybeRaManager specialOrderManager = SybeRaManager.getInstance();

        String trace = currentAppMode.name() + " -> " + displayingType.name();
        ErrorLogger.getInstance().debug(MainMenuView2.class, trace);

        updateFooterButtonText();

        switch (currentAppMode) {
            case APP_IN_FULL_MODE_FINAL_SCREEN:
            case APP_IN_FAST_MODE:
                // This parses as stops >= max || (!tripStarted && stops == 1). Example: 3 stops
                // with a max of 3, or no trip started with exactly 1 stop, both send the footer to
                // My Orders whatever type is displayed.
                if (orderManager.getTotalStops() >= orderManager.getMaxTime()
                        || !orderManager.isTripStarted() && orderManager.getTotalStops() == 1) {
                    footerButton.setClickListener(this::onFooterClicked);
                } else {
                    switch (displayingType) {
                        case SELECTING_CREW_TYPE:
                            footerButton.setClickListener(this::onCrewTypeSelectClicked);
                            break;
                        case SELECTING_PAYMENT_OPTIONS:
                        case SELECTING_REQUIREMENTS:
                            // With location off, a null listener makes the footer do nothing;
                            // updateFooterButtonText shows the not-in-radius label in the same
                            // case.
                            if (LocationManager.getInstance().isLocationEnabled(false)) {
                                footerButton.setClickListener(getCreateOrderClickListener());
                            } else footerButton.setClickListener(null);
                            break;
                        case ADDING_COMMENT:
                            footerButton.setClickListener(this::onCommentClicked);
                            break;
                        case ADDING_PHONE:
                            footerButton.setClickListener(this::onPhoneClicked);
                            break;
                        case EDITING_ALL_ADDRESS:
                            footerButton.setClickListener(this::onAddressEditClicked);
                            break;
                        // Unlike the selection types above, the nothing-selected case binds create
                        // order without checking location.
                        case NOTHING_SELECTED:
                            footerButton.setClickListener(getCreateOrderClickListener());
                            break;
                        case CODE_INPUT:
                            footerButton.setClickListener(this::onCodeClicked);
                            break;
                        case BONUS_SELECT:
                            footerButton.setClickListener(this::onBonusDoneClicked);
                            break;
                        case ADDING_ENTRANCE:
                            footerButton.setClickListener(this::onAddingEntranceClicked);
                            break;
                        default:
                            if (LocationManager.getInstance().isLocationEnabled(false))
                                footerButton.setClickListener(getCreateOrderClickListener());
                            else
                                footerButton.setClickListener(null);
                            break;
                    }
                }
                break;

            // In the middle screen each listed type gets its step handler; types not listed,
            // including NOTHING_SELECTED, fall to onPartnerFooterClicked.
            case APP_IN_FULL_MODE_MIDDLE_SCREEN:
                switch (displayingType) {
                    case SELECTING_CREW_TYPE:
                        footerButton.setClickListener(view -> onFinalCreateOrderClicked(orderManager, crewTypeManager, view));
                        break;
                    case SELECTING_PAYMENT_OPTIONS:
                    case SELECTING_REQUIREMENTS:
                    case SELECTING_PRE_ORDER_TIME:
                        footerButton.setClickListener(view -> onFooterOrderClicked(orderManager, view));
                        break;
                    case ADDING_COMMENT:
                        footerButton.setClickListener(this::onAddingCommentClicked);
                        break;
                    case ADDING_PHONE:
                        footerButton.setClickListener(this::onPhoneEntered);
                        break;
                    case EDITING_ALL_ADDRESS:
                        footerButton.setClickListener(this::onAddressEntered);
                        break;
                    case PARTNER:
                        footerButton.setClickListener(this::onPartnerClicked);
                        break;
                    case CODE_INPUT:
                        footerButton.setClickListener(this::onCodeRequested);
                        break;
                    case BONUS_SELECT:
                        footerButton.setClickListener(this::onBonusSelectClicked);
                        break;
                    case ADDING_ENTRANCE:
                        footerButton.setClickListener(this::onEntranceClicked);
                        break;
                    default:
                        footerButton.setClickListener(view -> onPartnerFooterClicked(orderManager, crewTypeManager, view));
                        break;
                }
                break;
            // Ordinals not listed here, and modes the outer switch doesn't handle, make no
            // setClickListener call at all, so the footer keeps whatever action an earlier pass
            // bound.
            case APP_IN_SPECIAL_TRANSPORT_MODE:
                // Cases are DisplayingType ordinals.
                switch (displayingType.ordinal())
                {
                    case 1:
                        footerButton.setClickListener(this::onCrewSelectClicked);
                        break;
                    case 21:
                        footerButton.setClickListener(this::onNothingSelectedClicked);
                        break;
                    case 0:
                    case 9:
                    case 10:
                        footerButton.setClickListener(view -> onSpecialTransportClicked(specialOrderManager, view));
                        break;
                    case 11:
                        footerButton.setClickListener(this::onSpecialTransportCrewClicked);
                        break;
                    case 6:
                        footerButton.setClickListener(view -> onAvailableTransportClicked(specialOrderManager, orderManager, view));
                        break;
                    case 7:
                        footerButton.setClickListener(view -> onTransportRequestClicked(specialOrderManager, orderManager, view));
                        break;
                    case 8:
                        footerButton.setClickListener(view -> onTransportSelectClicked(specialOrderManager, view));
                        break;
                    case 12:
                        footerButton.setClickListener(view -> onTransportCrewClicked(specialOrderManager, view));
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * After the sign-in check, asks the listener for the comment screen; refreshFooter binds it to
     * ordinal 11 in special transport mode.
     */
    private void onSpecialTransportCrewClicked(View view)
    {
        if (!AuthProvider.getInstance().isAuthorized()) {
            AuthActivity.start(getContext());
            footerButton.setInProgress(true);

            return;
        }

        if (listener != null)
            listener.onCommentRequested();
    }

    /**
     * Only while special transport is active: logs the next-button event, moves to the request
     * step and tells the listener. Unlike onAddTechClicked, no updateState follows.
     */
    private void onSpecialTransportClicked(SybeRaManager specialOrderManager, View view) {
        if (!AuthProvider.getInstance().isAuthorized()) {
            AuthActivity.start(getContext());
            footerButton.setInProgress(true);

            return;
        }
        if (specialOrderManager.isActive()) {
            sendNextButtonEvent();
            setDisplayingType(DisplayingType.SELECTING_SPECIAL_TRANSPORT_REQUEST);
            if(listener != null) listener.onDisplayingTypeChanged(displayingType);
        }
    }

    /**
     * The pager must be ready, a listener set and the flow active. If the current bundle exists,
     * is not ready and has no items, the order is created at once; updateFooterButtonText uses the
     * same bundle test to label ordinals 0 and 6 as create order instead of next.
     */
    private void onAvailableTransportClicked(SybeRaManager specialOrderManager, OrderManager orderManager, View view) {
        if (!AuthProvider.getInstance().isAuthorized()) {
            AuthActivity.start(getContext());
            footerButton.setInProgress(true);

            return;
        }
        if(listener != null && listener.isPagerReady() && specialOrderManager.isActive()) {
            SpecialTransport currentOrder = SybeRaManager.getInstance().findCurrentBundle();
            if (currentOrder != null && !currentOrder.isReady() && currentOrder.getItems().isEmpty()) {
                footerButton.setInProgress(true);
                orderManager.generateOrderUuid();
                listener.onOrderCreated();
                return;
            }
            sendNextButtonEvent();
            setDisplayingType(DisplayingType.SELECTING_AVAILABLE_SPECIAL_TRANSPORT);
            if (listener != null) listener.onDisplayingTypeChanged(displayingType);
        }

    }

    /**
     * The progress state is set whenever the flow is active, but the UUID and order creation need
     * a listener.
     */
    private void onTransportRequestClicked(SybeRaManager specialOrderManager, OrderManager orderManager, View view){
        if (!AuthProvider.getInstance().isAuthorized()) {
            footerButton.setInProgress(true);
            AuthActivity.start(getContext());

            return;
        }
        if(specialOrderManager.isActive()){
            footerButton.setInProgress(true);
            if(listener != null){
                orderManager.generateOrderUuid();
                listener.onOrderCreated();
            }
        }
    }

    /**
     * The type is set whenever the flow is active; the loading flag and the requests need a
     * listener. Loading is set before the request, so the manager is already loading when the
     * listener reacts.
     */
    private void onTransportSelectClicked(SybeRaManager specialOrderManager, View view){
        if (!AuthProvider.getInstance().isAuthorized()) {
            footerButton.setInProgress(true);
            AuthActivity.start(getContext());

            return;
        }
        if(specialOrderManager.isActive()){
            setDisplayingType(DisplayingType.SELECTING_AVAILABLE_SPECIAL_TRANSPORT);
            if(listener != null){
                specialOrderManager.setLoading(true);
                listener.onSpecialTransportRequested();
                listener.onDisplayingTypeChanged(displayingType);
            }
        }
    }

    /**
     * Same shape as onTransportSelectClicked, but asks for a new time instead of loading
     * transport.
     */
    private void onTransportCrewClicked(SybeRaManager specialOrderManager, View view){
        if (!AuthProvider.getInstance().isAuthorized()) {
            footerButton.setInProgress(true);
            AuthActivity.start(getContext());

            return;
        }
        if(specialOrderManager.isActive()){
            setDisplayingType(DisplayingType.SELECTING_AVAILABLE_SPECIAL_TRANSPORT);
            if(listener != null){
                listener.onNewTimeRequested();
                listener.onDisplayingTypeChanged(displayingType);
            }
        }
    }

    /**
     * canRefresh comes from BaseMenuView and gates the whole pass. Mode comes first because
     * enterSpecialTransportMode can reset displayingType and every later step switches on mode and
     * type. Tabs run before refreshFooter, and the tab animation runs last, on the final type.
     * onInitialized is sent on every pass that runs.
     */
    @Override
    public void updateState() {
        if (canRefresh()) {
            if (listener != null) listener.onInitialized();

            updateOrderMode();
            updateTabs();
            updateCommentVisibility();
            refreshFooter();
            updateTabsAnimation();
        }
    }

    /**
     * The manager's mode-enabled flag is rewritten on every pass to match whether the flow is both
     * active and available.
     */
    private void updateOrderMode() {
        final SybeRaManager specialOrderManager = SybeRaManager.getInstance();
        if (specialOrderManager.isActive() && specialOrderManager.isModeAvailable()) {
            specialOrderManager.setModeEnabled(true);
            enterSpecialTransportMode();
        } else {
            specialOrderManager.setModeEnabled(false);
            updateAppMode();
        }
    }

    /**
     * Listed ordinals are kept; any other type is reset to NOTHING_SELECTED without telling the
     * listener.
     */
    private void enterSpecialTransportMode() {
        setCurrentAppMode(AppMode.APP_IN_SPECIAL_TRANSPORT_MODE);
        if (displayingType != null) {
            // Cases are DisplayingType ordinals that belong to the special transport flow.
            switch (displayingType.ordinal()) {
                case 1:
                case 21:
                case 9:
                case 10:
                case 11:
                case 6:
                case 7:
                case 8:
                case 12:
                    break;
                default:
                    setDisplayingType(DisplayingType.NOTHING_SELECTED);
                    break;
            }
        }
    }

    /**
     * No tariff gives unspecified mode. An extended, active order gives the middle screen for the
     * five listed types and the final screen for pre-order time or crew. An extended order that
     * isn't active gives the final screen, and a non-extended one gives fast mode once preliminary
     * info is visible. Both early returns keep whatever mode an earlier pass set, which can be the
     * special transport mode.
     */
    private void updateAppMode() {
        final AppMode appMode;
        if (TariffManager.getInstance().getSelectedTariff() == null) {
            appMode = AppMode.APP_IN_UNSPECIFIED_MODE;
        } else if (OrderManager.getInstance().isExtendedOrder()) {
            if (OrderManager.getInstance().isOrderActive()) {
                switch (displayingType) {
                    case SELECTING_CREW_TYPE:
                    case SELECTING_PAYMENT_OPTIONS:
                    case SELECTING_REQUIREMENTS:
                    case EDITING_ALL_ADDRESS:
                    case NOTHING_SELECTED:
                        appMode = AppMode.APP_IN_FULL_MODE_MIDDLE_SCREEN;
                        break;
                    case SELECTING_PRE_ORDER_TIME:
                    case SELECTING_CREW:
                        appMode = AppMode.APP_IN_FULL_MODE_FINAL_SCREEN;
                        break;
                    // Other types, such as adding a comment, leave the mode as it was.
                    default:
                        return;
                }
            } else {
                appMode = AppMode.APP_IN_FULL_MODE_FINAL_SCREEN;
            }
        } else {
            // Until preliminary info is visible the mode is left unchanged.
            if (!OrderManager.getInstance().isPreliminaryVisible()) {
                return;
            }
            appMode = AppMode.APP_IN_FAST_MODE;
        }
        setCurrentAppMode(appMode);
    }

    /**
     * In final screen mode, any type except address editing shows the field through
     * updateCommentInput. In special transport mode only the listed types hide it; other types
     * leave its visibility as an earlier pass set it.
     */
    private void updateCommentVisibility() {
        switch (currentAppMode)
        {
            case APP_IN_FULL_MODE_MIDDLE_SCREEN:
            case APP_IN_FAST_MODE:
            case APP_IN_UNSPECIFIED_MODE:
                commentInput.setVisibility(GONE);
                break;
            case APP_IN_FULL_MODE_FINAL_SCREEN:
                if(displayingType != DisplayingType.EDITING_ALL_ADDRESS) {
                    updateCommentInput();
                    return;
                }
                commentInput.setVisibility(GONE);
                break;
            case APP_IN_SPECIAL_TRANSPORT_MODE:
                switch (displayingType) {
                    case NOTHING_SELECTED:
                    case SELECTING_SPECIAL_TRANSPORT_WORK_TYPE:
                    case SELECTING_SPECIAL_TRANSPORT_ATTRS:
                    case SELECTING_SPECIAL_TRANSPORT_REQUEST:
                    case SELECTING_AVAILABLE_SPECIAL_TRANSPORT:
                    case ADDING_SPECIAL_TRANSPORT:
                        commentInput.setVisibility(GONE);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * The field is VISIBLE only when tips are enabled and INVISIBLE otherwise, so its space stays
     * reserved. The cursor goes to the end: a six-character draft puts it at position 6.
     * getDraftComment must not return null here.
     */
    private void updateCommentInput() {
        final int visibility = OrderManager.getInstance().isTipsEnabled() ? VISIBLE : INVISIBLE;
        commentInput.setVisibility(visibility);
        commentInput.setHint(R.string.finish_order_comment_hint);
        commentInput.setText(OrderManager.getInstance().getDraftComment());
        commentInput.setSelection(OrderManager.getInstance().getDraftComment().length());
    }

    /**
     * Only fast mode shows a count. Example: three requirements for the selected crew show 3,
     * visible unless addresses are being edited; none clears and hides it. With no crew selected
     * the count stays as it was. This runs after updateTabsVisibility in updateTabs and overrides
     * the count visibility set there.
     */
    private void updateRequirementsCount() {
        if(currentAppMode == AppMode.APP_IN_FAST_MODE) {
            CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();
            if (crewType != null) {
                List<Requirement> requirements = RequirementsManager.getInstance().getRequirementsForCrew(crewType, true, false);
                if (requirements != null && !requirements.isEmpty()) {
                    requirementsCountText.setText(String.valueOf(requirements.size()));
                    if (displayingType != DisplayingType.EDITING_ALL_ADDRESS)
                            requirementsCountText.setVisibility(VISIBLE);
                    else
                        requirementsCountText.setVisibility(INVISIBLE);
                } else {
                    requirementsCountText.setVisibility(INVISIBLE);
                    requirementsCountText.setText(null);
                }
            }
            requirementsLabel.setText(R.string.requirements_views_list_title);
        }
        else
        {
            requirementsGroup.setVisibility(INVISIBLE);
            requirementsCountText.setVisibility(INVISIBLE);
        }

    }

    /**
     * Shown only when flight numbers and pre-orders are both enabled, special transport is
     * inactive and the draft has a non-empty flight number; TextUtils.isEmpty treats null and
     * empty alike. Every other case clears and hides the text.
     */
    private void updateFlightNumber() {
        final OrderManager orderManager = OrderManager.getInstance();
        final SybeRaManager specialTransportManager = SybeRaManager.getInstance();

        if (orderManager.isFlightNumberEnabled() && orderManager.isPreOrderEnabled() && !specialTransportManager.isActive()) {
            String flightNumber = null;
            final ActiveOrder draft = orderManager.getOrderDraft();
            if (draft != null) flightNumber = draft.getFlightNumber();

            if (!TextUtils.isEmpty(flightNumber)) {
                flightNumberText.setVisibility(VISIBLE);
                flightNumberText.setText(flightNumber);
                return;
            }
        }

        flightNumberText.setText(null);
        flightNumberText.setVisibility(INVISIBLE);
    }

    /**
     * Hidden when pre-order is disabled or special transport is active. A scheduled draft shows
     * its formatted date; an immediate one hides it, and the text is cleared only when flight
     * numbers are enabled. The draft is dereferenced without a check, so an enabled pre-order
     * needs a draft.
     */
    private void updatePreOrderTime() {
        final OrderManager orderManager = OrderManager.getInstance();
        final SybeRaManager specialOrderManager = SybeRaManager.getInstance();
        if (!orderManager.isPreOrderEnabled() || specialOrderManager.isActive()) {
            preOrderTimeText.setText(null);
            preOrderTimeText.setVisibility(INVISIBLE);
            return;
        }

        final ActiveOrder draft = orderManager.getOrderDraft();
        if (!draft.isImmediate()) {
            final Date preOrderTime = draft.getDate();
            final String formattedPreOrderTime = DateFormatter.getInstance().formatDateTime(preOrderTime);

            preOrderTimeText.setText(formattedPreOrderTime);
            preOrderTimeText.setVisibility(VISIBLE);
        } else {
            if (orderManager.isFlightNumberEnabled()) {
                preOrderTimeText.setText(null);
            }
            preOrderTimeText.setVisibility(INVISIBLE);
        }
    }

    /**
     * The first matching step wins. An enabled partner-mode crew goes to its partner screen, and a
     * disabled crew during crew selection asks for crews. Next come requirements, then payment
     * options when not in sandbox, then create order when pre-order is off, and otherwise the
     * pre-order time step. Example: requirements disabled and not sandbox leads to payment
     * options.
     */
    private void getFullModeClickHandler()
    {
        final CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();
        if (crewType != null && crewType.isEnabled() && crewType.hasPartnerMode()) {
            final CrewType.CrewGroupProperties properties = crewType.getGroupProperties();
            if (properties == null)
                return;

            // A null property returns without any event; every non-null value other than PARTNER
            // goes to FRAME_PARTNER.
            listener.onDisplayingTypeChanged(properties == CrewType.CrewGroupProperties.PARTNER ? DisplayingType.PARTNER : DisplayingType.FRAME_PARTNER);
        } else if (displayingType == DisplayingType.SELECTING_CREW_TYPE && crewType != null && !crewType.isEnabled()) {
            if (listener != null) listener.onCrewSelectRequested();
            return;
        } else if (RequirementsManager.getInstance().isEnabled()) {
            if (listener != null)
                listener.onDisplayingTypeChanged(DisplayingType.SELECTING_REQUIREMENTS);
        } else if (PaymentManager.getInstance().isNotSandbox()) {
            listener.onDisplayingTypeChanged(DisplayingType.SELECTING_PAYMENT_OPTIONS);
        } else if (!OrderManager.getInstance().isPreOrderEnabled()) {
            listener.onCreateOrderRequested();
            return;
        } else
            listener.onDisplayingTypeChanged(DisplayingType.SELECTING_PRE_ORDER_TIME);

        // Logged after the partner, requirements, payment and pre-order time steps; the
        // crew-select and create-order branches have already returned.
        sendNextButtonEvent();
    }

    private void sendNextButtonEvent()
    {
        // The event carries an empty bundle, so only the event name is recorded.
        final Bundle params = new Bundle();
        Analytics.getInstance().logEvent("on_next_btn_click", params);
    }

    public void sendCodeDoneEvent()
    {
        final Bundle params = new Bundle();
        Analytics.getInstance().logEvent("on_code_done", params);
    }

    public void sendBonusDoneEvent()
    {
        final Bundle params = new Bundle();
        Analytics.getInstance().logEvent("on_bonus_done", params);
    }

    /**
     * The crew selected before clearSelection is compared with whatever clearSelection leaves
     * selected; when both exist and differ, requirements move from the old crew to the new one. If
     * the old crew is unavailable and selection isn't locked, updateTabs runs directly, outside
     * the canRefresh gate, and updateState then runs it again when allowed.
     */
    private void onClientInfoCrewTypeChanged(ClientInfo clientInfo) throws Exception {

        final CrewType currentCrew = CrewTypeManager.getInstance().getSelectedCrewType();

        CrewTypeManager.getInstance().clearSelection();
        CrewType selectedCrew = CrewTypeManager.getInstance().getSelectedCrewType();

        if (currentCrew != null && selectedCrew != null && !currentCrew.equals(selectedCrew))
            RequirementsManager.getInstance().switchRequirements(currentCrew, selectedCrew);

        if (currentCrew != null && !currentCrew.isAvailable() && !CrewTypeManager.getInstance().isSelectionLocked()) {
            updateTabs();
            updateState();
        }
    }

    /**
     * Called only from the busy-order fast-mode branch of updateTabsVisibility.
     */
    private void updatePagerState() {
        final OrderManager orderManager = OrderManager.getInstance();
        if (listener != null && (orderManager.isOrderActive() || orderManager.isOrderEnabled()))
            listener.onOrderStateChanged();
    }

    /**
     * Starts from the group's current constraints, so a case that sets nothing keeps the guideline
     * where it was. Fast mode uses 0.5 when both tabs show, 1 for payment only, 0 for requirements
     * only, and no change for neither. The middle screen and unspecified mode use 0 in sandbox and
     * 0.5 otherwise.
     */
    private void updateGuideline() {
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(additionalGroup);
        boolean isSandbox = !PaymentManager.getInstance().isNotSandbox();
        switch (currentAppMode) {
            case APP_IN_FAST_MODE: {
                if (isPaymentOptionsVisible() && isRequirementsVisible()) {
                    constraintSet.setGuidelinePercent(R.id.guideline, 0.5f);
                } else if (isPaymentOptionsVisible()) {
                    constraintSet.setGuidelinePercent(R.id.guideline, 1f);
                } else if (isRequirementsVisible()) {
                    constraintSet.setGuidelinePercent(R.id.guideline, 0f);
                }
            }
            break;
            case APP_IN_FULL_MODE_FINAL_SCREEN:
                // -1 is ConstraintLayout's unset value for a guideline percent, so the percent
                // position is dropped.
                constraintSet.setGuidelinePercent(R.id.guideline, -1f);
                break;

            case APP_IN_SPECIAL_TRANSPORT_MODE:
                switch (displayingType) {
                    case SELECTING_SPECIAL_TRANSPORT_REQUEST:
                        constraintSet.setGuidelinePercent(R.id.guideline, -1f);
                        break;
                    default:
                        break;
                }
                break;

            default:
                if (isSandbox) constraintSet.setGuidelinePercent(R.id.guideline, 0f);
                else constraintSet.setGuidelinePercent(R.id.guideline, 0.5f);


                break;
        }
        constraintSet.applyTo(additionalGroup);
        additionalGroup.requestLayout();
    }

    /**
     * Example: a filled but unverified profile returns true, so the create-order paths generate a
     * new order UUID.
     */
    private boolean needsProfileUpdate() {
        return !AppSettings.getInstance().isProfileFilled()
                || !AppSettings.getInstance().isProfileVerified();
    }

    /**
     * The subtitle follows the group and is INVISIBLE whenever payment options are hidden, which
     * keeps their layout space.
     */
    private void updatePaymentGroupVisibility() {
        int visibility = VISIBLE;
        if (isPaymentOptionsVisible() ) {

            paymentOptionsGroup.setVisibility(VISIBLE);
        } else {
            visibility = INVISIBLE;
            paymentOptionsGroup.setVisibility(INVISIBLE);
        }
        paymentSubtitleText.setVisibility(visibility);
    }

    /**
     * Hidden for sandbox payments and during special transport.
     */
    private boolean isPaymentOptionsVisible() {
        return PaymentManager.getInstance().isNotSandbox() && !SybeRaManager.getInstance().isActive();
    }

    /**
     * Shown when requirements or pre-order are enabled, and never during special transport.
     * Example: requirements off but pre-order on still shows it.
     */
    private boolean isRequirementsVisible() {
        final boolean hasRequirements = RequirementsManager.getInstance().isEnabled();
        final boolean locationAllowed = OrderManager.getInstance().isPreOrderEnabled();
        return (hasRequirements || locationAllowed) && !SybeRaManager.getInstance().isActive();
    }

    /**
     * Passing true makes the additional group VISIBLE; false leaves it as it is. Most texts are
     * cleared so the next content update starts empty, and INVISIBLE keeps the tabs' space in the
     * layout.
     */
    private void hideAllTabs(boolean withAdditionalGroup) {
        if(withAdditionalGroup) additionalGroup.setVisibility(View.VISIBLE);

        addTechButton.setVisibility(View.GONE);

        requirementsCountText.setVisibility(View.INVISIBLE);
        preOrderTimeText.setText(null);
        preOrderTimeText.setVisibility(View.INVISIBLE);
        requirementsIcon.setVisibility(View.INVISIBLE);
        requirementsIconBackground.setVisibility(View.INVISIBLE);
        requirementsLabel.setText(null);
        requirementsLabel.setVisibility(View.INVISIBLE);
        flightNumberText.setText(null);
        flightNumberText.setVisibility(View.INVISIBLE);
        requirementsGroup.setVisibility(View.INVISIBLE);
        paymentIcon.setVisibility(View.INVISIBLE);
        paymentIconBackground.setVisibility(View.INVISIBLE);
        paymentTypeText.setText(null);
        paymentTypeText.setVisibility(View.INVISIBLE);
        paymentSubtitleText.setText(null);
        paymentSubtitleText.setVisibility(View.INVISIBLE);
        paymentOptionsGroup.setVisibility(View.INVISIBLE);

        tabsSeparator.setVisibility(View.INVISIBLE);
    }

    /**
     * getHeight is 0 before layout, so the larger of height and measured height is used; while
     * both are 0 the value stays 0 and is tried again on the next call. The remainder uses
     * whatever buttonsViewHeight holds at that moment: a total of 600 and buttons of 180 give 420.
     */
    private void measureButtonsHeight() {
        if (buttonsViewHeight == 0) {
            buttonsViewHeight = Math.max(additionalGroup.getHeight(), additionalGroup.getMeasuredHeight());
        }
        if (withoutButtonsViewHeight == 0) {
            withoutButtonsViewHeight = AnimationUtils.getViewHeight(this) - buttonsViewHeight;
        }
    }

    private void updateTabsVisibility() {
        measureButtonsHeight();

        // Each case sets group, tab, count, pre-order, add-tech and separator visibility for one
        // mode; outside special transport, address editing hides every tab through hideAllTabs.
        switch (currentAppMode) {
            case APP_IN_FULL_MODE_MIDDLE_SCREEN:
                if (displayingType != DisplayingType.EDITING_ALL_ADDRESS) {
                    // The middle screen hides the additional group but leaves the payment group to
                    // updatePaymentGroupVisibility.
                    additionalGroup.setVisibility(View.GONE);
                    updatePaymentGroupVisibility();
                    requirementsGroup.setVisibility(View.INVISIBLE);
                    requirementsCountText.setVisibility(View.INVISIBLE);
                    addTechButton.setVisibility(View.GONE);
                    preOrderTimeText.setVisibility(View.VISIBLE);

                    tabsSeparator.setVisibility(View.VISIBLE);
                } else {
                    hideAllTabs(false);
                }
                break;
            case APP_IN_UNSPECIFIED_MODE:
                if (displayingType != DisplayingType.EDITING_ALL_ADDRESS) {
                    additionalGroup.setVisibility(View.GONE);
                    paymentOptionsGroup.setVisibility(View.INVISIBLE);
                    paymentSubtitleText.setVisibility(View.INVISIBLE);
                    requirementsGroup.setVisibility(View.INVISIBLE);
                    requirementsCountText.setVisibility(View.INVISIBLE);
                    addTechButton.setVisibility(View.GONE);
                    preOrderTimeText.setVisibility(View.VISIBLE);

                   tabsSeparator.setVisibility(View.VISIBLE);
                   footerSeparator.setVisibility(View.VISIBLE);
                } else {
                   hideAllTabs(true);
                }
                break;
            case APP_IN_FAST_MODE:
                // Fast mode treats crew-type selection like address editing and hides the tabs.
                if (displayingType != DisplayingType.EDITING_ALL_ADDRESS &&
                        displayingType != DisplayingType.SELECTING_CREW_TYPE) {
                    updatePaymentGroupVisibility();
                    final OrderManager orderManager = OrderManager.getInstance();
                    // While the order is busy, useAnimation is spent once (except on
                    // SELECTING_CREW) to notify the pager and bring the tabs in. In the idle
                    // branch it is not cleared, so every pass while it is set calls animateTabsIn
                    // again.
                    if (orderManager.isOrderActive()) {
                        if (useAnimation && displayingType != DisplayingType.SELECTING_CREW) {
                            useAnimation = false;
                            updatePagerState();
                            animateTabsIn();
                        }
                    } else {
                        if (useAnimation) animateTabsIn();
                        else additionalGroup.setVisibility(GONE);
                    }

                    if (isRequirementsVisible())
                        requirementsGroup.setVisibility(VISIBLE);
                    else
                        requirementsGroup.setVisibility(INVISIBLE);

                    // Made visible here, then narrowed by updateRequirementsCount, which runs
                    // after this in updateTabs.
                    requirementsCountText.setVisibility(VISIBLE);
                    addTechButton.setVisibility(View.GONE);
                    preOrderTimeText.setVisibility(VISIBLE);

                    tabsSeparator.setVisibility(View.VISIBLE);
                } else {
                    hideAllTabs(false);
                }
                break;
            case APP_IN_FULL_MODE_FINAL_SCREEN:
                if (displayingType != DisplayingType.EDITING_ALL_ADDRESS)
                {
                    additionalGroup.setVisibility(View.GONE);
                    paymentOptionsGroup.setVisibility(View.INVISIBLE);
                    paymentSubtitleText.setVisibility(View.INVISIBLE);
                    requirementsGroup.setVisibility(View.INVISIBLE);
                    requirementsCountText.setVisibility(View.INVISIBLE);
                    addTechButton.setVisibility(View.GONE);
                    preOrderTimeText.setVisibility(VISIBLE);

                    tabsSeparator.setVisibility(View.VISIBLE);
                    footerSeparator.setVisibility(View.VISIBLE);
                }
                else hideAllTabs(true);
                break;

            case APP_IN_SPECIAL_TRANSPORT_MODE:
                // GONE rather than INVISIBLE, so the pre-order slot takes no space in special
                // transport mode.
                preOrderTimeText.setVisibility(View.GONE);
                // Cases are DisplayingType ordinals.
                switch (displayingType.ordinal()) {
                    case 0:
                    case 1: {
                        // For ordinals 0 and 1 the flag is spent here, so the check after the
                        // switch doesn't animate again.
                        if(useAnimation) {
                            useAnimation = false;
                            animateTabsIn();
                        }
                        else
                            additionalGroup.setVisibility(View.GONE);

                        paymentOptionsGroup.setVisibility(View.GONE);
                        paymentSubtitleText.setVisibility(View.GONE);
                        requirementsGroup.setVisibility(View.GONE);
                        addTechButton.setVisibility(View.GONE);

                        tabsSeparator.setVisibility(View.VISIBLE);
                        footerSeparator.setVisibility(View.VISIBLE);
                    }
                        break;
                    case 6: {
                        paymentOptionsGroup.setVisibility(View.INVISIBLE);
                        paymentSubtitleText.setVisibility(View.INVISIBLE);
                        requirementsGroup.setVisibility(View.INVISIBLE);
                        requirementsCountText.setVisibility(View.INVISIBLE);
                        addTechButton.setVisibility(View.GONE);

                        tabsSeparator.setVisibility(View.VISIBLE);
                        footerSeparator.setVisibility(View.VISIBLE);
                    }
                        break;

                    case 7: {
                        paymentOptionsGroup.setVisibility(View.INVISIBLE);
                        paymentSubtitleText.setVisibility(View.INVISIBLE);
                        requirementsGroup.setVisibility(View.INVISIBLE);
                        requirementsCountText.setVisibility(View.INVISIBLE);
                        break;
                    }
                    case 8:
                    case 9:
                    case 10:
                    case 12: {
                        paymentOptionsGroup.setVisibility(View.INVISIBLE);
                        paymentSubtitleText.setVisibility(View.INVISIBLE);
                        requirementsGroup.setVisibility(View.INVISIBLE);
                        requirementsCountText.setVisibility(View.INVISIBLE);
                        addTechButton.setVisibility(View.GONE);

                        tabsSeparator.setVisibility(View.VISIBLE);
                    }
                    break;
                    default:
                        break;
                }
                // Any other ordinal gets the one-shot animation here, and the flag is then
                // cleared.
                if(useAnimation) {
                    useAnimation = false;
                    animateTabsIn();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shows the payment and options tabs and tells the listener, only when preliminary info is
     * visible.
     */
    private void animateTabsIn(){
        // Apart from the preliminary-info condition, nothing happens without a listener, so the
        // additional group keeps its current visibility.
        final OrderManager orderManager = OrderManager.getInstance();
        if (listener != null && orderManager.isPreliminaryVisible()) {
            additionalGroup.setVisibility(VISIBLE);
            AnimationUtils.show(additionalGroup);
            listener.onTabsUpdated();
        }
    }

    /**
     * Visibility comes first and content second, since the count and labels override the
     * visibility they need. Enable flags and pager state follow, and the guideline comes last
     * because it reads the same visibility helpers.
     */
    private void updateTabs() {
        updateTabsVisibility();

        updatePaymentTab();
        updateRequirementsCount();
        updatePreOrderTime();
        updateFlightNumber();

        final CrewGroup crewGroup = CrewTypeManager.getInstance().getCrewGroup();
        updateCrewTypesEnabled(crewGroup);

        final RequirementsInfo requirementsInfo = RequirementsManager.getInstance().getRequirementsInfo();
        final Tariff tariff = TariffManager.getInstance().getSelectedTariff();

        final boolean addressesLoaded = DataSyncManager.getInstance().isAddressesLoaded();
        final boolean dataLoaded = DataSyncManager.getInstance().isDataLoaded();
        final boolean enabled = isPaymentTabEnabled(tariff, addressesLoaded, dataLoaded);
        setPaymentOptionsTabEnabled(enabled);

        final boolean requirementsEnabled = isRequirementsTabEnabled(requirementsInfo, crewGroup, tariff);
        setRequirementsTabEnabled(requirementsEnabled);

        if (listener != null) {
            // The pager gets true only when both tabs are enabled.
            listener.setPagerState(enabled && requirementsEnabled);
        }

        updateGuideline();
    }

    /**
     * Needs a loaded group and at least one crew type; a null group or a null list counts as none.
     */
    private void updateCrewTypesEnabled(CrewGroup crewGroup) {
        final boolean crewGroupLoaded = DataChecks.isLoaded(crewGroup);
        final boolean hasCrewTypes = crewGroup != null
                && crewGroup.getCrewTypes() != null
                && crewGroup.getCrewTypes().size() > 0;

        setCrewTypesSelectionEnabled(crewGroupLoaded && hasCrewTypes);
    }

    /**
     * getPaymentMethod must not be null: a Java switch on a null String throws
     * NullPointerException. Cases that break fall through to the shared small-icon layout at the
     * end. qr, cash and gPay set their own margin and layout and return. An unknown name returns
     * and keeps the previous icon layout.
     */
    private void updatePaymentTab() {
        final ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
        // With no usable cards and no QR payment, a no-payments icon and label are shown and the
        // method name is never read.
        if (!PaymentManager.getInstance().canUseCards(clientInfo) && !PaymentManager.getInstance().getPaymentOptions().isQrPayment()) {
            paymentIconBackground.setImageDrawable(BitmapUtils.getColoredDrawable(R.drawable.ic_no_payments, R.color.secondary_accent_color));
            paymentIcon.setImageDrawable(BitmapUtils.getIconDrawable(R.drawable.ic_no_payments));
            paymentTypeText.setText(R.string.no_payments_available_msg);
            paymentSubtitleText.setText(null);
            return;
        }

        final String selectedPaymentName = PaymentManager.getInstance().getPaymentOptions().getPaymentMethod();
        // The subtitle is set first. qr and cash then clear it and cashless overwrites it, so the
        // card case keeps the card name written there.
        updatePaymentSubtitle(selectedPaymentName, clientInfo);

        switch (selectedPaymentName) {
            case "qr":
                paymentIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                paymentIconBackground.setScaleType(ImageView.ScaleType.FIT_CENTER);
                paymentIconBackground.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_qr, R.color.secondary_accent_color));
                paymentIcon.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_qr));
                paymentTypeText.setText(R.string.select_payment_options_qr_title);
                paymentSubtitleText.setText(null);
                setTopMargin(paymentTypeText, (int) getResources().getDimension(R.dimen.micro_margin));
                setImageLayout(false);
                return;
            case "card": {
                paymentIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                paymentIconBackground.setScaleType(ImageView.ScaleType.FIT_CENTER);
                final BankCard bankCard = getUsedBankCard();
                if (bankCard != null) {
                    int iconRes = R.drawable.ic_bank_card;
                    // Visa and Mastercard show their marks, and any other card shows the generic
                    // card icon. The background gets a tinted copy of the chosen icon, which is
                    // ic_bank_card in the generic case.
                    if (bankCard.isVisa()) {
                        iconRes = R.drawable.ic_visa;
                        paymentIcon.setImageResource(iconRes);
                    } else if (!bankCard.isMastercard()) {
                        paymentIcon.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_bank_card));
                    } else {
                        iconRes = R.drawable.ic_mastercard;
                        paymentIcon.setImageResource(iconRes);
                    }
                    paymentIconBackground.setImageDrawable(BitmapUtils.getTintedDrawable(iconRes, R.color.secondary_accent_color));
                    // Entity clients see the entity label. The family label shows for a family
                    // account, or for a family group with family card enabled; everyone else sees
                    // the individual label.
                    if (clientInfo != null && clientInfo.isEntity()) {
                        paymentTypeText.setText(R.string.activity_balance_item_client_type_entity);
                    } else if (!isFamilyAccount() && (!hasFamilyGroup() || !isFamilyCardEnabled())) {
                        paymentTypeText.setText(R.string.activity_balance_item_client_type_individual);
                    } else {
                        paymentTypeText.setText(R.string.nav_item_favorites_family_msg);
                    }
                } else {
                    // No card found: only the foreground gets a tinted generic icon, and the
                    // background and texts keep their earlier state.
                    paymentIcon.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_bank_card, R.color.secondary_accent_color));
                }
                break;
            }
            case "cash":
                paymentIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                paymentIconBackground.setScaleType(ImageView.ScaleType.FIT_CENTER);
                paymentIconBackground.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_cash, R.color.secondary_accent_color));
                paymentIcon.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_cash));
                paymentTypeText.setText(R.string.statistics_cash_text);
                paymentSubtitleText.setText(null);
                setTopMargin(paymentTypeText, (int) getResources().getDimension(R.dimen.micro_margin));
                setImageLayout(false);
                return;
            case "gPay": {
                paymentIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                paymentIconBackground.setScaleType(ImageView.ScaleType.CENTER_CROP);
                paymentTypeText.setText("Google Pay");
                paymentIcon.setImageResource(R.drawable.ic_google_pay_mark_800_gray);
                // The background is the Google Pay mark tinted with the accent color plus white,
                // and gPay is the one case that asks setImageLayout for the enlarged icon.
                final Drawable drawable = BitmapUtils.getTintedDrawableWithColor(R.drawable.ic_google_pay_mark_800_gray,
                        R.color.secondary_accent_color, Color.parseColor("#FFFFFF"));
                paymentIconBackground.setImageDrawable(drawable);
                setTopMargin(paymentTypeText, 0);
                setImageLayout(true);
                return;
            }
            case "cashless":
            case "cashless_n_cash": {
                paymentIcon.setScaleType(ImageView.ScaleType.CENTER);
                paymentIconBackground.setScaleType(ImageView.ScaleType.CENTER);
                // When the account is neither business nor individual, the icons from the previous
                // call stay.
                if (isBusinessAccount()) {
                    final int iconRes = R.drawable.ic_acc_business_large;
                    paymentIconBackground.setImageDrawable(BitmapUtils.getTintedDrawable(iconRes, R.color.secondary_accent_color));
                    paymentIcon.setImageDrawable(BitmapUtils.getIconDrawable(iconRes));
                } else if (isIndividualAccount()) {
                    final int iconRes = R.drawable.ic_individual;
                    paymentIconBackground.setImageDrawable(BitmapUtils.getTintedDrawable(iconRes, R.color.secondary_accent_color));
                    paymentIcon.setImageDrawable(BitmapUtils.getIconDrawable(iconRes));
                }
                if (clientInfo != null) {
                    paymentSubtitleText.setText(clientInfo.getName());
                } else {
                    paymentSubtitleText.setText(R.string.activity_balance_item_client_type_individual);
                }
                break;
            }
            default:
                return;
        }
        // Only card and cashless reach this shared small-icon layout.
        setTopMargin(paymentTypeText, 0);
        setImageLayout(false);
    }

    /**
     * Negative margins are ignored, and the view must have MarginLayoutParams or the cast throws.
     */
    private void setTopMargin(View view, int topMargin) {
        if (view != null && topMargin >= 0) {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            layoutParams.topMargin = topMargin;
            view.setLayoutParams(layoutParams);
            view.requestLayout();
        }
    }

    private void setImageLayout(boolean isLarge) {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) paymentIcon.getLayoutParams();
        // The large layout multiplies both sizes by 1.55 and truncates: a 40 px height becomes 62
        // and a 24 px width 37. The background is only re-laid out, and its params aren't changed.
        layoutParams.height = (int) (getResources().getDimension(R.dimen.payment_item_height_small) * (isLarge ? 1.55F : 1.0F));
        layoutParams.width = (int) (getResources().getDimension(R.dimen.icon_size) * (isLarge ? 1.55F : 1.0F));
        layoutParams.topMargin = (int) getResources().getDimension(isLarge ? R.dimen.payment_icon_top_margin : R.dimen.medium_margin);
        paymentIcon.setLayoutParams(layoutParams);
        paymentIcon.requestLayout();
        paymentIconBackground.requestLayout();
    }

    /**
     * Only cash, cashless and cashless_n_cash get the grey or accent tint; card, QR and gPay keep
     * their own colors. The method name must not be null. The tab listener is rebuilt, or removed
     * when the tab is disabled, so its toggle target matches the current type.
     */
    private void setPaymentOptionsTabEnabled(boolean isEnabled) {
        final int color = getTabIconColor(isEnabled);
        final String selectedPaymentName = PaymentManager.getInstance().getPaymentOptions().getPaymentMethod();
        switch (selectedPaymentName) {
            case "cash":
            case "cashless":
            case "cashless_n_cash":
                BitmapUtils.setImageTint(paymentIcon, color);
                break;
            default:
                break;
        }
        paymentOptionsTab.setOnClickListener(isEnabled ? createPaymentTabListener() : null);
    }

    /**
     * Clears the subtitle, then fills it by client type and method. The cashless cases write
     * paymentTypeText through setCacheLessPaymentOptionSubtitle, not the subtitle. A card method
     * with no resolvable bank card returns with the subtitle empty, and a null client hides the
     * subtitle.
     */
    private void updatePaymentSubtitle(String selectedPaymentName, ClientInfo clientInfo) {
        paymentSubtitleText.setText(null);

        if (clientInfo != null) {
            BankCard bankCard = getUsedBankCard();
            switch (clientInfo.getType()) {
                case ENTITY:
                    // Entities get nothing here in final screen mode or during special transport.
                    if(!currentAppMode.equals(AppMode.APP_IN_FULL_MODE_FINAL_SCREEN) && !SybeRaManager.getInstance().isActive()) {
                        switch (selectedPaymentName) {

                            case "cashless":
                            case "cashless_n_cash":
                                setCacheLessPaymentOptionSubtitle(getContext().getString(R.string.activity_balance_item_client_type_entity));
                                break;
                            case "card":
                                if (bankCard == null) return;
                                paymentSubtitleText.setText(bankCard.getDisplayName());
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                case INDIVIDUAL:
                    switch (selectedPaymentName) {

                        case "cashless":
                        case "cashless_n_cash":
                            // For individuals, cashless returns early in final screen mode, during
                            // special transport or in sandbox, leaving the subtitle empty.
                            // Otherwise family owners and linked-card clients get the family
                            // label.
                            if(currentAppMode.equals(AppMode.APP_IN_FULL_MODE_FINAL_SCREEN) || SybeRaManager.getInstance().isActive() || !PaymentManager.getInstance().isNotSandbox()) return;
                            paymentSubtitleText.setVisibility(VISIBLE);
                            if(clientInfo.isFamilyOwner() || clientInfo.hasCardLink()){
                                setCacheLessPaymentOptionSubtitle(getContext().getString(R.string.nav_item_favorites_family_msg));
                            } else {
                                setCacheLessPaymentOptionSubtitle(getContext().getString(R.string.activity_balance_item_client_type_individual));
                            }
                            break;
                        case "card":
                            if (bankCard == null) return;
                            paymentSubtitleText.setText(bankCard.getDisplayName());
                            break;
                        default:
                            break;
                    }
                    break;

                default:
                    break;
            }
        } else {
            paymentSubtitleText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Writes the payment type text only outside sandbox and outside the address, comment, phone
     * and add-transport types; in those types the text is left as it was.
     */
    private void setCacheLessPaymentOptionSubtitle(String subtitle)
    {
        if (PaymentManager.getInstance().isNotSandbox()) {
            if (displayingType != DisplayingType.EDITING_ALL_ADDRESS
                    && displayingType != DisplayingType.ADDING_COMMENT
                    && displayingType != DisplayingType.ADDING_PHONE
                    && displayingType != DisplayingType.ADDING_SPECIAL_TRANSPORT) {
                paymentTypeText.setVisibility(VISIBLE);
                paymentTypeText.setText(subtitle);
            }
        }
    }

    /**
     * No effect until a listener is set.
     */
    private void setCrewTypesSelectionEnabled(boolean isEnabled) {
        if (listener != null) listener.setCrewTypesEnabled(isEnabled);
    }

    private void setCurrentAppMode(AppMode appMode) {
        currentAppMode = appMode;
    }

    /**
     * All three must hold: a loaded tariff, addresses loaded and data loaded. updateTabs passes
     * the DataSyncManager flags for the last two.
     */
    private boolean isPaymentTabEnabled(Tariff tariff, boolean predictedAddressesLoaded, boolean selectedPreferencesLoaded) {
        return DataChecks.isLoaded(tariff) && predictedAddressesLoaded && selectedPreferencesLoaded;
    }

    /**
     * Needs group, requirements info and tariff loaded, plus any one of four flags. Example:
     * everything loaded, requirements not ready and pre-order off, but a default order, gives an
     * enabled tab.
     */
    private boolean isRequirementsTabEnabled(RequirementsInfo info,
                                             CrewGroup group,
                                             Tariff tariff) {
        final boolean groupLoaded = DataChecks.isLoaded(group);
        final boolean infoLoaded = DataChecks.isLoaded(info);
        final boolean tariffLoaded = DataChecks.isLoaded(tariff);

        final boolean requirementsReady = RequirementsManager.getInstance().isRequirementsReady();
        final boolean locationAllowed = OrderManager.getInstance().isPreOrderEnabled();
        final boolean defaultOrder = OrderManager.getInstance().isDefaultOrder();
        final boolean tipsEnabled = OrderManager.getInstance().isTipsEnabled();

        return groupLoaded
                && infoLoaded
                && tariffLoaded
                && (requirementsReady || locationAllowed || defaultOrder || tipsEnabled);
    }

    /**
     * Tint and listener are updated together; the rebuilt listener captures the current type as
     * described for createRequirementsTabListener.
     */
    private void setRequirementsTabEnabled(boolean isEnabled) {
        final int color = getTabIconColor(isEnabled);
        BitmapUtils.setImageTint(requirementsIcon, color);
        requirementsTab.setOnClickListener(isEnabled ? createRequirementsTabListener() : null);
    }

    /**
     * Accent when enabled, the platform's dark grey when disabled.
     */
    private int getTabIconColor(boolean isEnabled) {
        final int normalColor = ContextCompat.getColor(getContext(), R.color.accent);
        final int disabledColor = ContextCompat.getColor(getContext(), android.R.color.darker_gray);

        return !isEnabled ? disabledColor : normalColor;
    }

    /**
     * Updates only the label, not the click action. Does nothing during special transport, or when
     * there is neither a departure address nor a current location.
     */
    public void refreshFooterIfNeeded() {
        SybeRaManager specialOrderManager = SybeRaManager.getInstance();
        if (specialOrderManager.isActive())
            return;
        OrderManager orderManager = OrderManager.getInstance();
        OrderAddress departureAddress = orderManager.getDepartureAddress();
        if (departureAddress == null && !orderManager.hasCurrentLocation())
            return;

        if (canRefresh()) {
            updateFooterButtonText();
        }
    }

    /**
     * Checks run in a fixed order: sign-in, then location, then mode. The first two show a
     * two-line error label and return before any mode handling, so their label takes precedence in
     * every mode.
     */
    void updateFooterButtonText() {
        if (!AuthProvider.getInstance().isAuthorized()) {
            footerButton.setErrorState(true);

            footerButton.setCostLabel(null,
                    R.string.fragment_menu_select_addresses_estimating_cost_auth_needed, FooterButtonView.LineMode.DOUBLE_LINE);
            footerButton.setWithoutDiscountPrice(null);
            return;
        }

        if(!LocationManager.getInstance().isLocationEnabled(false)) {
            footerButton.setErrorState(true);
            // With location off, the button stays enabled only for bonus selection and code input.
            footerButton.setEnabled(displayingType == DisplayingType.BONUS_SELECT || displayingType == DisplayingType.CODE_INPUT);
            footerButton.setCostLabel(null,
                    R.string.not_in_radius_of_taxi, FooterButtonView.LineMode.DOUBLE_LINE);
            footerButton.setWithoutDiscountPrice(null);
            return;
        }

        // Inner switches below use DisplayingType ordinals.
        switch (currentAppMode)
        {
            // Each mode first resets the enabled, progress and error flags, so an earlier error
            // label doesn't stick.
            case APP_IN_FULL_MODE_MIDDLE_SCREEN:
                footerButton.setEnabled(true);
                footerButton.setInProgress(false);
                footerButton.setErrorState(false);

                switch (displayingType.ordinal()) {
                    case 16:
                        footerButton.setText(R.string.create_order_btn_text);
                        break;
                    case 1:
                        // Extended orders whose crew type is not enabled for the order, or was
                        // changed, show Next; everything else shows the select-group label.
                        if(OrderManager.getInstance().isExtendedOrder() && (!CrewTypeManager.getInstance().isEnabledForOrder() || CrewTypeManager.getInstance().isCrewTypeChanged()))
                            footerButton.setText(R.string.button_next);
                        else  footerButton.setText(R.string.crew_group_list_select_group_button_msg);
                        break;

                    case 2:
                    case 3:
                    case 4: {
                        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
                        // Ordinals 2 to 4 use the payment footer only when cards or QR are usable,
                        // and show a no-payments error otherwise. Both paths return before the
                        // without-discount reset below.
                        if (PaymentManager.getInstance().canUseCards(clientInfo) || PaymentManager.getInstance().getPaymentOptions().isQrPayment()) {
                            FooterButtonHelper.applyPaymentFooter(footerButton, displayingType, getContext());
                        } else {
                            footerButton.setErrorState(true);
                            footerButton.setCostLabel(null, R.string.no_payments_available, FooterButtonView.LineMode.DOUBLE_LINE);
                            footerButton.setWithoutDiscountPrice(null);
                        }
                        return;
                    }
                    case 13:
                    case 14:
                    case 15:
                    case 21:
                        footerButton.setText(R.string.fragment_referral_code_checked_button);
                        break;
                    case 17:
                        footerButton.setText(R.string.btm_to_site_txt);
                        break;
                    case 19:
                    case 20:
                        FooterButtonHelper.applyBonusFooter(footerButton, displayingType);
                        return;
                    case 0:
                        FooterButtonHelper.applyPaymentFooter(footerButton, displayingType, getContext());
                        break;
                    default:
                        // Unlisted ordinals return before the without-discount price is cleared,
                        // so the whole label stays as it was.
                        return;
                }
                footerButton.setWithoutDiscountPrice(null);
                break;

            case APP_IN_FULL_MODE_FINAL_SCREEN:
            case APP_IN_FAST_MODE: {
                footerButton.setEnabled(true);
                footerButton.setInProgress(false);
                footerButton.setErrorState(false);

                final ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();

                if (!PaymentManager.getInstance().canUseCards(clientInfo) && !PaymentManager.getInstance().getPaymentOptions().isQrPayment()) {
                    footerButton.setErrorState(true);

                    footerButton.setCostLabel(null,
                            R.string.no_payments_available, FooterButtonView.LineMode.DOUBLE_LINE);
                    footerButton.setWithoutDiscountPrice(null);
                    return;
                }
                final OrderManager orderManager = OrderManager.getInstance();
                // Same stop-limit test as in refreshFooter, so the My Orders label matches the My
                // Orders action bound there.
                if (orderManager.getTotalStops() >= orderManager.getMaxTime()
                        || !orderManager.isTripStarted() && orderManager.getTotalStops() == 1) {
                    footerButton.setText(R.string.main_activity_to_my_orders_btn);
                    return;
                }
                switch (displayingType.ordinal()) {
                    case 16:
                        footerButton.setText(R.string.create_order_btn_text);
                        break;
                    case 1:
                        footerButton.setText(R.string.crew_group_list_select_group_button_msg);
                        break;
                    case 2:
                    case 3:
                    case 4:
                        FooterButtonHelper.applyFooterState(footerButton, displayingType, getContext());
                        return;
                    case 13:
                    case 14:
                    case 15:
                    case 21:
                        footerButton.setText(R.string.fragment_referral_code_checked_button);
                        break;
                    case 19:
                    case 20:
                        FooterButtonHelper.applyBonusFooter(footerButton, displayingType);
                        return;
                    case 0:
                        FooterButtonHelper.applyFooterState(footerButton, displayingType, getContext());
                        return;
                    default:
                        return;
                }
                footerButton.setWithoutDiscountPrice(null);
                break;
            }

            // Here the without-discount price is cleared up front, unlike in the other modes.
            case APP_IN_SPECIAL_TRANSPORT_MODE:
                footerButton.setEnabled(true);
                footerButton.setInProgress(false);
                footerButton.setErrorState(false);
                footerButton.setWithoutDiscountPrice(null);
                switch (displayingType.ordinal()) {
                    case 1:
                        footerButton.setText(R.string.crew_group_list_select_group_button_msg);
                        break;

                    case 21:
                    case 9:
                    case 10:
                    case 11:
                        footerButton.setText(R.string.fragment_referral_code_checked_button);
                        break;

                    case 0:
                    case 6: {
                        SpecialTransport currentOrder = SybeRaManager.getInstance().findCurrentBundle();
                        // Mirrors onAvailableTransportClicked: a bundle that is not ready and has
                        // no items reads create order, and anything else reads Next.
                        if (currentOrder != null && !currentOrder.isReady() && currentOrder.getItems().isEmpty())
                            footerButton.setText(R.string.special_transport_create_order);
                        else
                            footerButton.setText(R.string.button_next);
                        break;
                    }
                    case 7:
                        footerButton.setText(R.string.special_transport_create_order);
                        break;
                    case 8:
                        footerButton.setText(R.string.special_transport_create_order_add_tech);
                        break;
                    case 12:
                        footerButton.setText(R.string.special_transport_set_new_time_btn);
                        break;
                    default:
                        return;
                }
                break;

            case APP_IN_UNSPECIFIED_MODE:
                footerButton.setEnabled(true);
                footerButton.setInProgress(false);
                footerButton.setErrorState(false);
                // Once the user is signed in with location on, unspecified mode shows the
                // find-crew label.
                footerButton.setText(R.string.activity_main_find_crew);
                break;

            default:
                break;
        }
    }

    /**
     * Linked-card clients resolve the family owner's card by owner id and card id; others use the
     * selected card. A null client or null payment options give null.
     */
    private BankCard getUsedBankCard() {
        final ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
        BankCard bankCard = null;
        if (clientInfo != null) {
            final PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
            if (paymentOptions != null) {
                if (clientInfo.hasCardLink()) {
                    bankCard = paymentOptions.findCard(clientInfo.getFamilyOwnerId(), clientInfo.getFamilyCardId());
                } else {
                    bankCard = paymentOptions.getSelectedCard();
                }
            }
        }

        return bankCard;
    }

    /**
     * Acts only for bonus selection or code input; other types leave the footer unchanged.
     */
    public void refreshFooterStatus() {
        FooterButtonHelper.applyBonusFooter(footerButton, displayingType);
    }

    /**
     * The direct progress change is skipped while a sync runs. A ready call then runs
     * refreshFooter, and its label update also resets progress in the mode branches.
     */
    public void setFooterReady(boolean isReady) {
        if (!OrderManager.getInstance().isSyncInProgress()) {
            footerButton.setInProgress(!isReady);
        }
        if (isReady) {
            refreshFooter();
        }
    }

    public void setAddTechVisible(boolean isVisible)
    {
        // A direct show or hide; the next updateTabsVisibility pass may hide it again.
        addTechButton.setVisibility(isVisible? View.VISIBLE: View.GONE);
    }

    void setSeparatorVisible(boolean isVisible) {
        // GONE rather than INVISIBLE, so the hidden separator takes no space.
        footerSeparator.setVisibility(isVisible? View.VISIBLE: View.GONE);
    }

    /**
     * A collapsed menu hides its buttons group (the additional group); expanding shows it again.
     */
    void setCollapsed(boolean isCollapsed) {
        additionalGroup.setVisibility(isCollapsed? View.GONE: View.VISIBLE);
    }

    public void setFooterInProgress(final boolean isInProgress) {
        if(footerButton != null) footerButton.setInProgress(isInProgress);
    }

    public void setFooterButtonState(final boolean isEnabled) {
        footerButton.setEnabled(isEnabled);
    }

    public View getAdditionalGroup() {
        return additionalGroup;
    }

    public View getBottomSeparator()
    {
        return footerSeparator;
    }

    /**
     * Stateless label builders: each method reads the order, crew and payment singletons and
     * writes a label, price or hint to the given button. Many paths end in a bare return, which
     * leaves the label as an earlier call set it.
     */
    private static class FooterButtonHelper {

        /**
         * Acts only for bonus selection or code input. In draft mode, a selected crew with a
         * positive cost that the tips limit changes while tips exist shows the limited cost as the
         * label and the full cost as the without-discount price. Example: cost 500 limited to 450
         * on a non-fixed crew gives "~450" and "~500" in formatCurrency's form. Every other case
         * shows the plain code-checked label.
         */
        private static void applyBonusFooter(FooterButtonView button, DisplayingType displayingType) {
            if (displayingType != DisplayingType.BONUS_SELECT && displayingType != DisplayingType.CODE_INPUT)
                return;
            if (OrderManager.getInstance().isDraftMode()) {
                final CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();
                if (crewType != null) {
                    double cost = getPreliminaryCost();
                    double limitedCost = PaymentManager.getInstance().applyTipsLimit(cost);
                    if (cost > 0.0 && cost != limitedCost && PaymentManager.getInstance().hasTips()) {
                        boolean isExact = crewType.isFixedCost();
                        String tildePrefix = "";
                        if (!isExact && cost > 0.0) {
                            tildePrefix = "~";
                        }

                        String costString = String.format("%1$s%2$s", tildePrefix,
                                PaymentManager.getInstance().formatCurrency(limitedCost));
                        button.setCostLabel(costString, R.string.fragment_referral_code_checked_button, FooterButtonView.LineMode.DOUBLE_WORD);

                        costString = String.format("%1$s%2$s", tildePrefix,
                                PaymentManager.getInstance().formatCurrency(cost));
                        button.setWithoutDiscountPrice(costString);
                        return;
                    }
                }
            }
            button.setText(R.string.fragment_referral_code_checked_button);
            button.setWithoutDiscountPrice(null);
        }

        /**
         * Handles the selection types and NOTHING_SELECTED; other types return untouched. A break
         * falls to the create-order label at the end, while applyPriceLabel, showCostOrLabel and
         * showAddressHint each set their own label. The same address checks repeat in each branch:
         * both addresses exact with the order not stopped gives a price, and a filled departure
         * runs the link, pending-payment, route and destination tests.
         */
        private static void applyFooterState(FooterButtonView button,
                                             DisplayingType displayingType,
                                             Context context) {
            final OrderManager orderManager = OrderManager.getInstance();
            final CrewTypeManager crewTypeManager = CrewTypeManager.getInstance();

            final boolean isDraft = orderManager.isDraftMode();
            final boolean linkEnabled = orderManager.isLinkEnabled();
            final boolean cashPayment = crewTypeManager.hasCashPayment(false);
            final boolean singleCrewType = isSingleCrewTypeSelected();
            final boolean orderStopped = orderManager.isOrderStopped();
            final boolean payPending = orderManager.hasPendingPayment();
            final boolean callEnabled = OrderManager.getInstance().isCallEnabled();
            final boolean routeRequired = orderManager.isRouteRequired();
            final boolean orderEnabled = orderManager.isOrderEnabled();
            final CrewType crewType = crewTypeManager.getSelectedCrewType();
            final OrderAddress departureAddress = orderManager.getDepartureAddress();
            final OrderAddress destinationAddress = orderManager.getDestinationAddress();

            switch (displayingType) {
                case SELECTING_PAYMENT_OPTIONS:
                case SELECTING_REQUIREMENTS:
                case SELECTING_PRE_ORDER_TIME:
                    if (isDraft) {
                        // With a single crew or cash payment, the cost-or-label variant is used
                        // where the later generic branch breaks to create order.
                        if (singleCrewType || cashPayment) {
                            if (departureAddress != null && departureAddress.isExact() && destinationAddress != null
                                    && destinationAddress.isExact() && !orderStopped) {
                                applyPriceLabel(button, context);
                                return;
                            }
                            if (departureAddress != null && !departureAddress.isEmpty()) {
                                if (linkEnabled && !departureAddress.isExact()) {
                                    showCostOrLabel(button, context, callEnabled);
                                    return;
                                }
                                if (!payPending) {
                                    if (linkEnabled && orderStopped || !routeRequired && (destinationAddress == null || destinationAddress.isEmpty())) {
                                        showCostOrLabel(button, context, callEnabled);
                                        return;
                                    }
                                    if (!routeRequired || destinationAddress != null && !destinationAddress.isEmpty()) {
                                        if (linkEnabled && destinationAddress != null && !destinationAddress.isExact() || !orderEnabled) {
                                            showCostOrLabel(button, context, callEnabled);
                                            return;
                                        }
                                        return;
                                    }
                                }
                            }
                            showAddressHint(button, context);
                            return;
                        }
                        // With neither a single crew nor cash, the checks are the same, but the
                        // cases that showed a cost above break to the create-order label.
                        if (departureAddress != null && departureAddress.isExact() && destinationAddress != null
                                && destinationAddress.isExact() && !orderStopped) {
                            applyPriceLabel(button, context);
                            return;
                        }
                        if (departureAddress != null && !departureAddress.isEmpty()) {
                            if (linkEnabled && !departureAddress.isExact()) {
                                break;
                            }
                            if (!payPending) {
                                if (linkEnabled && orderStopped || !routeRequired && (destinationAddress == null || destinationAddress.isEmpty())) {
                                    break;
                                }
                                if (!routeRequired || destinationAddress != null && !destinationAddress.isEmpty()) {
                                    if (linkEnabled && destinationAddress != null && !destinationAddress.isExact() || !orderEnabled) {
                                        break;
                                    }
                                    return;
                                }
                            }
                        }
                        showAddressHint(button, context);
                        return;
                    }
                    // Outside draft mode only a single crew type gets a price; anything else shows
                    // create order.
                    if (singleCrewType) {
                        applyPriceLabel(button, context);
                        return;
                    }
                    break;

                case NOTHING_SELECTED:
                    button.setWithoutDiscountPrice(null);
                    if (isDraft) {
                        // A flat-rate crew goes straight to create order.
                        if (crewType != null && crewType.isFlat()) {
                            break;
                        }
                        if (singleCrewType) {
                            if (departureAddress != null && departureAddress.isExact() && destinationAddress != null
                                    && destinationAddress.isExact() && !orderStopped) {
                                applyPriceLabel(button, context);
                                return;
                            }
                            if (departureAddress != null && !departureAddress.isEmpty()) {
                                if (linkEnabled && !departureAddress.isExact()) {
                                    showCostOrLabel(button, context, callEnabled);
                                    return;
                                }
                                if (!payPending) {
                                    if (linkEnabled && orderStopped || !routeRequired && (destinationAddress == null || destinationAddress.isEmpty())) {
                                        showCostOrLabel(button, context, callEnabled);
                                        return;
                                    }
                                    if (!routeRequired || destinationAddress != null && !destinationAddress.isEmpty()) {
                                        if (linkEnabled && destinationAddress != null && !destinationAddress.isExact() || !orderEnabled) {
                                            showCostOrLabel(button, context, callEnabled);
                                            return;
                                        }
                                        return;
                                    }
                                }
                            }
                            showAddressHint(button, context);
                            return;
                        }
                        // With cash payment, exact addresses fall to create order rather than a
                        // price.
                        if (cashPayment) {
                            if (departureAddress != null && departureAddress.isExact() && destinationAddress != null
                                    && destinationAddress.isExact() && !orderStopped) {
                                break;
                            }
                            if (departureAddress != null && !departureAddress.isEmpty() && !payPending) {
                                if (linkEnabled && !departureAddress.isExact()) {
                                    break;
                                }
                                if (!payPending) {
                                    if (linkEnabled && orderStopped || !routeRequired && (destinationAddress == null || destinationAddress.isEmpty())) {
                                        break;
                                    }
                                    if (!routeRequired || destinationAddress != null && !destinationAddress.isEmpty()) {
                                        if (linkEnabled && destinationAddress != null && !destinationAddress.isExact() || !orderEnabled) {
                                            break;
                                        }
                                        return;
                                    }
                                }
                            }
                            showAddressHint(button, context);
                            return;
                        }
                        if (departureAddress != null && departureAddress.isExact() && destinationAddress != null
                                && destinationAddress.isExact() && !orderStopped) {
                            applyPriceLabel(button, context);
                            return;
                        }
                        if (departureAddress != null && !departureAddress.isEmpty()) {
                            if (linkEnabled && !departureAddress.isExact()) {
                                break;
                            }
                            if (!payPending) {
                                if (linkEnabled && orderStopped || !routeRequired && (destinationAddress == null || destinationAddress.isEmpty())) {
                                    break;
                                }
                                if (!routeRequired || destinationAddress != null && !destinationAddress.isEmpty()) {
                                    if (linkEnabled && destinationAddress != null && !destinationAddress.isExact() || !orderEnabled) {
                                        break;
                                    }
                                    return;
                                }
                            }
                        }
                        showAddressHint(button, context);
                        return;
                    }
                    // Outside draft mode a single crew type shows a cost or create order; anything
                    // else shows create order.
                    if (singleCrewType) {
                        showCostOrLabel(button, context, callEnabled);
                        return;
                    }
                    break;

                default:
                    return;
            }
            button.setText(R.string.create_order_btn_text);
        }

        /**
         * Like applyFooterState, but cash detection depends on whether the order is extended. The
         * branch for neither a single crew nor cash answers create order instead of a cost, and
         * nothing-selected flows end in Next. Example: payment options in draft, single crew,
         * exact departure, no destination, route required, nothing pending or stopped; the
         * route-required test matches and showAddressHint runs.
         */
        private static void applyPaymentFooter(FooterButtonView button,
                                               DisplayingType displayingType,
                                               Context context) {
            final OrderManager orderManager = OrderManager.getInstance();
            final CrewTypeManager crewTypeManager = CrewTypeManager.getInstance();

            final boolean isDraft = orderManager.isDraftMode();
            final boolean linkEnabled = orderManager.isLinkEnabled();
            final boolean cashPayment = crewTypeManager.hasCashPayment(OrderManager.getInstance().isExtendedOrder());
            final boolean singleCrewType = isSingleCrewTypeSelected();
            final boolean orderStopped = orderManager.isOrderStopped();
            final boolean payPending = orderManager.hasPendingPayment();
            final boolean hasCustomCost = orderManager.hasSeveralOptions();
            final boolean callEnabled = OrderManager.getInstance().isCallEnabled();
            final boolean routeRequired = orderManager.isRouteRequired();
            final boolean orderEnabled = orderManager.isOrderEnabled();
            final CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();
            final OrderAddress departureAddress = orderManager.getDepartureAddress();
            final OrderAddress destinationAddress = orderManager.getDestinationAddress();

            switch (displayingType) {
                case SELECTING_PAYMENT_OPTIONS:
                case SELECTING_REQUIREMENTS:
                case SELECTING_PRE_ORDER_TIME:
                    if (isDraft) {
                        // A single crew type with both addresses exact and the order not stopped
                        // skips this block and reaches applyPriceLabel below.
                        if (singleCrewType) {
                            if (departureAddress == null || !departureAddress.isExact() || destinationAddress == null
                                    || !destinationAddress.isExact() || orderManager.isOrderStopped()) {
                                if (departureAddress != null && !departureAddress.isEmpty()) {
                                    if (linkEnabled && !departureAddress.isExact()) {
                                        showCostOrLabel(button, context, callEnabled);
                                        return;
                                    }
                                    if (orderManager.hasPendingPayment()) {
                                        showAddressHint(button, context);
                                        return;
                                    }
                                    if (linkEnabled && orderManager.isOrderStopped() || !routeRequired && (destinationAddress == null || destinationAddress.isEmpty())) {
                                        showCostOrLabel(button, context, callEnabled);
                                        return;
                                    }
                                    if (routeRequired && (destinationAddress == null || destinationAddress.isEmpty())) {
                                        showAddressHint(button, context);
                                        return;
                                    }
                                    if (linkEnabled && destinationAddress != null && !destinationAddress.isExact() || !orderEnabled) {
                                        showCostOrLabel(button, context, callEnabled);
                                        return;
                                    }
                                    return;
                                }
                                showAddressHint(button, context);
                                return;
                            }
                        } else if (cashPayment) {
                            // Flat-rate crews with cash payment show create order without a price.
                            if (crewType != null && crewType.isFlat()) {
                                button.setText(R.string.create_order_btn_text);
                                return;
                            }
                            if (departureAddress == null || !departureAddress.isExact() || destinationAddress == null
                                    || !destinationAddress.isExact() || orderStopped) {
                                if (departureAddress != null && !departureAddress.isEmpty()) {
                                    if (linkEnabled && !departureAddress.isExact()) {
                                        showCostOrLabel(button, context, callEnabled);
                                        return;
                                    }
                                    if (payPending) {
                                        showAddressHint(button, context);
                                        return;
                                    }
                                    if (linkEnabled && orderStopped || !routeRequired && (destinationAddress == null || destinationAddress.isEmpty())) {
                                        showCostOrLabel(button, context, callEnabled);
                                        return;
                                    }
                                    if (routeRequired && (destinationAddress == null || destinationAddress.isEmpty())) {
                                        showAddressHint(button, context);
                                        return;
                                    }
                                    if (linkEnabled && destinationAddress != null && !destinationAddress.isExact() || !orderEnabled) {
                                        showCostOrLabel(button, context, callEnabled);
                                        return;
                                    }
                                    return;
                                }
                                showAddressHint(button, context);
                                return;
                            }
                        } else if (departureAddress == null || !departureAddress.isExact() || destinationAddress == null
                                || !destinationAddress.isExact() || orderStopped) {
                            if (departureAddress != null && !departureAddress.isEmpty()) {
                                if (linkEnabled && !departureAddress.isExact()) {
                                    button.setText(R.string.create_order_btn_text);
                                    return;
                                }
                                if (payPending) {
                                    showAddressHint(button, context);
                                    return;
                                }
                                if (linkEnabled && orderStopped || !routeRequired && (destinationAddress == null || destinationAddress.isEmpty())) {
                                    button.setText(R.string.create_order_btn_text);
                                    return;
                                }
                                if (routeRequired && (destinationAddress == null || destinationAddress.isEmpty())) {
                                    showAddressHint(button, context);
                                    return;
                                }
                                if (linkEnabled && destinationAddress != null && !destinationAddress.isExact() || !orderEnabled) {
                                    button.setText(R.string.create_order_btn_text);
                                    return;
                                }
                                return;
                            }
                            showAddressHint(button, context);
                            return;
                        }
                        applyPriceLabel(button, context);
                        return;
                    }
                    if (singleCrewType) {
                        showCostOrLabel(button, context, callEnabled);
                        return;
                    }
                    button.setText(R.string.create_order_btn_text);
                    return;

                case NOTHING_SELECTED:
                    button.setWithoutDiscountPrice(null);
                    if (isDraft) {
                        if (singleCrewType) {
                            if (departureAddress != null && departureAddress.isExact() && destinationAddress != null
                                    && destinationAddress.isExact() && !orderManager.isOrderStopped()) {
                                // hasCustomCost (hasSeveralOptions) keeps these paths away from
                                // the create-order label, so they fall through to Next at the end.
                                if (!hasCustomCost) {
                                    button.setText(R.string.create_order_btn_text);
                                    return;
                                }
                            } else {
                                if (departureAddress == null || departureAddress.isEmpty()) {
                                    showAddressHint(button, context);
                                    return;
                                }
                                if (linkEnabled && !departureAddress.isExact()) {
                                    if (!hasCustomCost) {
                                        button.setText(R.string.create_order_btn_text);
                                        return;
                                    }
                                } else {
                                    if (orderManager.hasPendingPayment()) {
                                        showCostOrLabel(button, context, callEnabled);
                                        return;
                                    }
                                    if (linkEnabled && orderManager.isOrderStopped()) {
                                        if (!hasCustomCost) {
                                            button.setText(R.string.create_order_btn_text);
                                            return;
                                        }
                                    } else if (!routeRequired && (destinationAddress == null || destinationAddress.isEmpty())) {
                                        if (!hasCustomCost) {
                                            button.setText(R.string.create_order_btn_text);
                                            return;
                                        }
                                    } else {
                                        if (routeRequired && (destinationAddress == null || destinationAddress.isEmpty())) {
                                            showAddressHint(button, context);
                                            return;
                                        }
                                        if (linkEnabled && destinationAddress != null && !destinationAddress.isExact()) {
                                            if (!hasCustomCost) {
                                                button.setText(R.string.create_order_btn_text);
                                                return;
                                            }
                                        } else {
                                            // An enabled order returns here, leaving the label as
                                            // it was.
                                            if (orderEnabled) {
                                                return;
                                            }
                                            if (!hasCustomCost) {
                                                button.setText(R.string.create_order_btn_text);
                                                return;
                                            }
                                        }
                                    }
                                }
                            }
                        } else if (cashPayment) {
                            // Cash payment with a crew that is neither flat nor partner-mode, or
                            // no crew, and incomplete addresses runs the checks; flat or partner
                            // crews, or exact addresses, fall to Next.
                            if ((crewType == null || !crewType.isFlat()) && (crewType == null || !crewType.hasPartnerMode())
                                    && (departureAddress == null || !departureAddress.isExact() || destinationAddress == null
                                    || !destinationAddress.isExact() || orderStopped)) {
                                if (departureAddress == null || departureAddress.isEmpty()) {
                                    showAddressHint(button, context);
                                    return;
                                }
                                if (!linkEnabled || departureAddress.isExact()) {
                                    if (payPending) {
                                        showAddressHint(button, context);
                                        return;
                                    }
                                    if ((!linkEnabled || !orderStopped)
                                            && (routeRequired || destinationAddress != null && !destinationAddress.isEmpty())) {
                                        if (routeRequired && (destinationAddress == null || destinationAddress.isEmpty())) {
                                            showAddressHint(button, context);
                                            return;
                                        }
                                        if ((!linkEnabled || destinationAddress == null || destinationAddress.isExact()) && orderEnabled) {
                                            return;
                                        }
                                    }
                                }
                            }
                        } else if (departureAddress == null || !departureAddress.isExact() || destinationAddress == null
                                || !destinationAddress.isExact() || orderStopped) {
                            if (departureAddress == null || departureAddress.isEmpty()) {
                                showAddressHint(button, context);
                                return;
                            }
                            if (!linkEnabled || departureAddress.isExact()) {
                                if (payPending) {
                                    showAddressHint(button, context);
                                    return;
                                }
                                if ((!linkEnabled || !orderStopped)
                                        && (routeRequired || destinationAddress != null && !destinationAddress.isEmpty())) {
                                    if (routeRequired && (destinationAddress == null || destinationAddress.isEmpty())) {
                                        showAddressHint(button, context);
                                        return;
                                    }
                                    if ((!linkEnabled || destinationAddress == null || destinationAddress.isExact()) && orderEnabled) {
                                        return;
                                    }
                                }
                            }
                        }
                    }
                    // Every draft path that didn't return, and every non-draft NOTHING_SELECTED
                    // call, ends with Next.
                    button.setText(R.string.button_next);
                    return;

                default:
            }
        }

        /**
         * Returns 0 unless in draft mode with both preliminary info and a selected crew.
         */
        private static double getPreliminaryCost() {
            if (OrderManager.getInstance().isDraftMode()) {
                final OrderPreliminaryInfo preliminaryInfo = OrderManager.getInstance().getPreliminaryInfo();
                final CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();
                if (preliminaryInfo != null && crewType != null) {
                    return preliminaryInfo.getCostFor(crewType).getCost();
                }
            }
            return 0D;
        }

        /**
         * showAddressHint uses this as its missing-destination test. It is true for an enabled
         * order that requires a route, a crew that is neither partner-mode nor flat, and an
         * arrival address that is null or undefined. The order draft must exist.
         */
        private static boolean canShowDiscount() {
            final OrderManager orderManager = OrderManager.getInstance();
            final ActiveOrder orderDraft = orderManager.getOrderDraft();
            final CrewType draftCrewType = CrewTypeManager.getInstance().getSelectedCrewType();
            final OrderAddress arrivalAddress = orderDraft.getArrivalAddress();
            final boolean routeRequired = orderManager.isRouteRequired();
            return orderManager.isOrderEnabled()
                    && routeRequired
                    && draftCrewType != null
                    && !draftCrewType.hasPartnerMode()
                    && !draftCrewType.isFlat()
                    && (arrivalAddress == null || arrivalAddress.isUndefined());
        }

        private static boolean hasPickupAddressMissing() {
            final OrderManager orderManager = OrderManager.getInstance();

            final boolean isDraft = orderManager.isDraftMode();
            final boolean linkEnabled = orderManager.isLinkEnabled();
            final OrderAddress departureAddress = orderManager.getDepartureAddress();

            // && binds tighter than ||, and each clause starts with isDraft. Outside draft mode
            // every clause is false without touching the address, and a null address makes the
            // first clause true before isEmpty is called.
            return isDraft && departureAddress == null
                    || isDraft && departureAddress.isEmpty()
                    || isDraft && !departureAddress.isExact() && !linkEnabled;
        }

        private static boolean hasStops() {
            final OrderManager orderManager = OrderManager.getInstance();
            // True in draft mode when the order has started and a payment is pending.
            return orderManager.isDraftMode() && orderManager.isOrderStarted() && orderManager.hasPendingPayment();
        }

        /**
         * True for exactly one crew type that is itself a single group; two types, or none, give
         * false.
         */
        private static boolean isSingleCrewTypeSelected() {
            final CrewGroup group = CrewTypeManager.getInstance().getCrewGroup();
            if (group == null)
                return false;
            final List<CrewType> crewTypes = group.getCrewTypes();
            if (crewTypes != null) {
                final int crewTypesCount = crewTypes.size();

                if (crewTypesCount == 1) {
                    final CrewType crewType = crewTypes.get(0);
                    return crewType != null && crewType.isSingleGroup();
                }
            }
            return false;
        }

        /**
         * Priority runs from pickup and destination together, to pickup, to destination, to stops.
         * The prefix and detail strings are joined with no separator. With nothing missing, the
         * price label is shown instead.
         */
        private static void showAddressHint(FooterButtonView button, Context context) {

            final boolean hasPickupAddressMissing = FooterButtonHelper.hasPickupAddressMissing();
            final boolean hasDestinationAddressMissing = FooterButtonHelper.canShowDiscount();
            final boolean hasStops = FooterButtonHelper.hasStops();

            final String prefix = context.getString(R.string.fragment_menu_select_addresses_estimating_cost_need_address);
            String details = null;
            if (hasPickupAddressMissing || hasDestinationAddressMissing || hasStops) {

                if (hasPickupAddressMissing && hasDestinationAddressMissing) {
                    details = context.getString(R.string.fragment_menu_select_addresses_estimating_cost_departure_and_arrival);
                } else if (hasPickupAddressMissing) {
                    details = context.getString(R.string.fragment_menu_select_addresses_estimating_cost_departure);
                } else if (hasDestinationAddressMissing) {
                    details = context.getString(R.string.fragment_menu_select_addresses_estimating_cost_arrival);
                } else if (hasStops) {
                    details = context.getString(R.string.fragment_menu_select_addresses_estimating_cost_stops);
                } else {
                    return;
                }

                details = String.format("%1$s%2$s", prefix, details);
            } else {
                applyPriceLabel(button, context);
                return;
            }
            button.setErrorState(false);
            button.setCostLabel(null,
                    details, FooterButtonView.LineMode.DOUBLE_LINE);
        }

        /**
         * A null crew, missing preliminary info, or a disabled draft order with cash payment show
         * the minimal-cost label for 0. Negative costs are clamped to 0. The tilde marks a cost
         * above 0 on a crew without fixed cost. Custom payment shows the bare formatted amount and
         * skips the tips limit.
         */
        private static void applyPriceLabel(FooterButtonView button, Context context) {

            final CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();
            if (crewType == null) {
                showMinimalCost(button, context, 0d);
                return;
            }

            if (crewType instanceof ManagedCrewType) {
                // A managed crew type is told whether the order was created now before its cost is
                // read.
                crewType.setCreatedNow(OrderManager.getInstance().isOrderCreatedNow());
            }

            final OrderPreliminaryInfo preliminaryInfo = OrderManager.getInstance().getPreliminaryInfo();
            if (preliminaryInfo == null) {
                showMinimalCost(button, context, 0d);
                return;
            }


            boolean isConditional = OrderManager.getInstance().isExtendedOrder();
            if(!OrderManager.getInstance().isOrderEnabled() && OrderManager.getInstance().isDraftMode() &&
                    CrewTypeManager.getInstance().hasCashPayment(isConditional)) {
                showMinimalCost(button, context, 0d);
                return;
            }
            double cost = Math.max(preliminaryInfo.getCostFor(crewType).getCost(), 0d);

            boolean isEqual = crewType.isFixedCost();

            final String tildePrefix = (cost > 0d && !isEqual ? "~" : "");
            final String format = "%1$s%2$s";
            String costString;

            if(OrderManager.getInstance().isCustomPaymentEnabled())
                costString = String.format(format, tildePrefix, PaymentManager.getInstance().formatAmount(cost));

            else {
                double limitedCost = PaymentManager.getInstance().applyTipsLimit(cost);

                // Example: cost 300 limited to 270 with tips gives the label "~270" and the
                // without-discount price "~300"; when the limit leaves the cost unchanged, only
                // the cost is shown.
                if (limitedCost != cost && PaymentManager.getInstance().hasTips()) {
                    costString = String.format(format, tildePrefix,
                            PaymentManager.getInstance().formatCurrency(limitedCost));

                    button.setCostLabel(costString, R.string.create_order_btn_text, FooterButtonView.LineMode.DOUBLE_WORD);

                    costString = String.format(format, tildePrefix,
                            PaymentManager.getInstance().formatCurrency(cost));
                    button.setWithoutDiscountPrice(costString);
                    return;
                }
                costString = String.format(format, tildePrefix, PaymentManager.getInstance().formatCurrency(cost));
            }

            button.setCostLabel(costString, R.string.create_order_btn_text, FooterButtonView.LineMode.DOUBLE_WORD);
        }

        /**
         * The format resource gets the formatted currency as its one argument; custom payment
         * shows the bare amount without that format. Negative costs show as 0.
         */
        private static void showMinimalCost(FooterButtonView button, Context context, double cost) {
            final PaymentManager paymentManager = PaymentManager.getInstance();
            final OrderManager orderManager = OrderManager.getInstance();

            final String format = context.getString(R.string.available_crew_minimal_cost_format_from);

            String costString = orderManager.isCustomPaymentEnabled()
                    ? PaymentManager.getInstance().formatAmount(Math.max(cost, 0d))
                    : String.format(format, paymentManager.formatCurrency(Math.max(cost, 0d)));
            button.setCostLabel(costString,
                    R.string.create_order_btn_text, FooterButtonView.LineMode.DOUBLE_WORD);
        }

        /**
         * true uses the crew's preliminary cost and false the crew's base cost; callers pass the
         * call-enabled flag. A positive cost gives the minimal-cost label, while zero, a negative
         * cost, no crew or no preliminary info give create order. Example: a base cost of 0 shows
         * create order.
         */
        private static void showCostOrLabel(FooterButtonView button, Context context, boolean usePreliminaryCost) {
            if (button == null || context == null) {
                return;
            }
            final CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();
            if (crewType != null) {
                final OrderPreliminaryInfo preliminaryInfo = OrderManager.getInstance().getPreliminaryInfo();
                if (preliminaryInfo != null) {
                    final OrderPreliminaryInfo.Cost costInfo = preliminaryInfo.getCostFor(crewType);
                    double cost = usePreliminaryCost
                            ? costInfo.getCost() : crewType.getBaseCost();
                    cost = Math.max(cost, 0d);

                    if (cost > 0d) {
                        showMinimalCost(button, context, cost);
                        return;
                    }
                }
            }
            button.setText(R.string.create_order_btn_text);
        }
    }

    public void setListener(MainMenuListener listener) {
        this.listener = listener;
    }

    public void setUseAnimation(boolean isEnabled)
    {
        // Consumed by updateTabsVisibility on the next pass.
        useAnimation = isEnabled;
    }

    public int getButtonsViewHeight()
    {
        // Returns 0 during special transport; otherwise it returns the cached value, which stays 0
        // until measureButtonsHeight has seen a laid-out group.
        if (!SybeRaManager.getInstance().isActive())
            return buttonsViewHeight;

        return 0;
    }

    public int getWithoutButtonsViewHeight()
    {
        // Adds the default corner radius, so 420 px cached plus a 16 px radius gives 436. Returns
        // 0 during special transport.
        if (!SybeRaManager.getInstance().isActive())
            return withoutButtonsViewHeight + (int)getResources().getDimension(R.dimen.screen_default_corner_radius);

       return 0;
    }

    void showSeparatorAnimated()
    {
        // Alpha is zeroed first so the fade starts from transparent, even if the separator was
        // already showing.
        footerSeparator.setAlpha(0f);
        AnimationUtils.fadeIn(footerSeparator);
        footerSeparator.setVisibility(View.VISIBLE);
    }

    public void disposeSubscriptions() {
        // clear disposes the subscriptions but keeps the container open; no stream updates this
        // view afterwards.
        if (!disposables.isDisposed())
            disposables.clear();
    }

    public void setDisplayingType(DisplayingType displayingType) {
        // Only stores the type; callers need updateState or refreshFooter for the screen to
        // follow.
        this.displayingType = displayingType;
    }

    /**
     * Animates both tab backgrounds, the text colors, the count badge and the icon pairs for the
     * current type. The selected tab's background call swaps the layer color and clear relative to
     * the other tab's call. The unselected tab fades to its tinted background icon. Any other type
     * gives both tabs the same background call and shows both plain icons.
     */
    private void updateTabsAnimation()
    {
        // Fully transparent white, used as the "no highlight" tab background.
        final int clearColor = 0x00FFFFFF;
        final int disabledTextColor = ContextCompat.getColor(getContext(), R.color.tabs_transparent_layer);
        final int enabledTextColor = ContextCompat.getColor(getContext(), R.color.accent);
        final int invertedTextColor = ContextCompat.getColor(getContext(), R.color.secondary_accent_color);
        switch (displayingType)
        {
            case SELECTING_PAYMENT_OPTIONS:
                AnimationUtils.animateBackground(paymentOptionsTab, disabledTextColor, clearColor);
                AnimationUtils.animateBackground(requirementsTab, clearColor, disabledTextColor);

                AnimationUtils.animateTextColor(paymentTypeText, invertedTextColor, enabledTextColor);
                AnimationUtils.animateTextColor(paymentSubtitleText, enabledTextColor, invertedTextColor);
                AnimationUtils.animateTextColor(requirementsLabel, enabledTextColor, invertedTextColor);

                AnimationUtils.animateBackground(requirementsCountText, enabledTextColor, invertedTextColor);

                AnimationUtils.animateAlpha(paymentIcon, 1.0F);
                AnimationUtils.animateAlpha(paymentIconBackground, 0.0F);

                AnimationUtils.animateAlpha(requirementsIcon, 0.0F);
                AnimationUtils.animateAlpha(requirementsIconBackground, 1.0F);
                break;
            case SELECTING_REQUIREMENTS:
                AnimationUtils.animateBackground(requirementsTab, disabledTextColor, clearColor);
                AnimationUtils.animateBackground(paymentOptionsTab, clearColor, disabledTextColor);

                AnimationUtils.animateTextColor(paymentTypeText, enabledTextColor, invertedTextColor);
                AnimationUtils.animateTextColor(paymentSubtitleText, enabledTextColor, invertedTextColor);
                AnimationUtils.animateTextColor(requirementsLabel, invertedTextColor, enabledTextColor);

                AnimationUtils.animateBackground(requirementsCountText, invertedTextColor, enabledTextColor);

                AnimationUtils.animateAlpha(requirementsIcon, 1.0F);
                AnimationUtils.animateAlpha(requirementsIconBackground, 0.0F);

                AnimationUtils.animateAlpha(paymentIcon, 0.0F);
                AnimationUtils.animateAlpha(paymentIconBackground, 1.0F);
                break;
            default:
                AnimationUtils.animateBackground(requirementsTab, disabledTextColor, clearColor);
                AnimationUtils.animateBackground(paymentOptionsTab, disabledTextColor, clearColor);

                AnimationUtils.animateTextColor(paymentTypeText, enabledTextColor, invertedTextColor);
                AnimationUtils.animateTextColor(paymentSubtitleText, enabledTextColor, invertedTextColor);
                AnimationUtils.animateTextColor(requirementsLabel, enabledTextColor, invertedTextColor);

                AnimationUtils.animateBackground(requirementsCountText, invertedTextColor, enabledTextColor);

                AnimationUtils.animateAlpha(paymentIcon, 1.0F);
                AnimationUtils.animateAlpha(paymentIconBackground, 0.0F);

                AnimationUtils.animateAlpha(requirementsIcon, 1.0F);
                AnimationUtils.animateAlpha(requirementsIconBackground, 0.0F);
        }
    }

    /**
     * Everything this view asks of its host. setPagerState receives true only when both tabs are
     * enabled, isPagerReady gates onAvailableTransportClicked, and setCrewTypesEnabled receives
     * the result of updateCrewTypesEnabled or the client-stream toggles.
     */
    public interface MainMenuListener {
        void onBonusDone();

        void onCommentRequested();

        void onOrderCreated();

        void onConfirm();

        void setCrewTypesEnabled(boolean isEnabled);

        void onPartnerRequested();

        void onAddressesConfirmed();

        void onDisplayingTypeChanged(DisplayingType displayingType);

        void onInitialized();

        void onNewTimeRequested();

        void onPhoneRequested();

        boolean isPagerReady();

        void onCreateOrderRequested();

        void onMyOrdersRequested();

        void onTabsUpdated();

        void onCodeRequested();

        void onSpecialTransportRequested();

        void onCrewSelectRequested();

        void onNothingSelected();

        void setPagerState(boolean isLocked);

        void onOrderStateChanged();
    }
}
