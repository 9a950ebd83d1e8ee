/*
 * Drives a balance-detail screen: it builds a pager of accounts from the client repository, loads
 * the selected account's operation history in pages of 30, and filters that history by the
 * selected chip. onResume picks up a notification account for non-USUAL launches, then loads
 * clients followed by the first history page. Page swipes and chip taps reset paging and reload;
 * scrolling to the list bottom advances offset and calls loadAccountHistory. All listeners share
 * the paging state (offset, historyItems, hasMoreItems) and the account selection
 * (selectedAccountIndex, selectedAccountId). attachView must run before onResume, and onDestroy
 * disposes every pending request.
 */
package app.balancedetail

import analytics.Analytics
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import auth.AuthProvider
import app.clientinfo.ClientInfoRepository
import comparators.HistoryItemComparator
import java.util.Collections
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import logging.ErrorLogger
import state.AppState
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.TaxophoneApplication
import ru.zenrenix.taxophone.provider.client_info_provider.models.AccountHistoryItem
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo
import ru.zenrenix.taxophone.ui.balance_detail.BalanceDetailContract
import ru.zenrenix.taxophone.ui.balance_detail.models.AccountModel
import ru.zenrenix.taxophone.ui.family.views.CustomChips

class BalanceDetailPresenter(private val context: Context) : BalanceDetailContract {

    /**
     * Set by attachView. Every load path and listener calls into it, so using the presenter before
     * attachView throws UninitializedPropertyAccessException.
     */
    private lateinit var view: BalanceDetailView2
    private val disposables = CompositeDisposable()

    /**
     * Number of history items already requested and passed to loadHistory. It is reset to 0 on a
     * page or chip change and raised by 30 for each scroll page.
     */
    private var offset = 0
    /**
     * Pager position of the shown account, used as an index into the list built by
     * buildAccountModels.
     */
    private var selectedAccountIndex = 0
    /**
     * Accumulated history of the current account and chip across pages, kept free of equal
     * duplicates by appendUniqueItems.
     */
    private val historyItems = ArrayList<AccountHistoryItem>()
    /**
     * Cleared when a page comes back null or empty, which stops the scroll listener from
     * requesting more.
     */
    private var hasMoreItems = true
    private var launchType = BalanceDetailContract.LaunchType.USUAL
    /**
     * Account id taken from the notification for non-USUAL launches. -1 means none, and any page
     * selection resets it to -1 so that later loads follow the pager.
     */
    private var selectedAccountId = -1

    @Inject
    lateinit var analyticsProvider: Analytics

    @Inject
    lateinit var clientProvider: ClientInfoRepository

    @Inject
    lateinit var pushProvider: AppState

    @Inject
    lateinit var authProvider: AuthProvider

    @Inject
    lateinit var loggingProvider: ErrorLogger

    init {
        injectDependencies()
    }

    /**
     * Skips items already present by equals, so an overlapping page adds nothing twice. Each check
     * is a linear scan of historyItems.
     */
    private fun appendUniqueItems(newItems: List<AccountHistoryItem>?) {
        if (newItems.isNullOrEmpty()) return
        for (item in newItems) {
            if (!historyItems.contains(item)) {
                historyItems.add(item)
            }
        }
    }

    // Chip 1 keeps receipts, chip 2 keeps expenses, any other chip keeps every operation.
    private fun filterByChip(items: List<AccountHistoryItem>?): ArrayList<AccountHistoryItem> {
        val filtered = ArrayList<AccountHistoryItem>()
        when {
            view.getSelectedChip() == 1 -> {
                items?.forEach { item ->
                    if (item.operationType == AccountHistoryItem.OperationType.RECEIPT && !filtered.contains(item)) {
                        filtered.add(item)
                    }
                }
            }
            view.getSelectedChip() == 2 -> {
                items?.forEach { item ->
                    if (item.operationType == AccountHistoryItem.OperationType.EXPENSE && !filtered.contains(item)) {
                        filtered.add(item)
                    }
                }
            }
            else -> items?.forEach { item ->
                if (!filtered.contains(item)) {
                    filtered.add(item)
                }
            }
        }
        return filtered
    }

