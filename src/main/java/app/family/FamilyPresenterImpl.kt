/*
 * Manages a family-account screen. It loads the client and its employees, shows which payment
 * methods members may use (cashless, bonus and family-enabled bank cards), and sends add, edit and
 * remove requests for members. The injected repositories run on Rx io threads, and results come
 * back on the main thread to update the `FamilyContract` view. `attachView` must run before any
 * method that touches `view`, and each subscription is added to one composite that `onDestroy`
 * disposes. The view's display mode (MAIN, INVITE, EDIT, REQUEST) is shared state that decides
 * what the send button and the back press do.
 */
package app.family

import analytics.Analytics
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import app.sync.DataSyncManager
import auth.AuthProvider
import app.clientinfo.ClientInfoRepository
import dialogs.ConfirmDialog
import family.dialog.FamilyMemberRemoveDialog
import family.model.FamilyMemberState
import family.model.PaymentSelection
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import logging.ErrorLogger
import app.order.OrderManager
import app.payments.PaymentManager
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.TaxophoneApplication
import ru.zenrenix.taxophone.provider.client_info_provider.internal.ChangeEmployeeRequest
import ru.zenrenix.taxophone.provider.client_info_provider.internal.ChangeFamilyAccountRequest
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo
import ru.zenrenix.taxophone.provider.payment_provider.models.BankCard
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForGate
import ru.zenrenix.taxophone.provider.payment_provider.models.GateCard
import ru.zenrenix.taxophone.ui.family.FamilyContract
import ru.zenrenix.taxophone.ui.funds_filling.FundsFillingActivity
import ru.zenrenix.taxophone.view.activities.base.DialogHostActivity
import java.util.Locale
import javax.inject.Inject

class FamilyPresenterImpl(private val context: Context) : FamilyPresenter {
    /**
     * Not used inside this class except to be handed out by `getPaymentManagerAnalytics`.
     */
    @Inject
    lateinit var analyticsProvider: Analytics

    @Inject
    lateinit var clientInfoProvider: ClientInfoRepository

    @Inject
    lateinit var authProvider: AuthProvider

    @Inject
    lateinit var loggingProvider: ErrorLogger

    /**
     * Supplies `storedDeviceId`, which `updateAccountBonus` compares with the client's
     * `mailingId`.
     */
    @Inject
    lateinit var applicationProvider: DataSyncManager

    @Inject
    lateinit var paymentProvider: PaymentManager

    /**
     * Read only in `formatPaymentAmount`. `buildBalanceText` calls `OrderManager.getInstance()`
     * instead.
     */
    @Inject
    lateinit var orderProvider: OrderManager

    /**
     * Reading this before `attachView` throws `UninitializedPropertyAccessException`, and almost
     * every handler reads it.
     */
    private lateinit var view: FamilyContract

    /**
     * Holds the current card-reload chain from `loadCards` so its success and error callbacks can
     * dispose it. Each `loadCards` call overwrites it, and the same chain is also added to the
     * composite.
     */
    private var paymentSubscription: Disposable? = null

    /**
     * Set by `setListener`. While it is null, requests to open the add-card flow are dropped
     * without any feedback.
     */
    private var listenerValue: FamilyPresenter.CloseCallback? = null

    /**
     * A snapshot of the member opened for editing, used as the baseline in `isMemberChanged`. It
     * is assigned only in the edit handler, so it keeps the last edited member after the form
     * closes.
     */
    private var selectedFamilyMemberValue: FamilyMemberState? = null

    // Tells bank card ids apart from the other payment items
    private val cardIdRegex by lazy { Regex("\\d") }

    // Strips formatting from an entered phone number
    private val phoneRegex by lazy { Regex("[^\\d]") }

    private val subscriptionsValue = CompositeDisposable()

    /**
     * The delay, in milliseconds, before `selectMember` runs after a payment item is tapped.
     */
    private val refreshDelayValue = 100L

    init {
        inject()
    }

    /**
     * Passed to `view.setFinishPush`. The Boolean argument is ignored: the request is rebuilt from
     * the view, where the flag is read from `isFinishPushChecked`. A null card id means
     * `isFamilyAvailable` is false and `setCardSelected` is skipped.
     */
    private fun createCardSelectHandler(): (Boolean) -> Unit =
        { saveAccount(buildFamilyAccountRequest(null)) }

    /**
     * Same flow as the finish-push handler, wired to `setCreatePush`. The flag reaches the request
     * through `isCreatePushChecked()`.
     */
    private fun createBonusSelectHandler(): (Boolean) -> Unit =
        { saveAccount(buildFamilyAccountRequest(null)) }

