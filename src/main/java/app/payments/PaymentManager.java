/*
 * Keeps one process-wide payment state for the rider: the chosen payment method, the saved bank
 * cards, Google Pay, tips, bonuses and the payment status of the current order. Network work goes
 * through PaymentApi, PaymentRequests and CardLoader, wrapped in RxJava sources that run only when
 * subscribed. Their results are then written into the shared PaymentOptions and stored through
 * CardStore and OrderStore. Card loading and deletion report through replay subjects that exist
 * only after their start method has been called. Everything is reached through getInstance, and
 * reset clears the runtime state, including the Google Pay client built in the constructor.
 */
package app.payments;

import android.text.TextUtils;

import com.google.android.gms.wallet.PaymentsClient;
import com.google.gson.GsonBuilder;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.ReplaySubject;

import org.reactivestreams.Publisher;

import auth.AuthProvider;

import app.clientinfo.ClientInfoRepository;

import app.language.LanguageManager;

import app.order.OrderManager;

import app.order.rules.OrderFlags;

import app.garlavex.GarlaVexManager;

import androidx.core.util.Pair;

import cards.CardLoader;
import cards.TokenProvider;

import store.CardStore;
import settings.FeatureFlags;
import store.OrderStore;
import settings.PaymentsPrefs;

import logging.ErrorLogger;

import gpay.PaymentsConfig;
import googlepay.PaymentsFactory;

import payment.request.CashPaymentSender;
import payment.request.FareCalculator;
import payment.request.PaymentApi;
import payment.request.PaymentRequests;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.payment_provider.models.BankCard;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForGate;
import ru.zenrenix.taxophone.provider.payment_provider.models.CashlessRequest;
import ru.zenrenix.taxophone.provider.payment_provider.models.CashlessTransaction;
import ru.zenrenix.taxophone.provider.payment_provider.models.GateCard;
import ru.zenrenix.taxophone.provider.payment_provider.models.GpayRequest;
import ru.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentGate;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentResult;
import ru.zenrenix.taxophone.provider.payment_provider.models.TipsTransaction;

// PaymentManager.java - Бизнес логика платежей
public class PaymentManager {

    /**
     * Every payment decision here reads and writes this object. resetOptions and reset replace it,
     * so a reference taken earlier keeps the old state.
     */
    private PaymentOptions paymentOptions = new PaymentOptions();
    /**
     * These three are set only through their setters and cleared by reset; nothing else in this
     * class reads them.
     */
    private String selectedCardId;
    private String selectedCardName;
    private String selectedCardToken;
    private static PaymentManager instance;
    /**
     * Static, so it is shared by every caller and survives reset; isCashlessEnabled and
     * isRestrictionBypassed read it.
     */
    private static boolean testMode;
    /**
     * True from the start of a card load until its list or error arrives; onCardsFetched and
     * onCardListFetched clear it before they check the list.
     */
    private boolean loading;
    /**
     * Each loadCardsForClient call creates a new one. Because it replays, a screen that subscribes
     * after the load finished still gets the Boolean save-cache result or the error. It is null
     * before the first load and after reset.
     */
    private ReplaySubject<Boolean> cardsSubject;
    /**
     * True while deleteCard's request runs; onCardBound clears it as soon as the gateway answers.
     */
    private boolean deleting;
    /**
     * deleteCard creates a new one for each deletion and it replays the outcome to late
     * subscribers; null before the first deletion and after reset.
     */
    private ReplaySubject<Boolean> deleteSubject;
    /**
     * Set from outside through setGpayFlag. When it is set, processLoadedCards goes on to sync the
     * selected card even if the card list is empty.
     */
    private boolean gpayFlag;
    /**
     * The gateway page on which the rider confirms the current payment (3-D Secure).
     */
    private String confirmationUrl;
    /**
     * The bonus sum chosen for the order being drafted; 0 means as much as the order allows.
     */
    private double newOrderBonusSum;
    /**
     * The bonus sum chosen for the created order; -1 when none was chosen.
     */
    private double createdOrderBonusSum = -1;
    /**
     * Either this or maxBonusSelected makes isMaxBonusUsed true; resetAfterOrder clears both,
     * reset clears neither.
     */
    private boolean useMaxBonus;
    private boolean maxBonusSelected;

    /**
     * Built once in the constructor and set to null by reset. Nothing here builds it again, so
     * getGpayHelper returns null after reset.
     */
    private PaymentsFactory paymentsFactory;
    /**
     * Taken from the factory once; getPaymentsClient returns null after reset.
     */
    private PaymentsClient paymentsClient;

    /**
     * A publish subject does not replay, so only observers subscribed before a value is sent
     * receive it. reset puts a new subject here, and observers of the old one hear nothing more.
     */
    private PublishSubject<Boolean> balanceSubject = PublishSubject.create();

    /**
     * Runs once, from getInstance. The Google Pay factory is configured from PaymentsPrefs values
     * read at that moment, so later changes to the payments code or currency do not reach this
     * client.
     */
    private PaymentManager() {
        paymentsFactory = new PaymentsFactory();
        paymentsFactory.init(createPaymentsConfig());
        paymentsClient = paymentsFactory.getPaymentsClient();
    }

    /**
     * Creates the instance on first use. The second null check inside the lock stops two threads
     * that both saw null from each building a manager.
     */
    public static PaymentManager getInstance() {
        if (instance == null) {
            synchronized (PaymentManager.class) {
                if (instance == null) {
                    instance = new PaymentManager();
                }
            }
        }
        return instance;
    }

    /**
     * The payments code and currency come from PaymentsPrefs; the third argument is passed as
     * null.
     */
    private PaymentsConfig createPaymentsConfig() {
        return new PaymentsConfig(
                getPaymentsCode(),
                getCurrency(),
                null
        );
    }

    public PaymentOptions getPaymentOptions() {
        return paymentOptions;
    }

    public PaymentsClient getPaymentsClient() {
        return paymentsClient;
    }

    public PaymentsFactory getGpayHelper() {
        return paymentsFactory;
    }

    /**
     * The gateway call runs at subscription, not here. The result goes to PaymentApi.checkResult,
     * and the Single it returns decides whether this one succeeds.
     */
    public Single<PaymentResult> getPaymentByCard(String orderId, String cardId) {
        return Single.fromCallable(() -> fetchPaymentByCard(orderId, cardId)).flatMap(PaymentApi::checkResult);
    }

    /**
     * Thanks to defer, each subscription makes its own status request. The result reaches
     * subscribers 3000 ms after the request returns, so resubscribing (for instance with repeat)
     * polls every three seconds plus the request time.
     */
    public Observable<PaymentResult> getPaymentAsync(String orderId) {
        return Observable.defer(() -> fetchGateStatus(orderId)).delay(3000, TimeUnit.MILLISECONDS);
    }

    /**
     * Recalculates every 3000 ms from subscription onward and never completes on its own; the
     * subscriber stops the polling by disposing.
     */
    public Flowable<PaymentResult> calcOrderPaymentRx(Order order, boolean isForeign) {
        return Flowable.defer(() -> calcOrderPaymentDelayed(order, isForeign));
    }

    /**
     * One calculation per subscription, with no polling and no result check.
     */
    public Single<PaymentResult> calcOrderPaymentAsync(Order order, boolean isForeign) {
        return Single.fromCallable(() -> calcOrderPaymentNow(order, isForeign));
    }

    /**
     * One calculation per subscription, whose result must pass PaymentApi.checkResult before it is
     * emitted.
     */
    public Single<PaymentResult> calcOrderPaymentNoRetry(Order order, boolean isForeign) {
        return Single.fromCallable(() -> calcOrderPaymentSync(order, isForeign)).flatMap(PaymentApi::checkResult);
    }

    /**
     * Polls like calcOrderPaymentRx, but each result also passes through finishOrderPayment, which
     * records a final outcome for the order in OrderStore.
     */
    public Flowable<PaymentResult> calcOrderPaymentTask(Order order, boolean isForeign) {
        return Flowable.defer(() -> calcPaymentWithRetry(order, isForeign));
    }

    /**
     * One request per subscription, delivered as a Flowable that emits once and completes.
     */
    public Flowable<PaymentResult> getCashlessOption(String invoice, double amount) {
        return Flowable.defer(() -> calcPaymentInfo(invoice, amount));
    }

    public Flowable<PaymentResult> getCashlessOptionCurrency(String invoice, String currencyCode, double amount) {
        return Flowable.defer(() -> calcPaymentInfoWithCurrency(invoice, currencyCode, amount));
    }

    /**
     * Fetches the tips transaction every 3000 ms until the subscriber disposes, so the caller
     * decides when the status counts as final.
     */
    public Flowable<TipsTransaction> getTipsById(String tipsId) {
        return Flowable.defer(() -> fetchTipsWithRetry(tipsId));
    }

    /**
     * Polls the cashless transaction every 3000 ms until disposed.
     */
    public Flowable<CashlessTransaction> getCashlessTransaction(String invoiceId) {
        return Flowable.defer(() -> fetchCashlessWithRetry(invoiceId));
    }

    private static ObservableSource fetchGateStatus(String orderId) throws Exception {
        // Observable.just receives a value that is already fetched, so the request runs when defer
        // calls this method: once per subscription, on the subscribing thread.
        return Observable.just(PaymentApi.getGateStatus(orderId));
    }

