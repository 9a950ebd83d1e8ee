/*
 * Holds the app-wide state for making and following taxi orders. That state is the draft of a new
 * order (OrderDraft), the created-order snapshot being edited (draftOrder), the last preliminary
 * cost, and the current order kept in OrderStore. Network and storage work is mostly wrapped in
 * lazy RxJava sources whose callables run on subscription, while the many flag getters read
 * AppFlags or CustomizationManager at call time. Server states arrive through observeCurrentOrder,
 * where buildOrder merges each response with the previous current order and the draft before
 * replacing it, then rebuilds draftOrder from the result. PublishSubjects announce a new created
 * order, new preliminary info and new route points, and per-order marks live in OrderIgnoreList
 * keyed by order id and the GarlaVexManager group id. The instance is created lazily, and static
 * pending addresses and payment method carry the draft across destroy and the next getInstance.
 */
package app.order;

import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import cancel.CancelReasonRepository;
import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.schedulers.Schedulers;

import io.reactivex.processors.PublishProcessor;
import io.reactivex.subjects.PublishSubject;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import org.reactivestreams.Publisher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import address.Address;
import address.Address2;
import app.address.OrderEvent;
import analytics.Analytics;
import auth.AuthProvider;
import branding.CustomizationManager;
import app.sybera.SybeRaManager;
import app.clientinfo.ClientInfoRepository;
import crews.Crew;
import crewgroups.CrewGroup;
import crewtypes.CrewTypeManager;
import flags.AppFlags;
import app.flags.OrderIgnoreList;
import geo.MapPoint;
import route.OrderStop;
import logging.ErrorLogger;
import ordercache.IndexedItem;
import app.orderstore.OrderStore;
import app.orderstore.SavedDraftStore;
import app.payments.PaymentManager;
import preferences.AppPreferences;
import paymentmethods.PaymentMethod;
import referral.ReferralInfo;
import requirements.RequirementsManager;
import settings.AppSettings;
import app.sync.DataSyncManager;
import dates.DateFormatter;
import updates.UpdatesProvider;
import utils.DateUtils;
import helpers.DecimalFormats;
import geo.GeoPoint;
import helpers.NumberUtils;
import app.version.ApiVersion;
import app.garlavex.GarlaVexManager;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.internal.DeepLinkProcessor;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderChatClient;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderCreationInfo;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderCrewChecker;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderFeedbackApi;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderRepository;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderRouteUtils;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderStateLoader;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderStorage;
import ru.zenrenix.taxophone.provider.order_provider.internal.OrderUtils;
import ru.zenrenix.taxophone.provider.order_provider.internal.PreliminaryCostCalculator;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.ChatMessage;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderDraft;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryCostRequest;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import ru.zenrenix.taxophone.utils.MapUtils;
import ru.zenrenix.taxophone.view.view.main_menu.MenuSelectPreOrderView;
import ru.zenrenix.taxophone.view.view.select_crew.ChatView;

/**
 * Управляет текущим заказом и черновиком заказа.
 */
public class OrderManager {

    /**
     * Limit used by isRetryLimitReached: while the limit is enabled, three failures counted by
     * updateRetryCounter since the last reset report it as reached.
     */
    private static final int MAX_RETRY_COUNT = 3;

    /**
     * Limit used by isLocalRetryLimitReached, which already holds after the first failure counted
     * since a reset.
     */
    private static final int MAX_LOCAL_RETRY_COUNT = 1;

    /**
     * Created by the first getInstance call and dropped by destroy; the next getInstance then runs
     * the constructor again, which takes over pendingAddresses and pendingTariff.
     */
    private static OrderManager instance;
    /**
     * Адреса, сохранённые до создания экземпляра.
     */
    private static List<Address2> pendingAddresses;
    /**
     * Способ оплаты, сохранённый до создания экземпляра.
     */
    private static PaymentMethod pendingTariff;
    private boolean isLoading;
    /**
     * The created-order snapshot, null while a new order is drafted; isDraftMode tests exactly
     * that, and setCreatedOrder emits on draftSubject only when this goes from null to a value.
     */
    private CreatedOrder draftOrder;
    /**
     * State of the server's last check or creation outcome; null after clearCreationInfo,
     * recreated empty by getCreationInfo, and read directly by isOrderStopped.
     */
    private OrderCreationInfo createdOrderInfo;
    /**
     * True after updateRetryCounter(true); while true, neither retry limit counts as reached and
     * buildOrder skips its second counter update.
     */
    private boolean retryDisabled;
    /**
     * Failures counted by updateRetryCounter since the last reset to 0.
     */
    private int retryCount;
    private boolean isFinished;
    /**
     * Review code isWaitingForRating falls back to when the current order carries none.
     */
    private String pendingCode;
    private Address2 departureAddress;
    private Address2 arrivalAddress;
    /**
     * Status last handled for the followed order, set by selectOrder from the loaded order and by
     * handleOrderStatus on every state. isFinalStatus, isCompletedStatus, isWaitingConfirm and
     * isOrderInProgress read this field rather than the order.
     */
    private String lastOrderStatus;
    private boolean isCompleted;
    private boolean isCityOrder;
    private boolean isMapMoving;
    /**
     * Last preliminary cost result; setPreliminaryInfo compares each new value with it to decide
     * what to emit.
     */
    private OrderPreliminaryInfo preliminaryInfo;
    /**
     * Start-time text for getStatesQuery; when null, that method falls back to one minute before
     * current server time.
     */
    private String savedCode;
    private boolean isPreliminaryVisible;
    private boolean isPaymentBlocked;
    private long orderCreationTime;
    private boolean isPreliminaryChanged;
    /**
     * Rebuilt by every validateAddresses call from the labels of the checks that failed.
     */
    private String departureMessage = "";
    /**
     * Rebuilt by isRouteValid when validation is on; it always starts with a newline then.
     */
    private String statusMessage = "";
    /**
     * -1 stands for no selected list position.
     */
    private int selectedIndex = -1;
    private int editingStopIndex = -1;
    private Location lastLocation;
    private Address2 pendingAddress;
    private Address2 focusAddress;
    private boolean shouldMoveToSelectedAddress;
    private boolean chatReadConfirmed;
    private Order pendingOrder;
    private Order editedOrder;
    private Address2 selectedAddress;
    private Address startAddress;
    private long feedbackOrderId;
    private String orderDate;
    private ChatMessage pendingChatMessage;
    /** The phone number the crew is to call for the draft; null when none was given. */
    private String draftRoute;
    private boolean isDeliveryOrder;
    private boolean needCostRecalculation;
    /** The rating the stored feedback requirements were picked for. */
    private int draftRating;
    private String requirementGroup;
    /** The feedback photos of the finishing order as PhotoListKeeper JSON, kept to resume an upload. */
    private String orderToken;
    private boolean needPaymentUpdate;
    /**
     * Emits route points from setPreliminaryInfo: for the first info after none, and later only
     * when the points differ.
     */
    private final PublishSubject<MapPoint[]> mapPositionsSubject = PublishSubject.create();
    private boolean settingIgnored;
    private final PublishSubject<OrderPreliminaryInfo> preliminarySubject = PublishSubject.create();
    private final PublishSubject<CreatedOrder> draftSubject = PublishSubject.create();
    private final PublishSubject<Boolean> loadingSubject = PublishSubject.create();
    /**
     * Holds the crew image loads started by loadCrewInfoIfNeeded. clearDisposables cancels them
     * and keeps the container usable; dispose cancels them and closes it for good.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * The draft of the new order. setOrderDraft, restoreDraftOrder, resetState and clearOrderDraft
     * replace the object, so a reference taken earlier may no longer be the draft in use.
     */
    private OrderDraft orderDraft = new OrderDraft();
    /**
     * Shared order store; every getCurrentOrder-based check reads its current order.
     */
    private final OrderStore orderStore = OrderStore.getInstance();
    private final OrderStorage orderStorage = new OrderStorage();
    /**
     * Not final because resetChatClient swaps in a new OrderChatClient; the chat getters and
     * setters below always go through whichever client is set.
     */
    private OrderChatClient orderNetwork = new OrderChatClient();
    /**
     * Loads and polls order states for the comma-separated active id lists built in loadOrders,
     * observeOrders, observeOrderStates and loadOrderListAsync.
     */
    private final OrderStateLoader orderRepository = new OrderStateLoader();
    /**
     * checkSelectedCrew asks it whether the draft's selected crew should become the current
     * order's requested crew.
     */
    private final OrderCrewChecker orderQueue = new OrderCrewChecker();

    private OrderManager() {
        // Restores the draft saved in the static fields before destroy. The payment method is
        // applied only together with a non-empty address list; with no addresses, both static
        // fields stay as they were.
        List<Address2> list = pendingAddresses;
        if (list != null && !list.isEmpty()) {
            orderDraft.setAddresses(pendingAddresses);
            // Cleared so that a later instance does not apply the same addresses again.
            pendingAddresses = null;
            PaymentMethod tariff = pendingTariff;
            if (tariff != null) {
                orderDraft.setPaymentMethod(tariff);
                pendingTariff = null;
            }
        }
    }

    private boolean isRouteNeeded() {
        return orderStorage.isRouteNeeded();
    }

    private void storeCurrentOrder() throws Exception {
        orderStorage.saveOrder(orderStore.getCurrentOrder());
    }

    private Long pollChatUpdatesOnTick(long orderId, Long tick) throws Exception {
        // Runs on each chat poll tick. The client id, group id and last known message id are read
        // again every time, so a change between ticks is picked up; the tick value itself is not
        // used.
        return orderNetwork.pollMessages(AuthProvider.getInstance().getClientId(),
                GarlaVexManager.getInstance().getGroupId(), orderId, getLastMessageId());
    }

    private List loadChatMessagesOnTick(long orderId, Long tick) throws Exception {
        // Loads the whole message list on each tick; the tick value is unused, and the ids are
        // read anew each time.
        return orderNetwork.loadMessages(AuthProvider.getInstance().getClientId(),
                GarlaVexManager.getInstance().getGroupId(), orderId);
    }

    private CreatedOrder.CheckResult checkOrder(JsonObject jsonObject) throws Exception {
        return orderStorage.checkOrder(jsonObject);
    }

    private void updateRetryCounter(boolean resetRetryCount) {
        // A reset (true) sets the counter to 0 and disables the limit checks; any other call
        // counts one more failure and enables them again. Example: three calls with false after a
        // reset give retryCount 3 with retryDisabled false, so isRetryLimitReached holds.
        this.retryCount = (resetRetryCount) ? 0 : this.retryCount + 1;
        this.retryDisabled = resetRetryCount;
    }

    private void mergeOrderInfo(Order currentOrder, Order newOrder) {
        OrderRouteUtils.mergeRouteInto(currentOrder, newOrder);
    }

    private CreatedOrder.CheckResult handleCheckResult(JsonObject jsonResponse, CreatedOrder.CheckResult checkResult)
            throws Exception {
        // checkCurrentOrder passes the same JsonObject it handed to checkOrder. The "requirements"
        // array read here comes from that object, is limited to requirement ids the app knows, and
        // is stored for the active order id ("0" without one).
        if (jsonResponse != null) {
            JsonElement requirements = jsonResponse.get("requirements");
            if (requirements != null && requirements.isJsonArray()) {
                JsonArray requirementsArray = requirements.getAsJsonArray();
                if (requirementsArray != null) {
                    saveRequirements(filterValidRequirements(requirementsArray).toString());
                }
            }
        }

        // Код 135: заказ создать нельзя, сервер прислал пояснение
        if (checkResult.code == 135) {
            // Rebuilds the check outcome in the shape of a creation response, so that
            // setCreationInfo can fill the creation state from it; isOrderStopped then reports the
            // server's canCreateOrder.
            OrderForCreatingResponse createdOrderInfo = new OrderForCreatingResponse();
            createdOrderInfo.code = checkResult.code;
            OrderForCreatingResponse.Data data = new OrderForCreatingResponse.Data();
            data.message = checkResult.message;
            data.canCreateOrder = checkResult.canCreateOrder;
            createdOrderInfo.data = data;
            setCreationInfo(createdOrderInfo);
        } else {
            // Any other code drops the earlier outcome, so a message from an earlier 135 does not
            // outlive a later check.
            clearCreationInfo();
        }

        return checkResult;
    }

    private OrderForStateResponse applyArrivalTime(OrderForStateResponse response) {
        // The arrival time is computed only when the crew's coordinates are known; otherwise the
        // response keeps the arrival time it came with.
        if (response.hasCrewCoordinates())
            response.setArrivalTime(DateFormatter.getInstance().calculateArrivalTime(response));
        return response;
    }

    /**
     * Сбрасывает способ оплаты нового заказа, если изменилась точка отправления.
     */
    private void resetPaymentMethodIfMoved(Order currentOrder, Order newOrder) {
        // Without a previous current order there is nothing to compare against, so the payment
        // method on the new order stays.
        if (currentOrder == null)
            return;

        Address departureAddress = currentOrder.getDepartureAddress();
        Address departureAddressFromNewOrder = newOrder.getDepartureAddress();

        // Both departures need coordinates; if either lacks them, the method is kept. Latitude and
        // longitude are compared after NumberUtils.round with 6 places, and a difference in either
        // clears the method.
        if (departureAddress != null && departureAddress.hasCoordinates()
                && departureAddressFromNewOrder != null && departureAddressFromNewOrder.hasCoordinates()) {
            if (NumberUtils.round(departureAddress.getLatitude(), 6) != NumberUtils.round(departureAddressFromNewOrder.getLatitude(), 6) ||
                    NumberUtils.round(departureAddress.getLongitude(), 6) != NumberUtils.round(departureAddressFromNewOrder.getLongitude(), 6)) {
                newOrder.setPaymentMethod(null);
            }
        }
    }

    private boolean isPromoCodeMissing() {
        AppPreferences appPreferences = AppPreferences.getInstance();
        // True when a referral code is stored but none has been activated yet; handleCreatedOrder
        // then records the activation after a successful order.
        return TextUtils.isEmpty(appPreferences.getActivatedReferralCode()) &&
                !TextUtils.isEmpty(appPreferences.getReferralCode());
    }

    private boolean isOrderDifferent(Order current, Order newOrder) {
        return OrderUtils.hasCoordinatesChanged(current, newOrder);
    }

    private Date getRecentTimeLimit() {
        // Takes the current time converted to server time and goes back 60 seconds; getStatesQuery
        // formats this as its default start.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(DateFormatter.getInstance().toServerTime(new Date()));
        calendar.add(Calendar.SECOND, -60);
        return calendar.getTime();
    }

    public static OrderManager getInstance() {
        // The outer test avoids locking once the instance exists; the inner test repeats the check
        // under the class lock before building it.
        if (instance == null) {
            synchronized (OrderManager.class) {
                if (instance == null)
                    instance = new OrderManager();
            }
        }
        return instance;
    }

    /**
     * Отправляет аналитику по созданному заказу.
     *
     * @param hasFutureOrders были ли уже заказы на момент создания.
     */
    private void sendOrderCreatedAnalytics(boolean hasFutureOrders) {
        if (!AppPreferences.getInstance().getPromoCode().isEmpty()) {
            Bundle bundle = new Bundle();
            bundle.putString("promo_code", AppPreferences.getInstance().getPromoCode());
            Analytics.getInstance().logEvent("on_promo_code_apply", bundle);
        }

        PaymentManager paymentManager = PaymentManager.getInstance();
        if (paymentManager.getPaymentOptions().isBonusUsed())
            Analytics.getInstance().logEvent("on_bonus_apply", new Bundle());

        String paymentUnknownType = paymentManager.getPaymentOptions().getSelectedCardId();
        boolean canPayCard = paymentManager.getPaymentOptions().isCardSelected();
        // A card counts only when card payment is chosen, a card id is selected, and orderStorage
        // holds that id among its cards.
        boolean cardSelected = canPayCard && !TextUtils.isEmpty(paymentUnknownType)
                && orderStorage.containsCard(paymentUnknownType, orderStorage.getCards());
        boolean canPayGPay = paymentManager.getPaymentOptions().isGpayPayment();
        // The gpay events need the gpay option chosen and PaymentManager.canUseGpayNow, both
        // checked at logging time.
        boolean gPaySelected = canPayGPay && paymentManager.canUseGpayNow();
        boolean canPayCash = paymentManager.getPaymentOptions().isCashPayment();
        boolean cashSelected = canPayCash;
        boolean canPayCashless = paymentManager.getPaymentOptions().isCashlessSelected();
        boolean cashlessSelected = canPayCashless;

        if (cardSelected)
            Analytics.getInstance().logEvent("on_pay_by_card", new Bundle());
        if (gPaySelected) {
            Analytics.getInstance().logEvent("on_pay_by_gpay", new Bundle());
            Analytics.getInstance().logGooglePayOrder();
        }
        if (cashSelected)
            Analytics.getInstance().logEvent("on_pay_by_cash", new Bundle());
        if (cashlessSelected)
            Analytics.getInstance().logEvent("on_pay_by_cashless", new Bundle());

        // The friend, comment and flight-number events fire only when the matching option is
        // enabled and the draft holds a value: a recipient phone other than the client's own, or a
        // non-empty comment or flight number.
        if (orderDraft != null) {
            String currentPhoneNumber = AuthProvider.getInstance().getPhone();
            if (isDefaultOrder()) {
                if (orderDraft.getRecipientPhone() != null && !orderDraft.getRecipientPhone().equals(currentPhoneNumber))
                    Analytics.getInstance().logEvent("on_friend_order", new Bundle());
            }
            if (isCommentEnabled()) {
                if (orderDraft.getComment() != null && !orderDraft.getComment().isEmpty())
                    Analytics.getInstance().logEvent("on_comment_order", new Bundle());
            }
            if (isFlightNumberEnabled()) {
                if (orderDraft.getFlightNumber() != null && !orderDraft.getFlightNumber().isEmpty())
                    Analytics.getInstance().logEvent("on_flight_number_fill", new Bundle());
            }
        }

        // Requirements are taken for the selected crew type with both boolean filters on; any
        // non-empty selection logs the event.
        CrewType selectedCrewType = CrewTypeManager.getInstance().getSelectedCrewType();
        List<Requirement> requirementsList = RequirementsManager.getInstance().getSelectedRequirements(selectedCrewType, true, true);
        boolean reqSelected = requirementsList != null && !requirementsList.isEmpty();
        if (reqSelected)
            Analytics.getInstance().logEvent("on_requirements_select", new Bundle());

        ReferralInfo referralInfo = AuthProvider.getInstance().getReferralInfo();
        String activationCode = AuthProvider.getInstance().getActivationCode();
        // on_create_order is logged exactly once per call. Its referral_code is the valid referral
        // info's code, else the activation code, else the text "null"; first_launch is "true" or
        // "false".
        if (referralInfo != null && referralInfo.isValid()) {
            Bundle bundle = new Bundle();
            bundle.putString("referral_code", referralInfo.getCode());
            bundle.putString("first_launch", AuthProvider.getInstance().isFirstLaunch() ? "true" : "false");
            Analytics.getInstance().logEvent("on_create_order", bundle);
        } else if (!TextUtils.isEmpty(activationCode)) {
            Bundle bundle = new Bundle();
            bundle.putString("referral_code", activationCode);
            bundle.putString("first_launch", AuthProvider.getInstance().isFirstLaunch() ? "true" : "false");
            Analytics.getInstance().logEvent("on_create_order", bundle);
        } else {
            Bundle bundle = new Bundle();
            bundle.putString("referral_code", "null");
            bundle.putString("first_launch", AuthProvider.getInstance().isFirstLaunch() ? "true" : "false");
            Analytics.getInstance().logEvent("on_create_order", bundle);
        }
        if (hasFutureOrders)
            Analytics.getInstance().logEvent("on_create_multi_order", new Bundle());

        if (!AppPreferences.getInstance().getPromoCode().isEmpty())
            Analytics.getInstance().logPromoCodeOrder();

        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();

        // The referral-order event needs a loaded client and either a valid referral or an
        // activation code. Then it also needs either an unused referral with a stored referral
        // code, or the activation code alone.
        if (clientInfo != null && (referralInfo != null && referralInfo.isValid()
                || !TextUtils.isEmpty(activationCode))) {
            String promotionCode = AppPreferences.getInstance().getReferralCode();

            if (!clientInfo.hasUsedReferral() && promotionCode != null && !promotionCode.isEmpty()
                    || !TextUtils.isEmpty(activationCode)) {
                Bundle bundle = new Bundle();
                if (AuthProvider.getInstance().isFirstLaunch()) {
                    bundle.putString("first_launch", "true");
                } else {
                    bundle.putString("first_launch", "false");
                }

                Analytics.getInstance().logEvent("on_create_referral_order", bundle);
            }
        }
    }