    /**
     * Confirm forwards to the close callback's `openAddCard`. Cancel turns the add-card control
     * back on, because `openAddCard` turned it off before the dialog was shown.
     */
    private fun createDialogListener(): ConfirmDialog.Listener {
        return object : ConfirmDialog.Listener {
            override fun onConfirm() {
                listenerValue?.let {
                    it.openAddCard()
                }
            }

            override fun onCancel() {
                view.setAddCardState(true)
            }

        }
    }

    /**
     * The delete request and the member name are taken from the current client at tap time, and an
     * unknown id gives an empty name. The dialog is not cancelable, so only its two buttons close
     * it. If the request is null (id of 0 or less, or no client), the positive button does
     * nothing.
     */
    private fun createRemoveMemberHandler(): (Int) -> Unit =
        { employeeId ->
            val sendRequest = buildDeleteEmployeeRequest(employeeId)
            val dialog = FamilyMemberRemoveDialog()

            val employee = findEmployee(employeeId)
            val memberName = employee?.name

            dialog.memberName = memberName ?: ""
            dialog.isCancelable = false
            dialog.setMemberRemoveListener(object : FamilyMemberRemoveDialog.MemberRemoveListener {
                override fun memberRemoveDialogOnPositive() {
                    if (sendRequest != null) {
                        sendEmployeeRequest(sendRequest)
                    }
                }

                override fun memberRemoveDialogOnNegative() {
                    view.setInputLocked(false)
                }
            })

            if (context is DialogHostActivity) {
                // Only a `DialogHostActivity` context shows the dialog. Otherwise the tap has no
                // effect.
                dialog.show(context.supportFragmentManager, "FAMILY_MEMBER_REMOVE_DIALOG_DIALOG_TAG", context)
            }
        }

    /**
     * An id missing from the current client's employees makes the tap do nothing. Every occurrence
     * of `phonePrefix` is removed from the phone: with prefix "+7", "+79001234567" becomes
     * "9001234567". The baseline and the form get the same name, phone and id, and the screen
     * switches to EDIT, reusing the send button with a different label.
     */
    private fun createEditMemberHandler(): (Int) -> Unit =
        { employeeId ->
            val employee = findEmployee(employeeId)
            if (employee != null) {
                val name = employee.name
                val phone = employee.phone?.replace(authProvider.phonePrefix, "")
                val id = employee.id

                selectedFamilyMemberValue = FamilyMemberState(name, phone, id)

                view.familyMember = FamilyMemberState(name, phone, id)
                view.showInviteMemberView(true)
                view.setSendInviteButtonText(context.getString(R.string.special_transport_set_new_time_btn))
                view.setTopBarTitle(context.getString(R.string.family_members_edit_title))
                view.displayMode = FamilyContract.DisplayMode.EDIT
            }
        }

    /**
     * Registered through `setInputValidation` and called as the user types. In INVITE mode,
     * sending needs a name and a valid phone. In EDIT mode it also needs a change from the
     * baseline, but if no baseline exists sending is allowed outright. In other modes the send
     * state is left alone.
     */
    private fun createInviteSendHandler(): (FamilyMemberState) -> Unit =
        {
            val isNamePresent = isNameFilled(it)
            val isPhonePresent = isPhoneValid(it)

            if (view.displayMode == FamilyContract.DisplayMode.INVITE)
            {
                view.setInviteMemberSendState(isNamePresent && isPhonePresent)
            }
            else if (view.displayMode == FamilyContract.DisplayMode.EDIT)
            {
                if (selectedFamilyMemberValue != null)
                    view.setInviteMemberSendState(isNamePresent && isPhonePresent && isMemberChanged(it))
                else
                    view.setInviteMemberSendState(true)
            }
        }

    /**
     * The "add_card" item starts the add-card flow at once. Any other tap goes to `selectMember`
     * on the main looper after `refreshDelayValue`.
     */
    private fun createMemberSelectHandler(): (PaymentSelection) -> Unit =
        {
            if (it.id == "add_card") {
                openAddCard()
            } else {
                // `selectMember` reads `view.getSelectedItems()` and builds the account request from
                // it. It runs 100 ms after the tap, not inside the handler.
                Handler(Looper.getMainLooper()).postDelayed({ selectMember(it) }, refreshDelayValue)
            }
        }

    /**
     * Opens the empty form in INVITE mode. The `false` argument to `showInviteMemberView` is the
     * only difference from the edit path, which passes `true`.
     */
    private fun createAddMemberAction(): () -> Unit = {
        view.showInviteMemberView(false)
        view.setTopBarTitle(context.getString(R.string.family_members_invite_title))
        view.setSendInviteButtonText(context.getString(R.string.family_members_invite_btn))
        view.displayMode = FamilyContract.DisplayMode.INVITE
    }