    private PaymentResult calcOrderPaymentNow(Order order, boolean isForeign) throws Exception {
        return calcOrderPayment(order, isForeign);
    }

    /**
     * The tick counter from Flowable.interval is ignored; every tick recalculates from scratch.
     */
    private PaymentResult calcOrderPaymentOnce(Order order, boolean isForeign, Long counter) throws Exception {
        return calcOrderPayment(order, isForeign);
    }

    private static PaymentResult fetchPaymentByCard(String orderId, String cardId) throws Exception {
        return PaymentApi.getPaymentByCard(orderId, cardId);
    }

    private static PaymentResult buildPaymentDetails(String invoiceId, double sum) throws Exception {
        // The first argument is passed to PaymentApi.calcTips as the invoice id.
        return PaymentApi.calcTips(invoiceId, sum);
    }

    private PaymentResult calcOrderPaymentSync(Order order, boolean isForeign) throws Exception {
        return calcOrderPayment(order, isForeign);
    }

    /**
     * Picks the endpoint. An order whose client id is above 0 and whose ClientInfo is found with
     * own cards goes to calcClientOrderPayment with that client's card client id. Example: client
     * 7 with own cards uses the client endpoint; client id 0, an unknown client 9, or a client
     * without own cards all use the general calcOrderPayment. A null order returns null.
     */
    private PaymentResult calcOrderPayment(Order order, boolean isForeign) throws IOException, IllegalArgumentException {
        if (order != null) {
            int clientId = order.getClientId();
            if (clientId > 0) {
                ClientInfo client = ClientInfoRepository.getInstance().findClientById(clientId);
                if (client != null) {
                    if (client.hasOwnCards()) {
                        return PaymentApi.calcClientOrderPayment(client.getCardClientId(), order, isForeign);
                    } else {
                        return PaymentApi.calcOrderPayment(order, isForeign);
                    }
                } else {
                    return PaymentApi.calcOrderPayment(order, isForeign);
                }
            } else {
                return PaymentApi.calcOrderPayment(order, isForeign);
            }
        }
        return null;
    }

    private Publisher calcOrderPaymentDelayed(Order order, boolean isForeign) throws Exception {
        // interval fires its first tick at 0 ms. With no scheduler given, it ticks on RxJava's
        // computation scheduler, so every recalculation's network call runs there.
        return Flowable.interval(0, 3000, TimeUnit.MILLISECONDS)
                .map(n -> calcOrderPaymentLater(order, isForeign, n));
    }

    private static TipsTransaction fetchTipsTransaction(String orderId, double sum) throws Exception {
        return PaymentApi.createTipsTransaction(orderId, sum);
    }

    /**
     * The counter is ignored; each tick fetches the current state of the same tips transaction.
     */
    private static TipsTransaction fetchTipsById(String tipsId, Long counter) throws Exception {
        return PaymentApi.getTipsTransaction(tipsId);
    }

    private static CashlessTransaction fetchCashlessById(String invoiceId, Long counter) throws Exception {
        return PaymentApi.getCashlessTransaction(invoiceId);
    }

    private static CashlessTransaction fetchCashlessByOrder(CashlessRequest request) throws Exception {
        // Sends the request through PaymentRequests.payTips and returns the transaction it
        // creates.
        return PaymentRequests.payTips(request);
    }

    private static Publisher fetchCashlessWithRetry(String invoiceId) throws Exception {
        // First fetch at 0 ms, then every 3000 ms on the computation scheduler; an exception from
        // any fetch ends the stream.
        return Flowable.interval(0, 3000, TimeUnit.MILLISECONDS)
                .map(n -> fetchCashlessById(invoiceId, n));
    }

    private PaymentResult calcOrderPaymentLater(Order order, boolean isForeign, Long counter) throws Exception {
        return calcOrderPayment(order, isForeign);
    }

    /**
     * Called on every polling tick, and only final results change storage. An in-progress result
     * leaves OrderStore untouched. A finished, non-failed result saves its payment info for the
     * order. A failed one removes both the order's saved payment and its card.
     */
    private static PaymentResult finishOrderPayment(Order order, PaymentResult result) throws Exception {
        if (!result.isInProgress()) {
            if (!result.isFailed()) {
                OrderStore.savePaymentInfo(order.getId(), result.getPaymentInfo());
            } else {
                OrderStore.removeOrderPayment(order.getId());
                OrderStore.removeOrderCard(order.getId());
            }
        }
        return result;
    }

    private Publisher calcPaymentWithRetry(Order order, boolean isForeign) throws Exception {
        // Each tick's result passes through finishOrderPayment before the subscriber sees it, so
        // storage is already updated when the subscriber reacts.
        return Flowable.interval(0, 3000, TimeUnit.MILLISECONDS)
                .map(n -> calcOrderPaymentOnce(order, isForeign, n))
                .map(result -> finishOrderPayment(order, result));
    }

    private static Publisher calcPaymentInfo(String invoiceId, double sum) throws Exception {
        // The PaymentApi call runs when defer invokes this method, once per subscription;
        // Flowable.just then emits that one result and completes.
        return Flowable.just(PaymentApi.getCashlessOption(invoiceId, sum));
    }

    private static Publisher calcPaymentInfoWithCurrency(String invoiceId, String currencyCode, double sum) throws Exception {
        return Flowable.just(PaymentApi.getCashlessOptionWithCurrency(invoiceId, currencyCode, sum));
    }

    private static Publisher fetchTipsWithRetry(String tipsId) throws Exception {
        // Same polling scheme as the cashless fetch: a first request at once, then one every 3000
        // ms, until disposed or until a request throws.
        return Flowable.interval(0, 3000, TimeUnit.MILLISECONDS)
                .map(n -> fetchTipsById(tipsId, n));
    }

    // ========== Карты ==========

    public List<BankCard> getCardList() {
        // Never returns null. A missing cache becomes a fresh empty list, which is not stored
        // back.
        List<BankCard> cards = CardStore.getCards();
        if (cards == null) {
            return new ArrayList<>();
        } else {
            return cards;
        }
    }

