/*
 * Feeds a RecyclerView with a flat list of balance history entries, each one a date header, an
 * operation row or a divider. It also serves a sticky-header decoration that pins the date header
 * above the topmost visible row. Every displayed date passes through resolveItemDate, which shifts
 * server time into the current order draft's departure zone before the shared day or time
 * formatter renders it. setItems only swaps the list reference, so callers must notify the view of
 * the change themselves.
 */
package ru.zenrenix.taxophone.ui.balance_detail.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.Keep
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import balance.BalanceItem
import dates.DateFormatter
import decoration.StickyHeaderItemDecoration
import app.language.LanguageManager
import logging.ErrorLogger
import helpers.NumberUtils
import app.order.OrderManager
import app.payments.PaymentManager
import recycler.BaseRecyclerAdapter
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.TaxophoneApplication
import ru.zenrenix.taxophone.provider.client_info_provider.models.AccountHistoryItem.OperationKind.CANCEL_ORDER_PENALTY
import ru.zenrenix.taxophone.provider.client_info_provider.models.AccountHistoryItem.OperationKind.ORDER_EXTRA_OPERATIONS
import ru.zenrenix.taxophone.provider.client_info_provider.models.AccountHistoryItem.OperationKind.ORDER_PAYMENT
import ru.zenrenix.taxophone.provider.client_info_provider.models.AccountHistoryItem.OperationKind.PROMO_CODE
import ru.zenrenix.taxophone.provider.client_info_provider.models.AccountHistoryItem.OperationKind.REFERRAL
import ru.zenrenix.taxophone.provider.client_info_provider.models.AccountHistoryItem.OperationKind.REFERRER
import ru.zenrenix.taxophone.provider.client_info_provider.models.AccountHistoryItem.OperationKind.REPLENISH_BALANCE
import ru.zenrenix.taxophone.provider.client_info_provider.models.AccountHistoryItem.OperationType.EXPENSE
import ru.zenrenix.taxophone.utils.BitmapUtils
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import javax.inject.Inject