    /**
     * The action depends on the current mode, and MAIN and REQUEST do nothing. In EDIT mode the id
     * comes from `view.familyMember`. In both modes a null request shows the same creation-error
     * snackbar.
     */
    private fun createSendInviteAction(): () -> Unit = {
        if (view.displayMode == FamilyContract.DisplayMode.INVITE)
        {
            val sendRequest = buildCreateEmployeeRequest()

            if (sendRequest != null)
                sendEmployeeRequest(sendRequest)
            else
                view.showSnackbar(context.getString(R.string.family_members_creation_error))
        }
        else if (view.displayMode == FamilyContract.DisplayMode.EDIT)
        {
            val familyMember = view.familyMember
            val sendRequest = buildEditEmployeeRequest(familyMember.id)

            if (sendRequest != null)
                sendEmployeeRequest(sendRequest)
            else
                view.showSnackbar(context.getString(R.string.family_members_creation_error))
        }
    }

    /**
     * The member list reloads only when `FundsFillingActivity.start` invokes its callback.
     */
    private fun createFundsFillingAction(): () -> Unit = {
        FundsFillingActivity.start(context) {
            refresh()
        }
    }

    fun inject() {
        TaxophoneApplication.getApplication().injector.component
            .inject(this)
    }

    // True when the edited member differs from the one that was opened for editing
    private fun isMemberChanged(state: FamilyMemberState): Boolean {
        // Without a baseline, the member always counts as changed. A state with a different id
        // counts as unchanged. The entered phone keeps only digits and '+' before it is compared:
        // "900 123-45-67" becomes "9001234567", which equals a stored "9001234567", so with the
        // same name the result is false.
        val member = selectedFamilyMemberValue ?: return true

        if (state.id == member.id) {
            if (state.name != member.name)
                return true

            if (state.phone?.let { Regex("[^\\d+]").replace(it, "") } != member.phone)
                return true
        }

        return false
    }

    private fun isNameFilled(member: FamilyMemberState) = !member.name.isNullOrEmpty()

    /**
     * A null phone is invalid. If `getFullPhone` gives null, an empty string goes to
     * `isPhoneValid`.
     */
    private fun isPhoneValid(member: FamilyMemberState): Boolean {
        val phone = member.phone ?: return false
        val fullPhone = authProvider.getFullPhone(phone) ?: ""

        return authProvider.isPhoneValid(fullPhone)
    }

    /**
     * Constant, so the invite button is always created enabled.
     */
    private fun isInviteEnabled(): Boolean = true

    /**
     * The add-card control is only switched on here, never off. That happens only when cards are
     * enabled and the limit check in `canShowLimit` passes.
     */
    override fun onStart()
    {
        if (canShowLimit()) {
            view.setAddCardState(true)
        }
    }

    /**
     * The first selection is built from the cached current client before any refresh runs. The
     * send button starts disabled, and only the validation handler enables it. A null phone mask
     * becomes an empty mask.
     */
    override fun setupView()
    {
        view.setSelectedItems(buildSelectedItems())
        view.setupTexts()
        view.setInviteButton(context.getString(R.string.family_payments_invite_button), isInviteEnabled(),
                createAddMemberAction())
        view.setInviteMemberSendHandler(createSendInviteAction())
        view.setPaymentSubtitle(getSubtitle())

        val handler = createInviteSendHandler()
        val phoneMask = authProvider.phoneMask
        view.setInputValidation(handler, phoneMask ?: "")
        view.setInviteMemberSendState(false)
    }

    /**
     * Reloads the card list after a card is added.
     */
    override fun onCardAdded()
    {
        loadCards()
    }

    /**
     * Returning false in MAIN lets the caller handle the back press. Any other mode, including
     * REQUEST while a member request is still running, resets the form, goes back to MAIN, reloads
     * the members and consumes the event.
     */
    override fun onBackPressed(): Boolean
    {
        return when (view.displayMode) {
            FamilyContract.DisplayMode.MAIN -> false
            FamilyContract.DisplayMode.REQUEST,
            FamilyContract.DisplayMode.EDIT,
            FamilyContract.DisplayMode.INVITE -> {
                view.setPaymentSubtitle(getSubtitle())
                view.showMembersView()
                view.dismissSnackbar()
                view.resetFamilyMember()
                view.setTopBarTitle(context.getString(R.string.nav_item_favorites_family_msg))
                view.displayMode = FamilyContract.DisplayMode.MAIN

                refresh()
                true
            }
        }
    }

