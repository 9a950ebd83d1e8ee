/*
 * Shows a balance detail screen. It inflates a layout, binds its child views with ButterKnife, and
 * fills a RecyclerView with account history grouped by day. It also shows an account pager with a
 * tab indicator, filter chips, two loading indicators and an error snackbar. Both showItems and
 * showHistory turn raw history into a flat list of header, content and divider rows through
 * buildListItems. showHistory reuses the BalanceDetailAdapter that showItems installed, or builds
 * one if none is present. The snackbar field is shared between showError and the companion's
 * action handler, which dismisses it.
 */
package ru.zenrenix.taxophone.ui.balance_detail

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import butterknife.BindView
import butterknife.ButterKnife

import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout

import java.util.Calendar

import jj.HeaderItemDecoration

import topbar.BarBackgroundType

import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.provider.client_info_provider.models.AccountHistoryItem
import ru.zenrenix.taxophone.ui.balance_detail.adapters.BalanceDetailAdapter
import ru.zenrenix.taxophone.ui.balance_detail.adapters.BalanceDetailAdapter.ViewType
import ru.zenrenix.taxophone.ui.balance_detail.models.AccountModel
import ru.zenrenix.taxophone.ui.family.views.CustomChips
import ru.zenrenix.taxophone.view.view.CustomViewPager
import ru.zenrenix.taxophone.view.view.base.BaseView
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView

import base.ActionCallback

import utils.DateUtils

import ci.BalanceDetailDiffCallback

import di.BalanceDetailItem

import app.balancedetail.BalanceDetailView2

import app.ui.balancedetail.AccountsPagerAdapter

class BalanceDetailView(context: Context) : BaseView(context), BalanceDetailView2 {

    @BindView(R.id.balance_detail_load_progress)
    lateinit var loadInProgress: ProgressBar

    @BindView(R.id.balance_detail_empty)
    lateinit var emptyListTextView: TextView

    @BindView(R.id.balance_detail_items_recycler)
    lateinit var itemsRecyclerView: RecyclerView

    @BindView(R.id.balance_detail_filter_chips)
    lateinit var filterChips: CustomChips

    @BindView(R.id.balance_detail_accounts_pager)
    lateinit var accountsPager: CustomViewPager

    @BindView(R.id.balance_detail_root)
    lateinit var rootLayout: ConstraintLayout

    @BindView(R.id.balance_detail_pager_indicator)
    lateinit var pagerIndicatorLayout: TabLayout

    @BindView(R.id.balance_detail_white_flap)
    lateinit var whiteFlap: View

    /**
     * Keeps the last snackbar so that showError can dismiss a visible one before making another,
     * and so the action handler can reach it.
     */
    private var snackbar: Snackbar? = null

    init {
        initLayout()
    }

    private fun initLayout() {
        // The layout is inflated unattached and then added explicitly. ButterKnife.bind must run
        // after this so the bound ids resolve in the added hierarchy.
        addView(LayoutInflater.from(context).inflate(R.layout.layout_balance_detail_view, this, false))
        ButterKnife.bind(this)
    }

    override fun initViews() { }

    override fun showItems(list: List<AccountHistoryItem>?, scrollListener: RecyclerView.OnScrollListener) {
        // A fresh adapter is made on each call. showHistory later finds it by type and reuses it
        // instead of rebuilding.
        val adapter = BalanceDetailAdapter()
        adapter.setItems(buildListItems(list))
        itemsRecyclerView.layoutManager = LinearLayoutManager(context)
        itemsRecyclerView.addItemDecoration(HeaderItemDecoration(adapter))
        itemsRecyclerView.adapter = adapter
        itemsRecyclerView.addOnScrollListener(scrollListener)
        adapter.notifyDataSetChanged()
    }