    private void performCancelOrder() throws Exception {
        orderStorage.cancelOrder(orderStore.getCurrentOrder());
    }

    private boolean isSamePosition(GeoPoint first, GeoPoint second) {
        // A null on either side means different places. Both present but either lacking
        // coordinates counts as the same place, so such addresses never show as moved. Only when
        // both have coordinates are latitude and longitude compared after NumberUtils.round with 6
        // places.
        if (first != null && second != null) {
            if (first.hasCoordinates() && second.hasCoordinates()) {
                return NumberUtils.round(first.getLatitude(), 6) == NumberUtils.round(second.getLatitude(), 6)
                        && NumberUtils.round(first.getLongitude(), 6) == NumberUtils.round(second.getLongitude(), 6);
            } else {
                return true;
            }
        }
        return false;
    }

    private void performUpdateOrder() throws Exception {
        orderStorage.updateOrder(orderStore.getCurrentOrder());
    }

    private OrderForCreatingResponse createOrderRequest(String clientId) throws Exception {
        return orderStorage.createOrder(clientId, orderDraft);
    }

    private SingleSource<OrderForCreatingResponse> saveOrderAddresses(OrderForCreatingResponse response) throws Exception {
        // Hands the creation response and the draft's addresses to the saved-address store; the
        // Single it returns carries the response on to handleCreatedOrder.
        return SavedAddressesProvider.getInstance().saveAddresses(orderDraft.getAddresses(), response);
    }

    /**
     * Оставляет в массиве только требования, известные приложению.
     *
     * @param requirements массив требований из ответа сервера.
     * @return отфильтрованный массив требований.
     */
    private JsonArray filterValidRequirements(JsonArray requirements) {
        // Known ids come from RequirementsManager with false passed. If that list is null, or the
        // input is null or empty, the input is returned unfiltered.
        List<Requirement> validApiRequirements = RequirementsManager.getInstance().getRequirements(false);
        if (requirements == null || requirements.size() <= 0 || validApiRequirements == null)
            return requirements;

        JsonArray validRequirements = new JsonArray();
        for (int i = 0, size = requirements.size(); i < size; i++) {
            JsonElement passedRequirement = requirements.get(i);
            // Null entries are dropped; every other element must be a JSON object with a numeric
            // "id", since Gson's getAsJsonObject and getAsInt throw for other shapes and so fail
            // the check.
            if (passedRequirement == null || passedRequirement.isJsonNull())
                continue;

            JsonObject passedRequirementAsJsonObject = passedRequirement.getAsJsonObject();
            JsonElement requId = passedRequirementAsJsonObject.get("id");
            if (requId == null)
                continue;

            // Example: input [{id:3},{id:9},{no id}] against known ids 3 and 5 gives [{id:3}]. The
            // matching element is added as received, not rebuilt.
            int requIdAsInt = requId.getAsInt();
            Iterator<Requirement> iterator = validApiRequirements.iterator();
            while (iterator.hasNext()) {
                Requirement requirement = iterator.next();
                if (requirement != null && requirement.getRequirementId() == requIdAsInt) {
                    validRequirements.add(passedRequirement);
                    break;
                }
            }
        }

        return validRequirements;
    }

    private OrderForCreatingResponse handleCreatedOrder(boolean hasFutureOrder, OrderForCreatingResponse response) throws Exception {
        // Only a successful response with an order id makes the new order current and resets
        // promo, payment and analytics state; any other response passes through untouched for the
        // caller to show.
        if (response.isSuccess() && response.getOrderId() != null) {
            // The order becomes current with the loaded client's id (0 without one) and the
            // draft's addresses as Address objects, or null when the draft has none.
            orderStore.selectOrder(response.getOrderId(), getClientId(), getPreliminaryList());
            // Added to OrderIgnoreList's active ids, which the order loads and polls use.
            addActiveOrder(response.getOrderId());
            AppPreferences.getInstance().clearPromoCode();
            PaymentManager.getInstance().resetAfterOrder();
            Analytics.getInstance().logOrderCreated();
            Analytics.getInstance().incrementOrderCount();
            Analytics.getInstance().updateUserProperties();
            Analytics.getInstance().flushEvents();
            if (isPromoCodeMissing())
                AppPreferences.getInstance().saveReferralActivation();

            // A review is requested only while AppSettings reports it has not been shown.
            if (!AppSettings.getInstance().isReviewShown())
                AppSettings.getInstance().requestReview();
            updatePaymentBonus();
            sendOrderCreatedAnalytics(hasFutureOrder);
        }

        return response;
    }

    private static OrderForCreatingResponse checkOrderPromo(OrderForCreatingResponse createOrderResponse) throws Exception {
        // Reloads client info after a successful order while a referral is enabled, pending and
        // not yet used; the response is returned unchanged either way.
        if (createOrderResponse.isSuccess() && AppPreferences.getInstance().isReferralEnabled()
                && AppPreferences.getInstance().isReferralPending() && !AppPreferences.getInstance().isReferralUsed()) {
            ClientInfoRepository.getInstance().subscribeLoad();
        }

        return createOrderResponse;
    }

    private void performRemoveOrder() throws Exception {
        orderStorage.removeOrder(orderStore.getCurrentOrder());
    }

    private void applySelectedCrew(Boolean shouldApply) throws Exception {
        // Only when the check returned true, the draft's selected crew (possibly null) becomes the
        // current order's requested crew; without a current order nothing happens.
        if (orderStore.getCurrentOrder() != null && shouldApply) {
            orderStore.getCurrentOrder().setRequestedCrew(orderDraft.getSelectedCrew());
        }
    }

    private List loadChatMessages(String clientId, String garlaVex, long orderId) throws Exception {
        return orderNetwork.loadMessages(clientId, garlaVex, orderId);
    }

    private OrderPreliminaryCostRequest buildPreliminaryCostRequest() {
        // Collects the draft and the current crew, payment and promo choices at call time.
        // calculateDraftPreliminary and pollPreliminaryCost build the request before subscription,
        // so later changes do not reach it.
        OrderPreliminaryCostRequest preliminaryCostRequest = new OrderPreliminaryCostRequest();

        preliminaryCostRequest.setAddresses(orderDraft.getAddresses());
        preliminaryCostRequest.setSourceTimeIsNow(orderDraft.isSourceTimeNow());
        preliminaryCostRequest.setOrderTime(orderDraft.getOrderTime());
        preliminaryCostRequest.setComment(orderDraft.getComment());

        CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();
        // -1 stands for no selected crew type.
        preliminaryCostRequest.setCrewGroupId(Integer.valueOf(crewType == null ? -1 : crewType.getGroupId().intValue()));

        preliminaryCostRequest.setClientUseBonus(PaymentManager.getInstance().getPaymentOptions().isBonusUsed());
        // Bank card use is reported for a selected card and also for gpay payment.
        preliminaryCostRequest.setClientUseBankCard(PaymentManager.getInstance().getPaymentOptions().isCardSelected() ||
                PaymentManager.getInstance().getPaymentOptions().isGpayPayment());

        preliminaryCostRequest.setPromoCode(AppPreferences.getInstance().getPromoCode());
        preliminaryCostRequest.setNeedRoute(isRouteNeeded());
        preliminaryCostRequest.setCrewGroupsIds(CrewTypeManager.getInstance().getCrewGroupIds());
        preliminaryCostRequest.setCashless(PaymentManager.getInstance().getPaymentOptions().isCashlessSelected());
        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
        // The client id stays null when no client is loaded.
        preliminaryCostRequest.setClientId(clientInfo != null ? Integer.valueOf(clientInfo.getId()) : null);
        return preliminaryCostRequest;
    }

    private List loadOrderStates(String orderListIds) throws Exception {
        return orderRepository.fetchOrders(orderListIds);
    }

    private boolean isFinishedStatus(String orderStatus) {
        // Matches the exact, case-sensitive status "finished".
        return orderStatus != null && orderStatus.equals("finished");
    }

    private SingleSource<List<OrderForStateResponse>> toOrderStates(List orderForStateResponseList) throws Exception {
        // Each state response gets its arrival time on the io scheduler, and the results are
        // gathered into one list in input order.
        return Flowable.fromIterable(orderForStateResponseList)
                .subscribeOn(Schedulers.io())
                .map(response -> applyArrivalTime((OrderForStateResponse) response))
                .toList();
    }

    /**
     * Переносит способ оплаты из текущего заказа или черновика, если точка отправления не изменилась.
     */
    private void applySavedPaymentMethod(Order order) {
        // The current order's method wins when it exists and its departure counts as the same
        // place per isSamePosition. Otherwise the draft's method is used under the same test. When
        // neither qualifies, the order keeps the method it came with.
        Order currentOrder = getCurrentOrder();
        OrderDraft orderDraft = getOrderDraft();
        PaymentMethod paymentMethod;
        if (currentOrder != null && currentOrder.getPaymentMethod() != null
                && isSamePosition(currentOrder.getDepartureAddress(), order.getDepartureAddress())) {
            paymentMethod = currentOrder.getPaymentMethod();
        } else {
            if (orderDraft == null || orderDraft.getPaymentMethod() == null
                    || !isSamePosition(orderDraft.getDepartureAddress(), order.getDepartureAddress())) {
                return;
            }
            paymentMethod = orderDraft.getPaymentMethod();
        }
        order.setPaymentMethod(paymentMethod);
    }

    private List storeOrders(List notFilteredOrderList) throws Exception {
        // Stores the list and returns the input itself, not the store's view of it (compare
        // storeOrdersAndGet).
        orderStore.setOrders(notFilteredOrderList);
        return notFilteredOrderList;
    }

    private List<Address> getPreliminaryList() {
        // Null entries are skipped; the result is null, not empty, when the draft has no
        // addresses.
        OrderDraft orderDraft = this.orderDraft;
        if (orderDraft != null) {
            List<Address2> addresses = orderDraft.getAddresses();
            if (addresses != null && !addresses.isEmpty()) {
                List<Address> convertedAddresses = new ArrayList<>();
                for (Address2 address : addresses) {
                    if (address != null)
                        convertedAddresses.add(new Address(address, true));
                }
                return convertedAddresses;
            }
        }
        return null;
    }

    private List storeOrdersAndGet(List orderList) throws Exception {
        // Returns what the store holds after setOrders, which may differ from the list passed in.
        orderStore.setOrders(orderList);
        return orderStore.getOrders();
    }

    private ArrayList loadRouteInternal(long orderId) throws Exception {
        return orderStorage.getRoute(orderId);
    }

    public static void refreshPendingAddresses() {
        // Saves the draft addresses into the static field, so a new instance after destroy starts
        // with them. refreshPendingTariff does the same for the payment method, which the
        // constructor applies only together with non-empty addresses.
        if (getInstance().getOrderDraft() != null)
            pendingAddresses = getInstance().getOrderDraft().getAddresses();
    }

    private OrderForStateResponse loadOrderDetails(OrderForStateResponse response) throws Exception {
        return orderStorage.loadDetails(response);
    }

    /**
     * Обновляет состояние использования бонусов после оформления заказа
     * и записывает аналитику об использовании всех бонусов или их части.
     */
    private void updatePaymentBonus() {
        // The bonus switch is read first and then turned off: the next order starts without bonus
        // payment, while this one still counts as having used it.
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
        boolean bonusUsed = paymentOptions != null && paymentOptions.isBonusUsed();
        if (bonusUsed)
            paymentOptions.setUseBonus(false);

        ClientInfo info = ClientInfoRepository.getInstance().getCurrentClient();
        // Without a loaded client, neither the max-bonus flag nor the bonus event is updated.
        if (info == null)
            return;

        double payByBonusesCount = PaymentManager.getInstance().getNewOrderBonusSum();
        double bonusTotal = info.getBonusBalance();
        // Max use means the bonus was used and the new order's bonus sum is 0 or equals the
        // balance. Example: balance 150 and sum 150 gives on_bonus_use_max; sum 40 gives
        // on_bonus_use_manual; bonus not used always gives manual.
        boolean useMaxBonus = bonusUsed
                && (payByBonusesCount == 0 || payByBonusesCount == bonusTotal);

        PaymentManager.getInstance().setUseMaxBonus(useMaxBonus);
        Analytics.getInstance().logEvent(useMaxBonus ? "on_bonus_use_max" : "on_bonus_use_manual", new Bundle());
    }

    /**
     * Собирает заказ из ответа сервера, дополняя его данными текущего заказа и черновика.
     *
     * @param orderForStateResponse ответ от сервера.
     * @return текущий заказ.
     */
    private Order buildOrder(OrderForStateResponse orderForStateResponse) throws Exception {
        // A null response changes nothing and returns the current order as it is. Every read of
        // the previous current order below happens before updateCurrentOrder replaces it, so steps
        // comparing old and new must stay above that call.
        if (orderForStateResponse != null) {
            // Payment options take the payment type, card id and bonus amount the server reports
            // for this order.
            PaymentManager.getInstance().getPaymentOptions().applyOrderPayment(orderForStateResponse.getPaymentType(),
                    orderForStateResponse.getCardId(), orderForStateResponse.getBonusAmount());

            Order newOrder = new Order(orderForStateResponse);
            // Once the trip is priced, its sums and automatic payment become the payment options
            // the finish screen pays by.
            if (newOrder.getOrderCost() != null)
                PaymentManager.getInstance().getPaymentOptions().applyAutoPaymentState(newOrder.getOrderCost(),
                        newOrder.getAutoPayment(), newOrder.getClientName());
            Order currentOrder = orderStore.getCurrentOrder();

            // The photo url of the previous current order's crew, kept to be copied onto the new
            // order's crew below.
            String depositionToken = currentOrder != null && orderStore.getCurrentOrder().getCrew() != null
                    ? orderStore.getCurrentOrder().getCrew().getPhotoUrl() : null;

            List prevAddresses;
            // A copy of the previous addresses replaces the ones built from the response, so the
            // new order keeps the addresses the previous order had.
            if (orderStore.getCurrentOrder() != null && orderStore.getCurrentOrder().getAddresses() != null
                    && !orderStore.getCurrentOrder().getAddresses().isEmpty())
                prevAddresses = new ArrayList<>(orderStore.getCurrentOrder().getAddresses());
            else
                prevAddresses = null;

            // Once the previous order has left "new", the crew data comes from the draft's
            // selected crew (getSelectedCrew reads orderDraft), not from the previous order.
            if (orderStore.getCurrentOrder() != null && orderStore.getCurrentOrder().getStatus() != null
                    && !orderStore.getCurrentOrder().getStatus().equals("new")) {
                Crew crew = getInstance().getSelectedCrew();
                String crewName;
                if (crew != null) {
                    crewName = crew.getName();
                    depositionToken = crew.getPhotoUrl();
                } else {
                    crewName = null;
                }

                // The photo url and the response's photo time are copied only for the same car id,
                // and the name only for the same driver id. Example: same car with another driver
                // keeps the photo and the response's name.
                if (newOrder.getCrew() != null && crew != null && crew.getCarId() == newOrder.getCrew().getCarId()) {
                    newOrder.getCrew().setPhotoUrl(depositionToken);
                    newOrder.getCrew().setPhotoTimestamp(orderForStateResponse.getCrewPhotoTime());
                }
                if (newOrder.getCrew() != null && crew != null && crew.getDriverId() == newOrder.getCrew().getDriverId()) {
                    newOrder.getCrew().setName(crewName);
                }
            }

            if (prevAddresses != null && !prevAddresses.isEmpty()) {
                newOrder.setAddresses(prevAddresses);
            }

            // getOrderStops(false) gives the previous current order's tariffs, carried over when
            // that order has a list.
            List<IndexedItem> prevAdditionalTariffs = getInstance().getOrderStops(false);

            if (prevAdditionalTariffs != null)
                newOrder.setTariffs(prevAdditionalTariffs);

            // The saved method is applied first, then cleared if the departure moved against the
            // previous order, so the second step wins.
            applySavedPaymentMethod(newOrder);
            resetPaymentMethodIfMoved(getCurrentOrder(), newOrder);

            // The car and driver locations of the previous order are copied when present and their
            // longitude is not 0.
            Location location = getCurrentOrderCarLocation();
            if (location != null && location.getLongitude() != 0 && location.getLongitude() != 0) {
                newOrder.setCarLocation(location);
            }

            // Route points from the response fill the previous order's route while it is missing,
            // so the copy below passes them on to the new order.
            if (orderForStateResponse.getRoutePoints() != null && isRouteMissing() && getCurrentOrder() != null) {
                getCurrentOrder().setRoutePoints(orderForStateResponse.getRoutePoints());
            }
            if (getCurrentOrder() != null) {
                // An unchanged route keeps the previous points; a changed one drops them and marks
                // routeChanged on the new order.
                boolean resolve = isRouteChanged(getCurrentOrder(), newOrder);
                if (!resolve) {
                    newOrder.setRoutePoints(getCurrentOrder().getRoutePoints());
                } else {
                    newOrder.setRoutePoints(null);
                    newOrder.setRouteChanged(resolve);
                }
                newOrder.setChanged(isOrderDifferent(getCurrentOrder(), newOrder));
            }
            newOrder.setSmsInform(orderForStateResponse.getSmsInform());
            newOrder.setChatEnabled(orderForStateResponse.getChatEnabled());
            newOrder.setWaitingTime(orderForStateResponse.getWaitingTime());
            if (getCurrentOrder() != null) {
                // The route counts as edited only when the destination point differs. A point that
                // appears where the previous order had none gives false, because the left operand
                // then needs firstLatLng to be non-null.
                LatLng firstLatLng = (getCurrentOrder().getDestinationPoint() != null)
                        ? new LatLng(getCurrentOrder().getDestinationPoint().getLat(), getCurrentOrder().getDestinationPoint().getLon())
                        : null;

                LatLng secLatLng = (newOrder.getDestinationPoint() != null)
                        ? new LatLng(newOrder.getDestinationPoint().getLat(), newOrder.getDestinationPoint().getLon())
                        : null;

                newOrder.setRouteEdited((firstLatLng != null || secLatLng == null) && !MapUtils.isSamePosition(firstLatLng, secLatLng));
            }

            Location driverLocation = getCurrentOrderDriverLocation();
            if (driverLocation != null && driverLocation.getLongitude() != 0 && driverLocation.getLongitude() != 0) {
                newOrder.setDriverLocation(driverLocation);
            }

            // OrderRouteUtils merges route data of the previous current order into the new one
            // before the new one replaces it.
            mergeOrderInfo(getInstance().getCurrentOrder(), newOrder);

            // From here on, getCurrentOrder returns the new order.
            orderStore.updateCurrentOrder(newOrder);

            // The created-order snapshot is rebuilt from the new order; draftSubject emits only if
            // there was no created order before.
            rebuildDraftFromOrder();

            // Счётчик сбрасывается, если сервер вернул непустой список
            updateRetryCounter(orderForStateResponse.getErrors() != null
                    && orderForStateResponse.getErrors().getMessages() != null
                    && !orderForStateResponse.getErrors().getMessages().isEmpty());

            // Unless the first update reset the counter, a present load state is applied as a
            // second update: a successful load resets it to 0 and disables the limits, and an
            // unsuccessful one counts another failure.
            if (!retryDisabled && orderForStateResponse.getLoadState() != null)
                updateRetryCounter(orderForStateResponse.getLoadState().isSuccessful());
        }

        return orderStore.getCurrentOrder();
    }