    /**
     * Empty when there is no current client or when family is disabled for it.
     */
    private fun getSubtitle(): String
    {
        val client = clientInfoProvider.getCurrentClient() ?: return ""

        return if (client.isFamilyDisabled) "" else context.getString(R.string.family_members_subtitle)
    }

    override fun getPaymentManagerAnalytics(): Analytics
    {
        return analyticsProvider
    }

    override fun onRefresh()
    {
        refresh()
    }

    /**
     * After a `CompositeDisposable` is disposed, RxJava disposes anything later added to it at
     * once, so calls made after this get no results. `paymentSubscription` is disposed separately
     * even though it is also in the composite.
     */
    override fun onDestroy()
    {
        val subscriptions = subscriptionsValue

        if (!subscriptions.isDisposed)
            subscriptions.dispose()

        paymentSubscription?.let {
            if (!it.isDisposed)
                it.dispose()
        }
    }

    override fun setListener(listener: FamilyPresenter.CloseCallback)
    {
        listenerValue = listener
    }

    override fun attachView(view: FamilyContract)
    {
        this.view = view
    }

    /**
     * Does nothing for an unauthorized user, so the view keeps its current state. It locks input
     * and shows progress, and `showMembers` or `showLoadError` undo both.
     */
    private fun refresh() {
        if (authProvider.isAuthorized) {
            view.setCommonLoadProgress(true)
            view.setInputLocked(true)

            subscriptionsValue.add(clientInfoProvider.loadClients()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { showMembers(it) },
                    { showLoadError(it) }))
        }
    }

    /**
     * The add-card control is disabled first. It comes back only through the dialog's cancel,
     * `onStart`, or a failed card reload.
     */
    private fun openAddCard() {
        view.setAddCardState(false)

        val gate = CardForGate("", "", "", "")

        subscriptionsValue.add(paymentProvider.checkCard(gate)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { onOpenAddCard(it) },
                { onOpenAddCardError(it) }))
    }

    /**
     * `CardForGate` without a required agreement opens the add-card flow directly. `CardForGate`
     * with an agreement, or `BankCard` with one, shows the confirm dialog. A `BankCard` without an
     * agreement, or any other type, does nothing.
     */
    private fun onOpenAddCard(card: GateCard) {
        if (card is CardForGate) {
            if (!paymentProvider.isCardAgreementRequired) {
                listenerValue?.openAddCard()
                return
            }
        } else if (card !is BankCard || !paymentProvider.isCardAgreementRequired) {
            return
        }

        showAddCardDialog()
    }

    /**
     * A failed check still moves forward: the dialog or the direct open is chosen the same way as
     * for a `CardForGate`. The error is logged through the `ErrorLogger` singleton, not through
     * the injected field.
     */
    private fun onOpenAddCardError(throwable: Throwable) {
        if (paymentProvider.isCardAgreementRequired) {
            showAddCardDialog()
        } else {
            listenerValue?.openAddCard()
        }

        ErrorLogger.getInstance().logError(throwable)
    }

    /**
     * With any other context nothing is shown, and the add-card control stays disabled.
     */
    private fun showAddCardDialog() {
        if (context is AppCompatActivity) {
            val dialog = ConfirmDialog()
            dialog.isCancelable = false
            dialog.setListener(createDialogListener())
            dialog.show(context.supportFragmentManager, null)
        }
    }

    /**
     * Only ids containing a digit are compared, ignoring case under `Locale.US`, so "AB12" matches
     * a selection "ab12". A null id gives false.
     */
    private fun containsSelectedCard(paymentSelections: ArrayList<PaymentSelection>, maskedCardId: String?): Boolean {
        if (maskedCardId != null) {
            for (selection in paymentSelections) {
                if (cardIdRegex.containsMatchIn(selection.id)) {
                    if (maskedCardId.lowercase(Locale.US) == selection.id.lowercase(Locale.US))
                        return true
                }
            }
        }

        return false
    }

    /**
     * True if any selected id contains a digit. Neither "cash_less" nor "bonus" does, so only card
     * ids count.
     */
    private fun hasCardSelected(paymentSelections: ArrayList<PaymentSelection>): Boolean {
        for (selection in paymentSelections) {
            if (cardIdRegex.containsMatchIn(selection.id))
                return true
        }

        return false
    }

    /**
     * Uses `List.contains`, so the result depends on how `PaymentSelection` defines equality.
     */
    private fun containsItem(itemList: ArrayList<PaymentSelection>, item: PaymentSelection): Boolean {
        return itemList.contains(item)
    }

    private fun isCardsEnabled(): Boolean = paymentProvider.isCardsEnabled && !paymentProvider.isLocked

    private fun isMainBalanceEnabled(): Boolean {
        val client = clientInfoProvider.getCurrentClient() ?: return false

        return client.isMainBalanceEnabled
    }

    private fun isFundsEnabled(): Boolean {
        val client = clientInfoProvider.getCurrentClient() ?: return false

        return client.isFundsAllowed
    }

    /**
     * A `tipsLimit` of 0.0 is treated as no limit. Otherwise `cashbackRate` must be strictly
     * lower: with a limit of 5.0 and a rate of 5.0 the result is false. Both cases also need cards
     * enabled and the payment manager unlocked.
     */
    private fun canShowLimit(): Boolean {
        return isCardsEnabled() && (paymentProvider.tipsLimit == 0.0 || paymentProvider.cashbackRate < paymentProvider.tipsLimit)
    }

    private fun isGiftBonusEnabled(): Boolean {
        val client = clientInfoProvider.getCurrentClient() ?: return false

        return client.isFamilyAllowed && client.isGiftBonus
    }

    private fun isSpecialBonusEnabled(): Boolean {
        val client = clientInfoProvider.getCurrentClient() ?: return false

        return client.isFamilyAllowed && client.isSpecialBonus
    }

    /**
     * Returns the current client's phone, or null when there is no client.
     */
    private fun getClientInfoValue(): String? {
        val client = clientInfoProvider.getCurrentClient() ?: return null

        return client.phone
    }

    /**
     * Reads the client, payment and order singletons, not the injected fields. Each part is added
     * only when its condition holds, so a text with only the minimum-limit part begins with "\n".
     * `paymentsKey` is used as a format string for `minBalance`, and the min-limit line is dropped
     * if that gives an empty string.
     */
    private fun buildBalanceText(): String {
        val client = ClientInfoRepository.getInstance().getCurrentClient() ?: return ""
        val balance = StringBuilder()

        val manager = PaymentManager.getInstance()

        val cardName = manager.getCardLabel(client.id)

        if (!cardName.isNullOrEmpty() && client.isCashlessLimited) {
            if (OrderManager.getInstance().isCustomPaymentEnabled) {
                val paymentAmount = manager.formatAmount(manager.totalAmount)

                val text = context.getString(R.string.activity_balance_cashless_available, paymentAmount)
                balance.append(text)
            } else {
                val text = context.getString(R.string.activity_balance_cashless_available, cardName)
                balance.append(text)
            }
        }

        if (client.isMinLimitShown) {
            val formatted = String.format(manager.paymentsKey, client.minBalance)

            if (formatted.isNotEmpty()) {
                balance.append("\n")

                if (OrderManager.getInstance().isCustomPaymentEnabled) {
                    val paymentAmount = PaymentManager.getInstance().formatAmount(PaymentManager.getInstance().minLimit)
                    val text = context.getString(R.string.activity_balance_cashless_min_limit, paymentAmount)
                    balance.append(text)
                } else {
                    val text = context.getString(R.string.activity_balance_cashless_min_limit, formatted)
                    balance.append(text)
                }
            }
        }

        return balance.toString()
    }

    /**
     * `floatFormat` is used as the format string for the client's balance. With no client the
     * result is empty.
     */
    private fun formatBalance(): String {
        val client = clientInfoProvider.getCurrentClient() ?: return ""

        return String.format(PaymentManager.getInstance().floatFormat, client.balance)
    }

    private fun getPaymentSubtitleText(): String {
        return paymentProvider.paymentsLang
    }

    /**
     * Null with no client or when funds are not allowed. With custom payment the bare amount is
     * returned. Otherwise the currency-formatted amount is put into the title resource, which is
     * used as a format string.
     */
    private fun formatPaymentAmount(): String? {
        val client = clientInfoProvider.getCurrentClient() ?: return null

        if (client.isFundsAllowed) {
            if (orderProvider.isCustomPaymentEnabled)
                return paymentProvider.formatAmount(client.fundsAmount)

            val formatted = paymentProvider.formatCurrency(client.fundsAmount)

            return context.getString(R.string.funds_filling_screen_amount_title).format(formatted)
        }

        return null
    }

    private fun getCards(): List<BankCard>? {
        return paymentProvider.cardList
    }

    /**
     * Items are added in a fixed order: "cash_less", then "bonus", then the id of each
     * family-available card. Bonus needs cashless or card payment as well. A client with cashless
     * and bonus but no card payment gives ["cash_less", "bonus"]. A null card list returns what
     * was collected so far.
     */
    private fun buildSelectedItems(): List<PaymentSelection> {
        val items = ArrayList<PaymentSelection>()
        val client = ClientInfoRepository.getInstance().getCurrentClient() ?: return items

        if (client.isCashlessAllowed)
            items.add(PaymentSelection("cash_less"))

        if (client.isBonusAllowed && (client.isCashlessAllowed || client.isCardPaymentAllowed))
            items.add(PaymentSelection("bonus"))

        if (client.isCardPaymentAllowed) {
            val cards = getCards() ?: return items

            if (cards.isNotEmpty()) {
                for (card in cards) {
                    if (card.isFamilyAvailable)
                        items.add(PaymentSelection(card.id))
                }
            }
        }

        return items
    }

    /**
     * Each call rebuilds every value from the current client and providers. Only the card list
     * comes from the caller.
     */
    private fun bindViewData(cards: List<BankCard>?) {
        view.showPayments(createMemberSelectHandler(), createFundsFillingAction(), isFundsEnabled(), getClientInfoValue(),
                buildBalanceText(), formatPaymentAmount(), isCardsEnabled(), canShowLimit(), cards,
                isMainBalanceEnabled(), formatBalance(), getPaymentSubtitleText())
    }

    /**
     * The payments section is rebuilt from the cached card list, so the screen keeps showing the
     * last known cards.
     */
    private fun onCardsReloadFailure(throwable: Throwable) {
        bindViewData(getCards())

        view.showSnackbar(context.getString(R.string.activity_add_card_error))

        loggingProvider.logError(throwable)

        view.setAddCardState(true)
    }

    /**
     * Disposes the chain, then runs the shared failure path, which re-enables add-card and shows
     * its own snackbar before the reload message.
     */
    private fun onCardsReloadError(throwable: Throwable) {
        paymentSubscription?.dispose()

        onCardsReloadFailure(throwable)

        view.showSnackbar(context.getString(R.string.cards_reload_failure_msg))

        loggingProvider.logError(throwable)
    }

    private fun onCardsReloaded(cards: List<BankCard>) {
        // `loadCardList()` is an `Observable`. Disposing on the first emission means only the first
        // card list is ever bound.
        paymentSubscription?.dispose()

        bindViewData(cards)
    }

    /**
     * A failed `checkCard` is turned into the gate object by `onErrorReturn`, so `loadCardList`
     * runs either way. Only errors from the card list reach `onCardsReloadError`.
     */
    private fun loadCards() {
        view.showUpdatingCards()

        val gate = CardForGate("", "", "", "")

        paymentSubscription = paymentProvider
            .checkCard(gate)
            .onErrorReturn { gate }
            .flatMapObservable { paymentProvider.loadCardList() }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ cards -> onCardsReloaded(cards) },
                    { throwable -> onCardsReloadError(throwable) })

        paymentSubscription?.let { subscriptionsValue.add(it) }
    }

    /**
     * With no client the result is false. A profile update runs only when the request uses a bank
     * card and the client's `mailingId` is empty or differs from the stored device id. In that
     * case its result becomes the outcome. Otherwise the outcome is true.
     */
    private fun updateAccountBonus(request: ChangeFamilyAccountRequest?): Single<Boolean> {
        val client = clientInfoProvider.getCurrentClient() ?: return Single.just(false)

        if (request != null && request.isUseBankCard) {
            if (client.mailingId.isNullOrEmpty() || client.mailingId != applicationProvider.storedDeviceId) {
                return clientInfoProvider.updateProfile(authProvider.userName, client.email,
                        client.birthday, client.isUseEmailInforming, applicationProvider.storedDeviceId)
            }
        }

        return Single.just(true)
    }

    /**
     * A null request, meaning there is no current client, does nothing. The steps run strictly in
     * order: card availability, account change, client reload, bonus check. Each intermediate
     * result is ignored, and only the last Boolean picks the snackbar. An error at any step skips
     * the remaining steps and goes to `onAccountChangeError`.
     */
    private fun saveAccount(request: ChangeFamilyAccountRequest?) {
        if (request != null) {
            view.setInputLocked(true)
            view.setCommonLoadProgress(true)
            view.hideKeyboard()

            subscriptionsValue.add(updateCardFamilyAvailability(request)
                .flatMap { clientInfoProvider.changeFamilyAccount(request) }
                .flatMap { clientInfoProvider.loadClients() }
                .flatMap { updateAccountBonus(request) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ onAccountChangeResult(it) }, { onAccountChangeError(it) }))
        }
    }

    private fun updateCardFamilyAvailability(request: ChangeFamilyAccountRequest?): Single<Boolean> {
        // Only ids containing a digit reach `setCardSelected`. Anything else succeeds without
        // a call.
        return if (request != null && request.cardId != null && cardIdRegex.containsMatchIn(request.cardId!!)) {
            paymentProvider
                .setCardSelected(request.cardId!!, request.isFamilyAvailable)
        } else {
            Single.just(true)
        }
    }

    /**
     * Unlocks input and rebinds the cached cards whatever the outcome. False gives the same error
     * snackbar as a thrown error.
     */
    private fun onAccountChangeResult(isSuccess: Boolean) {
        view.setInputLocked(false)
        view.setCommonLoadProgress(false)

        bindViewData(getCards())

        if (isSuccess)
            view.showSnackbar(context.getString(R.string.family_account_change_success))
        else
            view.showSnackbar(context.getString(R.string.family_account_change_error))
    }

    private fun onAccountChangeError(throwable: Throwable) {
        view.setInputLocked(false)
        view.setCommonLoadProgress(false)

        bindViewData(getCards())

        view.showSnackbar(context.getString(R.string.family_account_change_error))

        loggingProvider.logError(throwable)
    }

    /**
     * By the time this runs, the tap has already updated the view's selection. Deselecting card
     * "1234" leaves it out of the selected items, so `isFamilyAvailable` is false and
     * `setCardSelected("1234", false)` is sent. Selecting a card sends true.
     */
    private fun selectMember(selection: PaymentSelection) {
        bindViewData(getCards())
        view.setInviteMemberButtonState(view.getSelectedItems().isNotEmpty())

        saveAccount(buildFamilyAccountRequest(if (cardIdRegex.containsMatchIn(selection.id)) selection.id else null))
    }

    /**
     * The display mode stays REQUEST. `showInviteResult(false)` is the only signal that the
     * request failed.
     */
    private fun handleSendEmployeeError(throwable: Throwable) {
        view.setInputLocked(false)
        view.setCommonLoadProgress(false)
        view.showInviteResult(false)

        loggingProvider.logError(throwable)
    }

    /**
     * Checks run in order: delete, then edit, then add, then the plain member list. A delete
     * starts a second full `refresh` even though `clients` already holds freshly loaded data.
     */
    private fun handleSendEmployeeResult(request: ChangeEmployeeRequest, clients: List<ClientInfo>) {
        view.setPaymentSubtitle(getSubtitle())

        if (request.isDeleteAction) {
            refresh()
            view.showSnackbar(context.getString(R.string.family_member_remove_success))
            return
        }

        if (request.isEditAction) {
            showEditForm()
            return
        }

        if (request.isAddAction) {
            showInviteForm()
            return
        }

        showMembers(clients)
    }

    /**
     * Clears progress and the input lock set by `refresh`, then logs the error and shows the
     * load-failure message.
     */
    private fun showLoadError(throwable: Throwable) {
        view.setCommonLoadProgress(false)
        view.setInputLocked(false)

        loggingProvider.logError(throwable)

        view.showSnackbar(context.getString(R.string.family_payments_data_load_failure_msg))
    }

    /**
     * Same view calls as `showInviteForm`. The two differ only in which request flag leads here.
     */
    private fun showEditForm() {
        view.setInputLocked(false)
        view.setCommonLoadProgress(false)
        view.showInviteResult(true)
    }

    private fun showInviteForm() {
        view.setInputLocked(false)
        view.setCommonLoadProgress(false)
        view.showInviteResult(true)
    }

    /**
     * Always resets to MAIN and clears the snackbar. A null or empty list skips rebinding, so the
     * previous payment and member data stay on screen.
     */
    private fun showMembers(clients: List<ClientInfo>?) {
        view.setCommonLoadProgress(false)
        view.setInputLocked(false)
        view.showMembersView()
        view.dismissSnackbar()
        view.setTopBarTitle(context.getString(R.string.nav_item_favorites_family_msg))
        view.displayMode = FamilyContract.DisplayMode.MAIN

        if (clients != null && clients.isNotEmpty()) {
            bindViewData(getCards())
            view.setInviteMemberButtonState(view.getSelectedItems().isNotEmpty())

            view.setFinishPush(createCardSelectHandler(), isGiftBonusEnabled())
            view.setCreatePush(createBonusSelectHandler(), isSpecialBonusEnabled())

            val info = clientInfoProvider.getCurrentClient()
            view.setFamilyMembers(info?.employees, createEditMemberHandler(), createRemoveMemberHandler())
        }
    }

    /**
     * A null request does nothing. When `isSelfInvite` holds, only the error snackbar is shown,
     * and the mode and input stay as they were. Otherwise the screen locks in REQUEST mode until
     * `changeEmployee` and the following `loadClients` finish.
     */
    private fun sendEmployeeRequest(employeeRequest: ChangeEmployeeRequest?) {
        if (employeeRequest != null) {
            if (isSelfInvite(employeeRequest)) {
                view.dismissSnackbar()
                view.showSnackbar(context.getString(R.string.employee_self_invite_error_msg))
                return
            }

            view.dismissSnackbar()
            view.setInputLocked(true)
            view.setCommonLoadProgress(true)
            view.displayMode = FamilyContract.DisplayMode.REQUEST

            subscriptionsValue.add(clientInfoProvider.changeEmployee(employeeRequest)
               .subscribeOn(Schedulers.io())
               .flatMap { clientInfoProvider.loadClients() }
               .observeOn(AndroidSchedulers.mainThread())
               .subscribe({ handleSendEmployeeResult(employeeRequest, it) }, { handleSendEmployeeError(it) }))
        }
    }

    /**
     * A linear search of the current client's employees. Null when there is no client, no list or
     * no match.
     */
    private fun findEmployee(employeeId: Int): ClientInfo.Employee? {
        val employees = clientInfoProvider.getCurrentClient()?.employees ?: return null

        for (employee in employees) {
            if (employee.id == employeeId)
                return employee
        }

        return null
    }

    /**
     * Fields that match the stored employee are sent as null. If the name is unchanged and the
     * phone digits are "9001234567" while "9000000000" is stored, the call is
     * `getForEmployeeEdit(clientId, id, null, "9001234567")`. An id of 0 or less, or an unknown
     * id, gives null.
     */
    private fun buildEditEmployeeRequest(employeeId: Int): ChangeEmployeeRequest? {
        if (employeeId <= 0)
            return null

        val clientInfo = clientInfoProvider.getCurrentClient() ?: return null
        val employee = findEmployee(employeeId) ?: return null

        val name = view.familyMemberName
        val phone = phoneRegex.replace(view.familyMemberPhone, "")

        return ChangeEmployeeRequest.getForEmployeeEdit(clientInfo.id, employeeId, if (employee.name == name) null else name,
                if (employee.phone == phone) null else phone)
    }

    /**
     * Null for an id of 0 or less or when there is no current client. The request takes the
     * owner's id from the client.
     */
    private fun buildDeleteEmployeeRequest(employeeId: Int): ChangeEmployeeRequest? {
        if (employeeId <= 0)
            return null

        val clientInfo = clientInfoProvider.getCurrentClient() ?: return null

        return ChangeEmployeeRequest.getForEmployeeDelete(clientInfo.id, employeeId)
    }

    /**
     * Null when there is no client, the name is empty, or the phone has no digits. Only the digits
     * of the phone are kept.
     */
    private fun buildCreateEmployeeRequest(): ChangeEmployeeRequest? {
        val clientInfo = clientInfoProvider.getCurrentClient() ?: return null

        val name = view.familyMemberName
        if (name.isEmpty())
            return null

        val phone = phoneRegex.replace(view.familyMemberPhone, "")
        if (phone.isEmpty())
            return null

        return ChangeEmployeeRequest.getForEmployeeCreate(clientInfo.id, name, phone)
    }

    /**
     * Every flag is read fresh from the view at call time. The id sent is the current client's own
     * id, not a member's.
     */
    private fun buildFamilyAccountRequest(maskedCardId: String?): ChangeFamilyAccountRequest? {
        val client = clientInfoProvider.getCurrentClient() ?: return null
        val employeeId = client.id

        val isUseCash = containsItem(view.getSelectedItems(), PaymentSelection("cash_less"))
        val isUseBonus = containsItem(view.getSelectedItems(), PaymentSelection("bonus"))
        val isUseBankCard = hasCardSelected(view.getSelectedItems())
        val isGiftBonus = view.isFinishPushChecked
        val isSpecialBonus = view.isCreatePushChecked()
        val isFamilyAvailable = containsSelectedCard(view.getSelectedItems(), maskedCardId)

        return ChangeFamilyAccountRequest(employeeId, isUseCash, isUseBonus, isUseBankCard, isGiftBonus, isSpecialBonus, maskedCardId, isFamilyAvailable)
    }

    /**
     * The user's own phone is reduced to digits, and a null phone becomes empty before the
     * comparison.
     */
    private fun isSelfInvite(employeeRequest: ChangeEmployeeRequest): Boolean {
        return phoneRegex.replace(authProvider.phone ?: "", "") == employeeRequest.phone
    }
}
