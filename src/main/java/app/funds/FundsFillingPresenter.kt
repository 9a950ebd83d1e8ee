/*
 * Runs a balance top-up screen: it loads the client's balance and saved cards, cleans up the
 * amount the user types, and turns a chosen card or a Google Pay token into a payment transaction
 * whose status it follows until success or failure. Dependencies are injected in init, and
 * attachView must run before any method that touches the view. Streams run on the IO scheduler and
 * deliver results on the main thread, and their subscriptions are kept in one CompositeDisposable
 * that onDetach disposes. The typed amount, the Google Pay card info and paymentConfirmed are
 * shared across the flow, and paymentConfirmed switches the submit action from paying to
 * finishing.
 */
package app.funds

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.text.method.DigitsKeyListener
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import analytics.Analytics
import app.clientinfo.ClientInfoRepository
import app.dialogs.WaitDialog
import logging.ErrorLogger
import app.order.OrderManager
import app.payments.PaymentManager
import helpers.NumberUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.TaxophoneApplication
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo
import ru.zenrenix.taxophone.provider.payment_provider.models.BankCard
import ru.zenrenix.taxophone.provider.payment_provider.models.BaseTransaction
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForGate
import ru.zenrenix.taxophone.provider.payment_provider.models.CashlessTransaction
import ru.zenrenix.taxophone.provider.payment_provider.models.GateCard
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions
import ru.zenrenix.taxophone.ui.funds_filling.FundsFillingContract
import ru.zenrenix.taxophone.view.activities.PaymentAuthActivity

class FundsFillingPresenter(private val context: Context) : FundsFillingContract {

    /**
     * Reading this lateinit field before attachView throws, so every view call depends on
     * attachView having run first.
     */
    private lateinit var view: FundsFillingView2
    /**
     * Kept in a field so the watcher can remove and re-add itself around its own setText calls,
     * which would otherwise call it again.
     */
    private lateinit var watcher: TextWatcher
    private var listener: FundsFillingContract.OnFinishListener? = null
    /**
     * Set by showGpayCard and passed with the token to createGpayTransactionAsync. It may still be
     * null at that point.
     */
    private var gpayCardInfo: PaymentOptions.GpayCardInfo? = null
    private var transactionSubscription: Disposable? = null // Subscription for the transaction status polling
    private var cardsSubscription: Disposable? = null //  Subscription for loadCardList()
    private val subscriptions = CompositeDisposable()

    /**
     * Becomes true only when a cashless transaction reports SUCCESS and is never reset here, so
     * every later submit calls onFinish instead of starting another payment.
     */
    private var paymentConfirmed = false
    /**
     * The last value the amount watcher parsed from the field, and 0.0 when the field is empty or
     * cannot be parsed. Both payment starts read it.
     */
    private var amount = 0.0
    /**
     * After a successful payment, null or UNCREATED_ORDER shows the keyboard and the confirmed
     * button text, and any other state hides the keyboard.
     */
    private var orderState: FundsFillingContract.OrderStatus? = null
    private var token: String? = null

    /**
     * These lateinit providers are filled by injectDependencies from init.
     */
    lateinit var loggingProvider: ErrorLogger
    lateinit var clientInfoProvider: ClientInfoRepository
    lateinit var orderProvider: OrderManager
    lateinit var paymentProvider: PaymentManager
    lateinit var analyticsProvider: Analytics
    /**
     * Delay before the payment options are redrawn after a card or Google Pay item is picked.
     */
    private val delayMs = 100L

    /**
     * Matches a field made only of two or more zeros, e.g. "000", which the watcher turns into
     * "0".
     */
    private val digitsRegex: Regex by lazy { Regex("^0{2,}$") }
    /**
     * Captures the digit count of a printf float format. For example, "%.2f" gives group "2".
     */
    private val decimalRegex: Regex by lazy { Regex(".*%\\.(\\d+)f.*") }
    /**
     * "007" gives group "7". A lone "0" does not match, and neither does any text with a
     * separator.
     */
    private val leadingZeroRegex: Regex by lazy { Regex("^0+([1-9]\\d*)$") }
    /**
     * Strips extra leading zeros before a fraction. "012.5" gives "12.5", and "00.5" gives "0.5"
     * because \d+ keeps one zero. "0.5" itself does not match.
     */
    private val numberFormatter: Regex by lazy { Regex("^0+(\\d+\\.\\d*)$") }