    private static void emptyTask() throws Exception {
    }

    /**
     * Подгружает изображение экипажа, если его ещё нет и заказ не завершён.
     *
     * @param order текущий заказ.
     */
    private void loadCrewInfoIfNeeded(Order order) throws Exception {
        // Nothing is loaded without a crew; a crew that already has a photo url, or an order in
        // one of the four closing statuses, is skipped too.
        if (order.getCrew() == null)
            return;

        if (order.getCrew().getPhotoUrl() == null
                && order.getStatus() != null
                && !order.getStatus().equals("calc_completed")
                && !order.getStatus().equals("pay_type_defined")
                && !order.getStatus().equals("finished")
                && !order.getStatus().equals("aborted")) {

            CompositeDisposable orderDisposables = disposables;

            // The image is requested square, at the crew image width dimension resource rounded to
            // whole pixels.
            int imageSizePx = Math.round(TaxophoneApplication.instance().getResources()
                    .getDimension(R.dimen.select_crew_type_fragment_crew_image_width));

            // The load's result is ignored (emptyTask) and failures are only logged; the
            // subscription is kept in disposables so that clearDisposables or dispose can cancel
            // it.
            Disposable crewInfoLoad = AppSettings.getInstance()
                    .loadCrewImage(order.getCrew(), imageSizePx, imageSizePx)
                    .subscribe(OrderManager::emptyTask, ErrorLogger.getInstance()::logError);

            orderDisposables.add(crewInfoLoad);
        }
    }

    /**
     * Обрабатывает смену статуса заказа.
     *
     * @param order текущий заказ.
     */
    private void handleOrderStatus(Order order) throws Exception {
        // On a status change, including the first status after lastOrderStatus was cleared, the
        // change is logged. Client info is also reloaded when the order belongs to a client other
        // than the loaded one.
        if (order != null) {
            String currentStatus = order.getStatus();
            if (currentStatus != null && !currentStatus.equals(lastOrderStatus)) {
                Analytics.getInstance().logStatusChanged();

                ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
                if (clientInfo != null && order.getClientId() != clientInfo.getId())
                    ClientInfoRepository.getInstance().subscribeLoad();
            }
            // Stored even when null, so a later non-null status counts as a change again.
            lastOrderStatus = currentStatus;

            ErrorLogger.getInstance().debug(OrderManager.class, "Получены данные по статусу заказа: " + currentStatus);
        }
    }

    private int getClientId() {
        ClientInfo info = ClientInfoRepository.getInstance().getCurrentClient();
        if (info != null) {
            return info.getId();
        }
        return 0;
    }

    /**
     * Gives the current order's client, else the loaded client's id, else 0.
     */
    private int getOrderClientId() {
        OrderStore store = orderStore;
        if (store != null) {
            Order lastOrder = store.getCurrentOrder();
            if (lastOrder != null) {
                return lastOrder.getClientId();
            }
        }
        return getClientId();
    }

    private static OrderPreliminaryInfo calculatePreliminaryCost(OrderPreliminaryCostRequest orderPreliminaryCostRequest,
            CreatedOrder createdOrder) throws Exception {
        return PreliminaryCostCalculator.calculate(orderPreliminaryCostRequest, createdOrder);
    }

    private static OrderPreliminaryInfo calculateDraftPreliminaryCost(OrderPreliminaryCostRequest orderPreliminaryCostRequest)
            throws Exception {
        return PreliminaryCostCalculator.calculate(orderPreliminaryCostRequest, null);
    }

    public static void refreshPendingTariff() {
        if (getInstance().getOrderDraft() != null)
            pendingTariff = getInstance().getOrderDraft().getPaymentMethod();
    }

    private static OrderPreliminaryInfo calculatePreliminaryCostOnTick(OrderPreliminaryCostRequest orderPreliminaryCostRequest,
            Long cancelPartTime) throws Exception {
        // The tick value is unused; each tick prices the same prebuilt request again.
        return PreliminaryCostCalculator.calculate(orderPreliminaryCostRequest, null);
    }

    private long getActiveOrderIdOrZero() {
        // 0 stands for no current order in the check request, the saved requirements and the
        // order-seen mark.
        Order currentOrder = getCurrentOrder();
        return currentOrder != null ? currentOrder.getId() : 0L;
    }

    private static Publisher pollPreliminaryCost(long value, OrderPreliminaryCostRequest orderPreliminaryCostRequest) throws Exception {
        // The first result comes after value seconds, then one every 60 seconds; e.g. value 0
        // gives results at 0, 60 and 120 s. Each tick's calculation runs inside map, one after
        // another.
        return Flowable.interval(value, 60L, TimeUnit.SECONDS)
                .map(timerTick -> calculatePreliminaryCostOnTick(orderPreliminaryCostRequest, timerTick));
    }

    private static String resolveDeepLink(Uri deepLink) throws Exception {
        return DeepLinkProcessor.handleDeepLink(deepLink);
    }

    /**
     * Применяет адреса из диплинк-ссылки к черновику заказа.
     *
     * @param deepLinkAddresses адреса из диплинк-ссылки.
     */
    private void applyDeepLinkParams(String deepLinkAddresses) throws Exception {
        if (!TextUtils.isEmpty(deepLinkAddresses)) {
            AuthProvider provider = AuthProvider.getInstance();
            String fullAddress = provider.getDeepLinkPrefix() + provider.decodeDeepLink(deepLinkAddresses);

            if (orderDraft != null) {
                if (deepLinkAddresses.contains("#*/*#")) {
                    String[] addresses = deepLinkAddresses.split("#*/*#");
                    // адрес подачи
                    if (addresses.length >= 1)
                        orderDraft.setSourceAddressText(provider.normalizeAddress(addresses[0]));
                    // адрес назначения
                    if (addresses.length == 3)
                        orderDraft.setDestinationAddressText(addresses[2]);
                } else {
                    orderDraft.setSourceAddressText(provider.normalizeAddress(fullAddress));
                }
            }
        }
    }

    private static String fetchPhotoUrlInternal(long crewGroupId, int width) throws Exception {
        return OrderFeedbackApi.fetchPhotoUrl(crewGroupId, width);
    }

    private Boolean checkNotWaiting(Long timerTick) throws Exception {
        // True while no rating is awaited; the tick value is unused.
        return !isWaitingForRating();
    }

    private static Boolean sendFeedbackInternal(List<Requirement> selectedReq, int crewGroupId, String clientId,
            long orderId, String garlaVex) throws Exception {
        return OrderFeedbackApi.sendFeedback(selectedReq, crewGroupId, clientId, orderId, garlaVex);
    }

    private Boolean sendChatMessageInternal(String clientId, String garlaVex, ChatMessage message) throws Exception {
        // -1 is sent as the order id when there is no current order.
        return orderNetwork.sendMessage(clientId, garlaVex, message, getCurrentOrder() != null ? getCurrentOrder().getId() : -1L);
    }

    private static Boolean sendRatingInternal(int orderId, String clientId) throws Exception {
        return OrderFeedbackApi.sendRating(orderId, clientId);
    }

    private Long pollOrderDriverInternal(String clientId, String garlaVex, long waitTimer) throws Exception {
        // -1 is the order id without a current order; waitTimer is passed on as the last argument
        // of pollMessages.
        long orderId = (getCurrentOrder() != null) ? getCurrentOrder().getId() : -1L;
        return orderNetwork.pollMessages(clientId, garlaVex, orderId, waitTimer);
    }

    /** Kept for the orders list, which opens with the setting in force (false). */
    public void ignoreSetting(boolean ignored) {
        settingIgnored = ignored;
    }