    /**
     * Expects history sorted newest first, because a header is added only when an item's day is
     * earlier than the current header's day. For items at day 2 10:00, day 2 08:00 and day 1
     * 20:00, the result is HEADER(day 2), CONTENT, CONTENT, DIVIDER, HEADER(day 1), CONTENT.
     */
    private fun buildListItems(listItems: List<AccountHistoryItem>?): List<BalanceDetailItem> {
        var lastHeaderDate: Calendar? = null
        val resultListItems = ArrayList<BalanceDetailItem>()

        // A null or empty input gives an empty list, which callers pass on to the adapter as is.
        if (listItems == null || listItems.isEmpty()) {
            return resultListItems
        }

        for ((index, historyItem) in listItems.withIndex()) {
            val historyItemDate = BalanceDetailItem.parseDate(
                    "yyyyMMddHHmmss",
                    historyItem.createTime
            )

            // The first item opens the first header. If its date parses to null, lastHeaderDate
            // stays null, so the next item also opens a header.
            if (lastHeaderDate == null) {
                lastHeaderDate = historyItemDate
                resultListItems.add(
                        BalanceDetailItem(
                                historyItem,
                                ViewType.HEADER,
                                BalanceDetailItem.parseDate(
                                        "yyyyMMddHHmmss",
                                        historyItem.createTime
                                )
                        )
                )
            } else if (historyItemDate != null) {
                // Only a strictly earlier day starts a new group. An item from a later day, out of
                // order, gets no header and stays under the current one.
                if (DateUtils.startOfDay(historyItemDate).compareTo(DateUtils.startOfDay(lastHeaderDate)) < 0) {
                    resultListItems.add(
                            BalanceDetailItem(
                                    historyItem,
                                    ViewType.HEADER,
                                    BalanceDetailItem.parseDate(
                                            "yyyyMMddHHmmss",
                                            historyItem.createTime
                                    )
                            )
                    )
                    lastHeaderDate = historyItemDate
                }
            }

            resultListItems.add(
                    BalanceDetailItem(
                            historyItem,
                            ViewType.CONTENT,
                            BalanceDetailItem.parseDate(
                                    "yyyyMMddHHmmss",
                                    historyItem.createTime
                            )
                    )
            )

            // For the last item, index + 1 is past the end and the IndexOutOfBoundsException is
            // caught, so no divider ever follows the final row.
            try {
                val nextHistoryItem = listItems[index + 1]
                val nextHistoryItemDate = BalanceDetailItem.parseDate(
                        "yyyyMMddHHmmss",
                        nextHistoryItem.createTime
                )

                // The next item is compared with the current header's day, not with this item. The
                // divider therefore closes a day group right before the next header appears.
                if (!DateUtils.isSameDay(lastHeaderDate, nextHistoryItemDate)) {
                    resultListItems.add(
                            BalanceDetailItem(
                                    historyItem,
                                    ViewType.DIVIDER,
                                    BalanceDetailItem.parseDate(
                                            "yyyyMMddHHmmss",
                                            historyItem.createTime
                                    )
                            )
                    )
                }
            } catch (exception: IndexOutOfBoundsException) {
                // the last item has no next item, ignored
            }
        }

        return resultListItems
    }

    override fun showHistory(list: List<AccountHistoryItem>?, firstPayload: Boolean) {
        // Only switches to showing the list. A null or empty list leaves visibility unchanged, and
        // hiding is left to setEmptyListVisible.
        if (list != null && !list.isEmpty()) {
            itemsRecyclerView.visibility = VISIBLE
            emptyListTextView.visibility = GONE
        }

        val adapter = itemsRecyclerView.adapter
        if (adapter is BalanceDetailAdapter) {
            val itemsAdapter = adapter as BalanceDetailAdapter

            val items = buildListItems(list)

            if (!firstPayload) {
                // The diff is computed from the adapter's old items against the new ones before
                // setItems replaces them, so the callback sees both lists.
                val diffResult = DiffUtil.calculateDiff(BalanceDetailDiffCallback(itemsAdapter.getItems(), items))
                itemsAdapter.setItems(items)
                diffResult.dispatchUpdatesTo(itemsAdapter)

                val manager = itemsRecyclerView.layoutManager
                if (manager is LinearLayoutManager) {
                    val previousFirstItem = manager.findFirstVisibleItemPosition()
                    // Jumps two positions past the previously first visible row. With first
                    // visible 10 and a header height of 48 px, this scrolls to position 12 with a
                    // 24 px offset.
                    val firstItem = previousFirstItem + 2
                    val listItemHeight = context.resources.getDimension(R.dimen.balance_list_item_header_height).toInt() / 2

                    manager.scrollToPositionWithOffset(firstItem, listItemHeight)
                }
            } else {
                // On the first payload, everything is replaced without diffing, and the list
                // scrolls back to the top.
                itemsAdapter.setItems(items)
                itemsAdapter.notifyDataSetChanged()
                itemsRecyclerView.smoothScrollToPosition(0)
            }

        } else {
            // With no BalanceDetailAdapter installed yet, this sets up the list as showItems does,
            // but attaches no scroll listener.
            val itemsAdapter = BalanceDetailAdapter()
            itemsAdapter.setItems(buildListItems(list))
            itemsRecyclerView.layoutManager = LinearLayoutManager(context)
            itemsRecyclerView.addItemDecoration(HeaderItemDecoration(itemsAdapter))
            itemsRecyclerView.adapter = itemsAdapter
            itemsAdapter.notifyDataSetChanged()
        }
    }