    /**
     * Computed from the payments key on first use and cached, so later changes to that key are not
     * seen.
     */
    private val maxDecimals: Int by lazy { getFractionDigits() }

    init {
        injectDependencies()
    }


    /**
     * The getter builds a new lambda on each read, and each one calls finishPayment.
     */
    private val finishClickListener: (View) -> Unit
        get() {
            return {
                finishPayment()
            }
        }

    /**
     * Null when there is no current client or the balance is hidden. Otherwise the balance is
     * formatted as a plain amount when custom payment is enabled, and with currency when it is
     * not.
     */
    private val clientBalanceText: String?
        get() {
            val client = clientInfoProvider.getCurrentClient()
            if (client == null || client.isBalanceVisible() == false) return null
            return if (orderProvider.isCustomPaymentEnabled()) paymentProvider.formatAmount(client.getBalance()) else paymentProvider.formatCurrency(client.getBalance())
        }

    /**
     * One submit action takes one of three routes: it finishes after a confirmed payment, asks the
     * listener for Google Pay, or starts a card payment with the current amount.
     */
    private fun finishPayment() {
        if (paymentConfirmed == true) {
            listener?.onFinish()
        } else {
            if (view.getSelectedPaymentItem().id == "google_pay") {
                // Nothing is paid here. A Google Pay payment starts only when showMessage later
                // receives a non-empty token.
                listener?.onGooglePayRequested()
            } else {
                val cardId = view.getSelectedPaymentItem().id
                // Only the id of a loaded card starts a card payment, so "add_card" or the empty
                // selection set after a card reload does nothing here.
                if (paymentProvider.getCardList()?.any { it.id == cardId } == true) {
                    startPayment(cardId, this.amount)
                }
            }
        }
    }


    override fun getPaymentFlow(): Analytics {
        return analyticsProvider
    }

    override fun showLoading() {
        // Logs the replenish-enter analytics event with an empty bundle.
        analyticsProvider.logEvent("on_replenish_enter", Bundle())
    }

    override fun onLoadStarted() {
        // Submit is enabled here and disabled again in onClientInfoLoaded once the clients arrive.
        view.setSubmitEnabled(true)
        loadClientInfo()
    }

    override fun hideLoading() {
        // Reloads the card list through startAddCard.
        startAddCard()
    }

    override fun showCards() {
        // Installs the amount filter first. The action button then starts disabled and is enabled
        // by the watcher once the field has text.
        setupAmountInput()
        view.setActionButtonText(context.getString(R.string.add_funds_bnt_title))
        view.setViewClickListener(finishClickListener)
        view.showConfirmation(finishAction)
        view.setActionButtonEnabled(false)
    }

    override fun attachView(view: FundsFillingView2) {
        this.view = view
    }

    override fun onDetach() {
        // A disposed CompositeDisposable disposes anything added later right away, so after this
        // call the presenter cannot start new streams.
        if (!subscriptions.isDisposed()) {
            subscriptions.dispose()
        }
        // cardsSubscription is also held in the composite, so disposing it a second time has no
        // further effect.
        cardsSubscription?.let {
            if (!it.isDisposed()) {
                it.dispose()
            }
        }
        view.dismissDialogs()
    }

    override fun showTransferConfirmed() {
        // Redraws the payment options with Google Pay, card and limit availability taken from the
        // current provider state.
        view.showPaymentOptions(
            createCardSelectionHandler(), true, isGooglePayAvailable(), isCardPaymentAvailable(),
            isAmountWithinLimit(), getAvailableCards(), getCurrencyCode()
        )
    }

    override fun setOrderStatus(orderStatus: FundsFillingContract.OrderStatus?) {
        this.orderState = orderStatus
    }

    override fun setFinishListener(listener: FundsFillingContract.OnFinishListener) {
        this.listener = listener
    }