    public void ignoreCurrentOrder() {
        // Marks the current order under the current group id; without a current order nothing
        // happens.
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null) {
            String selectedGarlaVex = GarlaVexManager.getInstance().getGroupId();
            OrderIgnoreList.markIgnored(String.valueOf(order.getId()), selectedGarlaVex);
        }
    }

    public PaymentMethod getCurrentPaymentMethod() {
        // A current order decides even when its method is null. The draft is asked only without
        // one, and DEFAULT is returned only when there is neither.
        if (getCurrentOrder() != null)
            return getCurrentOrder().getPaymentMethod();

        if (getOrderDraft() != null)
            return getOrderDraft().getPaymentMethod();

        return PaymentMethod.DEFAULT;
    }

    public OrderDraft getOrderDraft() {
        return orderDraft;
    }

    public Completable saveCurrentOrder() {
        // Fails with IOException without a current order; otherwise storing waits for subscription
        // and saves whichever order is current then.
        if (orderStore.getCurrentOrder() == null)
            return Observable.error(new IOException()).ignoreElements();

        return Completable.fromAction(this::storeCurrentOrder);
    }

    public void copyDraftAddresses() {
        // Replaces the draft's address list with fresh Address2 copies, so objects handed out
        // before no longer belong to the draft. Description, entrance and comment are set on each
        // copy explicitly; null entries are dropped, and a null or empty list is left as it is.
        OrderDraft orderDraft = getOrderDraft();
        if (orderDraft != null) {
            List<Address2> addresses = orderDraft.getAddresses();
            if (addresses != null && !addresses.isEmpty()) {
                List<Address2> copiedAddresses = new ArrayList<>();
                for (Address2 address : addresses) {
                    if (address != null) {
                        Address2 copiedAddress = new Address2(address);
                        copiedAddress.setDescription(address.getDescription());
                        copiedAddress.setEntrance(address.getEntrance());
                        copiedAddress.setComment(address.getComment());
                        copiedAddresses.add(copiedAddress);
                    }
                }
                orderDraft.setAddresses(copiedAddresses);
            }
        }
    }

    public void ignoreOrder(long orderId, String clientId) {
        OrderIgnoreList.markIgnored(String.valueOf(orderId), clientId);
    }

    public Address2 getDraftArrivalAddress() {
        if (orderDraft != null)
            return orderDraft.getArrivalAddress();

        return null;
    }

    public OrderDraft getStoredDraft() {
        return SavedDraftStore.getInstance().getDraft();
    }

    public boolean isCityOrder() {
        return isCityOrder;
    }

    public void setCurrentOrderCarLocation(Location driverPosition) {
        if (getCurrentOrder() != null) {
            getCurrentOrder().setCarLocation(driverPosition);
        }
    }

    /**
     * Создаёт снимок созданного заказа по текущему заказу.
     */
    public void rebuildDraftFromOrder() {
        // Without a current order nothing happens, and any existing created order stays.
        Order order = getCurrentOrder();
        if (order != null) {
            CreatedOrder createdOrder = new CreatedOrder(order.getId());
            createdOrder.fillFrom(order);
            // Services are copied into a new list only when there are some; otherwise the snapshot
            // keeps what fillFrom gave it.
            if (order.getServices() != null && !order.getServices().isEmpty()) {
                createdOrder.setServices(new ArrayList<>(order.getServices()));
            }

            createdOrder.setComment(order.getComment());
            createdOrder.setRecipientPhone(order.getRecipientPhone());
            createdOrder.setCrewGroupId(order.getCrewGroupId());
            createdOrder.setOrderTime(order.getOrderTime());
            createdOrder.setPreOrder(order.isPreOrder());
            createdOrder.setAddresses(order.getEditableAddresses());
            createdOrder.setCardPayment(order.isCardPayment());
            createdOrder.setCashless(order.isCashlessPayment());
            // Source time counts as now exactly when the order is not a pre-order.
            createdOrder.setSourceTimeNow(!order.isPreOrder());
            createdOrder.setPaymentMethod(order.getPaymentMethod());
            createdOrder.setPriceLimit(order.getPriceLimit());

            // Replaces draftOrder; draftSubject emits only when there was no created order before.
            setCreatedOrder(createdOrder);
        }
    }

    public void clearDraftStops(boolean draftOrd) {
        // false clears the current order's tariffs, true the created order's; a missing target is
        // skipped.
        if (!draftOrd) {
            Order order = getCurrentOrder();
            if (order != null)
                order.setTariffs(null);
        } else {
            CreatedOrder createdOrder = draftOrder;
            if (createdOrder != null) {
                createdOrder.setTariffs(null);
            }
        }
    }

    public int getDraftSeatCount() {
        return orderDraft != null ? orderDraft.getSeatCount() : 0;
    }

    public int getCurrentOrderCrewId() {
        Order order = getCurrentOrder();
        return order != null ? order.getCrewId() : 0;
    }

    public boolean isDraftAsap() {
        return orderDraft != null && orderDraft.isSourceTimeNow();
    }

    public void setMapMoving(boolean isMapMoving) {
        this.isMapMoving = isMapMoving;
    }

    public void resetChatClient() {
        orderNetwork = new OrderChatClient();
    }

    public void clearOrderMarks() {
        OrderIgnoreList.clearAll();
    }

    public Completable loadOrders() {
        // Fails with IOException when not authorized. The active ids become a comma list by
        // stripping the brackets, so "[12, 40]" becomes "12, 40". The load runs once on
        // subscription, arrival times are added, and the list is stored without being emitted.
        ErrorLogger.getInstance().log(OrderManager.class, "LOADING", "I started");
        if (!AuthProvider.getInstance().isAuthorized())
            return Observable.error(new IOException()).ignoreElements();

        String ids = OrderIgnoreList.getActiveOrderIds().toString().replaceAll("[\\[\\]]", "");
        return Single.fromCallable(() -> loadOrderStates(ids))
                .flatMap(this::toOrderStates)
                .map(this::storeOrders)
                .ignoreElement();
    }

    public CreatedOrder getCreatedOrder() {
        return draftOrder;
    }

    /**
     * Проверяет адреса черновика и собирает текст сообщения о незаполненных адресах.
     *
     * @return {@code true}, если адреса подачи и назначения заполнены корректно.
     */
    public boolean validateAddresses() {
        // The draft is read without a null check, so one must be set. The three locals hold
        // isEmptyAddressAllowed, isAddressWithoutCoordinatesAllowed and
        // isArrivalWithoutCoordinatesAllowed, in that order.
        boolean firstAddressRequired = isEmptyAddressAllowed();
        boolean arrivalAddressRequired = isAddressWithoutCoordinatesAllowed();
        boolean fullRouteRequired = isArrivalWithoutCoordinatesAllowed();
        Address2 currentAddress = orderDraft.getDepartureAddress();

        boolean payByCodeEnabled = PaymentManager.getInstance().isArrivalRequired();

        // The departure passes when it has coordinates, when empty addresses are allowed and it is
        // missing or untitled, or when addresses without coordinates are allowed and it has a
        // title. Example: a titled departure without coordinates fails with both flags off.
        boolean firstAddressValid = firstAddressRequired && currentAddress == null
                || firstAddressRequired && TextUtils.isEmpty(currentAddress.getTitle())
                || arrivalAddressRequired && currentAddress != null && !currentAddress.hasCoordinates()
                && !TextUtils.isEmpty(currentAddress.getTitle())
                || currentAddress != null && currentAddress.hasCoordinates();

        currentAddress = orderDraft.getArrivalAddress();

        boolean autoTariffAllowed = isStrictAddressCheck();
        boolean lastAddressValid;
        // Strict check: an arrival with coordinates always passes, and a missing one passes only
        // if empty addresses are allowed. One without coordinates passes with a title if addresses
        // without coordinates are allowed, and without a title if empty addresses are allowed.
        if (autoTariffAllowed) {
            lastAddressValid = !((!firstAddressRequired || currentAddress != null)
                    && (!firstAddressRequired || !TextUtils.isEmpty(currentAddress.getTitle()))
                    && (!arrivalAddressRequired || currentAddress == null || currentAddress.hasCoordinates()
                    || TextUtils.isEmpty(currentAddress.getTitle()))
                    && (currentAddress == null || !currentAddress.hasCoordinates()));
        } else {
            // Lenient check: a missing arrival passes; one present without coordinates passes only
            // when arrivals without coordinates are allowed.
            lastAddressValid = !(!fullRouteRequired && currentAddress != null && !currentAddress.hasCoordinates());
        }

        // Cleared on every call, so the message lists only this run's failures.
        departureMessage = "";

        CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();
        boolean isParcel = crewType != null && crewType.isParcel();
        // A parcel crew type needs no valid arrival.
        if (isParcel) {
            lastAddressValid = true;
        }

        OrderDraft orderDraft = getOrderDraft();
        List<Address2> stops;
        int invalidIubStopIndex = -1;
        // getAddresses must not return null here. The index kept is that of the last failing
        // entry, counted from 0. A failing entry changes only the message and the highlight, not
        // the returned value.
        if (orderDraft != null && !(stops = orderDraft.getAddresses()).isEmpty()) {
            for (int i = 0, size = stops.size(); i < size; i++) {
                Address2 stopAddress = stops.get(i);
                // Strict: an unset entry fails unless empty addresses are allowed, and one without
                // coordinates fails unless addresses without coordinates are allowed. Lenient: one
                // without coordinates fails unless arrivals without coordinates are allowed.
                if (autoTariffAllowed
                        ? stopAddress.isUnset() && !firstAddressRequired || !stopAddress.hasCoordinates() && !arrivalAddressRequired
                        : !stopAddress.hasCoordinates() && !fullRouteRequired) {
                    invalidIubStopIndex = i;
                }
            }
        }

        // When PaymentManager.isArrivalRequired holds, a non-parcel order needs an arrival with
        // coordinates and a title, whatever the checks above said.
        if ((currentAddress == null || !currentAddress.hasCoordinates() || TextUtils.isEmpty(currentAddress.getTitle()))
                && payByCodeEnabled && !isParcel) {
            lastAddressValid = false;
        }

        Context context = TaxophoneApplication.instance();
        // Example: departure and arrival failing with no failing stop gives the departure label, a
        // newline and the arrival label, with the departure slot highlighted.
        if (!firstAddressValid) {
            departureMessage += context.getString(R.string.departure_address_lable);
            if (!lastAddressValid) {
                departureMessage += "\n";
            }

            setHighlightedSlot(OrderEvent.DEPARTURE);
        }

        // A failing stop's slot is its list index plus one. It is highlighted only when the draft
        // has no highlighted slot yet, so a departure failure highlighted above stays.
        if (invalidIubStopIndex > -1) {
            departureMessage += context.getString(R.string.stop_address_err_msg, invalidIubStopIndex);
            if (getHighlightedSlot() == null) {
                setHighlightedSlot(new OrderEvent(invalidIubStopIndex + 1));
            }
        }

        if (!lastAddressValid) {
            departureMessage += context.getString(R.string.arrival_address_lable);

            if (invalidIubStopIndex > -1) {
                departureMessage += "\n";
            }

            // The arrival slot is set only when nothing is highlighted yet.
            if (getHighlightedSlot() == null && getOrderDraft() != null) {
                setHighlightedSlot(OrderEvent.ARRIVAL);
            }
        }

        return firstAddressValid && lastAddressValid;
    }

    public void markCurrentOrderArrivalShown() {
        Order order = getCurrentOrder();
        String guid = GarlaVexManager.getInstance().getGroupId();
        if (order != null && !TextUtils.isEmpty(guid)) {
            markArrivalShown(order.getId(), guid);
        }
    }

    public Flowable<List<Order>> observeOrders() {
        // Polls states for the active ids fixed at call time; each emitted list is stored and the
        // store's list passed on. Ids added after this call are not part of this stream.
        if (!AuthProvider.getInstance().isAuthorized())
            return Flowable.error(new IOException());

        String ids = OrderIgnoreList.getActiveOrderIds().toString().replaceAll("[\\[\\]]", "");
        return orderRepository.pollOrders(ids)
                .map(this::storeOrdersAndGet);
    }

    public PublishSubject<CreatedOrder> getCreatedOrderSubject() {
        return draftSubject;
    }

    public boolean canChangePrice() {
        // The price-change mark alone is not enough here; the current order must carry a price
        // offer as well as pass canChangeCrew.
        Order order = getCurrentOrder();
        return canChangeCrew() && (order != null) && (order.getPriceOffer() != null);
    }

    public void setDraftPayByBonus(boolean payByBonus) {
        if (orderDraft != null)
            orderDraft.setPayByBonus(payByBonus);
    }

    public void applyCreatedOrderChanges() {
        // Only the created order's options move onto the current order; its addresses and other
        // edits do not.
        Order order = getCurrentOrder();
        CreatedOrder createdOrder = draftOrder;
        if (createdOrder != null) {
            if (order != null && createdOrder.getOrderOptions() != null) {
                order.setOrderOptions(draftOrder.getOrderOptions());
            }
        }
    }

    public void markArrivalShown(Long rate, String guid) {
        // rate is unboxed, so it must not be null. Ids of 0 or below and an empty group id are
        // ignored.
        if (rate <= 0 || TextUtils.isEmpty(guid))
            return;

        OrderIgnoreList.setArrivalShown(String.valueOf(rate), guid);
    }

    public Flowable<List<OrderForStateResponse>> observeOrderStates() {
        // Same poll as observeOrders, but the raw state responses are emitted and nothing is
        // stored.
        if (!AuthProvider.getInstance().isAuthorized())
            return Flowable.error(new IOException());

        String ids = OrderIgnoreList.getActiveOrderIds().toString().replaceAll("[\\[\\]]", "");
        return orderRepository.pollOrders(ids);
    }

    public boolean isCallEnabled() {
        return AppFlags.isCallDriverEnabled();
    }

    public boolean isCurrentOrderPriceChangeShown() {
        Order order = getCurrentOrder();
        String guid = GarlaVexManager.getInstance().getGroupId();
        if (order != null && !TextUtils.isEmpty(guid)) {
            return OrderIgnoreList.isPriceChangeShown(String.valueOf(order.getId()), guid);
        } else
            return false;
    }

    public Single<String> processDeepLink(Uri deepLink) {
        // The link is resolved on subscription; on success the result is applied to the draft and
        // still emitted to the caller.
        return Single.fromCallable(() -> resolveDeepLink(deepLink)).doOnSuccess(this::applyDeepLinkParams);
    }

    public void setCreatedOrderCrewId(int crewId) {
        if (draftOrder != null) {
            draftOrder.setCrewId(crewId);
        }
    }

    public Single<CreatedOrder.CheckResult> checkCurrentOrder() {
        // The request JSON is built now for the active order id (0 without one). The check runs on
        // subscription, and the same object goes on to handleCheckResult.
        final JsonObject jsonObject = orderStorage.buildCheckRequest(getActiveOrderIdOrZero());
        return Single.fromCallable(() -> checkOrder(jsonObject)).map(checkResult -> handleCheckResult(jsonObject, checkResult));
    }

    public void clearMarksForGroup(String guid) {
        OrderIgnoreList.clearGroup(guid);
    }

    public Single<ArrayList<MapPoint>> loadTrack(long orderId) {
        return Single.fromCallable(() -> loadRouteInternal(orderId));
    }

    /**
     * Возвращает неизменяемый список локальных и серверных тарифов.
     */
    public List<IndexedItem> getAllOrderStops() {
        // badRatingChoices come first, then goodRatingChoices, both copied into one list callers
        // cannot change. Later changes to the source lists do not show in it.
        List<IndexedItem> flags;
        flags = OrderUtils.badRatingChoices();
        List<IndexedItem> serverTariffs = OrderUtils.goodRatingChoices();

        List<IndexedItem> totalTariffs = new ArrayList<IndexedItem>(flags.size() + serverTariffs.size());
        totalTariffs.addAll(flags);
        totalTariffs.addAll(serverTariffs);

        return Collections.unmodifiableList(totalTariffs);
    }

    public boolean isOrderBlocked() {
        return isPaymentBlocked;
    }

    public Single<String> loadCrewPhotoUrl(long crewGroupId, int width) {
        return Single.fromCallable(() -> fetchPhotoUrlInternal(crewGroupId, width));
    }

    public void setPreliminaryMode(boolean b) {
    }

    public boolean isFlightNumberEnabled() {
        return AppFlags.isFlightNumberEnabled();
    }

    public void removeCurrentOrderMarks() {
        if (orderStore.getCurrentOrder() == null) {
            return;
        }
        OrderIgnoreList.removeOrder(orderStore.getCurrentOrder().getId());
    }

    public Single<OrderForStateResponse> loadOrderDetailsAsync(OrderForStateResponse response) {
        return Single.fromCallable(() -> loadOrderDetails(response));
    }

    /**
     * Loads the driven track of the response's order and sets it on the response.
     */
    public Single<OrderForStateResponse> loadTrackForState(OrderForStateResponse response) {
        // Reads the route on subscription and sets it on the given response, which is returned as
        // the same object.
        return Single.fromCallable(() -> {
            response.setOrderTrack(orderStorage.getRoute(response.getOrderId()));
            return response;
        });
    }

    public List<IndexedItem> getActiveStops() {
        return Collections.unmodifiableList(OrderUtils.goodRatingChoices());
    }

    public boolean isPreliminaryVisible() {
        return isPreliminaryVisible;
    }

    public void setDraftArrivalAddress(Address2 address) {
        OrderDraft orderDraft = this.orderDraft;
        if (orderDraft != null) {
            orderDraft.setDestinationAddress(address);
        }
    }

    public boolean isPassengerCountEnabled() {
        return AppFlags.isPassengerCountEnabled();
    }

    public void markCurrentOrderFeedbackShown() {
        Order order = getCurrentOrder();
        String guid = GarlaVexManager.getInstance().getGroupId();
        if (order != null && !TextUtils.isEmpty(guid)) {
            markFeedbackShown(order.getId(), guid);
        }
    }

    public List<MapPoint> getRoute(long orderId) throws IOException {
        return orderStorage.getRoute(orderId);
    }

    public List<IndexedItem> getCompletedOrders() {
        return Collections.unmodifiableList(OrderUtils.badRatingChoices());
    }

    /**
     * True once setOrderNoteLocal has marked the order: the client said they are coming out.
     */
    public boolean isOrderFlagged(String orderId) {
        String guid = GarlaVexManager.getInstance().getGroupId();
        // false while the group id is empty.
        return !TextUtils.isEmpty(guid) && OrderIgnoreList.isClientComing(orderId, guid);
    }

    public void setOrderNoteLocal(String orderId) {
        String guid = GarlaVexManager.getInstance().getGroupId();
        if (!TextUtils.isEmpty(guid))
            OrderIgnoreList.setClientComing(orderId, guid);
    }

    public boolean hasCurrentOrder() {
        return orderStore.getCurrentOrder() != null;
    }

    public Flowable<Boolean> observeRatingState() {
        // Checks at once, then every 10000 ms; it emits false for as long as isWaitingForRating
        // holds and true otherwise.
        return Flowable.interval(0L, 10000L, TimeUnit.MILLISECONDS)
                .map(this::checkNotWaiting);
    }

    public void updateDraftArrivalAddress(Address2 address) {
        if (orderDraft != null) {
            orderDraft.setDestinationAddress(address);
        }
    }

    public void markFeedbackShown(Long rate, String guid) {
        if (rate <= 0 || TextUtils.isEmpty(guid)) {
            return;
        }

        OrderIgnoreList.setFeedbackShown(String.valueOf(rate), guid);
    }

    public String getCurrentOrderNote() {
        // Returns an empty string without a current order; with one, the group id is passed even
        // when null or empty.
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null) {
            String guid = GarlaVexManager.getInstance().getGroupId();
            return OrderIgnoreList.getNote(String.valueOf(order.getId()), guid);
        }
        return "";
    }

    public void initCreatedOrder(long itemSelectedId) {
        // Starts a created order holding only its id; draftSubject emits only when there was none
        // before.
        setCreatedOrder(new CreatedOrder(itemSelectedId));
    }

    public boolean isCurrentOrderArchived() {
        return orderStore.getCurrentOrder() != null && orderStore.getCurrentOrder().isArchived();
    }

    public boolean isRetryLimitReached() {
        // Example: three counted failures since the last reset give true; right after a reset the
        // result is false until failures are counted again.
        return !retryDisabled
                && retryCount >= MAX_RETRY_COUNT;
    }

    public void setArrivalAddress(Address2 arrivalAddress) {
        this.arrivalAddress = arrivalAddress;
    }

    public boolean isMapMoving() {
        return isMapMoving;
    }

    public void clearCreationInfo() {
        createdOrderInfo = null;
    }

    public List<IndexedItem> getOrderStops(boolean isCreatedOrder) {
        // false reads the current order, true the created order; the result is null when that
        // order is missing.
        if (!isCreatedOrder) {
            if (getCurrentOrder() != null) {
                return getCurrentOrder().getTariffs();
            }
        } else {
            if (draftOrder != null) {
                return draftOrder.getTariffs();
            }
        }
        return null;
    }

    public void setCreationInfo(OrderForCreatingResponse response) {
        // OrderUtils fills the existing creation state (created empty if missing) from the
        // response and the draft, and its result replaces the field.
        createdOrderInfo = (OrderCreationInfo) OrderUtils.fillCreationState(response, orderDraft, getCreationInfo());
    }

    public boolean isCurrentOrderNotArchived() {
        return orderStore.getCurrentOrder() != null && !orderStore.getCurrentOrder().isArchived();
    }

    /**
     * The departure of the order being made: the draft takes it too.
     */
    public void setDepartureAddress(Address2 address) {
        // The field keeps the address even when it is null; the draft takes only a non-null one,
        // and getDepartureAddress prefers the draft's.
        departureAddress = address;
        if (orderDraft != null && address != null) {
            orderDraft.setDepartureAddress(address);
        }
    }

    public void addOrderStop(IndexedItem tariff, boolean isCreatedOrder) {
        // A missing order or null tariff is ignored. With no list yet, a new list holding the
        // tariff is set; the contains test then finds it, so the tariff is not added twice.
        // Equality is the tariff's equals.
        if (!isCreatedOrder) {
            Order currentOrder = getCurrentOrder();

            if (currentOrder != null && tariff != null) {
                List<IndexedItem> tariffs = currentOrder.getTariffs();

                if (tariffs == null) {
                    tariffs = new ArrayList<>();
                    tariffs.add(tariff);
                    currentOrder.setTariffs(tariffs);
                }

                if (!tariffs.contains(tariff))
                    tariffs.add(tariff);
            }
        } else {
            if (draftOrder != null && tariff != null) {
                List<IndexedItem> tariffs = draftOrder.getTariffs();

                if (tariffs == null) {
                    tariffs = new ArrayList<>();
                    tariffs.add(tariff);
                    draftOrder.setTariffs(tariffs);
                }

                if (!tariffs.contains(tariff))
                    tariffs.add(tariff);
            }
        }
    }

    public void markCurrentOrderPaymentShown() {
        Order order = getCurrentOrder();
        String guid = GarlaVexManager.getInstance().getGroupId();
        if (order != null && !TextUtils.isEmpty(guid)) {
            markPaymentShown(order.getId(), guid);
        }
    }

    public List<Requirement> getRequirements(boolean isCreateOrder) {
        if (isCreateOrder) {
            if (draftOrder != null)
                return draftOrder.getRequirements();
        } else {
            Order order = getCurrentOrder();
            if (order != null)
                return order.getRequirements();
        }
        return null;
    }

    public boolean isOrderClosed() {
        // Closed means "finished", "aborted" or "pay_type_defined", matched case-sensitively; no
        // current order counts as not closed.
        Order order = getCurrentOrder();
        if (order == null) return false;
        return order.getStatus() != null && (
                order.getStatus().equals("finished") ||
                        order.getStatus().equals("aborted") ||
                        order.getStatus().equals("pay_type_defined"));
    }

    public boolean hasOrders() {
        return orderStore.getOrders().size() != 0;
    }

    public boolean isLocalRetryLimitReached() {
        // Same rule as isRetryLimitReached with a limit of 1: the first counted failure after a
        // reset already reaches it.
        return !retryDisabled
                && retryCount >= MAX_LOCAL_RETRY_COUNT;
    }

    public void setPendingCode(String code) {
        pendingCode = code;
    }

    public void addActiveOrder(long orderId) {
        // Ids of 0 and below are not added.
        if (orderId > 0) {
            OrderIgnoreList.addActiveOrder(orderId);
        }
    }

    public void markPaymentShown(Long rate, String guid) {
        if (rate <= 0 || TextUtils.isEmpty(guid)) {
            return;
        }

        OrderIgnoreList.setPaymentShown(String.valueOf(rate), guid);
    }

    public Set<String> getIgnoredOrderIds() {
        return OrderIgnoreList.getIgnoredOrderIds();
    }

    public boolean hasSingleOrder() {
        return orderStore.getOrders().size() == 1;
    }

    public boolean canCreateDualOrder() {
        // Dual orders need the dual-order flag and a selected crew type that is not a parcel. A
        // technical type is refused only while the options screen is enabled. SybeRaManager must
        // also be inactive or have no second order.
        SybeRaManager sybeRaManager = SybeRaManager.getInstance();
        CrewType crewTypeSelected = CrewTypeManager.getInstance().getSelectedCrewType();
        boolean isParcelOrder = crewTypeSelected != null && crewTypeSelected.isParcel();
        boolean isTechnicalOrder = crewTypeSelected != null && crewTypeSelected.isTechnical()
                && OrderManager.getInstance().isOptionsScreenEnabled();

        boolean canMakeDualOrders = OrderManager.getInstance().isDualOrderEnabled() ?
                !isParcelOrder && !isTechnicalOrder : false;
        return canMakeDualOrders && (!sybeRaManager.isActive() || !sybeRaManager.hasSecondOrder());
    }

    public void setRequirements(List<Requirement> requirements, boolean isCreateOrder) {
        if (isCreateOrder) {
            if (draftOrder != null)
                draftOrder.setRequirements(requirements);
        } else {
            Order order = getCurrentOrder();
            if (order != null)
                order.setRequirements(requirements);
        }
    }

    public void removeActiveOrder(long orderIdentifier) {
        OrderIgnoreList.removeActiveOrder(orderIdentifier);
    }

    public void clearDisposables() {
        // clear cancels the running loads and leaves the container open for new ones, unlike
        // dispose.
        disposables.clear();
    }

    public long getUnreadMessageCount() {
        // 0 without a current order that has a positive id.
        Order order = getCurrentOrder();
        if (order != null && order.getId() > 0) {
            String garlaVex = GarlaVexManager.getInstance().getGroupId();
            return orderNetwork.getUnreadCount(order.getId(), garlaVex);
        }
        return 0;
    }

    public boolean isEmptyAddressAllowed() {
        return AppFlags.isEmptyAddressAllowed();
    }

    public boolean isRouteChanged(Order currentOrder, Order orderToMerge) {
        if (currentOrder == null || orderToMerge == null)
            return false;

        return OrderUtils.hasRouteChanged(currentOrder, orderToMerge);
    }

    public boolean isCrewAssignedToPreOrder() {
        // Always false on API versions below 1.12. Otherwise true for a pre-order still in status
        // "new" (any letter case) that already has a crew.
        ApiVersion apiVersion = DataSyncManager.getInstance().getApiVersion();
        if (apiVersion.isLowerThan(new ApiVersion(1, 12)))
            return false;

        Order order = getCurrentOrder();
        if (order == null)
            return false;

        String orderStatus = order.getStatus();
        if (orderStatus == null || orderStatus.isEmpty())
            return false;

        return orderStatus.equalsIgnoreCase("new") && order.isPreOrder() && order.getCrew() != null;
    }

    public void markCurrentOrderDriverCalled() {
        Order order = getCurrentOrder();
        String guid = GarlaVexManager.getInstance().getGroupId();
        if (order != null && !TextUtils.isEmpty(guid)) {
            OrderIgnoreList.setDriverCalled(String.valueOf(order.getId()), guid);
        }
    }

    public boolean isArrivalWithoutCoordinatesAllowed() {
        return AppFlags.isArrivalWithoutCoordinatesAllowed();
    }

    public void markCurrentOrderCancelShown() {
        Order order = getCurrentOrder();
        String guid = GarlaVexManager.getInstance().getGroupId();
        if (order != null && !TextUtils.isEmpty(guid)) {
            markCancelShown(order.getId(), guid);
        }
    }

    /**
     * Разбирает список идентификаторов, перечисленных через запятую.
     */
    public List<Long> getHiddenCrewGroupIds() {
        // Each comma-separated piece is trimmed and stripped of every non-digit, so " 12, a3 ,x"
        // gives 12 and 3. Pieces left empty are skipped, and a number too large for a long is
        // logged and skipped. An empty or null setting gives an empty list.
        String navExcludes = AppFlags.getHiddenCrewGroupIds();
        List<Long> result = new ArrayList<>();
        if (TextUtils.isEmpty(navExcludes))
            return result;

        StringTokenizer stringTokenizer = new StringTokenizer(navExcludes, ",");
        while (stringTokenizer.hasMoreElements()) {
            String item = stringTokenizer.nextToken().trim().replaceAll("\\D", "");
            if (!item.isEmpty()) {
                try {
                    result.add(Long.parseLong(item));
                } catch (NumberFormatException ex) {
                    ErrorLogger.getInstance().logError(ex);
                }
            }
        }

        return result;
    }

    public boolean isAddressWithoutCoordinatesAllowed() {
        return AppFlags.isAddressWithoutCoordinatesAllowed();
    }

    public boolean isSameStopList(MapPoint[] geoPoints, MapPoint[] geoPoints2) {
        return !OrderUtils.hasExtrasChanged(geoPoints, geoPoints2);
    }

    /** The route drawn on the map differs from the order's route, point by point. */
    public boolean isRouteChanged(MapPoint[] drawnRoute, MapPoint[] orderRoute) {
        return OrderUtils.hasExtrasChanged(drawnRoute, orderRoute);
    }

    public boolean canRateOrder() {
        return AppFlags.isDriverRatingEnabled();
    }

    public void removeMarksForGroup(String guid) {
        OrderIgnoreList.removeGroup(guid);
    }

    public boolean canEditOrder() {
        return OrderUtils.hasConfirmedRoute(getCurrentOrder());
    }

    public void markCancelShown(Long rate, String guid) {
        if (rate <= 0 || TextUtils.isEmpty(guid)) {
            return;
        }

        OrderIgnoreList.setCancelShown(String.valueOf(rate), guid);
    }

    public boolean hasMarks(String ksodOrderList) {
        return OrderIgnoreList.hasMarks(ksodOrderList);
    }

    public boolean isOrderRepeatEnabled() {
        return AppFlags.isOrderRepeatEnabled();
    }

    public boolean hasPendingPayment() {
        return orderStorage.hasPendingPayment();
    }

    public boolean isWaitingForPayment() {
        return orderStorage.isWaitingForPayment();
    }

    public void setDraftForOther(boolean isSetOrder) {
        if (orderDraft != null)
            orderDraft.setForOther(isSetOrder);
    }

    public boolean isDraftValid() {
        return OrderUtils.hasConfirmedRouteDraft(orderDraft);
    }

    public void resetRouteCache() {
        // Drops only the stored preliminary info's route points; the info and its prices stay, and
        // nothing is emitted.
        OrderPreliminaryInfo info = this.preliminaryInfo;
        if (info != null)
            info.setRoutePoints(null);
    }

    public boolean isOptionsScreenEnabled() {
        return AppFlags.isOptionsScreenEnabled();
    }

    public boolean hasActivePreOrder() {
        return orderStorage.hasActivePreOrder();
    }

    public boolean canChangeCrew() {
        // Needs API version 1.12 or above and a current order in status "new" (any letter case)
        // that is not a pre-order. It also needs either a price offer or the price-change mark for
        // this order and group.
        ApiVersion apiVersion = DataSyncManager.getInstance().getApiVersion();
        if (apiVersion.isLowerThan(new ApiVersion(1, 12)))
            return false;

        Order order = getCurrentOrder();
        if (order == null)
            return false;

        String orderStatus = order.getStatus();
        if (orderStatus == null || orderStatus.isEmpty())
            return false;

        return orderStatus.equalsIgnoreCase("new") && !order.isPreOrder()
                && (order.getPriceOffer() != null || isCurrentOrderPriceChangeShown());
    }

    public void setRoutePoints(MapPoint[] geoPoints) {
        if (getCurrentOrder() != null) {
            getCurrentOrder().setRoutePoints(geoPoints);
        }
    }

    public boolean isChatAllowed() {
        Order modifiedOrder = orderStore.getCurrentOrder();
        // The boolean resource can_use_chat_in_order allows chat for every order. Otherwise both
        // the chat client and the current order must support chat.
        Resources resources = TaxophoneApplication.getApplication()
                .getResources();
        boolean chatForAllClients = resources.getBoolean(R.bool.can_use_chat_in_order);
        boolean actualOrderWithChatSupported = isChatEnabled() &&
                modifiedOrder != null && modifiedOrder.isChatSupported();

        return actualOrderWithChatSupported || chatForAllClients;
    }

    public void clearDraftOrder() {
        // Clears only the copy in SavedDraftStore; the live draft stays.
        SavedDraftStore.getInstance().setDraft(null);
    }

    public boolean hasCrews() {
        List<Crew> crewList = AppSettings.getInstance().getCrews();
        return crewList != null && !crewList.isEmpty();
    }

    public boolean isCarArrivalNotificationEnabled() {
        return AppFlags.isCarArrivalNotificationEnabled();
    }

    public boolean isWaitingForRating() {
        // The order's review code is used, or pendingCode when it is empty, and
        // OrderUtils.isRatingRequired decides from that code alone. false without a current order.
        Order order = getCurrentOrder();
        if (order == null)
            return false;

        String promoCode = order.getReviewCode();
        if (TextUtils.isEmpty(promoCode))
            promoCode = pendingCode;

        return OrderUtils.isRatingRequired(promoCode);
    }

    public void setCurrentOrderMapNotified(boolean needToEmitToMapFragment) {
        Order order = getCurrentOrder();
        String guid = GarlaVexManager.getInstance().getGroupId();
        if (order != null && !TextUtils.isEmpty(guid)) {
            OrderIgnoreList.setMapNotified(String.valueOf(order.getId()), guid, needToEmitToMapFragment);
        }
    }

    public boolean isBonusPaymentEnabled() {
        return AppFlags.isBonusPaymentEnabled();
    }

    public void clearCreatedOrder() {
        draftOrder = null;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public boolean isOrderInProgress() {
        // Only the exact status "finished" ends the order here; with no status handled yet, the
        // result is false.
        if (lastOrderStatus != null) {
            return !lastOrderStatus.equals("finished");
        }
        return false;
    }

    public boolean isReturnTripEnabled() {
        return AppFlags.isReturnTripEnabled();
    }

    public boolean isRatingRequired(OrderForStateResponse response) {
        // Needs both the "finished" status and a review code that OrderUtils accepts.
        if (response != null) {
            String id = response.getReviewCode();
            return isFinishedStatus(response.getStatus())
                    && OrderUtils.isRatingRequired(id);
        }
        return false;
    }

    public void setCurrentOrderTimestamp(long newTimeout) {
        Order currentOrder = getCurrentOrder();
        String garlaVexId = GarlaVexManager.getInstance().getGroupId();
        if (currentOrder != null && !TextUtils.isEmpty(garlaVexId)) {
            OrderIgnoreList.setTimestamp(String.valueOf(currentOrder.getId()), garlaVexId, newTimeout);
        }
    }

    public boolean isCardPaymentEnabled() {
        return AppFlags.isCardPaymentEnabled();
    }

    public Completable updateCurrentOrder() {
        // The order sent to storage is the one current at subscription time.
        return Completable.fromAction(this::performUpdateOrder);
    }

    public String getDepartureMessage() {
        return departureMessage;
    }

    public boolean isOrderActive() {
        // Active statuses come from Order.getActiveStatuses; a missing or empty status is not
        // active.
        Order order = getCurrentOrder();
        if (order == null)
            return false;

        String orderStatus = order.getStatus();
        return !TextUtils.isEmpty(orderStatus) && Order.getActiveStatuses().contains(orderStatus);
    }

    public boolean isCurrentOrderPaid() {
        Order order = getCurrentOrder();
        return (order != null) && order.isPaid();
    }

    public void resetDraftTime() {
        // Besides the time, which goes to the earliest date the pre-order picker allows, the
        // destination becomes a new empty address and the comment is cleared.
        if (orderDraft != null) {
            Date minOrderTime = MenuSelectPreOrderView.DateLimits.getMinDate().getTime();
            orderDraft.setOrderTime(minOrderTime);
            orderDraft.setDestinationAddress(new Address2());
            orderDraft.setComment(null);
        }
    }

    public void setLoading(boolean b) {
        isLoading = b;
    }

    public boolean isCashPaymentEnabled() {
        return AppFlags.isCashPaymentEnabled();
    }

    public boolean containsOrderStop(IndexedItem tariff, boolean isCreatedOrder) {
        if (!isCreatedOrder) {
            Order currentOrder = getCurrentOrder();

            if (currentOrder != null && tariff != null) {
                List<IndexedItem> tariffs = currentOrder.getTariffs();
                if (tariffs != null) {
                    return tariffs.contains(tariff);
                }
            }
        } else {
            if (draftOrder != null && tariff != null) {
                List<IndexedItem> tariffs = draftOrder.getTariffs();
                if (tariffs != null) {
                    return tariffs.contains(tariff);
                }
            }
        }
        return false;
    }

    public long getLastMessageId() {
        // 0 without a current order that has a positive id; chat polls then ask for messages after
        // 0.
        Order order = getCurrentOrder();
        if (order != null && order.getId() > 0) {
            String garlaVex = GarlaVexManager.getInstance().getGroupId();
            return orderNetwork.getLastMessageId(order.getId(), garlaVex);
        }
        return 0;
    }

    public boolean hasCrew(Crew crew) {
        if (getCurrentOrder() != null) {
            return getCurrentOrder().hasCrew(crew);
        }
        return false;
    }

    public boolean isFinalStatus() {
        // Reads lastOrderStatus, not the current order, so it reflects the status last handled.
        return getLastOrderStatus() != null && Order.getFinalStatuses().contains(getLastOrderStatus());
    }

    public void setDraftComment(String comment) {
        // Surrounding spaces are trimmed; the draft must be set.
        orderDraft.setComment(comment != null ? comment.trim() : null);
    }

    public boolean isCashlessAllowed() {
        return AppFlags.isCashlessPaymentEnabled();
    }

    public Single<OrderForCreatingResponse> createOrder() {
        // The client id and whether other orders exist are fixed at call time; hasFutureOrder
        // picks the on_create_multi_order event. On subscription the steps run in turn: the create
        // request, the saved-address store, handleCreatedOrder, then checkOrderPromo. A failure in
        // any step ends the chain with that error.
        final String clientId = AuthProvider.getInstance().getClientId();
        final boolean hasFutureOrder = getOrders() != null && !getOrders().isEmpty();
        return Single.fromCallable(() -> createOrderRequest(clientId))
                .flatMap(this::saveOrderAddresses)
                .map(response -> handleCreatedOrder(hasFutureOrder, response))
                .map(OrderManager::checkOrderPromo);
    }

    public String getLastOrderStatus() {
        return lastOrderStatus;
    }

    public boolean hasSelectedCrew() {
        return orderDraft != null && orderDraft.getSelectedCrew() != null;
    }

    public void markOrderSeen() {
        // Without a current order the id is "0", which is still sent; only a missing group id
        // stops the call.
        String rateStr = String.valueOf(getActiveOrderIdOrZero());
        String guid = GarlaVexManager.getInstance().getGroupId();
        if (rateStr.isEmpty() || guid == null || guid.isEmpty())
            return;

        orderStorage.markOrderSeen(rateStr, guid);
    }

    public void removeSerial(String serial) {
        OrderIgnoreList.removeSerial(serial);
    }

    public boolean isChatEnabled() {
        return orderNetwork.isChatSupported();
    }

    public long getCurrentOrderHotspotId() {
        Order order = getCurrentOrder();
        if (order != null) {
            return order.getHotspotId();
        }
        return -1;
    }

    public boolean isDraftRoundTrip() {
        return orderDraft != null && orderDraft.isRoundTrip();
    }

    public void refreshCurrentOrder() {
        OrderStore store = orderStore;
        store.refresh(store.getCurrentOrder());
    }

    public void setPreliminaryChanged(boolean preliminaryChanged) {
        this.isPreliminaryChanged = preliminaryChanged;
    }

    public boolean isCommentEnabled() {
        return AppFlags.isCommentEnabled();
    }

    /**
     * The company shows prices in its own units: amounts go through formatAmount, not formatCurrency.
     */
    public boolean isCustomPaymentEnabled() {
        return AppFlags.isCustomPaymentEnabled();
    }

    public boolean isOrderEnabled() {
        return AppFlags.isOrderEnabled();
    }

    /**
     * The order being made, before it is created; an empty one while none is being made.
     */
    public CreatedOrder getUncreatedOrder() {
        // Without a created order, each call returns a new empty CreatedOrder with id 0 that is
        // not stored, so changes made to it are not kept.
        return draftOrder != null ? draftOrder : new CreatedOrder(0);
    }

    /**
     * The crew type (tariff) of the current order, or null without a current order.
     */
    public CrewType getCrewTariff() {
        Order order = getCurrentOrder();
        return order != null ? CrewTypeManager.getInstance().getCrewTypeById(order.getCrewTypeId()) : null;
    }

    public void destroy() {
        // Clears the order store and drops the singleton; the next getInstance builds a manager
        // with a fresh draft, taking over any pending addresses and payment method.
        clearOrders();
        instance = null;
    }

    public int getMinTime() {
        return AppFlags.getPreOrderMaxDays();
    }

    public boolean isStrictAddressCheck() {
        return AppFlags.isStrictAddressCheck();
    }

    public void removeOrderStop(IndexedItem tariff, boolean isCreatedOrder) {
        // A missing order, null tariff or missing list leaves things unchanged; removal uses the
        // tariff's equals and takes out the first matching entry.
        List<IndexedItem> tariffs;
        if (!isCreatedOrder) {
            Order currentOrder = getCurrentOrder();
            if (currentOrder == null || tariff == null)
                return;

            tariffs = currentOrder.getTariffs();
            if (tariffs == null)
                return;
        } else {
            if (draftOrder == null || tariff == null)
                return;

            tariffs = draftOrder.getTariffs();
            if (tariffs == null)
                return;
        }
        tariffs.remove(tariff);
    }

    public void setCurrentOrderWaitingNotified() {
        Order order = getCurrentOrder();
        String guid = GarlaVexManager.getInstance().getGroupId();
        if (order != null && !TextUtils.isEmpty(guid)) {
            OrderIgnoreList.setWaitingNotified(String.valueOf(order.getId()), guid);
        }
    }

    public boolean isCallbackEnabled() {
        return AppFlags.isCallbackEnabled();
    }

    public boolean isAddressHistoryEnabled() {
        return AppFlags.isAddressHistoryEnabled();
    }

    public int getFeedbackMaxLength() {
        return AppFlags.getFeedbackMaxLength();
    }

    public boolean isDriverRefused() {
        Order order = getCurrentOrder();
        return order != null && order.getStatus() != null && order.getStatus().equals("driver_refused");
    }

    public void markMessagesRead() {
        Order order = getCurrentOrder();
        if (order != null && order.getId() > 0) {
            String garlaVex = GarlaVexManager.getInstance().getGroupId();
            orderNetwork.markRead(order.getId(), garlaVex);
        }
    }

    public void setOrderUiFinished(boolean isOrderUiFinished) {
    }

    public boolean isDualOrderEnabled() {
        return AppFlags.isDualOrderEnabled();
    }

    public int getMaxTime() {
        return AppFlags.getMaxActiveOrders();
    }

    public boolean isSyncInProgress() {
        return orderStorage.isSyncInProgress();
    }

    public void saveTag(String hotspotTag) {
        OrderIgnoreList.saveTag(hotspotTag);
    }

    public void setOrderCreationTime(long orderCreationTime) {
        this.orderCreationTime = orderCreationTime;
    }

    public boolean isPreOrderEnabled() {
        return AppFlags.isPreOrderEnabled();
    }

    public Completable removeOrder() {
        // Without a current order the Completable completes at once without error; only the debug
        // log notes it.
        if (orderStore.getCurrentOrder() == null) {
            ErrorLogger.getInstance().debug(OrderManager.class, "Не удалось удалить заказ, так как его нет");
            return Observable.empty().ignoreElements();
        }

        return Completable.fromAction(this::performRemoveOrder);
    }

    public MapPoint[] getRoutePoints() {
        return (getCurrentOrder() != null)
                ? getCurrentOrder().getRoutePoints()
                : null;
    }

    public boolean isDepartureAddressEmpty() {
        // Empty means no departure, or one with an empty description; the title is not looked at.
        return orderDraft.getDepartureAddress() == null ||
                TextUtils.isEmpty(orderDraft.getDepartureAddress().getDescription());
    }

    public void confirmChatDelivery() {
        Order order = getCurrentOrder();
        if (order != null && order.getId() > 0) {
            String guid = GarlaVexManager.getInstance().getGroupId();
            orderNetwork.confirmDelivery(order.getId(), guid);
        }
    }

    public void setDraftDestination(String recipientName) {
        orderDraft.setDestinationAddressText(recipientName);
    }

    public boolean isDefaultOrder() {
        return !AppFlags.isOrderForOtherHidden();
    }

    /**
     * Проверяет, что включено больше одной дополнительной опции заказа.
     */
    public boolean hasSeveralOptions() {
        // Counts five independent options. Example: promo code and comment on, everything else off
        // gives 2, enough when the options screen is enabled.
        int cnt = 0;

        if (isPromoCodeEnabled())
            cnt++;
        if (PaymentManager.getInstance().hasMultiplePaymentMethods())
            cnt++;
        if (isDefaultOrder())
            cnt++;
        if (isCommentEnabled())
            cnt++;
        if (RequirementsManager.getInstance().isEnabled()) {
            cnt++;
        }

        return isOptionsScreenEnabled() && (cnt > 1);
    }

    public long getCurrentOrderTimestamp() {
        Order order = getCurrentOrder();
        String guid = GarlaVexManager.getInstance().getGroupId();
        if (order != null && !TextUtils.isEmpty(guid)) {
            // 0 without a current order or group id.
            return OrderIgnoreList.getTimestamp(String.valueOf(order.getId()), guid);
        }
        return 0;
    }

    public boolean isCancelReasonEnabled() {
        return AppFlags.isCancelReasonEnabled();
    }

    public void removeOrderMarks(long orderId) {
        OrderIgnoreList.removeOrder(orderId);
    }

    public void setCurrentOrderCancelNotified() {
        Order order = getCurrentOrder();
        String guid = GarlaVexManager.getInstance().getGroupId();
        if (order != null && !TextUtils.isEmpty(guid)) {
            OrderIgnoreList.setCancelNotified(String.valueOf(order.getId()), guid);
        }
    }

    public boolean isTripStarted() {
        return AppFlags.isMultiOrderEnabled();
    }

    public void generateOrderUuid() {
        if (orderDraft != null) {
            // Every call sets a new random request id; clearDraftRequestId sets it back to null.
            UUID uuid = UUID.randomUUID();
            orderDraft.setRequestId(uuid);
        }
    }

    public String getDraftComment() {
        return orderDraft.getComment();
    }

    public boolean isOrderSharingEnabled() {
        return AppFlags.isOrderSharingEnabled();
    }

    public void removeOrderData(long orderId) {
        OrderIgnoreList.removeOrderData(String.valueOf(orderId));
    }

    public void setDraftSource(String name) {
        orderDraft.setSourceAddressText(name);
    }

    public boolean isPromoCodeEnabled() {
        return AppFlags.isPromoCodeEnabled();
    }

    public String getSavedRequirements() {
        // Reads what saveRequirements stored for the active order id ("0" without one) and group;
        // null when the group id is missing.
        String id = String.valueOf(getActiveOrderIdOrZero());
        String guid = GarlaVexManager.getInstance().getGroupId();
        if (id.isEmpty() || guid == null || guid.isEmpty())
            return null;

        return orderStorage.getRequirements(id, guid);
    }

    public OrderCreationInfo getCreationInfo() {
        // Creates an empty state when none is set, so callers never get null; isOrderStopped reads
        // the field directly and sees null until something is set.
        if (createdOrderInfo == null)
            createdOrderInfo = new OrderCreationInfo();
        return createdOrderInfo;
    }

    public boolean hasOrderedTariffs() {
        return orderStorage.hasOrderedTariffs();
    }

    public void clearChatHistory() {
        Order order = getCurrentOrder();
        if (order != null && order.getId() > 0) {
            String guid = GarlaVexManager.getInstance().getGroupId();
            orderNetwork.clearHistory(order.getId(), guid);
        }
    }

    public void setPreliminaryInfo(OrderPreliminaryInfo orderPreliminaryInfo) {
        // The first non-null info after none emits both its route points and itself.
        OrderPreliminaryInfo previousInfo = preliminaryInfo;
        if (previousInfo == null && orderPreliminaryInfo != null) {
            preliminaryInfo = orderPreliminaryInfo;
            ((PublishSubject) mapPositionsSubject).onNext(orderPreliminaryInfo.getRoutePoints());
            preliminarySubject.onNext(orderPreliminaryInfo);
            return;
        }

        // Later infos emit route points only when the arrays differ element by element
        // (Arrays.equals), and the info only when it is not equal to the previous one. A null
        // argument is stored without emitting, so the next non-null info counts as the first
        // again.
        if (orderPreliminaryInfo != null && !Arrays.equals(previousInfo.getRoutePoints(), orderPreliminaryInfo.getRoutePoints())) {
            ((PublishSubject) mapPositionsSubject).onNext(orderPreliminaryInfo.getRoutePoints());
        }

        if (preliminaryInfo != null && orderPreliminaryInfo != null && !preliminaryInfo.equals(orderPreliminaryInfo))
            preliminarySubject.onNext(orderPreliminaryInfo);

        preliminaryInfo = orderPreliminaryInfo;
    }

    public boolean isSmsInformEnabled() {
        return AppFlags.isSmsInformEnabled();
    }

    public PublishSubject<Boolean> getLoadingSubject() {
        return loadingSubject;
    }

    public boolean hasCreatedOrderTariffs() {
        // With a created order its tariff ids are checked; without one, this falls back to
        // hasOrderedTariffs.
        if (draftOrder != null) {
            return orderStorage.hasOrderedTariffsFor(draftOrder.getTariffIds());
        }

        return hasOrderedTariffs();
    }

    public void resetCreatedOrder() {
        draftOrder = null;
    }

    public void setChatActive(boolean isLoading) {
        Order order = getCurrentOrder();
        if (order != null && order.getId() > 0) {
            String guid = GarlaVexManager.getInstance().getGroupId();
            orderNetwork.setActive(order.getId(), guid, isLoading);
        }
    }

    public boolean canUseCrewFilter() {
        return AppFlags.isCrewTypeSelectionEnabled();
    }

    public OrderEvent getHighlightedSlot() {
        return orderDraft != null ? orderDraft.getHighlightedSlot() : null;
    }

    public long getOrderCreationTime() {
        return orderCreationTime;
    }

    public void setFinished(boolean isFinished) {
        this.isFinished = isFinished;
    }

    public boolean isPriceEditingEnabled() {
        return AppFlags.isPriceEditingEnabled();
    }

    public PublishProcessor<Boolean> getDraftChangeRelay() {
        return orderDraft.getChangeRelay();
    }

    public double getCurrentOrderTipAmount() {
        Order order = getCurrentOrder();
        if (order != null) {
            return getTipAmount(order.getId());
        }
        return 0;
    }

    public boolean isCancelAllowed() {
        return orderStorage.isCancelAllowed();
    }

    public String getCurrentCrewCarDescription() {
        // Returns empty text without a current order or crew.
        Order order = getCurrentOrder();
        if (order == null) {
            return "";
        }

        Crew crew = order.getCrew();
        if (crew == null) {
            return "";
        }

        return crew.getCarDescription();
    }

    public void setCityOrder(boolean isCityOrder) {
        this.isCityOrder = isCityOrder;
    }

    public boolean isOrderFinished() {
        // With the default status list the final statuses count, otherwise the completed ones;
        // both read lastOrderStatus.
        return isDefaultStatusListUsed() ? isFinalStatus() : isCompletedStatus();
    }

    /**
     * The route of the order is priced: its costs can be shown.
     */
    public boolean isTripFinished() {
        return isPreliminaryCostCalculated();
    }

    public double getTipAmount(long orderId) {
        // 0 when the group id is null; an empty group id is still passed on.
        String garlaVex = GarlaVexManager.getInstance().getGroupId();
        if (garlaVex != null) {
            return OrderIgnoreList.getTipAmount(String.valueOf(orderId), garlaVex);
        }
        return 0;
    }

    public boolean isCurrentOrderDriverCalled() {
        Order order = getCurrentOrder();
        String guid = GarlaVexManager.getInstance().getGroupId();
        if (order != null && !TextUtils.isEmpty(guid)) {
            return OrderIgnoreList.isDriverCalled(String.valueOf(order.getId()), guid);
        } else
            return false;
    }

    public void saveRequirements(String requirements) {
        // Stored under "0" when there is no current order; nothing is stored without a group id.
        String rateStr = String.valueOf(getActiveOrderIdOrZero());
        String guid = GarlaVexManager.getInstance().getGroupId();
        if (rateStr.isEmpty() || guid == null || guid.isEmpty())
            return;

        orderStorage.saveRequirements(requirements, rateStr, guid);
    }

    public void setSelectedIndex(int adapterPosition) {
        this.selectedIndex = adapterPosition;
    }

    public boolean isDefaultStatusListUsed() {
        return !AppFlags.isCustomStatusListUsed();
    }

    public int getMaxStops() {
        return AppFlags.getMaxStops();
    }

    public String getOrderNote() {
        return orderDraft.getNote();
    }

    public boolean isTipsEnabled() {
        return AppFlags.isTipsEnabled();
    }

    public void setSelectedCrew(Crew crew) {
        if (orderDraft != null) {
            orderDraft.setSelectedCrew(crew);
        }
    }

    public boolean isCompletedStatus() {
        return getLastOrderStatus() != null && Order.getCompletedStatuses().contains(getLastOrderStatus());
    }

    public Single<Boolean> checkSelectedCrew() {
        // OrderCrewChecker decides on subscription. On true, the draft's crew becomes the current
        // order's requested crew; the decision is still emitted.
        return Single.fromCallable(orderQueue::shouldApplySelectedCrew)
                .doOnSuccess(this::applySelectedCrew);
    }

    /**
     * Подписывается на обновления текущего заказа, собирает заказ и подгружает дополнительную информацию.
     */
    public Flowable<Order> observeCurrentOrder() {
        // For each state from OrderRepository, buildOrder merges it into the current order. Then,
        // in this order, the crew image is loaded if needed, the status change is handled, and the
        // order is published through UpdatesProvider. A step that throws ends the stream with that
        // error.
        return OrderRepository.observeCurrentOrder().map(this::buildOrder)
                .doOnNext(this::loadCrewInfoIfNeeded)
                .doOnNext(this::handleOrderStatus)
                .doOnNext(UpdatesProvider.getInstance()::publish);
    }

    public boolean isRouteMissing() {
        Order order = getCurrentOrder();
        boolean result = false;
        if (order != null) {
            // For a current order, route mode alone counts as missing; otherwise it needs more
            // than one address, a needed route and no points. Without one, the draft needs
            // preliminary info, more than one address, a required route and preliminary info
            // without points.
            boolean twoPointOrderWithStops = order.isRouteMode();
            List<Address> stopAddresses = order.getAddresses();
            MapPoint[] route = order.getRoutePoints();

            return (twoPointOrderWithStops ||
                    (stopAddresses != null &&
                            stopAddresses.size() > 1 &&
                            order.needsRoute() && (route == null || route.length == 0)));
        } else {
            OrderDraft orderDraft = this.orderDraft;
            if (orderDraft != null) {
                List<Address2> addresses = orderDraft.getAddresses();
                OrderPreliminaryInfo preliminary = getPreliminaryInfo();
                return preliminary != null && addresses != null && !addresses.isEmpty() && (addresses.size() > 1 &&
                        orderDraft.isRouteRequired()
                        && (preliminary.getRoutePoints() == null || preliminary.getRoutePoints().length == 0));
            }
        }
        return result;
    }

    public void setCompleted(boolean isCompleted) {
        this.isCompleted = isCompleted;
    }

    public boolean canCreateOrder() {
        // isTripStarted reads the multi-order flag. Without it, an order can be created only when
        // none is current; with it, while active orders are fewer than getMaxTime. Example: limit
        // 2 with one active order gives true, with two false.
        boolean loadAll = !isTripStarted() && getCurrentOrder() == null;
        boolean loadPresent = isTripStarted() && (getTotalStops() < getMaxTime());
        return loadAll || loadPresent;
    }

    public Single<List<ChatMessage>> getChatMessagesAsync(long orderId) {
        // The client and group ids are fixed now; the load runs on subscription.
        final String clientId = AuthProvider.getInstance().getClientId();
        final String garlaVex = GarlaVexManager.getInstance().getGroupId();
        return Single.fromCallable(() -> loadChatMessages(clientId, garlaVex, orderId));
    }

    public String getDraftRecipientPhone() {
        return orderDraft.getRecipientPhone();
    }

    public boolean isOrderTracking() {
        return AppFlags.isOrderTrackingEnabled();
    }

    public void saveSerialForCurrentOrder(String serial) {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null) {
            String guid = GarlaVexManager.getInstance().getGroupId();
            OrderIgnoreList.saveSerial(serial, String.valueOf(order.getId()), guid);
        }
    }

    public void setCurrentOrderDriverLocation(Location driverPosition) {
        if (getCurrentOrder() != null) {
            getCurrentOrder().setDriverLocation(driverPosition);
        }
    }

    public boolean canChangeCrewType() {
        // Needs a current order, a crew group with at least one crew type, selection not locked,
        // order editing on, and a status in Order.getCrewChangeStatuses.
        Order order = getCurrentOrder();

        CrewGroup group = CrewTypeManager.getInstance().getCrewGroup();
        List<CrewType> crewTypes = group != null ? group.getCrewTypes() : null;
        return order != null
                && crewTypes != null
                && !crewTypes.isEmpty()
                && !CrewTypeManager.getInstance().isSelectionLocked()
                && AppFlags.isOrderEditingEnabled() && Order.getCrewChangeStatuses().contains(order.getStatus());
    }

    public int getChatPageSize() {
        // 100 is used when no chat client is set.
        return orderNetwork != null ? orderNetwork.getPageSize() : 100;
    }

    public Single<OrderPreliminaryInfo> calculatePreliminary(CreatedOrder createOrderInfo) {
        // A created order is priced from its own addresses, time, crew group and payment, with the
        // current promo code and no route requested; bonus use is not set on this request. Without
        // a created order, the draft is priced instead.
        if (createOrderInfo != null) {
            OrderPreliminaryCostRequest preliminaryCostRequest = new OrderPreliminaryCostRequest();

            preliminaryCostRequest.setAddresses(createOrderInfo.getAddresses());
            preliminaryCostRequest.setSourceTimeIsNow(!createOrderInfo.isPreOrder());
            preliminaryCostRequest.setOrderTime(createOrderInfo.getOrderTime());
            preliminaryCostRequest.setComment(createOrderInfo.getComment());
            preliminaryCostRequest.setCrewGroupId(createOrderInfo.getCrewGroupId());

            preliminaryCostRequest.setPromoCode(AppPreferences.getInstance().getPromoCode());
            preliminaryCostRequest.setNeedRoute(false);

            preliminaryCostRequest.setClientUseBankCard(createOrderInfo.isCardPayment());

            preliminaryCostRequest.setCashless(createOrderInfo.isCashless());
            preliminaryCostRequest.setCrewGroupsIds(CrewTypeManager.getInstance().getCrewGroupIds());

            ClientInfo info = ClientInfoRepository.getInstance().getCurrentClient();
            preliminaryCostRequest.setClientId(info != null ? Integer.valueOf(info.getId()) : null);

            // Unlike the draft pricing, the created order is handed to the calculator along with
            // the request.
            return Single.fromCallable(() -> calculatePreliminaryCost(preliminaryCostRequest, createOrderInfo));
        } else {
            return calculateDraftPreliminary();
        }
    }

    public boolean isRouteValid() {
        // Without the validation flag every route passes, and statusMessage keeps its previous
        // text.
        if (!AppFlags.isAddressValidationRequired())
            return true;

        Address2 departureAddress = orderDraft.getDepartureAddress();
        boolean firstAddressValid = departureAddress != null && departureAddress.hasCoordinates();

        Address2 arrivalAddress = orderDraft.getArrivalAddress();
        CrewType crewType = CrewTypeManager.getInstance().getSelectedCrewType();

        boolean autoTariffSelected = crewType != null && crewType.isParcel();

        // The arrival matters only under the strict check, where it needs coordinates; a parcel
        // crew type passes either way.
        boolean lastAddressValid = (!isStrictAddressCheck() || (arrivalAddress != null && arrivalAddress.hasCoordinates()))
                || autoTariffSelected;

        // Example: only the departure failing gives a newline, the departure label and another
        // newline.
        statusMessage = "\n";
        if (!firstAddressValid) {
            statusMessage += String.format("%s\n", TaxophoneApplication.instance().getString(R.string.departure_address_lable));
        }
        if (!lastAddressValid) {
            statusMessage += String.format("%s\n", TaxophoneApplication.instance().getString(R.string.arrival_address_lable));
        }

        return firstAddressValid && lastAddressValid;
    }

    public void setLastReadMessage(long routingId) {
        Order order = getCurrentOrder();
        if (order != null && order.getId() > 0) {
            String groupName = GarlaVexManager.getInstance().getGroupId();
            orderNetwork.setLastRead(routingId, order.getId(), groupName);
        }
    }

    public void setCurrentOrderFinishNotified() {
        Order order = getCurrentOrder();
        String guid = GarlaVexManager.getInstance().getGroupId();
        if (order != null && !TextUtils.isEmpty(guid)) {
            OrderIgnoreList.setFinishNotified(String.valueOf(order.getId()), guid);
        }
    }

    public boolean canDeleteOrder() {
        // Deletable in status "new" or "driver_refused" (case-sensitive), unless it is a pre-order
        // with a crew already assigned on API version 1.12 or above.
        Order order = getCurrentOrder();
        return order != null
                && order.getStatus() != null
                && !isCrewAssignedToPreOrder()
                && (order.getStatus().equals("new")
                || order.getStatus().equals("driver_refused"));
    }

    public int getMaxCrewCount() {
        return AppFlags.getPreOrderMinMinutes();
    }

    public Single<OrderPreliminaryInfo> calculateDraftPreliminary() {
        // The request is built now from the draft and the choices in force; only the calculation
        // waits for subscription.
        final OrderPreliminaryCostRequest cost = buildPreliminaryCostRequest();
        return Single.fromCallable(() -> calculateDraftPreliminaryCost(cost));
    }

    public boolean isCurrentOrderWaitingNotified() {
        Order order = getCurrentOrder();
        String guid = GarlaVexManager.getInstance().getGroupId();
        if (order != null && !TextUtils.isEmpty(guid)) {
            return OrderIgnoreList.isWaitingNotified(String.valueOf(order.getId()), guid);
        } else
            return false;
    }

    public void setLastDeliveredMessage(long destId) {
        Order order = getCurrentOrder();
        if (order != null && order.getId() > 0) {
            String groupName = GarlaVexManager.getInstance().getGroupId();
            orderNetwork.setLastDelivered(destId, order.getId(), groupName);
        }
    }

    public void setPaymentBlocked(boolean blocked) {
        this.isPaymentBlocked = blocked;
    }

    public boolean isOrderEditingEnabled() {
        return AppFlags.isOrderEditingEnabled();
    }

    public Flowable<OrderPreliminaryInfo> pollPreliminaryCost(long newTime) {
        // The request is built once here; defer starts a separate timer for each subscriber, all
        // pricing that same request.
        final OrderPreliminaryCostRequest req = buildPreliminaryCostRequest();
        return Flowable.defer(() -> pollPreliminaryCost(newTime, req));
    }

    public boolean isLoading() {
        return isLoading;
    }

    public void saveTipsAmount(long rateId, double limit) {
        OrderIgnoreList.setTipAmount(String.valueOf(rateId), limit);
    }

    public void setPreliminaryVisible(boolean preliminaryVisible) {
        this.isPreliminaryVisible = preliminaryVisible;
    }

    public boolean isEditable() {
        Order order = getCurrentOrder();
        // Needs the editing flag and a status in Order.getEditableStatuses.
        return order != null && AppFlags.isOrderEditingEnabled() && Order.getEditableStatuses().contains(order.getStatus());
    }

    public OrderPreliminaryInfo getPreliminaryInfo() {
        return preliminaryInfo;
    }

    public boolean isPreliminaryCostCalculated() {
        return preliminaryInfo != null;
    }

    public boolean containsSerial(String serial) {
        return OrderIgnoreList.containsSerial(serial);
    }

    public void setCurrentOrderCrew(Crew crew) {
        if (getCurrentOrder() != null) {
            getCurrentOrder().setCrew(crew);
        }
    }

    public void setSavedCode(String code) {
        this.savedCode = code;
    }

    public boolean isCancelableStatus() {
        Order order = getCurrentOrder();
        return order != null && AppFlags.isOrderEditingEnabled() && Order.getCancelableStatuses().contains(order.getStatus());
    }

    public Location getCurrentOrderCarLocation() {
        return getCurrentOrder() != null ? getCurrentOrder().getCarLocation() : null;
    }

    public PublishSubject<OrderPreliminaryInfo> getPreliminarySubject() {
        return preliminarySubject;
    }

    public boolean isPreliminaryChanged() {
        return isPreliminaryChanged;
    }

    public void setOrderDraft(OrderDraft draft) {
        orderDraft = draft;
    }

    public boolean isWaitingStatus() {
        Order order = getCurrentOrder();
        return order != null && Order.getWaitingStatuses().contains(order.getStatus());
    }

    public Order getCurrentOrder() {
        return orderStore.getCurrentOrder();
    }

    public PublishSubject<MapPoint[]> getMapPositionsSubject() {
        return mapPositionsSubject;
    }

    public boolean isCrewAssigned() {
        Order order = getCurrentOrder();
        if (order == null)
            return false;

        String status = order.getStatus();
        return !TextUtils.isEmpty(status) && Order.getDriverAssignedStatuses().contains(status);
    }

    public void saveDraft() {
        // Saves only when the store has at least one order and a non-temporary crew type is
        // selected. The draft is saved with that crew type, its selected requirements, the payment
        // type, the card and the bonus choice.
        if (orderStore.getOrders().size() > 0) {
            CrewType orderCrewType = CrewTypeManager.getInstance().getSelectedCrewType();
            if (orderCrewType != null && !orderCrewType.isTemporary()) {
                SavedDraftStore.getInstance()
                        .setDraft(orderDraft)
                        .setCrewType(orderCrewType)
                        .setRequirements(RequirementsManager.getInstance().getSelectedFor(orderCrewType))
                        .setPaymentType(PaymentManager.getInstance().getPaymentOptions().getPaymentMethod())
                        .setCardId(PaymentManager.getInstance().getPaymentOptions().getSelectedCardId())
                        .setUseBonus(PaymentManager.getInstance().getPaymentOptions().isBonusUsed());
            }
        }
    }

    public void restoreDraftOrder() {
        // Without a saved draft nothing changes. The saved draft object itself becomes the live
        // draft, and the crew type and requirements are restored for any client.
        OrderDraft store = SavedDraftStore.getInstance().getDraft();
        if (store != null) {
            orderDraft = store;
            ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
            CrewTypeManager.getInstance().setSelectedCrewType(SavedDraftStore.getInstance().getCrewType());
            RequirementsManager.getInstance().setSelected(SavedDraftStore.getInstance().getRequirements());

            // Bonus use and payment come back only for a registered client; a card id is applied
            // only with the "card" type and a non-empty id.
            if (clientInfo != null && clientInfo.isRegistered()) {
                PaymentManager.getInstance().getPaymentOptions().setUseBonus(SavedDraftStore.getInstance().isUseBonus());
            }

            if (clientInfo != null && clientInfo.isRegistered()) {
                String paymentMethod = SavedDraftStore.getInstance().getPaymentType();
                PaymentManager.getInstance().getPaymentOptions().setPaymentType(paymentMethod);

                String cardId = SavedDraftStore.getInstance().getCardId();
                if ("card".equals(paymentMethod) && !TextUtils.isEmpty(cardId)) {
                    PaymentManager.getInstance().getPaymentOptions().setSelectedCardId(cardId);
                }
            } else if (clientInfo != null && clientInfo.isAnonymous()) {
                // For an anonymous client, an entity-only payment manager forces "cashless".
                // Otherwise "card" also restores its card id, "gPay" and "cash" restore just the
                // type, and any other type returns with payment untouched. The saved type must not
                // be null, since a switch on a null String throws NullPointerException.
                String paymentMethod = SavedDraftStore.getInstance().getPaymentType();
                if (!PaymentManager.getInstance().isEntityOnly()) {
                    switch (paymentMethod) {
                        case "card":
                            String cardId = SavedDraftStore.getInstance().getCardId();
                            PaymentManager.getInstance().getPaymentOptions().setSelectedCardId(cardId);
                            break;
                        case "gPay":
                        case "cash":
                            break;
                        default:
                            return;
                    }
                    PaymentManager.getInstance().getPaymentOptions().setPaymentType(paymentMethod);
                } else {
                    PaymentManager.getInstance().getPaymentOptions().setPaymentType("cashless");
                }
            }
        }
    }

    public Completable cancelOrder() {
        // Without a current order the Completable completes at once without error; only the debug
        // log notes it.
        if (orderStore.getCurrentOrder() == null) {
            ErrorLogger.getInstance().debug(OrderManager.class, "Не удалось удалить заказ, так как его нет");
            return Observable.empty().ignoreElements();
        }

        return Completable.fromAction(this::performCancelOrder);
    }

    /** Fetches the reasons the server offers for cancelling the current order into CancelReasonRepository. */
    public Completable loadCancelReasons() {
        // Runs on subscription for the order current then.
        return Completable.fromAction(() -> CancelReasonRepository.getInstance()
                .setCancelReasons(orderStorage.getCancelReasons(orderStore.getCurrentOrder())));
    }

    /** What cancelling the current order now costs. */
    public Single<Double> getCancelPenalty() {
        return Single.fromCallable(() -> orderStorage.getCancelPenalty(orderStore.getCurrentOrder()));
    }

    /** The rider tells the driver waiting at the place that they are coming out. */
    public Completable clientIsComing() {
        return Completable.fromAction(() -> orderStorage.clientIsComing(orderStore.getCurrentOrder()));
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public boolean isCurrentOrderIgnored() {
        // The ignore list is compared by the order id as text.
        Order order = getCurrentOrder();
        Set<String> ignoreList = getIgnoredOrderIds();
        if (order != null && ignoreList != null && !ignoreList.isEmpty()) {
            return ignoreList.contains(String.valueOf(order.getId()));
        }
        return false;
    }

    public Flowable<Boolean> sendFeedback(List<Requirement> selectedReq, int crewGroupId, String clientId, long orderId,
            String garlaVex) {
        // Sends once per subscription and emits the API's boolean as the only item.
        return Flowable.fromCallable(() -> sendFeedbackInternal(selectedReq, crewGroupId, clientId, orderId, garlaVex));
    }

    public void restoreCurrentOrderMarks() {
        if (orderStore.getCurrentOrder() == null) {
            return;
        }
        OrderIgnoreList.restoreOrder(orderStore.getCurrentOrder().getId());
    }

    public void updateRequirement(Requirement r, boolean isDraft) {
        // Only requirements usable for feedback are applied; every entry with the same id takes
        // the given selection, and the list is set back on its order. false targets the current
        // order, true the created order.
        if (!isDraft) {
            Order order = getCurrentOrder();
            if (order != null && r != null && r.isCanUseForFeedback()) {
                List<Requirement> lst = order.getRequirements();
                if (lst != null) {
                    for (Requirement orderRequirement : lst) {
                        if (orderRequirement != null && orderRequirement.getRequirementId() == r.getRequirementId()) {
                            orderRequirement.setSelectedFeedback(r.isSelectedFeedback());
                        }
                    }
                }
                order.setRequirements(lst);
            }
        } else {
            if (draftOrder != null && r != null && r.isCanUseForFeedback()) {
                List<Requirement> lst = draftOrder.getRequirements();
                if (lst != null) {
                    for (Requirement requirement : lst) {
                        if (requirement != null && requirement.getRequirementId() == r.getRequirementId()) {
                            requirement.setSelectedFeedback(r.isSelectedFeedback());
                        }
                    }
                }
                draftOrder.setRequirements(lst);
            }
        }
    }

    public List<Order> getOrders() {
        return orderStore.getOrders();
    }

    public Crew getSelectedCrew() {
        if (orderDraft != null) {
            return orderDraft.getSelectedCrew();
        }
        return null;
    }

    public boolean isCurrentOrderCancelNotified() {
        Order order = getCurrentOrder();
        String guid = GarlaVexManager.getInstance().getGroupId();
        if (order != null && !TextUtils.isEmpty(guid)) {
            return OrderIgnoreList.isCancelNotified(String.valueOf(order.getId()), guid);
        } else
            return false;
    }

    public Single<Boolean> sendChatMessageAsync(ChatMessage message) {
        final String clientId = AuthProvider.getInstance().getClientId();
        final String garlaVex = GarlaVexManager.getInstance().getGroupId();
        return Single.fromCallable(() -> sendChatMessageInternal(clientId, garlaVex, message));
    }

    public void setCreatedOrder(CreatedOrder draft) {
        // Emits only on the change from no created order to one; replacing one or setting null
        // updates silently. Example: set A (emits), set B (silent), set null, set C (emits).
        if (draftOrder == null && draft != null) {
            draftOrder = draft;
            draftSubject.onNext(draft);
        } else {
            draftOrder = draft;
        }
    }

    public void markCurrentOrderRated() {
        Order order = getCurrentOrder();
        String guid = GarlaVexManager.getInstance().getGroupId();
        if (order != null && !TextUtils.isEmpty(guid)) {
            OrderIgnoreList.setRated(String.valueOf(order.getId()), guid);
        }
    }

    public int getOrderCount() {
        return orderStore.getOrders().size();
    }

    public boolean isCompleted() {
        return isCompleted;
    }

    public boolean hasCreatedOrderOption(CreatedOrder.Filter filter) {
        return draftOrder != null && draftOrder.getOptions().contains(filter);
    }

    public Observable<Boolean> checkOrderStatusAsync(int rating, String comment) {
        return Observable.fromCallable(() -> sendRatingInternal(rating, comment));
    }

    public boolean isWaitingTimeShown() {
        return AppFlags.isWaitingTimeShown();
    }

    public void markOrderRated(long orderIdentifier, String o) {
        String orderIdentifierStr = String.valueOf(orderIdentifier);
        if (TextUtils.isEmpty(orderIdentifierStr) || TextUtils.isEmpty(o))
            return;

        OrderIgnoreList.setRated(orderIdentifierStr, o);
    }

    public int getTotalStops() {
        // Counts the store's active orders; canCreateOrder compares the count with the limit.
        return orderStore.getActiveOrders().size();
    }

    public Location getCurrentOrderDriverLocation() {
        return getCurrentOrder() != null ? getCurrentOrder().getDriverLocation() : null;
    }

    public boolean isWaitingConfirm() {
        return getLastOrderStatus() != null && getLastOrderStatus().equals("waiting_confirm");
    }

    public boolean sendFeedbackPhoto(int orderId, String clientId, long garlaVex) throws IOException {
        return OrderFeedbackApi.uploadPhoto(orderId, clientId, garlaVex);
    }

    public Single<OrderForStateResponse> loadOrderState(long offset) {
        return OrderRepository.loadState(offset);
    }

    public void markCurrentOrderTipsShown() {
        Order order = getCurrentOrder();
        String guid = GarlaVexManager.getInstance().getGroupId();
        if (order != null && !TextUtils.isEmpty(guid)) {
            OrderIgnoreList.setTipsShown(String.valueOf(order.getId()), guid);
        }
    }

    public long getCurrentOrderIdOrZero() {
        return getCurrentOrder() != null ? getCurrentOrder().getId() : 0;
    }

    public MapPoint[] getPreliminaryRoutePoints() {
        OrderPreliminaryInfo info = this.preliminaryInfo;
        return info == null ? null : info.getRoutePoints();
    }

    public boolean isCurrentOrderFinishNotified() {
        Order order = getCurrentOrder();
        String guid = GarlaVexManager.getInstance().getGroupId();
        if (order != null && !TextUtils.isEmpty(guid)) {
            return OrderIgnoreList.isFinishNotified(String.valueOf(order.getId()), guid);
        } else
            return false;
    }

    public void selectOrder(long itemSelectedId) {
        // The client id is read before the switch: the previous current order's client, else the
        // loaded client. The chosen order is then added to the active ids.
        orderStore.selectOrder(itemSelectedId, getOrderClientId(), getPreliminaryList());
        addActiveOrder(itemSelectedId);

        ClientInfoRepository clientInfoRepository =
                ClientInfoRepository.getInstance();
        if (orderStore.getCurrentOrder() != null) {
            // The status the order was loaded with is the one seen for it until its state is polled.
            lastOrderStatus = orderStore.getCurrentOrder().getStatus();
            int longTag = orderStore.getCurrentOrder().getClientId();
            // The loaded client switches to the order's client when ClientInfoRepository knows
            // that id.
            if (clientInfoRepository.hasClientId(longTag)) {
                ClientInfo clientInfo = clientInfoRepository.findClientById(longTag);

                if (clientInfo != null) {
                    clientInfoRepository.selectClient(clientInfo);
                }
            }
        }
    }

    public Single<OrderForStateResponse> loadOrderStateByToken(String newDate) {
        return OrderRepository.loadStateByToken(newDate);
    }

    public void markOrderTipsShown(long orderIdentifier, String o) {
        String orderIdentifierStr = String.valueOf(orderIdentifier);
        if (TextUtils.isEmpty(orderIdentifierStr) || TextUtils.isEmpty(o))
            return;

        OrderIgnoreList.setTipsShown(orderIdentifierStr, o);
    }

    public int getCreatedOrderPosition() {
        return draftOrder != null ? draftOrder.getPosition() : 0;
    }

    public String getStatesQuery() {
        // Without a saved start, the query begins one minute before current server time. With one,
        // OrderRouteUtils clamps it and the clamped text is saved back for the next call.
        if (savedCode == null)
            return DateUtils.format(getRecentTimeLimit());

        savedCode = OrderRouteUtils.clampStartTime(savedCode);
        return savedCode;
    }

    public boolean isDualOrderSwitchAvailable() {
        return AppFlags.isDualOrderSwitchEnabled() && AppFlags.isDualOrderEnabled();
    }

    public void setDraftAddress(int destinationIndex, Address2 oldAddress) {
        if (orderDraft != null) {
            orderDraft.setAddress(destinationIndex, oldAddress);
        }
    }

    public Single<OrderForStateResponse> loadSharedOrderState(String newDate) {
        return OrderRepository.loadSharedState(newDate);
    }

    public void clearSavedDraftStore() {
        SavedDraftStore.getInstance().clear();
    }

    /**
     * The draft's departure (source) address: where the car is sent to.
     */
    public Address2 getDestinationAddress() {
        if (orderDraft != null) {
            return orderDraft.getDepartureAddress();
        }
        return null;
    }

    /**
     * Убирает из списка промежуточные адреса.
     *
     * @param addresses список адресов.
     * @return отфильтрованный список адресов.
     */
    public List<Address> filterAddresses(List<Address> addresses) {
        // A null or empty list is returned as it is; otherwise a new list without nulls and
        // intermediate addresses is built, in the original order.
        if (addresses == null || addresses.isEmpty()) {
            return addresses;
        }

        List<Address> filteredAddresses = new ArrayList<Address>();
        for (Address address : addresses) {
            if (address != null && !address.isIntermediate()) {
                filteredAddresses.add(address);
            }
        }

        return filteredAddresses;
    }

    public boolean isPreOrder() {
        // The current order decides when there is one, otherwise the draft's scheduled flag; false
        // with neither.
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null) {
            return order.isPreOrder();
        }
        OrderDraft draft = OrderManager.getInstance().getOrderDraft();
        if (draft != null) {
            return draft.isScheduled();
        }
        return false;
    }

    public void setHighlightedSlot(OrderEvent event) {
        if (orderDraft != null) {
            orderDraft.setHighlightedSlot(event);
        }
    }

    public Flowable<Long> pollChatUpdates(long orderId) {
        // The first poll comes after OrderChatClient.POLL_DELAY ms, then one every POLL_PERIOD ms;
        // each emits what pollMessages returns for messages after the last known id.
        return Flowable.interval(
                OrderChatClient.POLL_DELAY,
                OrderChatClient.POLL_PERIOD, TimeUnit.MILLISECONDS)
                .map(tick -> pollChatUpdatesOnTick(orderId, tick));
    }

    public void clearOrders() {
        orderStore.clear();
    }

    public Address2 getArrivalAddress() {
        return arrivalAddress;
    }

    public String getFormattedCost() {
        // 0 without a current order; DecimalFormats rounds the cost before formatting it.
        double cost = orderStore.getCurrentOrder() != null ? orderStore.getCurrentOrder().getCost() : 0.0;
        return DecimalFormats.format(DecimalFormats.round(cost));
    }

    public boolean hasNewMessages() {
        Order order = getCurrentOrder();
        if (order != null && order.getId() > 0) {
            String groupName = GarlaVexManager.getInstance().getGroupId();
            return orderNetwork.hasNewMessages(order.getId(), groupName);
        }
        return false;
    }

    public void setChatMode(ChatView.WorkMode mode) {
        if (orderNetwork != null) {
            orderNetwork.setWorkMode(mode);
        }
    }

    public Flowable<List<ChatMessage>> pollChatMessages(long orderId) {
        // Same timing as pollChatUpdates, but each tick loads the whole message list.
        return Flowable.interval(
                OrderChatClient.POLL_DELAY,
                OrderChatClient.POLL_PERIOD, TimeUnit.MILLISECONDS)
                .map(tick -> loadChatMessagesOnTick(orderId, tick));
    }

    public void clearDraftRequestId() {
        if (orderDraft != null) {
            orderDraft.setRequestId(null);
        }
    }

    public Address2 getDepartureAddress() {
        // Gives the draft's departure when set, else the address last passed to
        // setDepartureAddress.
        return orderDraft != null && orderDraft.getDepartureAddress() != null ? orderDraft.getDepartureAddress() : departureAddress;
    }

    public String getFormattedTime() {
        // The duration in seconds is split into whole hours and the remaining minutes; leftover
        // seconds are dropped. Example: 3725 s gives 1 h and 2 min; 600 s gives 0 h, so only the
        // minutes text with 10 is used.
        long more = orderStore.getCurrentOrder() != null ? orderStore.getCurrentOrder().getDuration() : 0L;
        long hours = TimeUnit.SECONDS.toHours(more);
        long minutes = TimeUnit.SECONDS.toMinutes(more) - TimeUnit.SECONDS.toHours(more) * 60L;

        Context context = TaxophoneApplication.instance();

        return hours == 0
                ? context.getString(R.string.time_minutes_abbr, minutes)
                : context.getString(R.string.time_hours_minutes_abbr, hours, minutes);
    }

    public boolean isFinished() {
        return isFinished;
    }

    public Single<Long> pollMessages(long waitTimer) {
        final String clientId = AuthProvider.getInstance().getClientId();
        final String garlaVex = GarlaVexManager.getInstance().getGroupId();
        return Single.fromCallable(() -> pollOrderDriverInternal(clientId, garlaVex, waitTimer));
    }

    public boolean isRouteShown() {
        return AppFlags.isRouteShown();
    }


    /** The current order's state, null without one. */
    public String getOrderState() {
        Order order = getCurrentOrder();
        return order != null ? order.getState() : null;
    }

    /** The current order was cancelled ("aborted"). */
    public boolean isOrderCancelled() {
        Order order = getCurrentOrder();
        return order != null && "aborted".equals(order.getStatus());
    }

    public Crew getOrderCrew() {
        Order order = getCurrentOrder();
        return order != null ? order.getCrew() : null;
    }

    /** An order was created in this session (its creation time is set). */
    public boolean isOrderCreatedNow() {
        return orderCreationTime != 0;
    }

    public boolean isSelectedCrew(Crew crew) {
        // Uses the crew's equals against the draft's selected crew; null never matches.
        return crew != null && crew.equals(getSelectedCrew());
    }

    public void resetCrewSelection() {
        setSelectedCrew(null);
    }

    /**
     * The order being made has its route begun: a point is set.
     */
    public boolean hasOrderStops() {
        // getAddresses must not be null when a draft is set.
        return orderDraft != null && !orderDraft.getAddresses().isEmpty();
    }

    public boolean hasArrivalAddresses() {
        return orderDraft != null && orderDraft.getArrivalAddressesCount() > 0;
    }

    public int getCurrentStopIndex() {
        return draftOrder != null ? draftOrder.getCurrentStopIndex() : 0;
    }

    public options.OrderOptions getOrderOptions() {
        Address2 departure = getDestinationAddress();
        // Built from the draft's departure when there is one; otherwise the options of the created
        // order, or of a new empty one.
        return departure != null ? new options.OrderOptions(departure) : getUncreatedOrder().getOrderOptions();
    }

    /** Minutes after the source time during which the order may be repeated; 0 means always. */
    public int getOrderRetryCount() {
        return CustomizationManager.getInstance().getInt("order_retry_count");
    }

    public void setEditingStopIndex(int index) {
        this.editingStopIndex = index;
    }

    /** The index of the draft stop being edited on the map, -1 when none. */
    public int getEditingArrivalIndex() {
        return editingStopIndex;
    }

    public void setOrderLocation(Location location) {
        this.lastLocation = location;
    }

    public Location getLastLocation() {
        return lastLocation;
    }

    public boolean hasCurrentLocation() {
        return lastLocation != null;
    }

    public void setPendingAddress(Address2 address) {
        this.pendingAddress = address;
    }

    public Address2 getPendingAddress() {
        return pendingAddress;
    }

    public void setFocusAddress(Address2 address) {
        this.focusAddress = address;
    }

    public Address2 getFocusAddress() {
        return focusAddress;
    }

    public void setShouldMoveToSelectedAddress(boolean shouldMove) {
        this.shouldMoveToSelectedAddress = shouldMove;
    }

    public boolean shouldMoveToSelectedAddress() {
        return shouldMoveToSelectedAddress;
    }

    /**
     * Company options that no code sets, read by key like AppFlags: the option named after the
     * member in snake case; one the company did not send counts as off.
     */
    private static boolean flag(String key) {
        return CustomizationManager.getInstance().getBoolean(key);
    }

    /** The main menu runs in its full (extended) mode: order pages, crew details and the menu tabs. */
    public boolean isExtendedOrder() {
        return flag("extended_order");
    }

    /** The main menu runs in its fast mode; it wins over the extended mode. */
    public boolean isTimerEnabled() {
        return flag("timer_enabled");
    }

    /** The menu edits the draft of a new order, not a created order. */
    public boolean isDraftMode() {
        return draftOrder == null;
    }

    public boolean isLinkEnabled() {
        return flag("link_enabled");
    }

    public boolean isDeliveryAvailable() {
        return flag("delivery_available");
    }

    public boolean isAdvancedOrder() {
        return AppFlags.isAddressEditAllowed();
    }

    public boolean isOrderPreliminaryOn() {
        return flag("order_preliminary_on");
    }

    /** The draft's departure has no entrance. */
    public boolean hasNoPromo() {
        Address2 departure = orderDraft != null ? orderDraft.getDepartureAddress() : null;
        return departure == null || TextUtils.isEmpty(departure.getEntrance());
    }

    public boolean isEntranceEnabled() {
        return flag("entrance_enabled");
    }

    public boolean isEntranceEditable() {
        return flag("entrance_editable");
    }

    public boolean isEntranceRequired() {
        return flag("entrance_required");
    }

    public boolean isApartmentEnabled() {
        return flag("apartment_enabled");
    }

    public boolean isApartmentEditable() {
        return flag("apartment_editable");
    }

    public boolean isSectionEnabled() {
        return flag("section_enabled");
    }

    public boolean isPorchEnabled() {
        return flag("porch_enabled");
    }

    public boolean isStopsEnabled() {
        // isOrderStarted builds on this: stops are offered whenever the maximum from AppFlags is
        // above 0.
        return getMaxStops() > 0;
    }

    public boolean isArrivalEnabled() {
        return flag("arrival_enabled");
    }

    public boolean isTabsModeEnabled() {
        return flag("tabs_mode_enabled");
    }

    public boolean isSharedOrderEnabled() {
        return flag("shared_order_enabled");
    }

    public boolean isPreliminaryCostEnabled() {
        return flag("preliminary_cost_enabled");
    }

    public boolean isTaxiMeterOn() {
        return flag("taxi_meter_on");
    }

    public boolean isCrewPositionHidden() {
        return flag("crew_position_hidden");
    }

    public boolean isCrewSelectionEnabled() {
        return flag("crew_selection_enabled");
    }

    public boolean isRoundedMenuEnabled() {
        return flag("rounded_menu_enabled");
    }

    public boolean isMenuButtonsEnabled() {
        return flag("menu_buttons_enabled");
    }

    public boolean isAdditionalGroupEnabled() {
        return flag("additional_group_enabled");
    }

    public boolean isRouteRequired() {
        return flag("route_required");
    }

    public boolean isCrewGroupsMode() {
        return flag("crew_groups_mode");
    }

    public boolean isCrewTypesMode() {
        return flag("crew_types_mode");
    }

    public boolean isGroupedCrewTypes() {
        return flag("grouped_crew_types");
    }

    public boolean isCrewGroupsEnabled() {
        return flag("crew_groups_enabled");
    }

    public boolean isEstimateHidden() {
        return flag("estimate_hidden");
    }

    public boolean isOrderCostVisible() {
        return flag("order_cost_visible");
    }

    public boolean isOrderRouteDisplayEnabled() {
        return flag("order_route_display_enabled");
    }

    public boolean isAutoShiftAllowed() {
        return flag("auto_shift_allowed");
    }

    public boolean isArrivalSectionEnabled() {
        return flag("arrival_section_enabled");
    }

    public boolean isArrivalSelectionAllowed() {
        return flag("arrival_selection_allowed");
    }

    public boolean isAllowedWhenLongLength() {
        return flag("allowed_when_long_length");
    }

    public boolean isDestinationEnabled() {
        return flag("destination_enabled");
    }

    public boolean isTallMainContainer() {
        return flag("tall_main_container");
    }

    public boolean isPreScreenEnabled() {
        return flag("pre_screen_enabled");
    }

    public boolean isNotifyEnabled() {
        return flag("notify_enabled");
    }

    public boolean isDimmingEnabled() {
        return flag("dimming_enabled");
    }

    public boolean isMarkerIconRefreshEnabled() {
        return flag("marker_icon_refresh_enabled");
    }

    public boolean isDepartureRouteEnabled() {
        return flag("departure_route_enabled");
    }

    public boolean isAutoSearchTextHidden() {
        return flag("auto_search_text_hidden");
    }

    public boolean isRequirementsFeedbackEnabled() {
        return flag("requirements_feedback_enabled");
    }

    /** Prices go through formatAmount rather than formatCurrency. */
    public boolean getOrderPriceFormattedEnabled() {
        return flag("order_price_formatted_enabled");
    }

    public boolean isPaymentFixed() {
        return flag("payment_fixed");
    }

    public boolean isPaymentLocked() {
        return flag("payment_locked");
    }

    public boolean isPaymentAllowed() {
        return flag("payment_allowed");
    }

    public boolean hasExtraCost() {
        return flag("extra_cost");
    }

    public boolean hasOptionsPanel() {
        return flag("options_panel");
    }

    public boolean hasRetriesLeft() {
        return flag("retries_left");
    }

    public boolean isCrewSelectionKept() {
        return flag("crew_selection_kept");
    }

    /** An order has been created and is followed (the current order). */
    public boolean isOrderCreated() {
        return getCurrentOrder() != null;
    }

    /** The chat polls follow this mode: in history everything counts as read. */
    public void setChatListener(ChatView.WorkMode workMode) {
        // Unlike setChatMode, there is no check that a chat client is set.
        orderNetwork.setWorkMode(workMode);
    }

    /** The server has confirmed the chat's read mark (false while a new mark is on its way). */
    public void sendOrderStatus(boolean readConfirmed) {
        this.chatReadConfirmed = readConfirmed;
    }

    /** The current order's last read chat message id, 0 without an order. */
    public long getRouteTime() {
        Order order = getCurrentOrder();
        if (order != null && order.getId() > 0)
            return orderNetwork.getLastReadId(order.getId(), GarlaVexManager.getInstance().getGroupId());
        return 0;
    }

    /** The current order's last delivered chat message id, 0 without an order. */
    public long getOrderServerTime() {
        Order order = getCurrentOrder();
        if (order != null && order.getId() > 0)
            return orderNetwork.getLastDeliveredId(order.getId(), GarlaVexManager.getInstance().getGroupId());
        return 0;
    }

    /** Sends the read mark of the current order's chat and gives back the marked message id. */
    public Single<Long> fetchOrderCostAsync(long messageId) {
        return Single.fromCallable(() -> {
            setLastReadMessage(messageId);
            return messageId;
        });
    }

    public void setPendingChatMessage(ChatMessage message) {
        this.pendingChatMessage = message;
    }

    public void setPendingOrder(Order order) {
        this.pendingOrder = order;
    }

    public void setEditedOrder(Order order) {
        this.editedOrder = order;
    }

    public void setSelectedAddress(Address2 address) {
        this.selectedAddress = address;
    }

    public void setStartAddress(Address address) {
        this.startAddress = address;
    }

    public void setFeedbackOrderId(long orderId) {
        this.feedbackOrderId = orderId;
    }

    public void setOrderDate(String date) {
        this.orderDate = date;
    }

    /** Drops the orders, their marks and the saved draft (logout). */
    public void clearCache() {
        clearOrders();
        clearOrderMarks();
        clearSavedDraftStore();
    }

    /** Back to a fresh draft with no created order, preliminary cost or chat state. */
    public void resetState() {
        // The draft object is replaced, so getDraftChangeRelay now returns the new draft's relay;
        // no subject emits for these resets.
        orderDraft = new OrderDraft();
        draftOrder = null;
        createdOrderInfo = null;
        preliminaryInfo = null;
        resetChatClient();
    }

    /**
     * Stops may still be added to the route: stops are allowed and the draft has fewer than the
     * allowed number (its arrivals are the stops plus the destination).
     */
    public boolean isOrderStarted() {
        // Example with a maximum of 3: 3 arrival points still give true and 4 give false; with no
        // draft the result follows isStopsEnabled alone.
        return isStopsEnabled() && (orderDraft == null || orderDraft.getArrivalAddressesCount() <= getMaxStops());
    }

    /** The server's check said the draft cannot be created as it is (code 135). */
    public boolean isOrderStopped() {
        return createdOrderInfo != null && !createdOrderInfo.isCanCreateOrder();
    }

    /** The client asked for a particular crew on the current order and none is assigned yet. */
    public boolean hasSuggestedCrew() {
        Order order = getCurrentOrder();
        // Also needs Order.isInteractionAllowed to hold for the current order.
        return order != null && order.getRequestedCrew() != null && order.isInteractionAllowed();
    }

    /**
     * The finished order stops being the current one; the order list keeps it. One still awaiting
     * its rating stays current: the finish screen stays open while isWaitingForRating holds.
     */
    public void clearCurrentOrder() {
        if (!isWaitingForRating())
            orderStore.updateCurrentOrder(null);
    }

    /** Forgets the status seen for the order that was followed, with its completion marks. */
    public void clearOrderState() {
        // Afterwards the next status handled by handleOrderStatus counts as a change, and the
        // checks that read lastOrderStatus report no followed status.
        lastOrderStatus = null;
        isCompleted = false;
        isFinished = false;
        orderCreationTime = 0;
        statusMessage = "";
    }

    /** The draft loses its addresses; the next order starts from an empty route. */
    public void clearAddresses() {
        // The draft gets a new empty list rather than null, so hasOrderStops and validateAddresses
        // can still read it.
        departureAddress = null;
        arrivalAddress = null;
        selectedAddress = null;
        if (orderDraft != null)
            orderDraft.setAddresses(new ArrayList<>());
    }

    /** Drops the marks, chat and tips kept on the device for the current order. */
    public void clearOrderHistoryCache() {
        Order order = getCurrentOrder();
        // Removes the data kept in OrderIgnoreList under the current order's id; nothing happens
        // without a current order.
        if (order != null)
            removeOrderData(order.getId());
    }

    /** The crew, requirements and preliminary cost chosen for the draft are dropped. */
    public void clearSelectedOptions() {
        // The created order and the draft's addresses and payment stay; only the selected crew,
        // the requirement group, the preliminary info and the creation state go, and no subject
        // emits.
        if (orderDraft != null)
            orderDraft.setSelectedCrew(null);
        requirementGroup = null;
        preliminaryInfo = null;
        clearCreationInfo();
    }

    /** A fresh draft in place of the one the last order was made from. */
    public void clearOrderDraft() {
        // Also resets the stored recipient phone and the delivery mark; the created order and
        // preliminary info stay.
        orderDraft = new OrderDraft();
        draftRoute = null;
        isDeliveryOrder = false;
    }

    /** Keeps the orders and the draft; drops the edited created order and the creation state. */
    public void resetPartialState() {
        draftOrder = null;
        preliminaryInfo = null;
        clearCreationInfo();
    }

    /**
     * The phone of the one the car is for: the order being made is sent with it.
     */
    public void setDraftRoute(String phone) {
        this.draftRoute = phone;
        // The phone is kept in the field even without a draft; getOrderRequirement returns it.
        if (orderDraft != null) {
            orderDraft.setRecipientPhone(phone);
        }
    }

    public void setDeliveryOrder(boolean isDeliveryOrder) {
        this.isDeliveryOrder = isDeliveryOrder;
    }

    public void setNeedCostRecalculation(boolean needCostRecalculation) {
        this.needCostRecalculation = needCostRecalculation;
    }

    public void setDraftPeriod(int rating) {
        // Stored as draftRating; getDraftOrderCount returns it and resetFeedback sets it to 0.
        this.draftRating = rating;
    }

    public int getDraftOrderCount() {
        return draftRating;
    }

    public void setRequirementGroup(String group) {
        this.requirementGroup = group;
    }

    /** Stops every running subscription; the manager is not used after this. */
    public void dispose() {
        // dispose closes the container for good; since destroy drops the instance, the next
        // getInstance gets a new manager with its own container.
        disposables.dispose();
        destroy();
    }

    /** The history screen is gone: the order, addresses and feedback it picked are forgotten. */
    public void clearHistoryState() {
        // isOrderSelected reads feedbackOrderId, so afterwards it holds only while a current order
        // exists.
        editedOrder = null;
        selectedAddress = null;
        startAddress = null;
        feedbackOrderId = 0;
    }

    /** Edits of a created order that were not confirmed go back to the order as it is. */
    public void discardChanges() {
        // With a current order, the created order is rebuilt from it; without one it is left as it
        // is. No emission follows, since a created order already exists.
        if (draftOrder != null)
            rebuildDraftFromOrder();
    }

    /** The stops of an edited order without the empty entries. */
    public List<OrderStop> filterOrderStops(List<OrderStop> stops) {
        // The input must not be null; the order of the stops is kept.
        List<OrderStop> filtered = new ArrayList<>();
        for (OrderStop stop : stops) {
            if (stop != null)
                filtered.add(stop);
        }
        return filtered;
    }

    /** The client has confirmed or declined the offered crew; no crew is offered any more. */
    public void finishCrewSelection() {
        Order order = getCurrentOrder();
        if (order != null)
            order.setRequestedCrew(null);
    }

    /** How many arrival points (stops and destination) the draft has. */
    public int getDraftIndex() {
        return orderDraft != null ? orderDraft.getArrivalAddressesCount() : 0;
    }

    /** The number the crew is to call, shown after the other person's phone; null when none. */
    public String getOrderRequirement() {
        return draftRoute;
    }

    public String getOrderToken() {
        return orderToken;
    }

    public void sendOrderMessage(String photoList) {
        // Only stores the text; getOrderToken hands it back.
        this.orderToken = photoList;
    }

    /** The current client has bonuses that may pay for the order. */
    public boolean hasBonuses() {
        ClientInfo info = ClientInfoRepository.getInstance().getCurrentClient();
        // Needs the bonus payment flag, a loaded client and that client's bonuses.
        return isBonusPaymentEnabled() && info != null && info.hasBonuses();
    }

    /** The options screen has a promo code, an order for another person or a comment to offer. */
    public boolean hasOptions() {
        // Unlike hasSeveralOptions, one enabled option is enough, and payment methods and
        // requirements are not counted.
        return isOptionsScreenEnabled() && (isPromoCodeEnabled() || isDefaultOrder() || isCommentEnabled());
    }

    /** A route can be drawn: the preliminary cost's route or the current order's route. */
    public boolean hasRoute() {
        MapPoint[] preliminaryRoute = getPreliminaryRoutePoints();
        // Either route counts when it has at least one point.
        MapPoint[] route = getRoutePoints();
        return (preliminaryRoute != null && preliminaryRoute.length > 0) || (route != null && route.length > 0);
    }

    public boolean isAdditionalGroupExpanded() {
        return flag("additional_group_expanded");
    }

    /** The created order differs from the current order in that part (the addresses). */
    public boolean isChanged(CreatedOrder.RequirementType type) {
        Order order = getCurrentOrder();
        // Only the ADDRESSES type is compared; any other type, a missing created order or a
        // missing current order gives false.
        if (type != CreatedOrder.RequirementType.ADDRESSES || draftOrder == null || order == null)
            return false;

        List<Address2> edited = draftOrder.getAddresses();
        List<Address2> current = order.getEditableAddresses();
        // When a list is missing or the sizes differ, the answer is whether the two are different
        // objects: both null gives false, one null or different sizes gives true.
        if (edited == null || current == null || edited.size() != current.size())
            return edited != current;
        for (int i = 0; i < edited.size(); i++) {
            // Addresses are compared pairwise by isSamePosition: ones lacking coordinates count as
            // unchanged, and a null on either side counts as changed.
            if (!isSamePosition(edited.get(i), current.get(i)))
                return true;
        }
        return false;
    }

    /** The current order's crew is assigned and drives to the departure. */
    public boolean isCrewOnTheWay() {
        Order order = getCurrentOrder();
        return order != null && order.isCrewConfirmed() && !order.isApproachCompleted();
    }

    public boolean isCrewsCheckRequired() {
        return flag("crews_check_required");
    }

    /** The pre-order picker shows its warning while it is open. */
    public boolean isOrderHidden() {
        return flag("order_hidden");
    }

    /** There is an order to give feedback photos for: one picked in history or the current one. */
    public boolean isOrderSelected() {
        // feedbackOrderId is set by setFeedbackOrderId and reset to 0 by clearHistoryState.
        return feedbackOrderId > 0 || hasCurrentOrder();
    }

    /** Loads the followed orders once, stores them and emits the stored list. */
    public Observable<List<Order>> loadOrderListAsync() {
        // Like loadOrders, but the stored list is emitted once through an Observable; when not
        // authorized, the error is an IOException.
        if (!AuthProvider.getInstance().isAuthorized())
            return Observable.error(new IOException());

        String ids = OrderIgnoreList.getActiveOrderIds().toString().replaceAll("[\\[\\]]", "");
        return Single.fromCallable(() -> loadOrderStates(ids))
                .flatMap(this::toOrderStates)
                .<List<Order>>map(this::storeOrdersAndGet)
                .toObservable();
    }

    public boolean needWaitPreliminaryCost() {
        return flag("need_wait_preliminary_cost");
    }

    /** The current order is still new with no crew, so a crew of the loaded list is offered. */
    public boolean needsCrewSelection() {
        Order order = getCurrentOrder();
        return order != null && "new".equals(order.getStatus()) && order.getCrew() == null;
    }

    /** The rating and the feedback items picked for another order are dropped. */
    public void resetFeedback() {
        // clearDraftStops(true) clears only the created order's tariffs; the current order's stay.
        draftRating = 0;
        clearDraftStops(true);
    }

    /** The finished order's closing is noted, so it is not announced again. */
    public void saveFinishedOrderId(String orderId) {
        String guid = GarlaVexManager.getInstance().getGroupId();
        // Needs a non-empty order id and group id; the finish mark is then set for that order id
        // under the current group.
        if (!TextUtils.isEmpty(orderId) && !TextUtils.isEmpty(guid))
            OrderIgnoreList.setFinishNotified(orderId, guid);
    }

    /** The crew type change needs the payment options loaded again for the new cost type. */
    public void setNeedPaymentUpdate(boolean needPaymentUpdate) {
        this.needPaymentUpdate = needPaymentUpdate;
    }

    /** Tells the draft's subscribers that the draft was changed (or not). */
    public void setOrderChanged(boolean changed) {
        // Emits on the current draft's relay, so the draft must be set.
        orderDraft.getChangeRelay().onNext(changed);
    }
}