    override fun showAccounts(accounts: java.util.ArrayList<AccountModel>?, selectedAccount: Int, listener: ViewPager.OnPageChangeListener) {
        // Requires the view's context to be an AppCompatActivity; otherwise this cast throws
        // ClassCastException.
        val fragmentManager = (context as AppCompatActivity).supportFragmentManager
        val adapter = AccountsPagerAdapter(fragmentManager)
        adapter.setAccounts(accounts ?: ArrayList())

        val spaceTenPx = context.resources.getDimension(R.dimen.normal_margin).toInt()
        // Disabling clipToPadding with side padding lets the neighbouring account pages show at
        // the edges of the pager.
        accountsPager.clipToPadding = false
        accountsPager.setPadding(spaceTenPx, 0, spaceTenPx, 0)
        pagerIndicatorLayout.setupWithViewPager(accountsPager, true)

        accountsPager.adapter = adapter

        // A negative selectedAccount keeps the pager's default first page.
        if (selectedAccount >= 0) {
            accountsPager.setCurrentItem(selectedAccount)
        }

        // The listener is added after setCurrentItem, so the initial selection does not reach it.
        accountsPager.addOnPageChangeListener(listener)
        adapter.notifyDataSetChanged()
    }

    override fun setupTopBar(topBar: TopBarView, callback: ActionCallback?) {
        topBar.setShouldShowTitle(true)
        topBar.setBackButtonVisibility(true, false)
        topBar.setTitleLargeStyle()
        topBar.setBackgroundType(BarBackgroundType.WHITE)
        topBar.setBackBackgroundType(BarBackgroundType.WHITE)
        // The back click is forwarded to the callback only if one was given; with null it does
        // nothing.
        topBar.setClickListener { v -> onTopBarBackClicked(callback, v) }
        topBar.setTitle(topBar.resources.getString(R.string.balance_detail_title))
        topBar.refresh()
    }

    override fun showError(text: String) {
        snackbar?.let {
            if (it.isShown()) {
                it.dismiss()
            }
        }

        // The new snackbar is anchored to rootLayout, and its action button dismisses it through
        // the companion handler.
        snackbar = Snackbar.make(rootLayout, text, Snackbar.LENGTH_SHORT)
        snackbar!!.setAction(
                R.string.app_error_dialog_btn,
                { v -> onSnackbarActionClicked(this@BalanceDetailView, v) }
        )
        snackbar!!.show()
    }

    override fun setLoadProgressVisible(visible: Boolean) {
        loadInProgress.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * Toggles whiteFlap rather than the progress bar, independently of setLoadProgressVisible.
     */
    override fun setCommonLoadProgress(visible: Boolean) {
        whiteFlap.visibility = if (visible) View.VISIBLE else View.GONE
    }

    override fun setChips(chips: List<CustomChips.Chip>, chipListener: CustomChips.ChipListener) {
        // The list and the listener must be set before bind so that the chips render with both.
        filterChips.list = chips
        filterChips.setListener(chipListener)
        filterChips.bind()
    }

    override fun setEmptyListVisible(visible: Boolean) {
        if (visible) {
            // The message is set only while it is shown and cleared when hidden, so a hidden view
            // holds no text.
            emptyListTextView.setText(context.getText(R.string.balance_detail_empty_msg))
            emptyListTextView.visibility = View.VISIBLE
        } else {
            emptyListTextView.setText(null)
            emptyListTextView.visibility = View.GONE
        }
    }

    override fun getSelectedChip(): Int {
        return filterChips.selectedChip
    }

    /**
     * Static click handlers. The snackbar handler takes the view explicitly, since the companion
     * has no instance of its own.
     */
    companion object {

        private fun onSnackbarActionClicked(self: BalanceDetailView, v: View) {
            self.snackbar!!.dismiss()
        }

        private fun onTopBarBackClicked(callback: ActionCallback?, v: View) {
            callback?.call()
        }
    }
}