class BalanceDetailAdapter : BaseRecyclerAdapter<BalanceDetailAdapter.ViewHolder>(),
    StickyHeaderItemDecoration.StickyHeaderInterface {

    /**
     * Ordinals double as RecyclerView view type ints in getItemViewType and onCreateViewHolder, so
     * reordering the constants changes which layout each row gets.
     */
    @Keep
    enum class ViewType {
        HEADER,
        CONTENT,
        DIVIDER
    }

    @Inject
    lateinit var localeProvider: LanguageManager

    @Inject
    lateinit var loggingProvider: ErrorLogger

    @Inject
    lateinit var paymentProvider: PaymentManager

    @Inject
    lateinit var context: Context

    /**
     * setItems replaces this reference with the caller's list, and getItems returns that same
     * list.
     */
    private var items: List<BalanceItem> = ArrayList()

    init {
        // Runs before the formatter properties declared below, so injected fields are already set
        // by the time any row is bound.
        TaxophoneApplication.getApplication().injector.component.inject(this)
    }

    private val dateFormat = SimpleDateFormat("dd.MM.yyyy", LanguageManager.getInstance().systemLocale)
    private val timeFormat = SimpleDateFormat("HH:mm", LanguageManager.getInstance().systemLocale)

    fun getItems(): List<BalanceItem> {
        return items
    }

    fun setItems(itemsList: List<BalanceItem>) {
        items = itemsList
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun isHeader(i: Int): Boolean {
        // The range check makes out-of-bounds positions return false instead of throwing, which
        // getHeaderPositionForItem relies on when it steps past index 0.
        return i in 0 until items.size && items[i].viewType == ViewType.HEADER
    }

    override fun getHeaderLayout(i: Int): Int {
        return R.layout.balance_list_item_header
    }

    /**
     * Binds the pinned header view for the decoration. Unlike bindHeader, an item without a
     * creation time shows the current date here, while the in-list header is left blank.
     */
    override fun bindHeaderData(view: View?, i: Int) {
        val item = items[i]
        val header = view!!.findViewById<TextView>(R.id.balance_list_item_header_value)!!
        val itemDate = resolveItemDate(item)
        try {
            header.text = dateFormat.format(itemDate)
            // The pinned view may arrive hidden, so it is shown only once a date has been
            // formatted.
            if (header.visibility != View.VISIBLE) {
                header.visibility = View.VISIBLE
            }
        } catch (exception: IllegalArgumentException) {
            loggingProvider.logError(exception)
        }
    }

    override fun getItemViewType(i: Int): Int {
        // Pairs with onCreateViewHolder, which compares the received int against the same
        // ordinals.
        return items[i].viewType.ordinal
    }

    override fun onBindViewHolder(holder: ViewHolder, i: Int) {
        holder.bind(i)
    }

    // Walks back from the item to the nearest header above it
    override fun getHeaderPositionForItem(i: Int): Int {
        var position = i
        while (!isHeader(position)) {
            position--
            if (position < 0) {
                position = 0
                break
            }
        }
        return position
    }

    override fun onCreateViewHolder(parent: ViewGroup, i: Int): ViewHolder {
        // Any type other than HEADER or DIVIDER, including CONTENT, gets the content layout.
        val view = if (i == ViewType.HEADER.ordinal) {
            LayoutInflater.from(parent.context).inflate(R.layout.balance_list_item_header, parent, false)
        } else if (i == ViewType.DIVIDER.ordinal) {
            LayoutInflater.from(parent.context).inflate(R.layout.balance_list_item_divider, parent, false)
        } else {
            LayoutInflater.from(parent.context).inflate(R.layout.balance_list_item_content, parent, false)
        }

        return ViewHolder(view)
    }

    // Server creation time converted to local time of the departure zone, or now if the item has none
    private fun resolveItemDate(item: BalanceItem): Date {
        // The zone is read from the order draft on every bind, so the same item can show different
        // dates if the draft's departure zone changes.
        val departureZone = OrderManager.getInstance().orderDraft.departureZone
        return if (item.createTimeCalendar != null) {
            DateFormatter.getInstance()
                    .convertServerTimeToLocalTime(item.createTimeCalendar!!.time, departureZone)
                    .time
        } else {
            Calendar.getInstance().time
        }
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * One holder class serves all three layouts, and each layout has only some of these ids.
         * Views that are absent stay null, and the ?. calls below skip them.
         */
        private val headerValue: TextView? = itemView.findViewById(R.id.balance_list_item_header_value)
        private val icon: ImageView? = itemView.findViewById(R.id.balance_list_item_content_icon)
        private val title: TextView? = itemView.findViewById(R.id.balance_list_item_content_title)
        private val time: TextView? = itemView.findViewById(R.id.balance_list_item_content_time)
        private val value: TextView? = itemView.findViewById(R.id.balance_list_item_content_value)

        fun bind(position: Int) {
            val list = items
            // Positions outside the list are ignored, and DIVIDER rows fall through with nothing
            // to bind.
            if (position in 0 until list.size) {
                val currentItem = list[position]
                if (currentItem.viewType == ViewType.HEADER) {
                    bindHeader(currentItem)
                } else if (currentItem.viewType == ViewType.CONTENT) {
                    bindContent(currentItem)
                    bindIcon(currentItem)
                }
            }
        }

        private fun bindHeader(balanceItem: BalanceItem) {
            if (balanceItem.createTimeCalendar != null) {
                val itemDate = resolveItemDate(balanceItem)
                try {
                    // Formats the epoch milliseconds as a Number, which SimpleDateFormat accepts;
                    // an unsupported argument raises IllegalArgumentException, which is only
                    // logged.
                    headerValue?.text = dateFormat.format(itemDate.time)
                } catch (exception: IllegalArgumentException) {
                    loggingProvider.logError(exception)
                }
            } else {
                headerValue?.text = null
            }
        }

        private fun bindContent(balanceItem: BalanceItem) {
            title?.text = balanceItem.title

            if (balanceItem.createTimeCalendar != null) {
                val itemDate = resolveItemDate(balanceItem)
                time?.text = timeFormat.format(itemDate)
            } else {
                time?.text = null
            }

            // Only EXPENSE gets "-", and every other type, null included, gets "+". With sum 150.0
            // and a format of %.2f, an expense reads "-150.00".
            val sign = if (balanceItem.operationType == EXPENSE) "-" else "+"
            val currencyFormat = paymentProvider.getFloatFormat()
            val amount = NumberUtils.orDefault(balanceItem.sum, 0.0)

            value?.text = sign + String.format(localeProvider.systemLocale, currencyFormat, amount)
            // Expenses use the history text color, and every other operation type, null included,
            // uses the check-mark color.
            value?.setTextColor(ContextCompat.getColor(context, when (balanceItem.operationType) {
                EXPENSE -> R.color.order_history_text_color
                else -> R.color.check_mark_color
            }))
        }

        private fun bindIcon(balanceItem: BalanceItem) {
            // REFERRAL and REFERRER share one icon, and any other or null kind falls back to
            // ic_other.
            val iconRes = when (balanceItem.operationKind) {
                CANCEL_ORDER_PENALTY -> R.drawable.ic_cancel_order_penalty
                ORDER_EXTRA_OPERATIONS -> R.drawable.ic_order_extra_operations
                ORDER_PAYMENT -> R.drawable.ic_order_payment
                REPLENISH_BALANCE -> R.drawable.ic_add_balance
                REFERRAL, REFERRER -> R.drawable.ic_referrer
                PROMO_CODE -> R.drawable.ic_promo_code
                else -> R.drawable.ic_other
            }

            icon?.setImageDrawable(BitmapUtils.r(iconRes, R.color.order_history_header_text_color))
        }
    }

    companion object
}