    /**
     * A null or empty owner id gives an empty list without asking CardStore; otherwise CardStore's
     * answer is returned as it is.
     */
    public List<BankCard> getCardsForClient(String clientCardId) {
        if (clientCardId != null && !clientCardId.isEmpty()) {
            return CardStore.getClientCards(clientCardId);
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Runs without a returned handle: the outcome is visible only through getCardsSubject and
     * isLoading. The cache version is read before the request and passed to the loader; the fetch
     * and the mapping both run on the io scheduler.
     */
    public void loadCardsForClient() {
        loading = true;
        cardsSubject = ReplaySubject.create();
        int version = CardStore.getVersion();
        Observable.fromCallable(() -> fetchCardsTimed(version))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .map(this::onCardsFetched)
                .doOnError(e -> loading = false)
                .subscribe(cardsSubject);
    }

    private static Pair fetchCardsTimed(int version) throws Exception {
        // Gives a Pair whose first is the card list and whose second is a Boolean, as the two
        // fetched-handlers read them.
        return CardLoader.loadCardsTimed(version, 40000);
    }

    @SuppressWarnings("unchecked")
    private Boolean onCardsFetched(Pair result) throws Exception {
        List<BankCard> cards = (List<BankCard>) result.first;
        // A null second counts as false, and then the cache is not overwritten.
        boolean saveCache = result.second != null ? (Boolean) result.second : false;
        // Cleared before the null check, so a missing list also ends the loading state before the
        // IOException reaches the subject.
        loading = false;
        if (cards == null) {
            throw new IOException();
        }
        if (saveCache) {
            CardStore.saveCards(cards);
        }
        // The selected card is checked against the fresh list whether or not the list was cached.
        syncSelectedCard(cards);
        return saveCache;
    }

    public Observable<List<BankCard>> loadCardList() {
        // Unlike loadCardsForClient, this returns a cold Observable with no scheduler. loading
        // becomes true at call time, but the request runs only on subscription, on the subscribing
        // thread.
        loading = true;
        int version = CardStore.getVersion();
        return Observable.fromCallable(() -> fetchCardListTimed(version))
                .map(this::onCardListFetched)
                .doOnError(e -> loading = false);
    }

    private static Pair fetchCardListTimed(int version) throws Exception {
        return CardLoader.loadCardsTimed(version, 40000);
    }

    @SuppressWarnings("unchecked")
    private List<BankCard> onCardListFetched(Pair result) throws Exception {
        List<BankCard> cards = (List<BankCard>) result.first;
        boolean saveCache = result.second != null ? (Boolean) result.second : false;
        loading = false;
        if (cards == null) {
            throw new IOException();
        }
        if (saveCache) {
            CardStore.saveCards(cards);
        }
        return cards;
    }

    public Flowable<List<BankCard>> loadAllCards(boolean isInsideTrip) {
        // Loads cards separately for each client that has a card owner of its own and merges the
        // results.
        List<ClientInfo> clients = ClientInfoRepository.getInstance().getClients();
        if (clients != null && !clients.isEmpty()) {
            List<Single<List<BankCard>>> singles = new ArrayList<>();

            for (ClientInfo client : clients) {
                // A client is included only when it is non-null, has own cards, allows card
                // loading and has a non-empty card client id; any other client is skipped without
                // notice.
                if (client != null && client.hasOwnCards() && client.isCardsLoadAllowed()) {
                    if (client.getCardClientId() != null && !client.getCardClientId().isEmpty()) {
                        Single<List<BankCard>> loadCards = loadCardsAsync(isInsideTrip, client.getCardClientId());
                        singles.add(loadCards);
                    }
                }
            }

            if (!singles.isEmpty()) {
                // Single.merge emits one list per client as each load succeeds. None of these
                // singles has a scheduler, so they run one after another on the subscribing
                // thread, and the first failure ends the whole stream.
                return Single.merge(singles);
            }
        }

        // With no clients, or no client that qualifies, subscribers still get one empty list
        // before completion.
        List<BankCard> emptyCards = new ArrayList<>();
        return Flowable.just(emptyCards);
    }

    private Single<List<BankCard>> loadCardsAsync(boolean isInsideTrip, String clientCardId) {
        // refreshCards runs after each client's fetch, so stored state is updated client by client
        // as results arrive.
        return Single.fromCallable(() -> loadCardsForOrder(isInsideTrip, clientCardId))
                .map(cards -> refreshCards(clientCardId, cards));
    }

    private static List<BankCard> loadCardsForOrder(boolean isInsideTrip, String clientCardId) throws Exception {
        return CardLoader.loadClientCards(isInsideTrip, clientCardId);
    }

    private List<BankCard> refreshCards(String clientCardId, List<BankCard> cards) throws Exception {
        // With cards disabled, the list is cleared in place and stored empty for this owner.
        // removeOrphanCards then drops every client's saved card that no longer appears in its
        // list.
        if (!isCardsEnabled()) {
            cards.clear();
            CardStore.saveClientCards(clientCardId, cards);
            removeOrphanCards();

        } else {
            // The owner's list is stored before the primary client's choice is checked, so
            // removeOrphanCards and getCardsForClient already see the new list.
            CardStore.saveClientCards(clientCardId, cards);
            ClientInfo primaryClient = ClientInfoRepository.getInstance().getPrimaryClient();
            int savedClientId = ClientInfoRepository.getInstance().getSavedClientId();

            if (primaryClient != null && !cards.isEmpty()) {
                String selectedCard = getInstance().getClientCardId(primaryClient.getId());
                String clientCardLabel = getCardLabel(primaryClient.getId());

                // A "card" label only counts while the saved card is still in the list
                boolean isFound = true;
                // Only the label "card" (in any case) is tested against the list. Example: label
                // "card", saved card "A", list [B, C] gives isFound false; label "cash" keeps
                // isFound true. The label must not be null here.
                if (clientCardLabel.equalsIgnoreCase("card")) {
                    isFound = false;
                    for (BankCard card : cards) {
                        if (card != null && card.getId().equalsIgnoreCase(selectedCard)) {
                            isFound = true;
                            break;
                        }
                    }
                }

                // A missing card, or no saved label at all, makes the list's first card the
                // primary client's card: its id is stored through storeCardToken and the label is
                // set to "card".
                if (!isFound || clientCardLabel.isEmpty()) {
                    BankCard firstCard = cards.get(0);
                    if (firstCard != null) {
                        storeCardToken(firstCard.getId(), primaryClient.getId());
                        saveCardOwner("card", primaryClient.getId());
                        // The live options switch to that card only when the primary client is
                        // also the saved client and the repository still knows that client.
                        if (savedClientId > 0 && primaryClient.getId() == savedClientId &&
                                ClientInfoRepository.getInstance().findClientById(savedClientId) != null) {
                            paymentOptions.setSelectedCardId(firstCard.getId());
                        }
                    }
                }

            } else if (primaryClient != null && cards.isEmpty()) {
                // An empty list clears the primary client's stored card and deselects any card in
                // the options.
                storeClientCard(primaryClient.getId());
                paymentOptions.setSelectedCardId(null);
            }
        }

        return cards;
    }

    /**
     * Selects the first card in the options when the current client's saved card is not in the
     * list. Example: saved "A" with list [B, A] changes nothing; saved "Z" or no saved card
     * selects B. It returns early for a missing client, account payment, a logged-out user, an
     * empty list or a null first card.
     */
    private void syncSelectedCard(List<BankCard> cards) {
        ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();
        if (client == null || client.isAccountPayment() || isLoggedOut() || cards.isEmpty() || cards.get(0) == null) {
            return;
        }
        String savedCardId = getClientCardId(client.getId());
        boolean isFound = false;

        for (BankCard card : cards) {
            if (card.getId().equalsIgnoreCase(savedCardId)) {
                isFound = true;
                break;
            }
        }

        if (!isFound) {
            paymentOptions.selectCard(cards.get(0).getId());
        }
    }

    private boolean containsCard(String cardId, List<BankCard> cards) {
        // The test is null-safe and ignores case; a null card in the list is skipped.
        if (cards != null && !cards.isEmpty() && cardId != null && !cardId.isEmpty()) {
            for (BankCard card : cards) {
                if (card != null && card.getId().equalsIgnoreCase(cardId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Clears a client's saved card and payment type when that card is gone. Clients without a card
     * owner are checked against the shared list; clients with one are checked against that owner's
     * stored list.
     */
    private void removeOrphanCards() {
        List<ClientInfo> clients = ClientInfoRepository.getInstance().getClients();
        List<BankCard> defaultCards = getCardList();

        if (clients != null) {
            for (ClientInfo client : clients) {
                if (client != null) {
                    String clientCardId = getClientCardId(client.getId());
                    if (clientCardId != null && !clientCardId.isEmpty()) {
                        // Both branches require card payment to be allowed for the client. A
                        // client whose saved card id is null or empty is never touched.
                        if (client.isCardPaymentAllowed() && (client.getCardClientId() == null || client.getCardClientId().isEmpty()) && !containsCard(clientCardId, defaultCards)) {
                            storeClientCard(client.getId());
                            removeCardForClient(client.getId());
                        } else if (client.isCardPaymentAllowed() && client.getCardClientId() != null && !client.getCardClientId().isEmpty() && !containsCard(clientCardId, getCardsForClient(client.getCardClientId()))) {
                            storeClientCard(client.getId());
                            removeCardForClient(client.getId());
                        }
                    }
                }
            }
        }
    }

    /**
     * Unconditionally clears the current client's stored card and resets its payment type,
     * whatever the card lists hold.
     */
    public void syncCardsWithOrder() {
        ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();
        if (client != null) {
            storeClientCard(client.getId());
            removeCardForClient(client.getId());
        }
    }

    public Single<List<BankCard>> loadCardsFlow(boolean isInsideTrip) {
        // Fetches the cards on subscription; processLoadedCards then fixes the payment choice to
        // match and caches the list.
        return Single.fromCallable(() -> loadCards(isInsideTrip))
                .map(this::processLoadedCards);
    }

    private List<BankCard> processLoadedCards(List<BankCard> cards) throws Exception {
        // With cards disabled, the list is emptied, and the payment falls back to cash when the
        // card feature is off, or to the default payment otherwise.
        if (!isCardsEnabled()) {
            cards.clear();
            if (!isCardAllowed()) {
                paymentOptions.selectCashPayment();
            } else {
                paymentOptions.setDefaultPayment();
            }
        } else {
            // The same fallback applies when the list is empty and no Google Pay flag is set.
            // Example: an empty list with gpayFlag false and the card feature off selects cash.
            // With gpayFlag set, an empty list goes to syncSelectedCard, which returns early for
            // an empty list.
            if (cards.isEmpty() && !gpayFlag) {
                if (!isCardAllowed()) {
                    paymentOptions.selectCashPayment();
                } else {
                    paymentOptions.setDefaultPayment();
                }
            } else {
                ClientInfo info = ClientInfoRepository.getInstance().getCurrentClient();
                if (info == null) {
                    paymentOptions.selectCashPayment();
                } else {
                    syncSelectedCard(cards);
                }
            }
        }

        // The list is cached even when it was emptied above, so disabled cards leave an empty
        // cache behind.
        CardStore.saveCards(cards);
        ClientInfo info = ClientInfoRepository.getInstance().getCurrentClient();
        if (info != null) {
            String mode = OrderStore.getPaymentType(info.getId());
            String selectedCardId = OrderStore.getClientCardId("" + info.getId());

            // A client whose payment type is "card" but who has no saved card id gets the first
            // card. The stored payment type must not be null.
            if (mode.equals("card")) {
                if ((selectedCardId == null || selectedCardId.isEmpty()) && !cards.isEmpty()) {
                    BankCard firstCard = cards.get(0);
                    if (firstCard != null) {
                        getInstance().getPaymentOptions().selectCard(firstCard.getId());
                    }
                }
            }
        }

        return cards;
    }

    private static List<BankCard> loadCards(boolean isInsideTrip) throws Exception {
        return CardLoader.loadCards(isInsideTrip);
    }

    /**
     * Clients with own cards are checked against their owner's stored list and all others against
     * the shared list; a null client has none.
     */
    public boolean hasCards(ClientInfo client) {
        if (client != null) {
            if (client.hasOwnCards()) {
                List<BankCard> cards = getCardsForClient(client.getCardClientId());
                return cards != null && !cards.isEmpty();
            } else {
                List<BankCard> cards = getCardList();
                return cards != null && !cards.isEmpty();
            }
        }
        return false;
    }

    public Single<BankCard> addCard(CardForGate card, String merchantId) {
        // The gateway call runs at subscription. A null card becomes an IOException; otherwise the
        // card is added to the cache before it is emitted.
        return Single.fromCallable(() -> fetchCardFromGate(card, merchantId))
                .map(storedCard -> requireCardStored(storedCard));
    }

    public Single<Boolean> checkGpayCard() {
        // The gate settings are built now, at call time, not when the Single is subscribed.
        PaymentGate settings = getGateSettings();
        return Single.fromCallable(() -> checkGpayReady(settings))
                .map(value -> onTipSaved(value));
    }

    private static Boolean checkGpayReady(PaymentGate settings) throws Exception {
        return PaymentRequests.updateOrderPayment(settings);
    }

    private static BankCard requireCardStored(BankCard card) throws Exception {
        if (card == null) {
            throw new IOException();
        } else {
            CardStore.addCard(card);
            return card;
        }
    }

    private Boolean onCardBound(BankCard card, Boolean bound) throws Exception {
        // deleting is cleared first, so a false answer also ends the deleting state before the
        // IOException reaches the subject.
        deleting = false;
        if (!bound) {
            throw new IOException();
        } else {
            // After a successful deletion the card leaves the cache, its id is saved through
            // OrderStore.saveCardId, and in multi-client mode every client's payment type and card
            // choice is reset.
            CardStore.removeCard(card);
            storeCardId(card.getId());
            clearAllCards();
            return Boolean.TRUE;
        }
    }

    /**
     * The outcome is visible only through getDeleteSubject and isDeleting; the request and its
     * handling run on the io scheduler.
     */
    public void deleteCard(BankCard card) {
        deleting = true;
        deleteSubject = ReplaySubject.create();
        Observable.fromCallable(() -> isCardValid(card))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .map(deleted -> onCardBound(card, deleted))
                .subscribe(deleteSubject);
    }

    private static Boolean isCardValid(BankCard card) throws Exception {
        return CardLoader.deleteCard(card.getId());
    }

    public boolean canUseCards(ClientInfo client) {
        // A null client may always use cards.
        if (client == null) {
            return true;
        }
        boolean ownTips = isCardsEnabled();
        boolean ownCard = client.isAccountPayment();
        boolean ownAll = isLoggedOut();

        // Taken together, the result is false only when cards are enabled, the client is not on
        // account payment, the user is logged in and the client has no cards. Example: cards
        // enabled, logged in, an individual client with no cached card gives false.
        if (!ownTips && !ownCard && !ownAll) {
            return true;
        } else {
            return hasCards(client) || client.isAccountPayment() || isLoggedOut();
        }
    }

    private static CashlessTransaction fetchCashlessFromRequest(CashlessRequest request) throws Exception {
        return PaymentRequests.payBalance(request);
    }

    public Single<GateCard> checkCard(CardForGate card) {
        // The card check runs at subscription; a null answer from the gateway turns into an
        // IOException.
        return Single.fromCallable(() -> loadGateCard(card))
                .map(storedCard -> requireCard(storedCard));
    }

    private static GateCard loadGateCard(CardForGate card) throws Exception {
        return CardLoader.checkCard(card);
    }

    private static GateCard requireCard(GateCard card) throws Exception {
        if (card == null) {
            throw new IOException();
        } else {
            return card;
        }
    }

    public int getPaymentsVersion() {
        return CardStore.getVersion();
    }

    public boolean isCardsEnabled() {
        return PaymentsPrefs.isCardsEnabled();
    }

    public boolean isCashAllowed() {
        return PaymentsPrefs.isCashAllowed();
    }

    public boolean isCardAllowed() {
        return FeatureFlags.isCardAllowed();
    }

    public boolean isQrAllowed() {
        return FeatureFlags.isQrAllowed();
    }

    /**
     * The current client may pay with bonuses; never without a client.
     */
    public boolean isBonusAllowed() {
        ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();
        return client != null && client.isBonusAllowed();
    }

    public boolean isEntityOnly() {
        return PaymentsPrefs.isEntityOnly();
    }

    public boolean isCashlessAllowed() {
        return PaymentsPrefs.isCashlessAllowed();
    }

    private String getPaymentsCode() {
        return PaymentsPrefs.getPaymentsCode();
    }

    public String getCurrency() {
        return PaymentsPrefs.getPaymentsCurrency();
    }

    public int getPaymentsMode() {
        return PaymentsPrefs.getPaymentsMode();
    }

    public String getPaymentsLang() {
        return PaymentsPrefs.getPaymentsLang();
    }

    public String getPaymentsEnv() {
        return PaymentsPrefs.getPaymentsEnv();
    }

    public String getPaymentsCurrencyCode() {
        return PaymentsPrefs.getPaymentsCurrencyCode();
    }

    public String getPaymentsRegion() {
        return PaymentsPrefs.getPaymentsRegion();
    }

    public String getPaymentsKey() {
        return PaymentsPrefs.getPaymentsKey();
    }

    public String getPaymentsChannel() {
        return PaymentsPrefs.getPaymentsChannel();
    }

    public String getMerchantId() {
        return FeatureFlags.getMerchantId();
    }

    public double getCashbackRate() {
        return FeatureFlags.getCashbackRate();
    }

    public boolean hasGpayFeature() {
        return FeatureFlags.isGpayActive();
    }

    public boolean hasTips() {
        if (paymentOptions != null) {
            return paymentOptions.hasTips();
        } else {
            return false;
        }
    }

    public boolean hasCardFeature() {
        return FeatureFlags.isCardAllowed();
    }

    public boolean hasCashFeature() {
        return PaymentsPrefs.isCashAllowed();
    }

    public String formatAmount(double amount) {
        return FareCalculator.formatAmount(amount);
    }

    public String formatCurrency(double amount) {
        // The payments key is used as the format pattern itself. Example: with key "%.0f ₽", 150.4
        // gives "150 ₽". The current app locale decides the decimal separator for keys that show
        // decimals.
        return String.format(LanguageManager.getInstance().getCurrentLocale(), getPaymentsKey(), amount);
    }

    /**
     * The number part of the payments key ("%.0f" of "%.0f ₽"), for amounts without the currency;
     * "%.2f" when the key has none.
     */
    public String getFloatFormat() {
        // find stops at the first match, so a key holding two number formats yields the first one.
        Matcher matcher = Pattern.compile("%\\.\\d+f").matcher(getPaymentsKey());
        return matcher.find() ? matcher.group() : "%.2f";
    }

    /**
     * The lowest balance the current client may go down to; 0 without a client.
     */
    public double getMinLimit() {
        ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();
        return client != null ? client.getMinBalance() : 0;
    }

    public void setConfirmationUrl(String confirmationUrl) {
        this.confirmationUrl = confirmationUrl;
    }

    /**
     * The rider must accept the card agreement in a dialog before a card is added.
     */
    public boolean isCardAgreementRequired() {
        return PaymentsPrefs.isCardAgreementRequired();
    }

    public int getCurrencyCode() {
        return FareCalculator.getCurrencyCode(PaymentsPrefs.getPaymentsCurrencyCode());
    }

    public double getTipsLimit() {
        return FeatureFlags.getTipsLimit();
    }

    /**
     * A price with the tips limit applied: 500 with a limit of 300 gives 300; no limit (0) leaves
     * the price as it is.
     */
    public double applyTipsLimit(double price) {
        double limit = getTipsLimit();
        return limit > 0 ? Math.min(price, limit) : price;
    }

    public int getMoneyFractionDigits() {
        // With no number format in the key, the digits are parsed from "%.2f".
        return FareCalculator.parseDecimals(getFloatFormat());
    }

    /**
     * More than one of cash, card, cashless and Google Pay is open to the rider.
     */
    public boolean hasMultiplePaymentMethods() {
        int count = 0;
        // Example: cash and card allowed, cashless and Google Pay not gives a count of 2, so true;
        // card alone gives 1, so false.
        for (boolean allowed : new boolean[]{isCashAllowed(), isCardAllowed(), isCashlessAllowed(), canUseGpay()}) {
            if (allowed) {
                count++;
            }
        }
        return count > 1;
    }

    public boolean isCashbackEnabled() {
        return getCashbackRate() > 0;
    }

    public boolean isCashbackSelected() {
        // Cashback counts only when a rate above 0 is configured and the options are on cashless
        // payment.
        return isCashbackEnabled() && paymentOptions.isCashlessPayment();
    }

    public boolean isRestrictionEnabled() {
        return PaymentsPrefs.isRestricted();
    }

    /**
     * Test mode lifts the company's restriction.
     */
    public boolean isRestrictionBypassed() {
        return isTestMode();
    }

    /**
     * The current client sees a balance and payments are open to the company.
     */
    public boolean isBalanceEnabled() {
        ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();
        return client != null && client.isBalanceVisible() && isPaymentsAvailable();
    }

    public boolean isArrivalRequired() {
        return PaymentsPrefs.isArrivalRequired();
    }

    /**
     * Part of the order's cost was paid ahead (prepaid or held on a card).
     */
    public boolean isPrepaidOrder() {
        return paymentOptions.getPrepaidAmount() > 0;
    }

    public double getPaymentsLimit() {
        return FeatureFlags.getPaymentsLimit();
    }

    public boolean isOnlinePaymentEnabled() {
        return FeatureFlags.isOnlinePaymentEnabled();
    }

    public boolean isClientCard(long clientId) {
        if (clientId > 0) {
            return OrderStore.isClientCard(clientId);
        } else {
            return false;
        }
    }

    public boolean isLoggedOut() {
        return !PaymentsPrefs.isUserAuthorized();
    }

    public void clearCache() {
        CardStore.clear();
    }

    public boolean isCardError(Throwable error) {
        // True only for a non-null error whose message equals "158", ignoring case.
        return error != null
                && error.getMessage() != null
                && error.getMessage().equalsIgnoreCase("158");
    }

    public boolean canPay() {
        // All four must hold: Google Pay is not the default for a selected card, Google Pay is not
        // the chosen method, no payment is in progress, and FeatureFlags allows payment.
        return !isGpayOnly() && !paymentOptions.isGpayPayment() && !paymentOptions.isPaymentInProgress() && FeatureFlags.isPaymentAvailable();
    }

    public boolean canUseTips() {
        ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();
        // A client with own cards must also allow tips; other clients skip this check.
        if (client != null && client.hasOwnCards()) {
            if (!client.isTipsAllowed()) {
                return false;
            }
        }
        // Requires the Google Pay setting and feature, and tips that have not been updated yet.
        return PaymentsPrefs.isGpaySettingEnabled() && isGpayActive() && !paymentOptions.isTipsUpdated();
    }

    public boolean canUseCashless() {
        // Outside multi-client mode cashless is never offered.
        if (!ClientInfoRepository.getInstance().isMultiClientMode()) {
            return false;
        }

        ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();
        if (client == null) {
            return false;
        }

        boolean canUseCards = client.isCashlessAllowed();
        return canUseCards && isCardAllowed();
    }

    public boolean canUseGpayNow() {
        return canUseGpayForClient(ClientInfoRepository.getInstance().getCurrentClient());
    }

    public boolean canUseGpay() {
        // With the Google Pay setting on, the flag feature decides; otherwise Google Pay being
        // active does. The feature must be active in both cases. Example: setting on, flag off,
        // feature active gives false.
        return (PaymentsPrefs.isGpaySettingEnabled() ? isGpayFlagEnabled() : isGpayActive()) && FeatureFlags.isGpayActive();
    }

    public boolean isCashlessBoth() {
        if (paymentOptions != null) {
            return isCashlessAllowed() && paymentOptions.isCashlessSelected();
        }
        return false;
    }

    public boolean isGpayOnly() {
        // Two of these three tests depend on whether PaymentsPrefs makes Google Pay the default.
        return paymentOptions.isCardSelected() && PaymentsPrefs.isGpayDefault();
    }

    public boolean isCardsOnly() {
        return paymentOptions.isCardSelected() && !PaymentsPrefs.isGpayDefault() && !paymentOptions.isCardConfirmed();
    }

    public boolean isPaymentConfirmationRequired() {
        return getPaymentOptions().isPaymentInProgress() && !PaymentsPrefs.isGpayDefault();
    }

    public void setTestMode(boolean testMode) {
        PaymentManager.testMode = testMode;
    }

    public boolean isTestMode() {
        return testMode;
    }

    public Double getTipsAmount() {
        return paymentOptions.getTipsAmount();
    }

    public double getTipsAmountValue() {
        if (paymentOptions != null) {
            return paymentOptions.getTotalSum();
        }
        return 0.0;
    }

    public double getMaxTipsAmount() {
        if (paymentOptions != null) {
            // The maximum is the smaller of the payable sum and the current tips amount, so it
            // never exceeds either.
            return Math.min(paymentOptions.getMaxPayableSum(), paymentOptions.getTipsAmount());
        }
        return 0.0;
    }

    public double calcAmount(double amount) {
        // Only positive amounts are converted; 0 or a negative amount is returned unchanged.
        return paymentOptions != null && amount > 0.0 ? paymentOptions.getRemainingSum(amount) : amount;
    }

    public void setTipsAmount(double amount) {
        if (paymentOptions != null) {
            paymentOptions.setTipsAmount(amount);
        }
    }

    public void setTipsLimit(double amount) {
        if (paymentOptions != null) {
            // The limit is capped at the current tips amount. Example: amount 500 with tips 300
            // stores 300.
            paymentOptions.setTipsLimit(Math.min(amount, paymentOptions.getTipsAmount()));
        }
    }

    public boolean isGpayActive() {
        return FeatureFlags.isGpayActive();
    }

    public boolean isGpayLocked() {
        // Same test as isPaymentAllowed: Google Pay chosen and payments not locked.
        return paymentOptions.isGpayPayment() && !PaymentsPrefs.isLocked();
    }

    public boolean isPaymentsEnabled() {
        if (paymentOptions != null) {
            return paymentOptions.isPaymentsEnabled();
        }
        return false;
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean isDeleting() {
        return deleting;
    }

    public boolean isGpayEnabled() {
        return gpayFlag;
    }

    public void setGpayFlag(boolean value) {
        gpayFlag = value;
    }

    public boolean isGpayFlagEnabled() {
        return FeatureFlags.isGpayFlagEnabled();
    }

    public boolean isPaymentsAvailable() {
        return PaymentsPrefs.isPaymentsAvailable();
    }

    public boolean isPaymentAllowed() {
        return paymentOptions.isGpayPayment() && !isLocked();
    }

    public boolean isLocked() {
        return PaymentsPrefs.isLocked();
    }

    public boolean isCashlessEnabled() {
        boolean canPay = AuthProvider.getInstance().isAuthorized();
        ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();
        PaymentManager manager = PaymentManager.getInstance();
        // Requires an authorized user, available payments and test mode, plus either no current
        // client or an individual client.
        return canPay && manager.isPaymentsAvailable() && manager.isTestMode() && (client == null || client.getType() == ClientInfo.ClientType.INDIVIDUAL);
    }

    public boolean isSandbox() {
        return PaymentsPrefs.isSandbox();
    }

    public boolean isNotSandbox() {
        return !PaymentsPrefs.isTestEnvironment();
    }

    public boolean isPaymentsSandbox() {
        return PaymentsPrefs.isPaymentsSandbox();
    }

    public boolean isApplicationMode() {
        // Both mode checks compare exactly and are case-sensitive; the integration type must not
        // be null.
        return PaymentsPrefs.getIntegrationType().equals("application");
    }

    public boolean isWebformMode() {
        return PaymentsPrefs.getIntegrationType().equals("webform");
    }

    public PublishSubject<Boolean> getBalanceSubject() {
        return balanceSubject;
    }

    public ReplaySubject<Boolean> getCardsSubject() {
        return cardsSubject;
    }

    public ReplaySubject<Boolean> getDeleteSubject() {
        return deleteSubject;
    }

    public void reset() {
        // Runtime state only: the bonus fields, testMode and the stored card and order data
        // survive this.
        resetOptions();
        selectedCardId = null;
        selectedCardName = null;
        selectedCardToken = null;
        loading = false;
        cardsSubject = null;
        deleting = false;
        deleteSubject = null;
        // After this, the Google Pay client and factory stay null, because the constructor does
        // not run again.
        paymentsClient = null;
        paymentsFactory = null;
        gpayFlag = false;
        balanceSubject = PublishSubject.create();
    }

    public void resetOptions() {
        paymentOptions = new PaymentOptions();
    }

    public void resetPaymentCaches() {
        // Clears both the shared card cache and the per-owner card lists.
        CardStore.clear();
        CardStore.clearClientCards();
    }

    public boolean isOrderPaid(Order order) {
        if (order != null) {
            return OrderStore.isOrderPaid(order.getId());
        } else {
            return false;
        }
    }

    public boolean isCalcCompleted() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        // Requires online payment to be enabled and the current order's state to be exactly
        // "calc_completed".
        return FeatureFlags.isOnlinePaymentEnabled() && order != null && "calc_completed".equals(order.getState());
    }

    public void clearOrderPayment() {
        Order order = OrderManager.getInstance().getCurrentOrder();
        if (order != null) {
            String group = GarlaVexManager.getInstance().getGroupId();
            // Order payment entries are keyed by the order id as text plus the group id from
            // GarlaVexManager.
            OrderStore.clearOrderPayment(String.valueOf(order.getId()), group);
        }
    }

    public void clearPayment() {
        if (paymentOptions != null) {
            paymentOptions.resetAmounts();
        }
    }

    public void clearTips() {
        paymentOptions.clearTips();
    }

    public void limitTips() {
        if (paymentOptions != null) {
            // The limit becomes the smaller of the total sum and the tips amount. Example: total
            // 400 with tips 600 gives 400.
            paymentOptions.setTipsLimit(Math.min(paymentOptions.getTotalSum(), paymentOptions.getTipsAmount()));
        }
    }

    private void setPaymentAmounts(double sum, double orderSum, double tipsAmount, double serviceSum) throws Exception {
        // The four values go to the total, order, card and Google Pay sums of the options.
        paymentOptions.setTotalSum(sum);
        paymentOptions.setOrderSum(orderSum);
        paymentOptions.setCardSum(tipsAmount);
        paymentOptions.setGpaySum(serviceSum);
    }

    /**
     * applyGpayTotals sends the amounts to CashPaymentSender as given; sendPaymentSplit maps its parts.
     */
    public Completable setGpayPaymentAsync(double sum, double orderSum, double tipsAmount, double serviceSum, boolean addTips) {
        // The amounts are sent at subscription and written into the options only after the send
        // completes; a failed send leaves the options unchanged.
        return Completable.fromAction(() -> applyGpayTotals(sum, orderSum, tipsAmount, serviceSum, addTips))
                .doOnComplete(() -> setPaymentAmounts(orderSum, tipsAmount, serviceSum, sum));
    }

    public Completable applyPaymentSplit(boolean addTips) {
        double sumForOrder;
        double sumForCards;
        double sumForGpay;
        double totalSum;

        // In a split payment, the chosen method takes the split sum and the other two get 0.
        // Example: card payment with split sum 200 gives cards 200, order 0 and Google Pay 0. Any
        // other method keeps the order, card and Google Pay sums already stored.
        if (paymentOptions.isSplitPayment()) {
            totalSum = paymentOptions.getTotalSum();

            if (paymentOptions.isGpayPayment()) {
                sumForGpay = paymentOptions.getSplitSum();
                sumForOrder = 0.0;
                sumForCards = 0.0;
            } else if (paymentOptions.isCardPayment()) {
                sumForCards = paymentOptions.getSplitSum();
                sumForOrder = 0.0;
                sumForGpay = 0.0;
            } else if (paymentOptions.isCashPayment()) {
                sumForOrder = paymentOptions.getSplitSum();
                sumForCards = 0.0;
                sumForGpay = 0.0;
            } else {
                sumForOrder = paymentOptions.getOrderSum();
                sumForCards = paymentOptions.getCardSum();
                sumForGpay = paymentOptions.getGpaySum();
            }

        } else {
            // Without a split, the cash sum stands for the order's part.
            totalSum = paymentOptions.getTotalSum();
            sumForOrder = paymentOptions.getCashSum();
            sumForCards = paymentOptions.getCardSum();
            sumForGpay = paymentOptions.getGpaySum();
        }

        double total = totalSum;
        double orderPart = sumForOrder;
        double cardsPart = sumForCards;
        double gpayPart = sumForGpay;
        // The sums are read now, when this method is called; the send happens only on
        // subscription.
        return Completable.fromAction(() -> sendPaymentSplit(total, orderPart, cardsPart, gpayPart, addTips));
    }

    public double getTotalAmount() {
        // Unboxed here, so the options' tips amount must not be null.
        double tipsValue = getTipsAmount();
        return paymentOptions.getTotalSum() + tipsValue;
    }

    public void setOrderUpdated(boolean isUpdated) {
        Order order = OrderManager.getInstance().getCurrentOrder();

        if (order != null) {
            String group = GarlaVexManager.getInstance().getGroupId();
            OrderStore.setOrderUpdated(String.valueOf(order.getId()), group, isUpdated);
        }
    }

    public void setOrderCardId(Order order) {
        if (order != null) {
            // Despite the setter name, this removes the order's saved card.
            OrderStore.removeOrderCard(order.getId());
        }
    }

    public void setCardOrderId(long orderId) {
        // Removes the saved payment of the given order id.
        OrderStore.removeOrderPayment(orderId);
    }

    public void setOrderCard(Order order) {
        if (order != null) {
            OrderStore.setOrderCard(order.getId());
        }
    }

    public void setOrderFlag(boolean isSelected) {
        Order order = OrderManager.getInstance().getCurrentOrder();

        if (order != null) {
            OrderStore.setOrderFlag(order.getId(), isSelected);
        }
    }

    public void clearOrderFlag() {
        Order order = OrderManager.getInstance().getCurrentOrder();

        if (order != null) {
            OrderStore.clearOrderFlag(order.getId());
        }
    }

    public void clearOrderCard() {
        Order order = OrderManager.getInstance().getCurrentOrder();

        if (order != null) {
            OrderStore.clearOrderCard(order.getId());
        }
    }

    public boolean isOrderCardLinked() {
        Order order = OrderManager.getInstance().getCurrentOrder();

        if (order != null) {
            return OrderStore.isOrderCardLinked(String.valueOf(order.getId()));
        } else {
            return false;
        }
    }

    /**
     * Ids of 0 or below are ignored.
     */
    public void setClientPayment(long clientId, boolean isPaid) {
        if (clientId > 0) {
            OrderStore.setClientPayment(clientId, isPaid);
        }
    }

    public String getClientName(long clientId) {
        return OrderStore.getClientName(clientId);
    }

    public String getClientCardName(long clientId) {
        if (clientId > 0) {
            return OrderStore.getClientCardName(clientId);
        } else {
            return "";
        }
    }

    public String getClientCardId(int clientId) {
        if (clientId > 0) {
            // Card choices are keyed by the client id as text; ids of 0 or below return null
            // without a lookup.
            return OrderStore.getClientCardId(String.valueOf(clientId));
        } else {
            return null;
        }
    }

    public void setCardOrderFlag(boolean flag) {
        if (OrderManager.getInstance().getCurrentOrder() != null) {
            // Only written while a current order exists, but the flag itself is not keyed by
            // order.
            OrderStore.setCardOrderFlag(flag);
        }
    }

    public boolean isOrderCardSet() {
        Order order = OrderManager.getInstance().getCurrentOrder();

        if (order != null) {
            return OrderStore.isOrderCardSet(order.getId());
        } else {
            return false;
        }
    }

    public boolean isOrderPaidCard() {
        Order order = OrderManager.getInstance().getCurrentOrder();

        if (order != null) {
            return OrderStore.isOrderPaidCard(order.getId());
        } else {
            return false;
        }
    }

    public boolean hasOrderCard() {
        Order order = OrderManager.getInstance().getCurrentOrder();

        if (order != null) {
            return OrderStore.hasOrderCard(order.getId());
        } else {
            return false;
        }
    }

    public String getCardLabel(int clientId) {
        return OrderStore.getCardLabel(clientId);
    }

    public String getCardField(String cardId, String fieldName) {
        return OrderStore.getCardField(cardId, fieldName);
    }

    public boolean isOwnTipsAllowed() {
        ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();
        if (client != null) {
            // Requires tips enabled in the options and a current client on account payment.
            return paymentOptions.isTipsEnabled() && client.isAccountPayment();
        } else {
            return false;
        }
    }

    public boolean isOrderCardBound() {
        Order order = OrderManager.getInstance().getCurrentOrder();

        if (order != null) {
            String group = GarlaVexManager.getInstance().getGroupId();
            return OrderStore.isOrderCardBound(String.valueOf(order.getId()), group);
        } else {
            return false;
        }
    }

    public boolean isOrderCardBoundAll() {
        Order order = OrderManager.getInstance().getCurrentOrder();

        if (order != null) {
            String group = GarlaVexManager.getInstance().getGroupId();
            return OrderStore.isOrderCardBoundAll(String.valueOf(order.getId()), group);
        } else {
            return false;
        }
    }

    public void setSelectedCardId(String cardId) {
        // Plain in-memory values that only reset clears; they are not persisted.
        selectedCardId = cardId;
    }

    public String getSelectedCardId() {
        return selectedCardId;
    }

    public void setSelectedCardName(String cardName) {
        selectedCardName = cardName;
    }

    public String getSelectedCardName() {
        return selectedCardName;
    }

    public void setSelectedCardToken(String c) {
        selectedCardToken = c;
    }

    public String getSelectedCardToken() {
        return selectedCardToken;
    }

    public void setOrderPayState(boolean isSet) {
        Order order = OrderManager.getInstance().getCurrentOrder();

        if (order != null) {
            String group = GarlaVexManager.getInstance().getGroupId();
            OrderStore.setOrderPayState(isSet, String.valueOf(order.getId()), group);
        }
    }

    public void setOrderPaymentSaved() {
        Order order = OrderManager.getInstance().getCurrentOrder();

        if (order != null) {
            String group = GarlaVexManager.getInstance().getGroupId();
            OrderStore.saveOrderPayment(String.valueOf(order.getId()), group);
        }
    }

    public void storeOrderSum(long orderId) {
        OrderStore.storeOrderSum(orderId);
    }

    public void storeOrderTips(long orderId) {
        OrderStore.storeOrderTips(orderId);
    }

    public void storeOrderClient(long clientId) {
        OrderStore.storeOrderClient(clientId);
    }

    public void storeOrderCardId(String cardId) {
        OrderStore.saveOrderCardId(cardId);
    }

    private void storeCardId(String cardId) {
        OrderStore.saveCardId(cardId);
    }

    public void storeCardAll(String cardId) {
        // The id is stored first. If it is not a whole number, the parse throws and none of the
        // three order stores below run; the error is logged. Example: "123" stores sum, tips and
        // client under 123; "abc" does only storeCardAll.
        OrderStore.storeCardAll(cardId);

        try {
            storeOrderSum(Long.parseLong(cardId));
            storeOrderTips(Long.parseLong(cardId));
            storeOrderClient(Long.parseLong(cardId));
        } catch (Throwable e) {
            ErrorLogger.getInstance().logError(e);
        }
    }

    public void saveOrderTips(long orderId) {
        // Order ids of 0 or below are ignored.
        if (orderId > 0) {
            OrderStore.saveOrderTips(orderId);
        }
    }

    public void saveOrderClient(long orderId) {
        if (orderId > 0) {
            OrderStore.saveOrderClient(orderId);
        }
    }

    public void storeCardToken(String token, int clientId) {
        // A null or empty token is ignored.
        if (token != null && !token.isEmpty()) {
            OrderStore.saveCardToken(token, clientId);
        }
    }

    /**
     * Despite the name, this clears the client's stored card; ids of 0 or below are ignored.
     */
    public void storeClientCard(int clientId) {
        if (clientId > 0) {
            OrderStore.clearClientCard(String.valueOf(clientId));
        }
    }

    public void removeCardForClient(int clientId) {
        if (clientId > 0) {
            // Resets the client's stored payment type; ids of 0 or below are ignored.
            OrderStore.resetClientPaymentType(clientId);
        }
    }

    public void setTipsEnabled(boolean enabled) {
        if (paymentOptions != null) {
            paymentOptions.setTipsEnabled(enabled);
        }
    }

    public void updateTipsLimit() {
        ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();
        // Does nothing without options or a current client.
        if (paymentOptions != null && client != null) {
            double tipsAmount = paymentOptions.getTipsAmount();
            boolean isTipsUpdated = paymentOptions.isTipsUpdated();
            double cashlessSum = paymentOptions.getTotalSum();
            double defaultSum = client.getDefaultSum();

            if (isTipsUpdated) {
                // Only after tips were updated: the order flag becomes true when the tips equal
                // the total sum or the client's default sum exactly (double equality). Example:
                // tips 250 with total 250 sets true; 249.99 sets false.
                setOrderFlag(tipsAmount == cashlessSum || tipsAmount == defaultSum);
            }
        }
    }

    public Single<Order> calcOrderTips(Order order, String merchantId, double sum) {
        // The merchant id is passed on as the invoice id for the tips calculation; the order
        // itself is emitted unchanged.
        return Single.fromCallable(() -> buildPaymentDetails(merchantId, sum))
                .map(paymentResult -> applyOrderSum(order, paymentResult));
    }

    private static BankCard fetchCardFromGate(CardForGate card, String merchantId) throws Exception {
        return CardLoader.addCard(card, merchantId);
    }

    private static Order applyOrderSum(Order order, PaymentResult result) throws Exception {
        // The calculated sum arrives as text. A value that does not parse is logged and leaves the
        // tips amount as it was, and the order is returned either way.
        if (result.getCalculatedSum() != null) {
            PaymentOptions tipsOptions = getInstance().paymentOptions;
            if (tipsOptions != null) {
                try {
                    tipsOptions.setTipsAmount(Double.parseDouble(result.getCalculatedSum()));
                } catch (NullPointerException | NumberFormatException e) {
                    ErrorLogger.getInstance().logError(e);
                }
            }
        }
        return order;
    }

    /**
     * Tops up the client's balance by the amount from the card.
     */
    public Single<CashlessTransaction> createCardTransaction(String cardId, double amount) {
        return Single.fromCallable(() -> PaymentApi.refillBalance(cardId, amount));
    }

    public Single<CashlessTransaction> getCashlessTransactionByAmount(String invoiceId, double sum) {
        return Single.fromCallable(() -> createCashlessTransaction(invoiceId, sum));
    }

    private static CashlessTransaction createCashlessTransaction(String invoiceId, double sum) throws Exception {
        return PaymentApi.createCashlessTransaction(invoiceId, sum);
    }

    public Single<CashlessTransaction> createGpayTransactionAsync(PaymentOptions.GpayCardInfo cardInfo,
                                                               String invoiceId, double sum) {
        // The request is built now; only the call through PaymentRequests.payBalance waits for
        // subscription.
        CashlessRequest request = PaymentRequests.buildGpayBalanceRequest(cardInfo, invoiceId, sum);
        return Single.fromCallable(() -> fetchCashlessFromRequest(request));
    }

    /**
     * With no current order, the crew is null and the order id is 0.
     */
    public Single<CashlessTransaction> createGpayTransaction(PaymentOptions.GpayCardInfo cardInfo,
                                                          String invoiceId, double sum) {
        // The current order is read now, at call time, not when the Single is subscribed.
        CashlessRequest request = PaymentRequests.buildGpayRequestWithOrder(cardInfo, invoiceId, sum,
                (OrderManager.getInstance().getCurrentOrder() != null ? OrderManager.getInstance().getCurrentOrder().getCrew() : null),
                (OrderManager.getInstance().getCurrentOrder() != null ? OrderManager.getInstance().getCurrentOrder().getId() : 0L));
        return Single.fromCallable(() -> fetchCashlessByOrder(request));
    }

    public Single<GpayTransaction> getGpayTransaction() {
        // Without a current order a preliminary request is used, otherwise one built for the
        // order; the request is chosen at call time.
        GpayRequest request = (OrderManager.getInstance().getCurrentOrder() == null ? getCashlessConfig() : getGpayConfig());
        return Single.fromCallable(() -> fetchGpayTransaction(request))
                .map(this::saveGpayTransaction);
    }

    private GpayTransaction saveGpayTransaction(GpayTransaction transaction) throws Exception {
        // The transaction is kept only when Google Pay is the chosen method; otherwise it is
        // emitted without being stored.
        if (paymentOptions.isGpayPayment() && transaction != null) {
            paymentOptions.setGpayTransaction(transaction);

            // Final, transient and static fields are left out of the JSON, so final fields of the
            // transaction are not saved.
            saveGpayJson(new GsonBuilder().excludeFieldsWithModifiers(
                    Modifier.FINAL,
                    Modifier.TRANSIENT,
                    Modifier.STATIC
            ).create().toJson(transaction));
        }

        return transaction;
    }

    private static GpayTransaction fetchGpayTransaction(GpayRequest request) throws Exception {
        return PaymentRequests.requestGpayTransaction(request);
    }

    public Single<String> getGpayToken() {
        return Single.fromCallable(TokenProvider::getToken);
    }

    public Single<TipsTransaction> getTipsTransaction(String invoiceId, double amount) {
        return Single.fromCallable(() -> fetchTipsTransaction(invoiceId, amount));
    }

    private void saveGpayJson(String json) {
        OrderStore.saveGpayJson(json);
    }

    private PaymentGate getGateSettings() {
        return PaymentRequests.buildGpayOrderPaymentRequest();
    }

    private PaymentGate getCardConfig() {
        return PaymentRequests.buildGpayRequest();
    }

    private GpayRequest getCashlessConfig() {
        return PaymentRequests.buildGpayPreliminaryRequest();
    }

    private GpayRequest getGpayConfig() {
        return PaymentRequests.buildGpayOrderRequest();
    }

    public boolean canUseGpayForClient(ClientInfo client) {
        // Never true without an authorized user or without a client.
        if (AuthProvider.getInstance().isAuthorized()) {
            PaymentManager manager = PaymentManager.getInstance();

            if (client != null) {
                if (client.isCardPaymentAllowed()) {
                    // For clients allowed to pay by card: sandbox payments, no own cards and no
                    // cashless. Other clients need card payment to be available, sandbox payments
                    // and no cashless.
                    return manager.isSandbox() && !client.hasOwnCards() && !client.isCashlessAllowed();
                } else {
                    return client.isCardPaymentAvailable() && manager.isSandbox() && !client.isCashlessAllowed();
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    private Boolean onTipSaved(Boolean saved) throws Exception {
        // On success the current order's id is stored through storeOrderCardId; without a current
        // order nothing is stored.
        if (saved) {
            Order order = OrderManager.getInstance().getCurrentOrder();
            if (order != null) {
                storeOrderCardId(String.valueOf(order.getId()));
            }
        }
        return saved;
    }

    public void saveCardOwner(String cardId, int clientId) {
        OrderStore.saveCardOwner(cardId, clientId);
    }

    public Single<Boolean> setCardSelected(String cardId, boolean isSelected) {
        // A null or empty id fails at once, without calling the loader.
        if (TextUtils.isEmpty(cardId)) {
            return Single.error(new IllegalArgumentException("empty card id error"));
        } else {
            return Single.fromCallable(() -> setCardEnabled(cardId, isSelected))
                    .map(selected -> updateCardsFlag(cardId, isSelected, selected));
        }
    }

    private static Boolean setCardEnabled(String cardId, boolean isSelected) throws Exception {
        return CardLoader.selectCard(cardId, isSelected);
    }

    private Boolean updateCardsFlag(String cardId, boolean isSelected, Boolean selected) throws Exception {
        // Only when the server accepts the change are the matching cached cards flagged. The ids
        // are compared with equals, so case matters here, unlike elsewhere in this class.
        if (selected) {
            List<BankCard> cards = getCardList();
            for (BankCard card : cards) {
                if (card.getId().equals(cardId)) {
                    card.setSelected(isSelected);
                }
            }
        }
        return selected;
    }

    /**
     * Runs in order: clear a cash choice, apply the default payment if the options changed, clear
     * tips, then apply the default payment again when card payment is allowed.
     */
    public void resetAll() {
        resetCashSelection();
        persistIfNeeded();
        clearTipsState();
        saveIfNeeded();
    }

    public void resetTipsAndCards() {
        clearTipsState();
    }

    private void resetCashSelection() {
        ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();
        String paymentType = OrderStore.getPaymentMethod();
        // A cash choice is reset only for a logged-in current client; the stored payment method
        // must not be null.
        if (client != null && paymentType.equalsIgnoreCase("cash") && !isLoggedOut()) {
            OrderStore.resetClientPaymentType(client.getId());
        }
    }

    public Single<Boolean> checkGpayAvailableNow() {
        PaymentGate settings = getCardConfig();
        return Single.fromCallable(() -> checkGpayAvailable(settings));
    }

    private static Boolean checkGpayAvailable(PaymentGate settings) throws Exception {
        // The card gateway settings are sent through PaymentRequests.deleteOrderPayment, and its
        // Boolean answer is emitted.
        return PaymentRequests.deleteOrderPayment(settings);
    }

    public void clearAllCards() {
        // Outside multi-client mode nothing is cleared.
        if (!ClientInfoRepository.getInstance().isMultiClientMode()) {
            return;
        }

        List<ClientInfo> clients = ClientInfoRepository.getInstance().getClients();

        if (clients != null && !clients.isEmpty()) {
            for (ClientInfo client : clients) {
                // Every client in the list must be non-null here.
                int clientId = client.getId();
                OrderStore.resetClientPaymentType(clientId);
                paymentOptions.removeClientCard(clientId);
            }
        }
    }

    private void clearTipsState() {
        paymentOptions.clearTips();
    }

    public void clearGpayCaches() {
        PaymentCache.clear();
    }

    /**
     * The taxi server takes the parts as bonus, cash, cashless and bank card sums: the order's part
     * is paid in cash, the cards' and Google Pay's parts by card; bonus and cashless come from the
     * options.
     */
    private static void sendPaymentSplit(double sum, double orderSum, double tipsAmount,
                                         double serviceSum, boolean addTips) throws Exception {
        PaymentOptions options = getInstance().getPaymentOptions();
        // The Google Pay part is added to the card part and sent as one card sum. Example: cards
        // 150 and Google Pay 50 send 200. Bonus and cashless sums come from the options at send
        // time.
        CashPaymentSender.sendCashPayment(options.getBonusSum(), orderSum, options.getCashlessSum(), tipsAmount + serviceSum, addTips);
    }

    private static void applyGpayTotals(double sum, double orderSum, double tipsAmount,
                                        double serviceSum, boolean addTips) throws Exception {
        // All five values go to CashPaymentSender unchanged and in the same order.
        CashPaymentSender.sendCashPayment(sum, orderSum, tipsAmount, serviceSum, addTips);
    }

    // ========== Бонусы ==========

    public double getNewOrderBonusSum() {
        return newOrderBonusSum;
    }

    public void setNewOrderBonusSum(double sum) {
        newOrderBonusSum = sum;
    }

    public double getCreatedOrderBonusSum() {
        return createdOrderBonusSum;
    }

    public void setCreatedOrderBonusSum(double sum) {
        createdOrderBonusSum = sum;
    }

    public void setUseMaxBonus(boolean useMaxBonus) {
        this.useMaxBonus = useMaxBonus;
    }

    public void setMaxBonusSelected(boolean selected) {
        maxBonusSelected = selected;
    }

    /**
     * As much bonus as allowed is spent: chosen as "use max", or the max item is selected.
     */
    public boolean isMaxBonusUsed() {
        return useMaxBonus || maxBonusSelected;
    }

    /**
     * After an order is created the next draft starts without a bonus choice or tips of its own.
     */
    public void resetAfterOrder() {
        newOrderBonusSum = 0;
        // -1 restores the "nothing chosen" value for the created order.
        createdOrderBonusSum = -1;
        useMaxBonus = false;
        maxBonusSelected = false;
        paymentOptions.clearTips();
    }

    // ========== Оплата заказа ==========

    /**
     * Pays the current order with the card for the amount. A payment the gateway has not finished
     * is remembered for the order, so the status can be polled or reloaded later.
     */
    public Flowable<PaymentResult> payWithCard(String cardId, double amount) {
        return payOrder(cardId, null, amount);
    }

    /**
     * As payWithCard, with a card of the given owner (a child account pays with its parent's).
     */
    public Flowable<PaymentResult> payWithCardForClient(String cardClientId, String cardId, double amount) {
        return payOrder(cardId, cardClientId, amount);
    }

    private Flowable<PaymentResult> payOrder(String cardId, String cardClientId, double amount) {
        // The order id is read at call time, and 0 when there is no current order; the payment
        // request runs only on subscription.
        Order order = OrderManager.getInstance().getCurrentOrder();
        long orderId = order != null ? order.getId() : 0L;
        return Flowable.fromCallable(() -> PaymentApi.payOrder(String.valueOf(orderId), cardId, cardClientId, amount))
                .map(result -> rememberPayment(orderId, result));
    }

    public Single<PaymentResult> loadPaymentById(String paymentId) {
        return Single.fromCallable(() -> PaymentApi.getPayment(paymentId));
    }

    /**
     * Confirms the held payment with the amount the rider read from the bank's message.
     */
    public Single<PaymentResult> applyCoupon(String paymentId, String amount) {
        return Single.fromCallable(() -> PaymentApi.confirmPayment(paymentId, amount));
    }

    private static PaymentResult rememberPayment(long orderId, PaymentResult result) throws Exception {
        // Only a payment still under way is remembered: order id above 0, a payment id, and a
        // result that is neither failed nor authorized. Example: an in-progress result with id
        // "p1" for order 42 stores "p1"; a failed or authorized one stores nothing.
        if (orderId > 0 && result.getPaymentId() != null && !result.isFailed() && !result.isAuthorized()) {
            OrderStore.setPaymentId(orderId, result.getPaymentId());
        }
        return result;
    }

    /**
     * The gateway payment under way for the order, "" when none.
     */
    public String getSavedPaymentId(long orderId) {
        return OrderStore.getPaymentId(orderId);
    }

    public void markPaymentPending(Order order) {
        if (order != null) {
            OrderStore.setPaymentPending(order.getId(), true);
        }
    }

    public boolean hasPendingPayment(Order order) {
        // Either the pending flag or a non-empty saved payment id counts, so getPaymentId must not
        // return null.
        return order != null && (OrderStore.isPaymentPending(order.getId()) || !getSavedPaymentId(order.getId()).isEmpty());
    }

    /**
     * The current order's payment is still pending at the gateway.
     */
    public boolean isPaymentAwaiting() {
        return hasPendingPayment(OrderManager.getInstance().getCurrentOrder());
    }

    /**
     * A finished (authorized or failed) payment: the choice is kept for the order and the payment
     * under way is forgotten. A null order does nothing.
     */
    public void saveOrderPayment(Order order) {
        if (order != null) {
            OrderStore.saveOrderPayment(String.valueOf(order.getId()), GarlaVexManager.getInstance().getGroupId());
            // An empty id is what hasPendingPayment treats as no payment, so with the pending flag
            // also cleared the order stops counting as pending.
            OrderStore.setPaymentId(order.getId(), "");
            OrderStore.setPaymentPending(order.getId(), false);
        }
    }

    public void setAutoPayment(long orderId, boolean autoPayment) {
        OrderStore.setAutoPayment(orderId, autoPayment);
    }

    /**
     * Choosing cash selects the cash payment; other choices select themselves.
     */
    public void setCashSelected(boolean selected) {
        if (selected) {
            paymentOptions.selectCashPayment();
        }
    }

    /**
     * Called once the server closed the current order's payment: paid in cash, the order counts as
     * paid.
     */
    public void setPaidInCash(boolean paidInCash) {
        Order order = OrderManager.getInstance().getCurrentOrder();
        // Not paid in cash, or no current order, stores nothing.
        if (paidInCash && order != null) {
            // "cash" is stored as the order's payment info, the same slot finishOrderPayment fills
            // for a successful card payment.
            OrderStore.savePaymentInfo(order.getId(), "cash");
        }
    }

    public void storeClientToken(long clientId, String token) {
        if (token != null && !token.isEmpty() && clientId > 0) {
            // Needs a positive client id and a non-empty token; it clears the order payment entry
            // keyed by the client id as text and the token.
            OrderStore.clearOrderPayment(String.valueOf(clientId), token);
        }
    }

    public void storeOrderToken(long orderId, String token) {
        // No checks here: any id and token are passed straight to the store.
        OrderStore.saveOrderPayment(String.valueOf(orderId), token);
    }

    public void saveClientToken(long clientId, String token) {
        if (clientId > 0 && token != null && !token.isEmpty()) {
            OrderStore.saveClientToken(clientId, token);
        }
    }

    private void saveIfNeeded() {
        // Applies the default payment whenever the card feature is on, whatever the options held
        // before.
        if (isCardAllowed()) {
            paymentOptions.setDefaultPayment();
        }
    }

    private void persistIfNeeded() {
        // Applies the default payment only when the options report a changed payment.
        if (paymentOptions.isPaymentChanged()) {
            paymentOptions.setDefaultPayment();
        }
    }
}