    override fun getRouter(): PaymentManager {
        return paymentProvider
    }

    override fun hideKeyboard() {
        // Shows a short toast and does not touch the keyboard.
        Toast.makeText(
            context,
            R.string.dialog_about_unable_to_cancel_order_title, Toast.LENGTH_SHORT
        ).show()
    }

    override fun showMessage(token: String) {
        // An empty token is stored but starts nothing. A non-empty one starts a Google Pay
        // transaction with the current amount and gpayCardInfo.
        this.token = token
        if (token.length > 0) {
            startPaymentByToken(token, amount)
        }
    }

    private fun getCurrencyCode(): String {
        return paymentProvider.getPaymentsLang()
    }

    private fun getAvailableCards(): List<BankCard>? {
        return paymentProvider.getCardList()
    }

    /**
     * "add_card" starts the gate check. Any other id redraws the options after delayMs, and the
     * redraw builds a fresh handler of the same kind.
     */
    private fun createCardSelectionHandler(): (PaymentItem) -> Unit {
        return { selectedItem ->
            if (selectedItem.id == "add_card") {
                checkCardForGate()
            } else {
                // Posts to the main looper so the redraw runs on the UI thread delayMs after the
                // click.
                val handler = Handler(Looper.getMainLooper())
                handler.postDelayed({
                    view.showPaymentOptions(
                        createCardSelectionHandler(),
                        true,
                        isGooglePayAvailable(),
                        isCardPaymentAvailable(),
                        isAmountWithinLimit(),
                        getAvailableCards(),
                        getCurrencyCode()
                    )
                }, delayMs)
            }
        }
    }

    private val finishAction: () -> Unit
        get() {
            return { finishPayment() }
        }

    private fun isAmountWithinLimit(): Boolean {
        // True only when cards are usable and either the mode is 0 or the version is below the
        // mode. For example, mode 3 with version 2 gives true, and version 3 gives false.
        return isCardPaymentAvailable() &&
                (paymentProvider.getPaymentsMode() == 0 || paymentProvider.getPaymentsVersion() < paymentProvider.getPaymentsMode())
    }

    private fun isCardPaymentAvailable(): Boolean {
        // Cards count as usable only when they are enabled and canUseCashless returns false.
        return paymentProvider.isCardsEnabled() &&
                !paymentProvider.canUseCashless()
    }

    private fun isGooglePayAvailable(): Boolean {
        // Google Pay is offered exactly when cashless payments are enabled.
        return paymentProvider.isCashlessEnabled()
    }


    /**
     * Routes the first status of a new transaction. Final statuses go straight to the success or
     * failure handling, and every other status is treated as pending.
     */
    private fun handleTransactionStatus(transaction: BaseTransaction) {
        when (transaction.status) {
            BaseTransaction.Status.SUCCESS -> {
                handleCashlessStatus(transaction as CashlessTransaction)
            }
            BaseTransaction.Status.FAILED, BaseTransaction.Status.CANCELLED, BaseTransaction.Status.UNKNOWN -> {
                onReplenishFailed(null)
            }
            else -> {
                // A pending transaction either needs confirmation, which opens the confirmation
                // screen, or is fetched once more by its paymentId.
                var cashlessTransaction = transaction as CashlessTransaction
                if (transaction.status == BaseTransaction.Status.WAITING_CONFIRM) {
                    handleConfirmationRequired(cashlessTransaction)
                } else {
                    requestCashlessPayment(cashlessTransaction)
                }
            }
        }
    }