    private fun createPageChangeListener(): ViewPager.OnPageChangeListener {
        return object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            override fun onPageSelected(position: Int) {
                // The user chose a page, so the notification account no longer drives the
                // selection.
                selectedAccountId = -1
                selectedAccountIndex = position

                val accounts = buildAccountModels(clientProvider.getClients())
                // An out-of-range position still updates the index and clears the id, but it keeps
                // the current list and paging state.
                if (accounts == null || position >= accounts.size || position < 0) return

                // Start a fresh first page for the new account.
                hasMoreItems = true
                offset = 0
                historyItems.clear()
                loadAccountHistory(true)
            }

            override fun onPageScrollStateChanged(state: Int) {}
        }
    }

    /**
     * USUAL launches, and other launches once the notification account is cleared, use the account
     * at the selected page, then the current client. Other launches otherwise prefer the
     * notification account. The result is -1 when nothing is found.
     */
    private fun resolveSelectedAccountId(): Int {
        if (launchType == BalanceDetailContract.LaunchType.USUAL || selectedAccountId == -1) {
            val accounts = buildAccountModels(clientProvider.getClients())
            // Example: with accounts [business 7, bonus 7] and index 1, the id is 7. An index past
            // the end falls through to the current client.
            if (accounts != null && selectedAccountIndex >= 0 && selectedAccountIndex < accounts.size) {
                val selected = accounts[selectedAccountIndex]
                return selected.id
            }

            val currentClient = clientProvider.getCurrentClient()
            return currentClient?.id ?: -1
        }

        // Reached only for non-USUAL launches with a notification account set, so this branch
        // always returns it.
        if (selectedAccountId != -1) {
            return selectedAccountId
        }

        val currentClient = clientProvider.getCurrentClient()
        return currentClient?.id ?: -1
    }

    /**
     * Chooses which kind of history loadHistory fetches. A CASHLESS or BONUS launch with a
     * notification account wins. Otherwise the kind follows the type of the account at
     * selectedAccountIndex, with CASHLESS as the default for missing clients or an out-of-range
     * index.
     */
    private fun resolveAccountKind(): AccountHistoryItem.AccountKind {
        if (launchType == BalanceDetailContract.LaunchType.CASHLESS && selectedAccountId != -1) {
            return AccountHistoryItem.AccountKind.CASHLESS
        }
        if (launchType == BalanceDetailContract.LaunchType.BONUS && selectedAccountId != -1) {
            return AccountHistoryItem.AccountKind.BONUS
        }

        val clients = clientProvider.getClients() ?: return AccountHistoryItem.AccountKind.CASHLESS
        val accounts = buildAccountModels(clients)

        if (accounts.isNullOrEmpty() || selectedAccountIndex < 0 || selectedAccountIndex >= accounts.size) {
            return AccountHistoryItem.AccountKind.CASHLESS
        }

        val selected = accounts[selectedAccountIndex]
        return when (selected.type) {
            AccountModel.Type.FAMILY, AccountModel.Type.PERSONAL, AccountModel.Type.BUSINESS -> AccountHistoryItem.AccountKind.CASHLESS
            AccountModel.Type.BONUS -> AccountHistoryItem.AccountKind.BONUS
            else -> AccountHistoryItem.AccountKind.CASHLESS
        }
    }

    /**
     * Flattens clients into pager entries in a fixed order: business, bonus, personal, family. One
     * client can yield several entries; for example, an enabled entity with bonuses becomes a
     * BUSINESS entry with balance and a BONUS entry with bonusBalance, both with the same id.
     * Returns null for a null or empty list.
     */
    private fun buildAccountModels(clients: MutableList<ClientInfo>?): ArrayList<AccountModel>? {
        if (clients.isNullOrEmpty()) return null

        val accounts = ArrayList<AccountModel>().apply {
            filterBusinessClients(clients).forEach { add(AccountModel(it.id, AccountModel.Type.BUSINESS, it.name, it.balance, it.isBalanceVisible)) }
            filterBonusClients(clients).forEach { add(AccountModel(it.id, AccountModel.Type.BONUS, it.name, it.bonusBalance, it.isBalanceVisible)) }
            filterPersonalClients(clients).forEach { add(AccountModel(it.id, AccountModel.Type.PERSONAL, it.name, it.balance, it.isBalanceVisible)) }
            filterFamilyClients(clients).forEach { add(AccountModel(it.id, AccountModel.Type.FAMILY, it.name, it.balance, it.isBalanceVisible)) }
        }

        return accounts
    }

    private fun filterBusinessClients(clients: List<ClientInfo>): ArrayList<ClientInfo> {
        return ArrayList<ClientInfo>().apply {
            clients.forEach { if (it.isEntity && it.isEnabled && !it.isArchived) add(it) }
        }
    }

    private fun filterBonusClients(clients: List<ClientInfo>): ArrayList<ClientInfo> {
        return ArrayList<ClientInfo>().apply {
            clients.forEach { if (it.isBonusAllowed && it.hasBonuses() && !it.isArchived) add(it) }
        }
    }

    private fun filterPersonalClients(clients: List<ClientInfo>): ArrayList<ClientInfo> {
        return ArrayList<ClientInfo>().apply {
            clients.forEach {
                if (it.isActive && it.isIndividual && it.isEnabled && !it.isArchived) {
                    // Equivalent to !(isFamilyOwner && isFamilyAllowed), so an owner of an allowed
                    // family goes to the family filter instead of here.
                    if (!it.isFamilyOwner || (it.isFamilyOwner && !it.isFamilyAllowed)) {
                        add(it)
                    }
                }
            }
        }
    }

    private fun createChipListener(): CustomChips.ChipListener {
        return object : CustomChips.ChipListener {
            override fun onChipSelected(position: Int) {
                // After a 100 ms delay on the main thread, this redraws the chips with the new one
                // marked and a fresh listener, then reloads the first page from offset 0.
                val handler = Handler(Looper.getMainLooper())
                handler.postDelayed({
                    view.setChips(buildFilterChips(position), createChipListener())
                    hasMoreItems = true
                    offset = 0
                    historyItems.clear()
                    loadAccountHistory(true)
                }, 100L)
            }
        }
    }

    private fun createScrollListener(): RecyclerView.OnScrollListener {
        return object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)

                val isIdle = newState == RecyclerView.SCROLL_STATE_IDLE
                val canScrollDown = recyclerView.canScrollVertically(1)
                // canScrollUp excludes a list that fits on screen without scrolling, so a short
                // first page does not trigger paging on its own.
                val canScrollUp = recyclerView.canScrollVertically(-1)

                // Load the next page once the list rests at its bottom.
                if (isIdle && !canScrollDown && hasMoreItems && canScrollUp) {
                    // Matches HISTORY_PAGE_SIZE, so the next request starts right after the items
                    // already asked for.
                    offset += 30
                    loadAccountHistory(false)
                }
            }
        }
    }

    private fun filterFamilyClients(clients: List<ClientInfo>): ArrayList<ClientInfo> {
        return ArrayList<ClientInfo>().apply {
            clients.forEach {
                if (it.isActive && it.isEnabled && it.isFamilyOwner && it.isFamilyAllowed) {
                    add(it)
                }
            }
        }
    }

    /**
     * Chip ids 0, 1 and 2 are the values filterByChip compares getSelectedChip against. Only the
     * chip equal to selectedIndex is marked selected.
     */
    private fun buildFilterChips(selectedIndex: Int): List<CustomChips.Chip> {
        return ArrayList<CustomChips.Chip>().apply {
            add(CustomChips.Chip(context.resources.getString(R.string.family_filter_all), 0, selectedIndex == 0))
            add(CustomChips.Chip(context.resources.getString(R.string.account_filter_deposits), 1, selectedIndex == 1))
            add(CustomChips.Chip(context.resources.getString(R.string.account_filter_losses), 2, selectedIndex == 2))
        }
    }

    /**
     * Runs only for non-USUAL launches: it copies the notification account id, then clears the
     * notification data in pushProvider.
     */
    private fun restoreSelectedAccount() {
        if (launchType != BalanceDetailContract.LaunchType.USUAL) {
            selectedAccountId = pushProvider.getNotificationAccountId()
            pushProvider.setNotificationData(null)
        }
    }

    /**
     * Returns the pager position of the notification account, matched by both id and type because
     * buildAccountModels can list one id twice. Example: with [business 7, bonus 7] and id 7, a
     * CASHLESS launch yields 0 and a BONUS launch yields 1. Returns -1 for USUAL launches, no id,
     * no accounts or no match.
     */
    private fun findSelectedAccountIndex(): Int {
        if (launchType == BalanceDetailContract.LaunchType.CASHLESS && selectedAccountId != -1) {
            val accounts = buildAccountModels(clientProvider.getClients())
            if (accounts != null) {
                var i = 0
                val size = accounts.size - 1
                if (size >= 0) {
                    while (true) {
                        val account = accounts[i]
                        if (account.id == selectedAccountId && (account.type == AccountModel.Type.BUSINESS || account.type == AccountModel.Type.PERSONAL || account.type == AccountModel.Type.FAMILY)) {
                            break
                        }
                        // Stop at the last index without a match.
                        if (i == size) return -1
                        i++
                    }
                    return i
                }
            }
        } else if (launchType == BalanceDetailContract.LaunchType.BONUS && selectedAccountId != -1) {
            val accounts = buildAccountModels(clientProvider.getClients())
            if (accounts != null) {
                var i = 0
                val size = accounts.size - 1
                if (size >= 0) {
                    while (true) {
                        val account = accounts[i]
                        if (account.id == selectedAccountId && account.type == AccountModel.Type.BONUS) {
                            break
                        }
                        if (i == size) return -1
                        i++
                    }
                    return i
                }
            }
        }
        return -1
    }

    /**
     * Loads one page for the current account; isFirstLoad tells the view whether to replace or
     * extend the list. Nothing happens, not even a progress indicator, when the user is not
     * authorized.
     */
    private fun loadAccountHistory(isFirstLoad: Boolean) {
        if (!authProvider.isAuthorized()) return

        view.setCommonLoadProgress(true)
        view.setLoadProgressVisible(true)

        // Kind and id are resolved now, on the caller's thread, from the current page and
        // notification state.
        val disposable = clientProvider
            .loadHistory(resolveAccountKind(), resolveSelectedAccountId(), HISTORY_PAGE_SIZE, offset)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { onHistoryPrePageLoaded(it, isFirstLoad) },
                { onHistoryLoadError(it) }
            )

        // Kept so that onDestroy can cancel it.
        disposables.add(disposable)
    }

    /**
     * Used on resume: it refreshes clients first, so history for the current offset is requested
     * only after the client list has been fetched.
     */
    private fun loadHistoryWithAccounts() {
        if (!authProvider.isAuthorized()) return

        view.setCommonLoadProgress(true)
        view.setLoadProgressVisible(true)

        val disposable = clientProvider
            .loadClients()
            .flatMap { accounts ->
                clientProvider.loadHistory(resolveAccountKind(), resolveSelectedAccountId(), HISTORY_PAGE_SIZE, offset)
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { onHistoryLoaded(it) },
                { onAccountsLoadError(it) }
            )

        disposables.add(disposable)
    }

    /**
     * Shows the error and an empty list, but still rebuilds the pager and chips from whatever
     * clients getClients returns.
     */
    private fun onAccountsLoadError(throwable: Throwable) {
        view.setCommonLoadProgress(false)
        view.setLoadProgressVisible(false)
        loggingProvider.logError(throwable)

        val errorMessage = context.getString(R.string.family_payments_data_load_failure_msg)
        view.showError(errorMessage)

        view.setEmptyListVisible(true)
        view.showHistory(ArrayList(), true)

        val clients = clientProvider.getClients()
        if (!clients.isNullOrEmpty()) {
            view.showAccounts(buildAccountModels(clients), findSelectedAccountIndex(), createPageChangeListener())
            view.setChips(buildFilterChips(view.getSelectedChip()), createChipListener())
        }
    }

    /**
     * Handles the resume load: it rebuilds the pager and chips, then shows the filtered, sorted
     * page. When there are no clients, it returns after hiding progress and leaves the list as it
     * was.
     */
    private fun onHistoryLoaded(history: MutableList<AccountHistoryItem>?) {
        view.setCommonLoadProgress(false)
        view.setLoadProgressVisible(false)

        val clients = clientProvider.getClients()
        // Set before the clients check, so paging stops after an empty page even if the early
        // return follows.
        hasMoreItems = !history.isNullOrEmpty()

        if (clients.isNullOrEmpty()) return

        view.showAccounts(buildAccountModels(clients), findSelectedAccountIndex(), createPageChangeListener())
        view.setChips(buildFilterChips(view.getSelectedChip()), createChipListener())

        if (history.isNullOrEmpty()) {
            view.setEmptyListVisible(true)
            val emptyList = ArrayList<AccountHistoryItem>()
            view.showItems(emptyList, createScrollListener())
        } else {
            // Here only the new page is sorted and shown, while appendUniqueItems also records it
            // in historyItems for the paged loads that follow.
            val filtered = filterByChip(history)
            Collections.sort(filtered, HistoryItemComparator())
            appendUniqueItems(filtered)

            view.setEmptyListVisible(false)
            view.showItems(filtered, createScrollListener())
        }
    }

    private fun onHistoryLoadError(throwable: Throwable) {
        view.setCommonLoadProgress(false)
        view.setLoadProgressVisible(false)
        loggingProvider.logError(throwable)

        val errorMessage = context.getString(R.string.family_payments_data_load_failure_msg)
        view.showError(errorMessage)

        view.setEmptyListVisible(true)

        val emptyList = ArrayList<AccountHistoryItem>()
        view.showHistory(emptyList, true)
    }

    /**
     * Handles pager, chip and scroll loads. An empty later page only stops paging and leaves the
     * list untouched; an empty first page shows the empty state.
     */
    private fun onHistoryPrePageLoaded(history: MutableList<AccountHistoryItem>?, isFirstLoad: Boolean) {
        view.setCommonLoadProgress(false)
        view.setLoadProgressVisible(false)

        hasMoreItems = !history.isNullOrEmpty()

        if (history.isNullOrEmpty()) {
            if (!isFirstLoad) return
            view.setEmptyListVisible(true)
            val emptyList = ArrayList<AccountHistoryItem>()
            view.showHistory(emptyList, isFirstLoad)
        } else {
            val filtered = filterByChip(history)
            appendUniqueItems(filtered)
            // The whole accumulated list is re-sorted, so items from a new page can land between
            // earlier ones.
            Collections.sort(historyItems, HistoryItemComparator())

            view.setEmptyListVisible(false)
            view.showHistory(historyItems, isFirstLoad)
        }
    }

    override fun onDestroy() {
        // After dispose, CompositeDisposable disposes anything added later, so requests started
        // after onDestroy are cancelled at once.
        if (!disposables.isDisposed()) {
            disposables.dispose()
        }
    }

    override fun attachView(view: BalanceDetailView2) {
        this.view = view
    }

    override fun getAnalytics(): Analytics = analyticsProvider

    override fun onPause() {}

    /**
     * Order matters: the notification account must be read before the load resolves the account id
     * and kind.
     */
    override fun onResume() {
        restoreSelectedAccount()
        loadHistoryWithAccounts()
    }

    override fun getLaunchType(): BalanceDetailContract.LaunchType = launchType

    /**
     * Must be set before onResume, since restoreSelectedAccount and the resolvers read it.
     */
    override fun setLaunchType(type: BalanceDetailContract.LaunchType) {
        this.launchType = type
    }

    fun injectDependencies() {
        TaxophoneApplication.getApplication().injector.component.inject(this)
    }

    companion object {
        /**
         * Items per history request; the scroll listener advances offset by the same 30.
         */
        private const val HISTORY_PAGE_SIZE = 30
    }
}
