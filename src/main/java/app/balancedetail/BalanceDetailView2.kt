package app.balancedetail

import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import base.ActionCallback
import ru.zenrenix.taxophone.provider.client_info_provider.models.AccountHistoryItem
import ru.zenrenix.taxophone.ui.balance_detail.models.AccountModel
import ru.zenrenix.taxophone.ui.family.views.CustomChips
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView

/**
 * View of the balance and bonus history screen: the account pager, the filter chips and the
 * history list grouped by day.
 */
interface BalanceDetailView2 {

    fun initViews()

    fun setupTopBar(topBar: TopBarView, callback: ActionCallback?)

    fun showAccounts(accounts: java.util.ArrayList<AccountModel>?, selectedAccount: Int, listener: ViewPager.OnPageChangeListener)

    fun setChips(chips: List<CustomChips.Chip>, chipListener: CustomChips.ChipListener)

    fun getSelectedChip(): Int

    /**
     * Shows the first page of history; scrollListener asks for the next pages.
     */
    fun showItems(list: List<AccountHistoryItem>?, scrollListener: RecyclerView.OnScrollListener)

    /**
     * Shows the history; with firstPayload the list is replaced, otherwise the change is diffed.
     */
    fun showHistory(list: List<AccountHistoryItem>?, firstPayload: Boolean)

    fun showError(text: String)

    fun setLoadProgressVisible(visible: Boolean)

    fun setCommonLoadProgress(visible: Boolean)

    fun setEmptyListVisible(visible: Boolean)
}