    private fun requestCashlessPayment(cashlessTransaction: CashlessTransaction) {
        // Fetches the transaction once and passes the result to handleCashlessStatus. The
        // subscription is kept so a final status can dispose it.
        val createTransactionSubscription = paymentProvider.getCashlessTransaction(
            cashlessTransaction.paymentId
        ).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).subscribe(
                { t: CashlessTransaction ->
                    handleCashlessStatus(
                        t
                    )
                },
                { t: Throwable -> onReplenishFailed(t) })
        this.transactionSubscription = createTransactionSubscription
        createTransactionSubscription?.let { subscriptions.add(it) }
    }

    /**
     * Undoes the locks set by startPayment and startPaymentByToken and shows the error. Status
     * failures pass null, so only stream errors are logged.
     */
    private fun onReplenishFailed(t: Throwable?) {
        view.setCurrencyVisible(false)
        view.setActionButtonEnabled(true)
        view.setEditTextEnabled(true)
        view.setListElementClickable(true)
        view.showError()
        t?.let { loggingProvider.logError(it) }
    }

    /**
     * SUCCESS and the failure statuses finish the flow. Any other status changes nothing here and
     * starts no further request.
     */
    private fun handleCashlessStatus(transaction: CashlessTransaction) {
        when (transaction.status) {
            BaseTransaction.Status.SUCCESS -> {
                paymentConfirmed = true
                // Disposes the last fetch started by requestCashlessPayment, if there was one.
                transactionSubscription?.dispose()
                view.setCurrencyVisible(false)
                view.hideProgress()
                view.clearInputs()
                view.setActionButtonEnabled(true)
                view.setEditTextEnabled(true)
                view.setListElementClickable(true)

                if (orderState == null || orderState === FundsFillingContract.OrderStatus.UNCREATED_ORDER) {
                    view.setKeyboardVisible(true)
                    view.setActionButtonText(
                        context.getString(R.string.transfer_confirmed_bnt_text)
                    )
                } else {
                    view.setKeyboardVisible(false)
                }
                // The success analytics event is logged only after the UI has been unlocked and
                // reset.
                onReplenishSuccess()
            }
            BaseTransaction.Status.FAILED, BaseTransaction.Status.CANCELLED, BaseTransaction.Status.UNKNOWN
            -> {
                transactionSubscription?.dispose()
                onReplenishFailed(null)
            }
            else -> {
            }
        }
    }

    private fun onReplenishSuccess() {
        analyticsProvider.logEvent("on_replenish_success", Bundle())
    }

    private fun handleConfirmationRequired(transaction: CashlessTransaction) {
        // Acts only when there is a non-empty confirmation path and the context is an Activity. It
        // stores the URL on PaymentManager's shared instance and then starts PaymentAuthActivity.
        if (transaction.confirmationPath != null && transaction.confirmationPath!!.length > 0) {
            if (context is AppCompatActivity) {
                PaymentManager.getInstance().setConfirmationUrl(transaction.confirmationPath)
                PaymentAuthActivity.start(context)
            }
        }
    }

    private fun loadClientInfo() {
        // Success goes to onClientInfoLoaded and errors go to onCancelOrderFailed.
        view.setProgressVisible(false)
        val clientInfoSubscription = clientInfoProvider.loadClients()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ it ->
                onClientInfoLoaded(it)
            }, { t -> onCancelOrderFailed(t) })
        subscriptions.add(clientInfoSubscription)
    }

    private fun onCancelOrderFailed(t: Throwable) {
        // On a failed client load, all payment options are shown as unavailable with no cards,
        // submit is disabled, and the error is logged and reported with a toast.
        view.setSubmitEnabled(false)
        view.setProgressVisible(false)
        view.showPaymentOptions(
            createCardSelectionHandler(), false, false, false,
            false, null, null
        )
        loggingProvider.logError(t)
        Toast.makeText(
            context,
            R.string.dialog_about_unable_to_cancel_order_title, Toast.LENGTH_SHORT
        ).show()
    }

    private fun onClientInfoLoaded(clients: List<ClientInfo>?) {
        // A null or empty list returns after these two calls, so the client info, balance and
        // payment options are not drawn.
        view.setProgressVisible(true)
        view.setSubmitEnabled(false)
        if (clients == null || clients.isEmpty()) return
        val currentClient = clientInfoProvider.getCurrentClient()
        if (currentClient != null) {
            view.setClientInfo(currentClient)
        }
        // Passes null when the balance is hidden or there is no current client.
        view.setAmount(clientBalanceText)
        view.showPaymentOptions(
            createCardSelectionHandler(), true, isGooglePayAvailable(),
            isCardPaymentAvailable(), isAmountWithinLimit(), getAvailableCards(), getCurrencyCode()
        )
    }

    override fun showGpayCard(cardInfo: PaymentOptions.GpayCardInfo?) {
        this.gpayCardInfo = cardInfo
    }

    private fun startPayment(cardId: String, amount: Double) {
        // Locks the amount field, the action button and the list until handleCashlessStatus or
        // onReplenishFailed unlocks them.
        view.setCurrencyVisible(true)
        view.setActionButtonEnabled(false)
        view.setEditTextEnabled(false)
        view.setListElementClickable(false)
        val transactionSubscription = paymentProvider
            .createCardTransaction(cardId, amount)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ it -> handleTransactionStatus(it) },
                { t: Throwable -> onReplenishFailed(t) })
        subscriptions.add(transactionSubscription)
    }

    private fun startPaymentByToken(token: String, amount: Double) {
        // Same lock and status handling as startPayment, but the transaction is built from the
        // Google Pay card info and token.
        view.setCurrencyVisible(true)
        view.setActionButtonEnabled(false)
        view.setEditTextEnabled(false)
        view.setListElementClickable(false)
        val transactionSubscription = paymentProvider
            .createGpayTransactionAsync(gpayCardInfo, token, amount)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ it -> handleTransactionStatus(it) },
                { t: Throwable -> onReplenishFailed(t) })
        subscriptions.add(transactionSubscription)
    }

    private fun startAddCard() {
        view.showCardsUpdating()
        // checkCard gets a blank card, and onErrorReturn turns a failed check into that same card,
        // so loadCardList runs whatever the check returns. Only a failed list load reaches
        // onCardsLoadFailed.
        val card = CardForGate("", "", "", "")
        val cardsLoadingSubscription = paymentProvider.checkCard(card)
            .onErrorReturn { card }
            .flatMapObservable { paymentProvider.loadCardList() }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { cards: List<BankCard> -> onCardsLoaded(cards) },
                { t: Throwable -> onCardsLoadFailed(t) })
        // Kept apart from the composite so the completion handlers below can dispose this one
        // stream.
        cardsSubscription = cardsLoadingSubscription
        cardsLoadingSubscription?.let { subscriptions.addAll(it) }
    }

    private fun onCardsLoaded(cards: List<BankCard>) {
        cardsSubscription?.dispose()
        onCardsUpdated(cards)
        // showEmptyState runs after the options are redrawn with the new cards.
        view.showEmptyState()
    }

    private fun onCardsLoadFailed(t: Throwable) {
        // onAddCardFailed already shows a toast and logs the error, so a failed reload shows two
        // toasts and logs the error twice.
        cardsSubscription?.dispose()
        onAddCardFailed(t)
        Toast.makeText(
            context,
            R.string.cards_reload_failure_msg, Toast.LENGTH_SHORT
        ).show()
        loggingProvider.logError(t)
    }

    private fun onCardsUpdated(cards: List<BankCard>) {
        // An empty id clears the selection. It names no card, so finishPayment starts nothing
        // until a card is picked.
        val item = PaymentItem("")
        view.setSelectedPaymentItem(item)
        view.showPaymentOptions(
            createCardSelectionHandler(),
            true,
            isGooglePayAvailable(),
            isCardPaymentAvailable(),
            isAmountWithinLimit(),
            cards,
            getCurrencyCode()
        )
        // Re-enables the payment list that checkCardForGate disabled.
        view.setPaymentsEnabled(true)
        Toast.makeText(
            context,
            R.string.activity_add_card_success, Toast.LENGTH_SHORT
        ).show()
        // The analytics card count comes from the provider's list, not from the cards passed in.
        onCardAdded()
    }

    private fun onAddCardFailed(t: Throwable) {
        // Clears the selection the same way onCardsUpdated does, but redraws with the cards the
        // provider already holds.
        val item = PaymentItem("")
        view.setSelectedPaymentItem(item)
        view.showPaymentOptions(
            createCardSelectionHandler(),
            true,
            isGooglePayAvailable(),
            isCardPaymentAvailable(),
            isAmountWithinLimit(),
            getAvailableCards(),
            getCurrencyCode()
        )
        Toast.makeText(
            context,
            R.string.activity_add_card_error, Toast.LENGTH_SHORT
        ).show()
        loggingProvider.logError(t)
        view.setPaymentsEnabled(true)
    }

    private fun onCardAdded() {
        analyticsProvider.logEvent("on_card_add", Bundle())
        // Reports 0 when the provider has no card list.
        analyticsProvider.setCardCount(paymentProvider.getCardList()?.size ?: 0)
    }

    private fun checkCardForGate() {
        // The list stays disabled until the dialog is cancelled or a card reload finishes and
        // re-enables it.
        view.setPaymentsEnabled(false)
        val card = CardForGate("", "", "", "")
        // Sends a blank card to the gate. The type of the result picks the next step in
        // onGateCardChecked.
        val subscription = paymentProvider.checkCard(card)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ it -> onGateCardChecked(it) }, { t -> onGateCardError(t) })
        subscriptions.add(subscription)
    }

    private fun onGateCardChecked(card: GateCard?) {
        // CardForGate opens the dialog in sandbox mode and otherwise asks the listener to add a
        // card. BankCard acts only in sandbox mode. Null or any other type does nothing.
        if (card is CardForGate) {
            if (paymentProvider.isPaymentsSandbox()) {
                showPaymentDialog()
            } else {
                listener?.onAddCardRequested()
            }
        } else if (card is BankCard) {
            if (paymentProvider.isPaymentsSandbox()) {
                showPaymentDialog()
            }
        }
    }

    private fun onGateCardError(t: Throwable) {
        // An error is handled like a CardForGate result, and it is logged through the ErrorLogger
        // singleton.
        if (paymentProvider.isPaymentsSandbox()) {
            showPaymentDialog()
        } else {
            listener?.onAddCardRequested()
        }
        ErrorLogger.getInstance().logError(t)
    }

    private fun showPaymentDialog() {
        // Shows nothing when the context is not an Activity.
        if (context is AppCompatActivity) {
            val dialog = WaitDialog()
            // Back and outside taps cannot close the dialog, so the user leaves it through the
            // callback.
            dialog.isCancelable = false
            dialog.setCallback(dialogCallback)
            dialog.show((context as AppCompatActivity).supportFragmentManager, null)
        }
    }

    private val dialogCallback: WaitDialog.Callback
        get() = object : WaitDialog.Callback {
            override fun onCancel() {
                view.setPaymentsEnabled(true)
            }

            override fun onConfirm() {
                listener?.onAddCardRequested()
            }
        }

    private fun setupAmountInput() {
        val et = view.getCurrentValueEditText()
        // Only digits and the locale's decimal separator can be typed, so a minus sign cannot be
        // entered.
        et.keyListener = DigitsKeyListener.getInstance("0123456789" + decimalSeparator)
        watcher = createAmountWatcher(et)
        et.addTextChangedListener(watcher)
    }
    private fun createAmountWatcher(et: EditText): TextWatcher {
        return object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Fixes leading zeros while the text changes. "00" becomes "0" and "05" becomes
                // "5", and the cursor then moves to the end.
                val input = s.toString()
                if (digitsRegex.matches(input)) {
                    // The watcher is detached around setText so that setting the text
                    // programmatically does not run it again.
                    et.removeTextChangedListener(watcher)
                    et.setText("0")
                    et.addTextChangedListener(watcher)
                    et.setSelection(et.length())
                } else if (leadingZeroRegex.matches(input)) {
                    et.removeTextChangedListener(watcher)
                    try {
                        val normalized = leadingZeroRegex.find(input)?.groupValues?.get(1)
                        if (normalized != null) {
                            et.setText(normalized)
                        }
                    } catch (th: Throwable) {
                        // the text stays as entered
                    }
                    et.addTextChangedListener(watcher)
                    et.setSelection(et.length())
                }
            }

            override fun afterTextChanged(s: Editable?) {
                var amountText = s.toString()
                // Empty text skips cleanup, but the steps after it still set the amount to 0.0 and
                // disable the action button.
                if (amountText.isNotEmpty()) {
                    et.removeTextChangedListener(watcher)
                    if (decimalSeparator == ".") {
                        //noop
                    } else {
                        amountText = amountText.replace(decimalSeparator.toRegex(), ".")
                    }
                    if (amountText.contains(".")) {
                        try {
                            // A doubled dot is collapsed, so "1..5" becomes "1.5".
                            if (amountText.contains("..")) {
                                amountText = amountText.replace("..", ".")
                            }
                            // When the currency allows no fraction digits, a trailing dot is
                            // dropped, so "12." becomes "12".
                            if (maxDecimals == 0 && amountText.endsWith(".")) {
                                amountText = amountText.substring(0, amountText.length - 1)
                            }
                            // Drop the last typed digit when the fraction gets too long
                            if (maxDecimals > 0) {
                                // For example, with maxDecimals 2, "12.345" has the fraction
                                // "345". Its length 3 is at least 3, so one char is removed,
                                // giving "12.34".
                                var input = amountText.substring(
                                    amountText.indexOf(".") + 1
                                )
                                if (input.length >= maxDecimals + 1) {
                                    amountText =
                                        amountText.substring(0, amountText.length - 1)
                                }
                            }
                            if (numberFormatter.matches(amountText)) {
                                val result = numberFormatter.find(
                                    amountText
                                )?.groupValues
                                if (result != null) {
                                    if (result.size == 2) {
                                        amountText = result[1]
                                    }
                                }
                            }
                            if (NumberUtils.round(amountText.toDouble(), 2) < 0.0) {
                                et.setText(
                                    String.format(paymentProvider.floatFormat, 0.0)
                                )
                            } else {
                               if (decimalSeparator == ".") {
                                   et.setText(amountText)
                               }
                                else {
                                   et.setText(amountText.replace(("\\.").toRegex(),
                                       decimalSeparator))
                               }
                            }
                        } catch (e: NumberFormatException) {
                            et.setText("")
                        }
                    } else {
                        try {
                            // Digits beyond Int range, e.g. "3000000000", make toInt throw, so the
                            // field is cleared.
                            if (amountText.toInt() < 0) {
                                et.setText(
                                    String.format(paymentProvider.floatFormat, 0.0)
                                )
                            }
                            et.setSelection(et.text.length)
                        } catch (e: NumberFormatException) {
                            et.setText("")
                        }
                    }
                    et.addTextChangedListener(watcher)
                }
                // Keeps the cursor at the end after any setText above.
                if (et.text != null && et.text.length > 0) {
                    et.setSelection(et.text.length)
                }
                val amount = try {
                    // A comma is turned into a dot before parsing, so "12,5" gives 12.5. An empty
                    // field fails to parse and gives 0.0.
                    et.text.toString().replace(",", ".").toDouble()
                } catch (e: NumberFormatException) {
                    0.0
                }
                this@FundsFillingPresenter.amount = amount
                // The action button is enabled whenever the field holds any text.
                view.setActionButtonEnabled(et.text.toString().length > 0)
            }
        }
    }

    private fun getFractionDigits(): Int {
        // Reads the fraction digits from the payments key, e.g. "%.2f" gives 2. An empty key or a
        // key that does not match gives 0, and so does a number too large for Int, which is also
        // logged.
        val currencyFmt = paymentProvider.getPaymentsKey()
        if (currencyFmt.isNotEmpty()) {
            val amountMatcher = decimalRegex.find(currencyFmt)
            val groupValues = amountMatcher?.groupValues
            val isMatch = decimalRegex.matches(currencyFmt)
            if (isMatch) {
                try {
                    val fractionDigitsString = groupValues?.get(1)
                    if (fractionDigitsString != null) return fractionDigitsString.toInt()
                } catch (e: Throwable) {
                    loggingProvider.logError(e)
                }
            }
        }
        return 0
    }

     /**
      * The locale's decimal separator, read by both the key listener and the amount watcher.
      */
     private val decimalSeparator = NumberUtils.getDecimalSeparator()

    fun injectDependencies() {
        // Called from init, so the lateinit providers are set before any other method reads them.
        TaxophoneApplication.getApplication().injector.component.inject(this)
    }
}
