/*
 * Renders the details panel of a taxi order: route, tariff, cost, payment breakdown, requirements,
 * pre-order time, comment, alternate phone, partner row and crew card. Nothing is passed in. Each
 * update method reads the current or draft order and the settings from OrderManager,
 * PaymentManager, CrewTypeManager, RequirementsManager and ClientInfoRepository, so refresh()
 * shows whatever they hold at that moment. The init block inflates and binds the layout and does a
 * first pass. refresh() reruns the updates and ends with updateRequirements, which sets newOrder
 * from the order status and picks a per-status edit-icon layout; clicks recheck editability and
 * forward to OrderDetailListener.
 */
package ru.zenrenix.taxophone.view.view.select_crew

import address.Address
import analytics.Analytics
import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import auth.AuthProvider
import butterknife.BindView
import butterknife.ButterKnife
import app.clientinfo.ClientInfoRepository
import crewtypes.CrewTypeManager
import io.reactivex.disposables.CompositeDisposable
import java.util.Date
import app.language.LanguageManager
import money.Money
import app.order.OrderManager
import app.payments.PaymentManager
import requirements.RequirementsManager
import requirementstates.RequirementState
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType
import ru.zenrenix.taxophone.provider.crew_types_provider.models.ManagedCrewType
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement
import ru.zenrenix.taxophone.utils.BitmapUtils
import ru.zenrenix.taxophone.view.view.EllipsizedTextView
import ru.zenrenix.taxophone.view.view.OrdersHistoryAddressView
import ru.zenrenix.taxophone.view.view.OrdersHistoryAddressView.DisplayType
import ru.zenrenix.taxophone.view.view.base.BaseView
import ru.zenrenix.taxophone.view.view.finish_order.OrderStatisticsView.InvoiceParams
import dates.DateFormatter
import utils.DateUtils
import helpers.DecimalFormats
import helpers.NumberFormatter
import helpers.NumberFormatterWithDigits
import helpers.NumberUtils

/**
 * A view that inflates its own layout into itself. Apart from the bound child views, its only
 * mutable state is listener and newOrder. Everything it displays is read again from the manager
 * singletons on every update, so callers change what it shows by changing manager state and then
 * calling refresh().
 */
class OrderDetailView(context: Context, attrs: AttributeSet?) : BaseView(context, attrs) {

    @BindView(R.id.partner_info_title)
    lateinit var partnerTitleTextView: TextView

    @BindView(R.id.partner_info_clickable)
    lateinit var partnerClickable: View

    @BindView(R.id.partner_info_divider)
    lateinit var partnerDivider: View

    @BindView(R.id.partner_info_title_arrow)
    lateinit var partnerInfoImageView: ImageView

    @BindView(R.id.root)
    lateinit var rootView: ConstraintLayout

    @BindView(R.id.track_title)
    lateinit var trackTitleTextView: TextView

    @BindView(R.id.track_clickable)
    lateinit var trackClickable: View

    @BindView(R.id.track_edit_icon)
    lateinit var trackEditImageView: ImageView

    @BindView(R.id.tariff_title)
    lateinit var tariffTitleTextView: TextView

    @BindView(R.id.tariff_name)
    lateinit var tariffNameTextView: TextView

    @BindView(R.id.tariff_clickable)
    lateinit var tariffClickable: View

    @BindView(R.id.tariff_edit_icon)
    lateinit var tariffEditImageView: ImageView

    /**
     * The payment block is a grid of three title rows, each with its own value view, plus two
     * combo value views. The setPaymentOptions methods decide row by row which title and value
     * views are VISIBLE, INVISIBLE or GONE, and which value view holds the amount.
     */
    @BindView(R.id.payment_0_line_value)
    lateinit var paymentFirstValueTextView: TextView

    @BindView(R.id.payment_1_line_value)
    lateinit var paymentSecondValueTextView: TextView

    @BindView(R.id.payment_2_line_value)
    lateinit var paymentThirdValueTextView: TextView

    @BindView(R.id.payment_title)
    lateinit var paymentTitleTextView: TextView

    @BindView(R.id.payment_0_line_title)
    lateinit var paymentFirstLineTextView: TextView

    @BindView(R.id.payment_1_line_title)
    lateinit var paymentSecondLineTextView: TextView

    @BindView(R.id.payment_2_line_title)
    lateinit var paymentThirdLineTextView: TextView

    /**
     * Combo value filled by setClientPaymentFirstLine. The no-bonus layouts show it instead of the
     * first row's value view when a client account or card pays.
     */
    @BindView(R.id.payment_0_1_line_value)
    lateinit var paymentComboValueTextView: TextView

    /**
     * Combo value filled by setClientPaymentSecondLine and setClientPaymentThirdLine, which also
     * shift the client labels one row down to make room for the bonus row.
     */
    @BindView(R.id.payment_1_2_line_value)
    lateinit var paymentCombo2ValueTextView: TextView

    @BindView(R.id.payment_divider)
    lateinit var paymentDivider: View

    @BindView(R.id.payment_edit_icon)
    lateinit var paymentIcon: ImageView

    @BindView(R.id.requirements_title)
    lateinit var requirementsTitleTextView: TextView

    @BindView(R.id.requirements_icon)
    lateinit var requirementsEditImageView: ImageView

    @BindView(R.id.requirements_divider)
    lateinit var requirementsDivider: View

    @BindView(R.id.order_requirements)
    lateinit var requirementsLayout: LinearLayout

    @BindView(R.id.requirements_clickable)
    lateinit var requirementsClickable: View

    @BindView(R.id.pre_order_title)
    lateinit var preOrderTitleTextView: TextView

    @BindView(R.id.pre_order_date_time)
    lateinit var preOrderDateTimeTextView: TextView

    @BindView(R.id.pre_order_edit_icon)
    lateinit var preOrderTimeEditImageView: ImageView

    @BindView(R.id.comment_title)
    lateinit var commentTitleTextView: TextView

    @BindView(R.id.comment_content)
    lateinit var commentContentTextView: TextView

    @BindView(R.id.comment_edit_icon)
    lateinit var commentEditImageView: ImageView

    @BindView(R.id.comment_divider)
    lateinit var commentDivider: View

    @BindView(R.id.comment_clickable)
    lateinit var commentClickable: View

    @BindView(R.id.phone_title)
    lateinit var phoneTitleTextView: TextView

    @BindView(R.id.phone_content)
    lateinit var phoneContentTextView: TextView

    @BindView(R.id.phone_edit_icon)
    lateinit var phoneEditImageView: ImageView

    @BindView(R.id.phone_divider)
    lateinit var phoneDivider: View

    @BindView(R.id.phone_clickable)
    lateinit var phoneClickable: View

    @BindView(R.id.crew_info_view_divider)
    lateinit var crewInfoDivider: View

    /**
     * Receives the draft order from updateAddress and draws the route in STATUS display mode.
     */
    @BindView(R.id.address_view)
    lateinit var ordersAddressView: OrdersHistoryAddressView

    @BindView(R.id.order_cost)
    lateinit var orderCostTextView: TextView

    /**
     * Shows the assigned crew. It also supplies the status text for non-pre-orders and owns the
     * loader that setDisposable and refreshCrewInfo act on.
     */
    @BindView(R.id.detail_crew_info_view)
    lateinit var crewInfoView: CrewInfoView

    @BindView(R.id.detail_status_message)
    lateinit var statusMessage: TextView

    @BindView(R.id.scroll)
    lateinit var scrollView: NestedScrollView

    /**
     * May be null. Analytics events are still logged on clicks, scroll reports are dropped, and
     * isInfoHidden is treated as false. notifyScrollStateChanged is the one place that
     * dereferences it without a null check.
     */
    var listener: OrderDetailListener? = null
    /**
     * Set by markNewOrder or when updateRequirements sees status "new", and cleared by "in_queue"
     * and the later statuses; "driver_refused" keeps its value. While true, it lets canEditTrack
     * and isTrackAvailable pass without their other checks and opens several click handlers.
     */
    private var newOrder = false
    /**
     * Constant true. It is read only in setPaymentOptionsWithoutBonus, where it makes the cash row
     * the fallback whenever neither card nor cashless amounts are positive.
     */
    private val initialized = true

    /**
     * With no current order this yields true, so a panel shown before an order exists treats every
     * field as editable. Otherwise the order's own isEditable flag decides. Most pencil icons and
     * click handlers gate on this.
     */
    private val isOrderEditable: Boolean
        get() {
            val order = OrderManager.getInstance().currentOrder
            return order == null || order.isEditable
        }

    /**
     * Fills the cost line only after the trip is finished; before that the line is cleared and
     * hidden. A "~" prefix marks the price as approximate whenever orderIsBlocked ends up false.
     * The blocked flag may be overridden by the draft's crew type, as traced below.
     */
    private fun updateOrderCost() {
        val orderManager = OrderManager.getInstance()
        val crewGroup = CrewTypeManager.getInstance().crewGroup
        // Starts from OrderManager's blocked flag, but a draft whose crew type id is found in the
        // current crew group replaces it with that crew type's isEnabled value. Example: blocked
        // false, draft crew type id 5, group entry 5 enabled, so the flag becomes true and no "~"
        // is added.
        var orderIsBlocked = orderManager.isOrderBlocked()
        val draftOrder = orderManager.createdOrder
        if (draftOrder != null) {
            val myCrewType = draftOrder.crewType
            if (crewGroup != null) {
                val crewTypes = crewGroup.crewTypes
                if (crewTypes != null && !crewTypes.isEmpty()) {
                    for (crewType in crewTypes) {
                        // Matching is by id only, and the loop stops at the first match. A draft
                        // without a crew type, or a crew type absent from the group, keeps the
                        // manager's flag.
                        if (myCrewType != null && myCrewType.getId() == crewType.getId()) {
                            orderIsBlocked = crewType.isEnabled()
                            break
                        }
                    }
                }
            }
        }
        val order = OrderManager.getInstance().currentOrder
        // paymentsKey is used below as a String.format pattern that receives the price. Prefixing
        // "~" to the pattern itself makes the formatted result start with "~" in the non-custom
        // branch.
        var paymentsKey = PaymentManager.getInstance().getPaymentsKey()
        if (!orderIsBlocked) {
            paymentsKey = "~$paymentsKey"
        }
        if (OrderManager.getInstance().isTripFinished()) {
            // With custom payment enabled, the amount comes from formatAmount and the "~" is added
            // to the formatted text. Otherwise the locale-aware pattern from PaymentManager is
            // applied to the raw price.
            if (OrderManager.getInstance().isCustomPaymentEnabled()) {
                if (order != null) {
                    if (orderIsBlocked) {
                        val orderPriceString = PaymentManager.getInstance().formatAmount(order.getPrice())
                        orderCostTextView!!.text = orderPriceString
                    } else {
                        val orderPriceString = PaymentManager.getInstance().formatAmount(order.getPrice())
                        orderCostTextView!!.text = "~$orderPriceString"
                    }
                    orderCostTextView!!.visibility = VISIBLE
                }
            } else {
                if (order != null) {
                    // Uses the system locale from LanguageManager, so decimal and grouping symbols
                    // follow the device locale rather than the default Locale.
                    val formattedCurrencyString = String.format(LanguageManager.getInstance().getSystemLocale(), paymentsKey, order.getPrice())
                    orderCostTextView!!.text = formattedCurrencyString
                    orderCostTextView!!.visibility = VISIBLE
                }
            }
        } else {
            // INVISIBLE rather than GONE keeps the cost line's space in the layout, so the rows
            // below do not jump when the trip finishes and the price appears.
            orderCostTextView!!.text = null
            orderCostTextView!!.visibility = INVISIBLE
        }
    }

    /**
     * Resets the payment rows before updatePaymentOptions fills them. Only the title and first row
     * start VISIBLE; rows two and three start INVISIBLE, and the setPaymentOptions methods re-show
     * only what they use. The reset must run first, because those methods never hide every row
     * themselves. The combo value views are not reset here.
     */
    private fun updatePaymentVisibility() {
        if (PaymentManager.getInstance().isNotSandbox()) {
            paymentTitleTextView!!.visibility = VISIBLE
            paymentFirstLineTextView!!.visibility = VISIBLE
            paymentSecondLineTextView!!.visibility = INVISIBLE
            paymentThirdLineTextView!!.visibility = INVISIBLE
            paymentFirstValueTextView!!.visibility = VISIBLE
            paymentSecondValueTextView!!.visibility = INVISIBLE
            paymentThirdValueTextView!!.visibility = INVISIBLE
            updatePaymentOptions()
        } else {
            // In sandbox mode the whole payment block collapses, and updatePaymentOptions is not
            // called, so the combo value views keep whatever visibility an earlier refresh gave
            // them.
            paymentTitleTextView!!.visibility = GONE
            paymentFirstLineTextView!!.visibility = GONE
            paymentSecondLineTextView!!.visibility = GONE
            paymentThirdLineTextView!!.visibility = GONE
            paymentFirstValueTextView!!.visibility = GONE
            paymentSecondValueTextView!!.visibility = GONE
            paymentThirdValueTextView!!.visibility = GONE
        }
    }

    /**
     * Здесь мы прописываем заголовки строчек.
     */
    private fun setTitles() {
        trackTitleTextView!!.setText(R.string.order_detail_track_title)
        tariffTitleTextView!!.setText(R.string.order_detail_tariff_title)
        paymentTitleTextView!!.setText(R.string.order_detail_payments_title)
        requirementsTitleTextView!!.setText(R.string.requirements_views_list_title)
        preOrderTitleTextView!!.setText(R.string.requirements_views_pre_order_title)
        // Uses the comment hint string with its trailing ellipsis removed rather than a dedicated
        // title resource.
        commentTitleTextView!!.text = commentTitle
        phoneTitleTextView!!.setText(R.string.menu_select_other_phone_desc)
        partnerTitleTextView!!.setText(R.string.transporter_view_header)
    }

    /**
     * True only for a positive card amount whose pay system is not GOOGLE_PAY, APPLE_PAY or QR, so
     * a null or CARD pay system counts as card. Example: cardAmount 300 with QR gives false; 300
     * with null gives true. Enum constants are single instances, so the identity checks behave
     * like equality.
     */
    private fun isCardPayment(invoiceParams: InvoiceParams): Boolean {
        return invoiceParams.cardAmount > 0
                && invoiceParams.paySystem !== OrdersHistoryItem.PaySystem.GOOGLE_PAY
                && invoiceParams.paySystem !== OrdersHistoryItem.PaySystem.APPLE_PAY
                && invoiceParams.paySystem !== OrdersHistoryItem.PaySystem.QR
    }

    /**
     * False only when the current order has exactly one non-empty address and OrderManager reports
     * the order as not enabled. No current order (null list) or two or more addresses give true.
     */
    private val isSingleAddressEditable: Boolean
        get() {
            val addresses = trimmedAddresses
            val isSingleAddress = addresses != null && addresses.size == 1
            return !isSingleAddress || OrderManager.getInstance().isOrderEnabled
        }

    /**
     * A missing current order counts as no accepted pre-order. Together with newOrder, this gates
     * the pre-order time click.
     */
    private val isPreOrderAccepted: Boolean
        get() {
            val order = OrderManager.getInstance().currentOrder
                    ?: return false
            return order.isPreOrder()
        }

    /**
     * True when at least one state resolves, through getRequirement, to an entry of the given list
     * that is not an acceleration requirement. Empty states or a null or empty list short-circuit
     * to false before any lookup.
     */
    private fun hasVisibleRequirements(requirementStates: List<RequirementState>,
                                       requirements: List<Requirement>?) =
            !requirementStates.isEmpty()
                    && !requirements.isNullOrEmpty()
                    && requirementStates.any {
                val requirement = it.getRequirement(requirements)
                requirement != null && !requirement.isAcceleration
            }

    /**
     * Needs a current order with an assigned crew, and a non-empty partner name or phone on that
     * crew. This drives the partner row's visibility, its enabled state, and whether a tap reaches
     * onPartnerClick.
     */
    private fun hasPartnerInfo(): Boolean {
        val order = OrderManager.getInstance().currentOrder
                ?: return false
        val crewAssigned = order.getCrew()
                ?: return false
        val partnerName = crewAssigned.getPartnerName()
        val partnerPhone = crewAssigned.getPartnerPhone()
        return !TextUtils.isEmpty(partnerName) || !TextUtils.isEmpty(partnerPhone)
    }

    /**
     * Edit-icon layout for status "client_inside". Only the track pencil can appear, following
     * canEditTrack. The other pencils are INVISIBLE, which keeps their space, or GONE when their
     * row does not apply. updateEditIconsAssigned and updateEditIconsCrewAtPlace set exactly the
     * same visibilities.
     */
    private fun updateEditIconsClientInside() {
        val paymentIsEnabled = PaymentManager.getInstance().isNotSandbox()
        val order = OrderManager.getInstance().currentOrder
        trackEditImageView!!.visibility = if (canEditTrack()) VISIBLE else INVISIBLE
        tariffEditImageView!!.visibility = INVISIBLE
        // Reads the current order, not the draft. A pre-order keeps an INVISIBLE slot so the date
        // row stays aligned; any other order collapses it.
        preOrderTimeEditImageView!!.visibility = if (order != null && order!!.isPreOrder()) INVISIBLE else GONE
        // Comment pencil presence is tied to isTipsEnabled, the same switch updateComment uses to
        // show or hide the whole comment row.
        if (OrderManager.getInstance().isTipsEnabled()) {
            commentEditImageView!!.visibility = INVISIBLE
        } else {
            commentEditImageView!!.visibility = GONE
        }
        // The phone row exists only for default orders, matching updatePhone; otherwise its pencil
        // collapses with the row.
        if (OrderManager.getInstance().isDefaultOrder) {
            phoneEditImageView!!.visibility = INVISIBLE
        } else {
            phoneEditImageView!!.visibility = GONE
        }
        // In sandbox mode the payment block is gone (see updatePaymentVisibility), so its pencil
        // and divider collapse with it.
        if (paymentIsEnabled) {
            paymentIcon!!.visibility = INVISIBLE
            paymentDivider!!.visibility = VISIBLE
        } else {
            paymentIcon!!.visibility = GONE
            paymentDivider!!.visibility = GONE
        }
        requirementsEditImageView!!.visibility = INVISIBLE
    }

    /**
     * Layout for "crew_assigned" and "moving_to_source_address". It matches
     * updateEditIconsClientInside field for field; only the statement order differs.
     */
    private fun updateEditIconsAssigned() {
        val paymentIsEnabled = PaymentManager.getInstance().isNotSandbox()
        val order = OrderManager.getInstance().currentOrder
        trackEditImageView!!.visibility = if (canEditTrack()) VISIBLE else INVISIBLE
        if (paymentIsEnabled) {
            paymentIcon!!.visibility = INVISIBLE
            paymentDivider!!.visibility = VISIBLE
        } else {
            paymentIcon!!.visibility = GONE
            paymentDivider!!.visibility = GONE
        }
        tariffEditImageView!!.visibility = INVISIBLE
        preOrderTimeEditImageView!!.visibility = if (order != null && order!!.isPreOrder()) INVISIBLE else GONE
        if (OrderManager.getInstance().isTipsEnabled()) {
            commentEditImageView!!.visibility = INVISIBLE
        } else {
            commentEditImageView!!.visibility = GONE
        }
        if (OrderManager.getInstance().isDefaultOrder) {
            phoneEditImageView!!.visibility = INVISIBLE
        } else {
            phoneEditImageView!!.visibility = GONE
        }
        requirementsEditImageView!!.visibility = INVISIBLE
    }

    /**
     * Layout for "crew_at_place", again matching updateEditIconsClientInside.
     */
    private fun updateEditIconsCrewAtPlace() {
        val paymentIsEnabled = PaymentManager.getInstance().isNotSandbox()
        val order = OrderManager.getInstance().currentOrder
        trackEditImageView!!.visibility = if (canEditTrack()) VISIBLE else INVISIBLE
        tariffEditImageView!!.visibility = INVISIBLE
        preOrderTimeEditImageView!!.visibility = if (order != null && order!!.isPreOrder()) INVISIBLE else GONE
        if (OrderManager.getInstance().isTipsEnabled()) {
            commentEditImageView!!.visibility = INVISIBLE
        } else {
            commentEditImageView!!.visibility = GONE
        }
        if (OrderManager.getInstance().isDefaultOrder) {
            phoneEditImageView!!.visibility = INVISIBLE
        } else {
            phoneEditImageView!!.visibility = GONE
        }
        if (paymentIsEnabled) {
            paymentIcon!!.visibility = INVISIBLE
            paymentDivider!!.visibility = VISIBLE
        } else {
            paymentIcon!!.visibility = GONE
            paymentDivider!!.visibility = GONE
        }
        requirementsEditImageView!!.visibility = INVISIBLE
    }

    /**
     * Layout for "in_queue". Tariff, comment and phone pencils become VISIBLE when the order is
     * editable, and the pre-order pencil is always GONE. The requirements pencil is not touched
     * here; updateRequirements has already set it earlier in the same call.
     */
    private fun updateEditIconsInQueue() {
        val paymentIsEnabled = PaymentManager.getInstance().isNotSandbox()
        trackEditImageView!!.visibility = if (canEditTrack()) VISIBLE else INVISIBLE
        if (isOrderEditable) {
            tariffEditImageView!!.visibility = VISIBLE
        } else {
            tariffEditImageView!!.visibility = INVISIBLE
        }
        preOrderTimeEditImageView!!.visibility = GONE
        if (OrderManager.getInstance().isTipsEnabled()) {
            if (isOrderEditable) {
                commentEditImageView!!.visibility = VISIBLE
            } else {
                commentEditImageView!!.visibility = INVISIBLE
            }
        } else {
            commentEditImageView!!.visibility = GONE
        }
        if (OrderManager.getInstance().isDefaultOrder) {
            if (isOrderEditable) {
                phoneEditImageView!!.visibility = VISIBLE
            } else {
                phoneEditImageView!!.visibility = INVISIBLE
            }
        } else {
            phoneEditImageView!!.visibility = GONE
        }
        if (paymentIsEnabled) {
            paymentIcon!!.visibility = INVISIBLE
            paymentDivider!!.visibility = VISIBLE
        } else {
            paymentIcon!!.visibility = GONE
            paymentDivider!!.visibility = GONE
        }
    }

    /**
     * Layout for "new", and for "driver_refused" while newOrder is set. Hidden crew types are
     * filtered out first, and the tariff pencil shows only if at least one visible type remains
     * and the order is editable. Example: a group of three types, all hidden, gives an empty list
     * and an INVISIBLE pencil.
     */
    private fun updateEditIconsNew() {
        val draftOrder = OrderManager.getInstance().createdOrder
        val paymentIsEnabled = PaymentManager.getInstance().isNotSandbox()
        val crewGroup = CrewTypeManager.getInstance().crewGroup
        val crewTypeList: MutableList<CrewType>?
        val crewTypes = crewGroup?.crewTypes
        // A missing group or a null type list yields a null list, which is treated the same as an
        // empty one: an INVISIBLE pencil.
        if (crewGroup != null && crewTypes != null) {
            crewTypeList = ArrayList()
            for (crewType in crewTypes) {
                if (!crewType.isHidden) {
                    crewTypeList.add(crewType)
                }
            }
        } else {
            crewTypeList = null
        }
        trackEditImageView!!.visibility = if (canEditTrack()) VISIBLE else INVISIBLE

        if (crewTypeList == null) {
            tariffEditImageView!!.visibility = INVISIBLE
        } else {
            tariffEditImageView!!.visibility = if (crewTypeList!!.isEmpty() || !isOrderEditable) INVISIBLE else VISIBLE
        }

        if (paymentIsEnabled) {
            paymentIcon!!.visibility = INVISIBLE
            paymentDivider!!.visibility = VISIBLE
        } else {
            paymentIcon!!.visibility = GONE
            paymentDivider!!.visibility = GONE
        }
        // Uses the draft order here, while the other per-status layouts check currentOrder. The
        // pencil follows canEditPreOrderTime only for a draft pre-order.
        if (draftOrder != null && draftOrder.isPreOrder()) {
            preOrderTimeEditImageView!!.visibility = if (canEditPreOrderTime()) VISIBLE else INVISIBLE
        } else {
            preOrderTimeEditImageView!!.visibility = GONE
        }
        if (OrderManager.getInstance().isTipsEnabled()) {
            if (isOrderEditable) {
                commentEditImageView!!.visibility = VISIBLE
            } else {
                commentEditImageView!!.visibility = INVISIBLE
            }
        } else {
            commentEditImageView!!.visibility = GONE
        }
        if (OrderManager.getInstance().isDefaultOrder) {
            if (isOrderEditable) {
                phoneEditImageView!!.visibility = VISIBLE
            } else {
                phoneEditImageView!!.visibility = INVISIBLE
            }
        } else {
            phoneEditImageView!!.visibility = GONE
        }
    }

    /**
     * Used when the order is not being tracked, and only read-only rows remain. The comment and
     * phone rows collapse completely when they would add nothing, and every pencil except track is
     * hidden or collapsed. The track pencil also requires isOrderTracking.
     */
    private fun updateEditIconsNoStatus() {
        val draftOrder = OrderManager.getInstance().createdOrder
        val paymentIsEnabled = PaymentManager.getInstance().isNotSandbox()
        val isOrderTracking = OrderManager.getInstance().isOrderTracking
        val canEditTrack = canEditTrack() && isOrderTracking
        trackEditImageView!!.visibility = if (canEditTrack) VISIBLE else INVISIBLE

        tariffEditImageView!!.visibility = INVISIBLE
        preOrderTimeEditImageView!!.visibility = INVISIBLE

        // An empty draft comment hides the whole comment row. With no draft at all, the else
        // branch shows the row.
        if (draftOrder != null && draftOrder.getComment().isNullOrEmpty()) {
            commentTitleTextView!!.visibility = GONE
            commentEditImageView!!.visibility = GONE
            commentContentTextView!!.visibility = GONE
            commentClickable!!.visibility = GONE
            commentDivider!!.visibility = GONE
        } else {
            commentTitleTextView!!.visibility = VISIBLE
            commentEditImageView!!.visibility = INVISIBLE
            commentContentTextView!!.visibility = VISIBLE
            commentClickable!!.visibility = VISIBLE
            commentDivider!!.visibility = VISIBLE
        }

        // The phone row adds nothing when the draft's phone is empty or equals the signed-in
        // account's phone from AuthProvider, so it collapses. Otherwise it is shown read-only: the
        // clickable stays GONE in both branches.
        val clientPhone = AuthProvider.getInstance().getPhone()
        if (draftOrder != null
                && (draftOrder.getPhone().isNullOrEmpty()
                || draftOrder.getPhone() == clientPhone)) {
            phoneEditImageView!!.visibility = GONE
            phoneTitleTextView!!.visibility = GONE
            phoneContentTextView!!.visibility = GONE
            phoneClickable!!.visibility = GONE
            phoneDivider!!.visibility = GONE
        } else {
            phoneEditImageView!!.visibility = INVISIBLE
            phoneTitleTextView!!.visibility = VISIBLE
            phoneContentTextView!!.visibility = VISIBLE
            phoneClickable!!.visibility = GONE
            phoneDivider!!.visibility = VISIBLE
        }

        if (paymentIsEnabled) {
            paymentIcon!!.visibility = INVISIBLE
            paymentDivider!!.visibility = VISIBLE
        } else {
            paymentIcon!!.visibility = GONE
            paymentDivider!!.visibility = GONE
        }
    }

    /**
     * Labels a client-account payment in the no-bonus layout. The client-type label goes on the
     * first title row, the given title on the second, and the amount in the first combo value.
     * Since && binds tighter than ||, the family label applies to family clients and to
     * individuals who own a family. Entity wins over both.
     */
    private fun setClientPaymentFirstLine(title: String?,
                                          value: String?,
                                          clientInfo: ClientInfo) {
        val titleResId: Int = if (clientInfo.isEntity()) {
            R.string.activity_balance_item_client_type_entity
        } else if (clientInfo.isFamily() || clientInfo.isIndividual() && clientInfo.isFamilyOwner()) {
            R.string.nav_item_favorites_family_msg
        } else {
            R.string.activity_balance_item_client_type_individual
        }
        paymentFirstLineTextView!!.setText(titleResId)
        paymentSecondLineTextView!!.text = title
        // As in setPaymentLineValues, the amount stays cleared until the trip is finished, so
        // in-progress orders show only who pays.
        if (OrderManager.getInstance().isTripFinished()) {
            paymentComboValueTextView!!.text = value
        } else {
            paymentComboValueTextView!!.text = null
        }
    }

    /**
     * Same label rules as setClientPaymentFirstLine, shifted one row down because the bonus row
     * occupies the first row. The label goes on row two, the title on row three, and the amount in
     * the second combo value.
     */
    private fun setClientPaymentThirdLine(title: String?,
                                          value: String?,
                                          clientInfo: ClientInfo) {
        val titleResId: Int = if (clientInfo.isEntity()) {
            R.string.activity_balance_item_client_type_entity
        } else if (clientInfo.isFamily() || clientInfo.isIndividual() && clientInfo.isFamilyOwner()) {
            R.string.nav_item_favorites_family_msg
        } else {
            R.string.activity_balance_item_client_type_individual
        }
        paymentSecondLineTextView!!.setText(titleResId)
        paymentThirdLineTextView!!.text = title
        if (OrderManager.getInstance().isTripFinished()) {
            paymentCombo2ValueTextView!!.text = value
        } else {
            paymentCombo2ValueTextView!!.text = null
        }
    }

    /**
     * Its body is identical to setClientPaymentThirdLine. It is called from the cashless branch of
     * the bonus layout.
     */
    private fun setClientPaymentSecondLine(title: String?,
                                           value: String?,
                                           clientInfo: ClientInfo) {
        val titleResId: Int = if (clientInfo.isEntity()) {
            R.string.activity_balance_item_client_type_entity
        } else if (clientInfo.isFamily() || clientInfo.isIndividual() && clientInfo.isFamilyOwner()) {
            R.string.nav_item_favorites_family_msg
        } else {
            R.string.activity_balance_item_client_type_individual
        }
        paymentSecondLineTextView!!.setText(titleResId)
        paymentThirdLineTextView!!.text = title
        if (OrderManager.getInstance().isTripFinished()) {
            paymentCombo2ValueTextView!!.text = value
        } else {
            paymentCombo2ValueTextView!!.text = null
        }
    }

    /**
     * Loads the title and strips every ":" from it, for example "Bonuses:" becomes "Bonuses". A
     * null value becomes an empty string before it is handed on.
     */
    private fun setPaymentFirstLine(titleResId: Int, value: String?) {
        val title = resources.getString(titleResId).replace(":".toRegex(), "")
        setPaymentLineValues(paymentFirstLineTextView!!, paymentFirstValueTextView!!, title,
                value ?: "")
    }

    /**
     * Central rule for every payment row: the title always shows, but the amount appears only once
     * OrderManager reports the trip finished. Before that, the value view is set to null so stale
     * amounts from an earlier refresh vanish.
     */
    private fun setPaymentLineValues(titleTextView: TextView,
                                     valueTextView: TextView,
                                     title: String,
                                     value: String?) {
        titleTextView.text = title
        if (OrderManager.getInstance().isTripFinished()) {
            valueTextView.text = value
        } else {
            valueTextView.text = null
        }
    }

    /**
     * Unlike the first-line variant, the value is passed on as is, and null also just clears the
     * value view.
     */
    private fun setPaymentSecondLine(titleResId: Int, value: String?) {
        val title = resources.getString(titleResId).replace(":".toRegex(), "")
        setPaymentLineValues(paymentSecondLineTextView!!, paymentSecondValueTextView!!, title,
                value)
    }

    /**
     * Used for titles that are not resources, such as pay-system names or client names. Null title
     * and value both become empty strings.
     */
    private fun setPaymentSecondLineValues(title: String?, value: String?) {
        setPaymentLineValues(paymentSecondLineTextView!!, paymentSecondValueTextView!!, title ?: "",
                value ?: "")
    }

    private fun setPaymentThirdLine(titleResId: Int, value: String?) {
        val title = resources.getString(titleResId).replace(":".toRegex(), "")
        setPaymentLineValues(paymentThirdLineTextView!!, paymentThirdValueTextView!!, title,
                value)
    }

    private fun setPaymentThirdLineValues(title: String?, value: String?) {
        setPaymentLineValues(paymentThirdLineTextView!!, paymentThirdValueTextView!!, title ?: "",
                value ?: "")
    }

    /**
     * Only logs an analytics event with an empty bundle. Any navigation to an editor is left to
     * the listener callback that the click handler may call afterwards. The three helpers below
     * follow the same pattern.
     */
    private fun openAddressEdit() {
        val bundle = Bundle()
        Analytics.getInstance().logEvent("on_order_address_edit", bundle)
    }

    private fun openCrewTypeEdit() {
        val bundle = Bundle()
        Analytics.getInstance().logEvent("on_order_crew_type_edit", bundle)
    }

    private fun openTimeEdit() {
        val bundle = Bundle()
        Analytics.getInstance().logEvent("on_order_time_edit", bundle)
    }

    private fun openRequirementsEdit() {
        val bundle = Bundle()
        Analytics.getInstance().logEvent("on_order_requirements_edit", bundle)
    }

    /**
     * Every scroll step recomputes the edge state and reports it through notifyScrollListener.
     */
    private fun setupScrollListener() {
        scrollView!!.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { _, _, _, _, _ -> notifyScrollListener() })
    }

    /**
     * Strips ellipsis characters only when the hint ends with one, for example "Comment…" becomes
     * "Comment". The replace removes every occurrence, including any in the middle.
     */
    private val commentTitle: String
        get() {
            var hint = resources.getString(R.string.finish_order_comment_hint)
            if (hint.endsWith("…")) {
                hint = hint.replace("…".toRegex(), "")
            }
            return hint
        }

    /**
     * A positive crew type id looks up that type's requirements, and an id not found in
     * CrewTypeManager gives false. An id of zero or less falls back to the requirements of a
     * freshly built ManagedCrewType.
     */
    private fun hasRequirementsForCrew(): Boolean {
        val order = OrderManager.getInstance().currentOrder
                ?: return false
        val crewTypeId = order.getCrewTypeId()
        if (crewTypeId > 0) {
            val crewType = CrewTypeManager.getInstance().getCrewTypeById(crewTypeId)
                    ?: return false
            val requirements = RequirementsManager.getInstance().getRequirementsFor(crewType)
            return requirements != null && !requirements.isEmpty()
        }
        val requirements = RequirementsManager.getInstance().getRequirementsFor(ManagedCrewType())
        return requirements != null && !requirements.isEmpty()
    }

    /**
     * Called once from init. isTracking is captured at that moment, so the checks that gate
     * forwarding to the listener keep using the value from construction time. The comment and
     * phone handlers also re-read the live flag and need both to be true.
     */
    private fun setupClickListeners() {
        val isTracking = OrderManager.getInstance().isOrderTracking

        // Each handler re-evaluates editability at tap time instead of trusting the enabled state
        // that updateClickables last set.
        trackClickable!!.setOnClickListener { view: View? ->
            val selectedCrewType = selectedCrewType
            // A selected crew type allows route changes only if one of its track flags or isHidden
            // is set. No selected crew type at all is let through by the check below.
            val canChangeAddresses = selectedCrewType != null
                    && (selectedCrewType.isTrackEnabled
                    || selectedCrewType.isTrackCapable
                    || selectedCrewType.isTrackRequired
                    || selectedCrewType.isHidden)

            // Besides the crew-type test, the tap needs canEditTrack, an enabled order or
            // newOrder, and an editable order. The listener is told only while tracking.
            if ((selectedCrewType == null || canChangeAddresses)
                    && canEditTrack()
                    && (OrderManager.getInstance().isOrderEnabled || newOrder)
                    && isOrderEditable) {
                openAddressEdit()
                if (isTracking && listener != null) {
                    listener!!.onTrackClick()
                }
            }
        }

        // Needs the crew filter, at least one crew type in the group (hidden ones count here,
        // unlike updateEditIconsNew) and an editable order. Unlike the other rows, onTariffClick
        // is forwarded whether or not the order is tracked.
        tariffClickable!!.setOnClickListener { v: View? ->
            if (OrderManager.getInstance().canUseCrewFilter()) {
                val crewGroup = CrewTypeManager.getInstance().crewGroup
                val crewTypes = crewGroup?.crewTypes
                if (crewTypes != null && !crewTypes.isEmpty() && isOrderEditable) {
                    openCrewTypeEdit()
                    if (listener != null) {
                        listener!!.onTariffClick()
                    }
                }
            }
        }

        // Only a new, editable order whose crew type has requirements opens the requirements
        // editor.
        requirementsClickable!!.setOnClickListener { v: View? ->
            if (hasRequirementsForCrew() && newOrder && isOrderEditable) {
                openRequirementsEdit()
                if (isTracking) {
                    listener?.onRequirementsClick()
                }
            }
        }

        // The pre-order row's clickable is looked up rather than bound, and the safe call skips it
        // if the layout lacks that id. Accepted pre-orders stay editable here, not just new ones.
        findViewById<View>(R.id.pre_order_date_time_clickable)?.setOnClickListener { view ->
            if (canEditPreOrderTime() && (isPreOrderAccepted || newOrder)) {
                openTimeEdit()
                if (isTracking) {
                    listener?.onPreOrderTimeClick()
                }
            }
        }
        // Comment and phone taps log no analytics event and go straight to the listener.
        commentClickable!!.setOnClickListener {
            if (OrderManager.getInstance().isOrderTracking && newOrder && isOrderEditable && isTracking) {
                listener?.onCommentClick()
            }
        }
        phoneClickable!!.setOnClickListener {
            if (OrderManager.getInstance().isOrderTracking && newOrder && isOrderEditable && isTracking) {
                listener?.onPhoneClick()
            }
        }
        // Partner taps need only partner info; the editability and tracking checks do not apply.
        partnerClickable!!.setOnClickListener {
            if (hasPartnerInfo()) {
                listener?.onPartnerClick()
            }
        }
    }

    /**
     * Resolved from the draft (createdOrder), not from currentOrder. A null crew type id becomes
     * 0, which is then looked up like any other id.
     */
    private val selectedCrewType: CrewType?
        get() {
            val draft = OrderManager.getInstance().createdOrder
                    ?: return null
            val crewTypeId = draft.crewTypeId?.toInt() ?: 0
            return CrewTypeManager.getInstance().getCrewTypeById(crewTypeId)
        }

    /**
     * Collects the amounts the payment layouts need from the current payment options. The bonus
     * amount is Money.difference of the effective bonus sum and the plain bonus sum. When the card
     * sum includes cash, the cash sum is taken out of the card figure, so card and cash rows are
     * not counted twice.
     */
    private val invoiceParams: InvoiceParams
        get() {
            val paymentOptions = PaymentManager.getInstance().getPaymentOptions()
            val bonusAmount = Money.difference(paymentOptions.getEffectiveBonusSum(), paymentOptions.getBonusSum())
            val cashAmount = paymentOptions.getCashSum()
            val cashlessAmount = paymentOptions.getCashlessSum()
            val cardAmount = if (paymentOptions.isCardSumIncludingCash()) {
                Money.difference(paymentOptions.getCardSum(), paymentOptions.getCashSum())
            } else {
                paymentOptions.getCardSum()
            }
            val cardCommission = paymentOptions.getCardCommission()
            val order = OrderManager.getInstance().currentOrder
            val clientName: String?
            val paySystem: OrdersHistoryItem.PaySystem?
            if (order != null) {
                clientName = order.getClientName()
                // The first match wins: the order's Google Pay flag, then a QR pay system in the
                // payment options, then the order's card flag. Nothing else sets a pay system, so
                // APPLE_PAY is never produced here. Without a current order, both client name and
                // pay system are null.
                paySystem = when {
                    order.isGooglePay() -> {
                        OrdersHistoryItem.PaySystem.GOOGLE_PAY
                    }
                    paymentOptions.isQrPaySystem() -> {
                        OrdersHistoryItem.PaySystem.QR
                    }
                    order.isCardPayment() -> {
                        OrdersHistoryItem.PaySystem.CARD
                    }
                    else -> {
                        null
                    }
                }
            } else {
                clientName = null
                paySystem = null
            }
            return InvoiceParams(
                    bonusAmount,
                    cashAmount,
                    cashlessAmount,
                    cardAmount,
                    cardCommission,
                    clientName,
                    paySystem)
        }

    /**
     * Returns null with no current order. Otherwise it returns the order's addresses without null
     * or empty entries. Example: [A, empty, B] gives [A, B]. getAddresses() is asserted non-null.
     */
    private val trimmedAddresses: List<Address>?
        get() {
            val currentOrder = OrderManager.getInstance().currentOrder
            if (currentOrder != null) {
                val trimmed = ArrayList<Address>()
                for (address in currentOrder.getAddresses()!!) {
                    if (address != null && !address.isEmpty()) {
                        trimmed.add(address)
                    }
                }
                return trimmed
            }
            return null
        }

    /**
     * A client id of 0 means the order has no client account, so null is returned. Otherwise the
     * first entry with a matching id in the repository's client list is used, and null results if
     * none matches or the list is empty.
     */
    private val orderClientInfo: ClientInfo?
        get() {
            val order = OrderManager.getInstance().currentOrder
                    ?: return null
            if (order.getClientId() == 0) {
                return null
            }

            val clientInfoList = ClientInfoRepository.getInstance().getClients()
            if (clientInfoList.isNullOrEmpty()) {
                return null
            }

            return clientInfoList!!.firstOrNull { it.getId() == order.getClientId() }
        }

    private fun updatePartnerIcon() {
        val partnerIcon = BitmapUtils.getDrawable(R.drawable.ic_attrs_more)
        partnerInfoImageView!!.setImageDrawable(partnerIcon)
    }

    /**
     * The phone row only exists for default orders. Without a draft, the method returns before
     * touching any visibility, leaving the row as before. The clickable's visibility is left
     * unchanged on this path.
     */
    private fun updatePhone() {
        val clientPhone: String?
        if (OrderManager.getInstance().isDefaultOrder) {
            val draftOrder = OrderManager.getInstance().createdOrder
            clientPhone = AuthProvider.getInstance().getPhone()
            if (draftOrder == null) {
                return
            }
            val phone = draftOrder.getPhone()
            // Shows "—" when the draft has no phone, the account has no phone, or they are the
            // same number. Otherwise it shows the phone, a space and the phone name, where a null
            // name leaves only the trailing space.
            if (phone.isNullOrEmpty()
                    || clientPhone.isNullOrEmpty()
                    || phone == clientPhone
            ) {
                phoneContentTextView!!.text = "—"

            } else {
                phoneContentTextView!!.text = phone + " " + draftOrder.getPhoneName().orEmpty()
            }
            phoneTitleTextView!!.visibility = VISIBLE
            if (isOrderEditable) {
                phoneEditImageView!!.visibility = VISIBLE
            } else {
                phoneEditImageView!!.visibility = INVISIBLE
            }
            phoneContentTextView!!.visibility = VISIBLE
            // The divider under the phone row appears only for pre-orders, when the pre-order row
            // follows it.
            if (draftOrder!!.isPreOrder()) {
                phoneDivider!!.visibility = View.VISIBLE
            } else {
                phoneDivider!!.visibility = View.GONE
            }
        } else {
            phoneTitleTextView!!.visibility = GONE
            phoneEditImageView!!.visibility = GONE
            phoneContentTextView!!.visibility = GONE
            phoneDivider!!.visibility = GONE
            phoneClickable!!.visibility = GONE
        }
    }

    /**
     * canScrollVertically(1) tests downward room and (-1) upward room. When the content fits and
     * neither direction can scroll, canScrollDown is still reported as true. Cases: room below
     * gives (true, up), at the bottom with room above gives (false, true), no scrolling at all
     * gives (true, false).
     */
    private fun notifyScrollListener() {
        var canScrollDown = scrollView!!.canScrollVertically(1)
        val canScrollUp = scrollView!!.canScrollVertically(-1)
        if (canScrollDown) {
            canScrollDown = true
        } else {
            canScrollDown = !canScrollUp
        }
        listener?.onScrolled(canScrollDown, canScrollUp)
    }

    /**
     * Chooses the layout by bonus use. A positive bonus sum or effective bonus sum puts bonuses on
     * the first row; otherwise rows shift up by one. Null payment options leave the rows as
     * updatePaymentVisibility reset them.
     */
    private fun updatePaymentOptions() {
        val paymentOptions = PaymentManager.getInstance().getPaymentOptions()
        if (paymentOptions != null) {
            val invoiceParams = invoiceParams
            val isBonusPayment = paymentOptions.getBonusSum() > 0 || paymentOptions.getEffectiveBonusSum() > 0
            if (isBonusPayment) {
                setPaymentOptionsWithBonus(invoiceParams)
            } else {
                setPaymentOptionsWithoutBonus(invoiceParams)
            }
        }
    }

    /**
     * Sets the enabled state of each tappable row. refresh() calls this before updateRequirements,
     * so newOrder here still holds the value from the previous refresh.
     */
    private fun updateClickables() {
        val selectedCrewType = selectedCrewType
        if (selectedCrewType != null) {
            // With a selected crew type, the track row is enabled only if one of its track flags
            // or isHidden is set and canEditTrack passes. Without one, isTrackAvailable decides.
            trackClickable!!.isEnabled = ((selectedCrewType.isTrackEnabled
                    || selectedCrewType.isTrackCapable
                    || selectedCrewType.isTrackRequired
                    || selectedCrewType.isHidden)
                    && canEditTrack())

        } else {
            trackClickable!!.isEnabled = isTrackAvailable
        }
        tariffClickable!!.isEnabled = (OrderManager.getInstance().isOrderTracking
                && OrderManager.getInstance().canUseCrewFilter()
                && newOrder)
        requirementsClickable!!.isEnabled = ((hasRequirementsForCrew()
                && OrderManager.getInstance().isOrderTracking
                && newOrder))
        commentClickable!!.isEnabled = (OrderManager.getInstance().isOrderTracking
                && newOrder)
        phoneClickable!!.isEnabled = (OrderManager.getInstance().isOrderTracking
                && newOrder)
        partnerClickable!!.isEnabled = hasPartnerInfo()
    }

    /**
     * The crew card and its divider are mutually exclusive: the divider shows whenever the card is
     * hidden because the listener hides info, there is no current order, or no crew is assigned
     * yet. With a crew, the card gets it, reloads and shows.
     */
    private fun updateCrewInfo() {
        if (listener != null && listener!!.isInfoHidden()) {
            crewInfoView!!.visibility = GONE
            crewInfoDivider!!.visibility = VISIBLE
        } else {
            val order = OrderManager.getInstance().currentOrder
            if (order == null) {
                crewInfoView!!.visibility = GONE
                crewInfoDivider!!.visibility = VISIBLE
            } else {
                val crew = order.getCrew()
                if (crew == null) {
                    crewInfoView!!.visibility = GONE
                    crewInfoDivider!!.visibility = VISIBLE
                } else {
                    crewInfoView!!.setAvailableCrew(crew)
                    crewInfoView!!.refresh()
                    crewInfoView!!.visibility = VISIBLE
                    crewInfoDivider!!.visibility = GONE
                }
            }
        }
    }

    /**
     * A pre-order gets the accepted message with its formatted date. Any other order gets the crew
     * view's state text for its status, built with a "%s %s" pattern. With no current order, the
     * previous message stays.
     */
    private fun updateStatusMessage() {
        val order = OrderManager.getInstance().currentOrder
        if (order != null) {
            if (order!!.isPreOrder()) {
                statusMessage!!.text = context.getString(
                        R.string.pre_order_accepted_message,
                        DateUtils.getPreOrderDateString(order, true))
            } else {
                statusMessage!!.text = crewInfoView!!.getStateText(order!!.getStatus(), order!!, "%s %s")

            }
        }
    }

    /**
     * Needs tracking, a current editable order, and a pre-order that either has a set time or has
     * no crew yet. The && and || precedence reduces it to isPreOrder and (hasPreOrderTime or crew
     * is null).
     */
    private fun canEditPreOrderTime(): Boolean {
        val isOrderTracking = OrderManager.getInstance().isOrderTracking
        if (!isOrderTracking) {
            return false
        }

        val order = OrderManager.getInstance().currentOrder

        return order != null && isOrderEditable && (order.isPreOrder() && order.hasPreOrderTime()
                || order.isPreOrder() && order.getCrew() == null)

        // Разрешаем редактировать дату и время, если не
        // назначен водитель
    }

    /**
     * The partner title, tap area, divider and arrow always share one visibility. They show only
     * when the listener is not hiding info and hasPartnerInfo holds.
     */
    private fun updatePartnerVisibility() {
        if (listener != null && listener!!.isInfoHidden()) {
            partnerTitleTextView!!.visibility = GONE
            partnerClickable!!.visibility = GONE
            partnerDivider!!.visibility = GONE
            partnerInfoImageView!!.visibility = GONE
        } else {
            val order = OrderManager.getInstance().currentOrder
            if (order != null && hasPartnerInfo()) {
                partnerTitleTextView!!.visibility = VISIBLE
                partnerClickable!!.visibility = VISIBLE
                partnerDivider!!.visibility = VISIBLE
                partnerInfoImageView!!.visibility = VISIBLE
            } else {
                partnerTitleTextView!!.visibility = GONE
                partnerClickable!!.visibility = GONE
                partnerDivider!!.visibility = GONE
                partnerInfoImageView!!.visibility = GONE
            }
        }
    }

    /**
     * Used for the track row's enabled state when no crew type is selected. It needs an editable
     * order, and then either the ability to rate the order or newOrder.
     */
    private val isTrackAvailable: Boolean
        get() {
            val editable = isOrderEditable
            if (!editable) {
                return false
            } else {
                return OrderManager.getInstance().canRateOrder() || newOrder
            }
        }

    /**
     * Runs last in refresh(). It decides requirements-row visibility and the track pencil, then
     * sets newOrder from the order status and applies the matching per-status icon layout. Because
     * that layout runs after updateComment, updatePhone and updatePreOrder, it overrides the
     * pencil visibilities they set.
     */
    private fun updateRequirements() {
        val draftOrder = OrderManager.getInstance().createdOrder
        val isTracking = OrderManager.getInstance().isOrderTracking
        val selectedCrewType = selectedCrewType
        if (selectedCrewType != null) {
            val availableRequirements = RequirementsManager.getInstance().getRequirementsFor(selectedCrewType)
            val requirementStates = draftOrder?.getAllRequirementStates()
            // The row is hidden only when both sides fail: no available requirements (or not
            // tracking), and no draft states or none that resolve to a visible requirement.
            // Example: not tracking, but the draft has a state for a non-acceleration requirement
            // in the list, so the row shows with an INVISIBLE pencil.
            if ((availableRequirements == null
                            || availableRequirements.isEmpty() || !isTracking)
                    && (requirementStates == null || requirementStates!!.isEmpty()
                            || !hasVisibleRequirements(requirementStates, availableRequirements))
            ) {
                requirementsTitleTextView!!.visibility = View.GONE
                requirementsEditImageView!!.visibility = View.GONE
                requirementsLayout!!.visibility = View.GONE
                requirementsDivider!!.visibility = View.GONE
                requirementsClickable!!.visibility = View.GONE

            } else {
                requirementsTitleTextView!!.visibility = View.VISIBLE
                if (isTracking && isOrderEditable) {
                    requirementsEditImageView!!.visibility = View.VISIBLE
                } else {
                    requirementsEditImageView!!.visibility = View.INVISIBLE
                }
                requirementsLayout!!.visibility = View.VISIBLE
                requirementsDivider!!.visibility = View.VISIBLE
                requirementsClickable!!.visibility = View.VISIBLE
            }
            if (selectedCrewType.isTrackEnabled || selectedCrewType.isTrackRequired || selectedCrewType.isHidden || selectedCrewType.isTrackCapable) {
                if (canEditTrack()) {
                    trackEditImageView!!.post {
                        trackEditImageView.visibility
                        canEditTrack()
                    }

                } else {
                    // The posted runnables run after the current synchronous pass, so this
                    // INVISIBLE is applied after the per-status layout below has set the track
                    // pencil from canEditTrack, and it wins over that.
                    trackClickable!!.isEnabled = false
                    trackEditImageView!!.post { trackEditImageView!!.visibility = View.INVISIBLE }

                }

            } else {
                trackClickable!!.isEnabled = false
                trackEditImageView!!.post { trackEditImageView!!.visibility = View.INVISIBLE }

            }
        }
        // Statuses outside this list, and a null status, leave the per-status icons as earlier
        // steps set them. "driver_refused" reapplies the new-order layout only if newOrder was
        // already set, for example by markNewOrder.
        if (isTracking) {
            val order = OrderManager.getInstance().currentOrder
            val orderState = order?.getStatus()
            if (orderState != null) {
                when (orderState) {
                    "new" -> {
                        newOrder = true
                        updateEditIconsNew()
                    }
                    "driver_refused" -> {
                        if (newOrder) {
                            updateEditIconsNew()
                        }
                    }
                    "in_queue" -> {
                        newOrder = false
                        updateEditIconsInQueue()
                    }
                    "crew_assigned", "moving_to_source_address" -> {
                        newOrder = false
                        updateEditIconsAssigned()
                    }
                    "crew_at_place" -> {
                        newOrder = false
                        updateEditIconsCrewAtPlace()
                    }
                    "client_inside" -> {
                        newOrder = false
                        updateEditIconsClientInside()
                    }
                }
            }

        } else {
            updateEditIconsNoStatus()
        }
    }

    /**
     * The editable gate always applies. After it, newOrder alone is enough; otherwise OrderManager
     * must allow deleting the order and isSingleAddressEditable must hold, since && binds tighter
     * than ||.
     */
    private fun canEditTrack(): Boolean {
        val orderEditable = isOrderEditable
        if (!orderEditable) {
            return false
        }
        return OrderManager.getInstance().canDeleteOrder() && isSingleAddressEditable || newOrder
    }

    /**
     * Reads the draft. The date text is written only when both a pre-order date and a payment
     * method exist; otherwise the previous text remains while the row is still shown. Without a
     * draft, nothing changes.
     */
    private fun updatePreOrder() {
        val order = OrderManager.getInstance().createdOrder

        if (order != null) {
            if (order!!.isPreOrder()) {
                val date = order!!.getPreOrderDate()
                val paymentType = order!!.getPaymentMethod()
                if (date != null && paymentType != null) {
                    preOrderDateTimeTextView!!.text = DateFormatter.getInstance().format(date)
                }
                preOrderTitleTextView!!.visibility = View.VISIBLE
                preOrderTimeEditImageView!!.visibility = if (canEditPreOrderTime()) View.VISIBLE else View.INVISIBLE
                preOrderDateTimeTextView!!.visibility = View.VISIBLE
            } else {
                preOrderTitleTextView!!.visibility = View.GONE
                preOrderTimeEditImageView!!.visibility = View.GONE
                preOrderDateTimeTextView!!.visibility = View.GONE
            }
        }
    }

    /**
     * Rebuilds the requirement lines for the draft. The layout is emptied first so repeated
     * refreshes do not stack duplicate lines. If no lines come back, a single "—" placeholder
     * signals that requirements exist but none are chosen, or the row hides when the crew type has
     * none.
     */
    private fun updateRequirementsList() {
        val draftOrder = OrderManager.getInstance().createdOrder
        val isTracking = OrderManager.getInstance().isOrderTracking
        if (draftOrder != null) {
            val requirementLines = buildRequirementLines(draftOrder.getRequirementStates())
            requirementsLayout!!.removeAllViews()
            if (requirementLines != null && !requirementLines.isEmpty()) {
                for (line in requirementLines) {
                    if (context != null) {
                        val requirementView = createRequirementView(context)
                        requirementView.setText(line)
                        requirementsLayout!!.addView(requirementView)
                    }
                }
                requirementsLayout!!.visibility = View.VISIBLE
                requirementsTitleTextView!!.visibility = View.VISIBLE
                requirementsEditImageView!!.visibility = if (isTracking && isOrderEditable) View.VISIBLE else View.INVISIBLE
            } else {
                // A negative crew type id returns after the layout was already emptied, leaving
                // the row's visibility and divider as they were.
                val crewTypeId: Int = draftOrder.getCrewTypeId()?.toInt() ?: 0
                if (crewTypeId < 0) {
                    return
                }
                val crewType = CrewTypeManager.getInstance().getCrewTypeById(crewTypeId)
                        ?: ManagedCrewType()
                val availableRequirements = RequirementsManager.getInstance().getRequirementsFor(crewType)
                if (availableRequirements == null || availableRequirements.isEmpty() || !isTracking) {
                    requirementsLayout!!.visibility = View.GONE
                    requirementsTitleTextView!!.visibility = View.GONE
                    requirementsEditImageView!!.visibility = View.GONE
                    requirementsDivider!!.visibility = View.GONE
                    // This return skips the shared divider line below, so the divider stays hidden
                    // along with the rest of the row.
                    return
                } else {
                    val requirementView = createRequirementView(context)
                    requirementView.setText("—")
                    requirementsLayout!!.addView(requirementView)
                    requirementsLayout!!.visibility = View.VISIBLE
                    requirementsTitleTextView!!.visibility = View.VISIBLE
                    requirementsEditImageView!!.visibility = if (isTracking && isOrderEditable) View.VISIBLE else View.INVISIBLE
                }
            }
            requirementsDivider!!.visibility = View.VISIBLE
        }
    }

    /**
     * Bonus layout: row one always holds the bonus amount, and card, cash or cashless details go
     * on rows two and three. valueTextView records which value view is made VISIBLE at the end.
     * The bonus string uses the currency code from PaymentManager as its format pattern.
     */
    private fun setPaymentOptionsWithBonus(invoiceParams: InvoiceParams) {
        val paymentManager = PaymentManager.getInstance()
        val paymentCurrencyCode = paymentManager.getPaymentsCurrencyCode()

        val bonusString = String.format(paymentCurrencyCode, invoiceParams.bonusAmount)
        setPaymentFirstLine(R.string.order_statistics_bonuses, bonusString)
        paymentFirstLineTextView!!.visibility = View.VISIBLE
        paymentFirstValueTextView!!.visibility = View.VISIBLE


        val valueTextView: TextView?

        // оплата бонусами и кредитной картой
        if (invoiceParams.cardAmount > 0) {
            val clientInfo = orderClientInfo
            if (clientInfo != null) {
                if (OrderManager.getInstance().isCustomPaymentEnabled()) {
                    // Since cardAmount is positive here, a non-card result means GOOGLE_PAY,
                    // APPLE_PAY or QR. Those get a plain titled row two, while a plain card goes
                    // through the client-labelled rows shifted down one. Custom payment formats
                    // with formatAmount, otherwise formatCurrency is used.
                    if (!isCardPayment(invoiceParams)) {
                        val systemName = getPaySystemName(invoiceParams)
                        val cardAmount = paymentManager.formatAmount(invoiceParams.cardAmount)
                        setPaymentSecondLineValues(systemName, cardAmount)
                    } else {
                        val systemName = getPaySystemName(invoiceParams)
                        val cardAmount = paymentManager.formatAmount(invoiceParams.cardAmount)
                        setClientPaymentThirdLine(systemName, cardAmount, clientInfo)
                    }
                } else {
                    if (!isCardPayment(invoiceParams)) {
                        val systemName = getPaySystemName(invoiceParams)
                        val cardAmount = paymentManager.formatCurrency(invoiceParams.cardAmount)
                        setPaymentSecondLineValues(systemName, cardAmount)
                    } else {
                        val systemName = getPaySystemName(invoiceParams)
                        val cardAmount = paymentManager.formatCurrency(invoiceParams.cardAmount)
                        setClientPaymentThirdLine(systemName, cardAmount, clientInfo)
                    }
                }
            }

            paymentSecondLineTextView!!.visibility = View.VISIBLE
            paymentSecondValueTextView!!.visibility = View.VISIBLE

            // комиссия за оплату банковской картой
            if (invoiceParams.cardCommission > 0) {
                val cardCommissionSum = if (OrderManager.getInstance().isCustomPaymentEnabled())
                    paymentManager.formatAmount(invoiceParams.cardCommission)
                else
                    paymentManager.formatCurrency(invoiceParams.cardCommission)
                setPaymentThirdLine(R.string.order_statistics_card_commission, cardCommissionSum)
                paymentThirdLineTextView!!.visibility = View.VISIBLE
                paymentThirdValueTextView!!.visibility = View.VISIBLE
            } else {
                paymentThirdLineTextView!!.visibility = View.GONE
                paymentThirdValueTextView!!.visibility = View.GONE
            }

            if (isCardPayment(invoiceParams)) { // оплата во всю банковской картой
                paymentComboValueTextView!!.visibility = View.GONE

                paymentCombo2ValueTextView!!.visibility = View.VISIBLE
                valueTextView = paymentThirdLineTextView
            } else {
                paymentThirdLineTextView!!.visibility = View.GONE
                paymentThirdValueTextView!!.visibility = View.GONE
                valueTextView = paymentComboValueTextView
            }
        } else {
            // Cash and cashless together: cash on row two and the cashless label on row three. The
            // label is the client name, or the generic cashless title when that name is empty.
            if (invoiceParams.cashAmount > 0 && invoiceParams.cashlessAmount > 0) {
                val cashAmount = if (OrderManager.getInstance().isCustomPaymentEnabled())
                    paymentManager.formatAmount(invoiceParams.cashAmount)
                else
                    paymentManager.formatCurrency(invoiceParams.cashAmount)
                setPaymentSecondLine(R.string.order_statistics_cash, cashAmount)

                paymentSecondLineTextView!!.visibility = View.VISIBLE
                paymentSecondValueTextView!!.visibility = View.VISIBLE

                // наличные и безнал
                val cashless: String
                val cashlessAmount: String
                if (OrderManager.getInstance().isCustomPaymentEnabled()) {
                    cashless = getCashlessLabel(invoiceParams.clientName) ?: ""
                    cashlessAmount = paymentManager.formatAmount(
                            invoiceParams.cashlessAmount)
                } else {
                    cashless = getCashlessLabel(invoiceParams.clientName) ?: ""
                    cashlessAmount = paymentManager.formatCurrency(
                            invoiceParams.cashlessAmount)
                }
                setPaymentThirdLineValues(cashless, cashlessAmount)

                paymentThirdLineTextView!!.visibility = View.VISIBLE
                paymentThirdValueTextView!!.visibility = View.VISIBLE

                valueTextView = paymentComboValueTextView
            } else if (invoiceParams.cashlessAmount > 0) {
                val clientInfo = orderClientInfo
                val isCustomPaymentEnabled = OrderManager.getInstance().isCustomPaymentEnabled()
                if (clientInfo != null) {
                    val cashlessAmount = if (isCustomPaymentEnabled)
                        paymentManager.formatAmount(invoiceParams.cashlessAmount)
                    else
                        paymentManager.formatCurrency(invoiceParams.cashlessAmount)
                    setClientPaymentSecondLine(invoiceParams.clientName, cashlessAmount, clientInfo)
                } else {
                    val cashless: String
                    val cashlessAmount: String
                    if (isCustomPaymentEnabled) {
                        cashless = getCashlessLabel(invoiceParams.clientName) ?: ""
                        cashlessAmount = paymentManager.formatAmount(
                                invoiceParams.cashlessAmount)
                    } else {
                        cashless = getCashlessLabel(invoiceParams.clientName) ?: ""
                        cashlessAmount = paymentManager.formatCurrency(
                                invoiceParams.cashlessAmount)
                    }
                    setPaymentSecondLineValues(cashless, cashlessAmount)
                }

                paymentSecondLineTextView!!.visibility = View.VISIBLE
                paymentSecondValueTextView!!.visibility = View.VISIBLE

                if (clientInfo != null) {
                    paymentComboValueTextView!!.visibility = View.GONE

                    paymentThirdLineTextView!!.visibility = View.VISIBLE

                    paymentFirstValueTextView!!.visibility = View.VISIBLE

                    valueTextView = paymentCombo2ValueTextView
                } else {
                    paymentComboValueTextView!!.visibility = View.GONE
                    return
                }
            } else if (invoiceParams.cashAmount > 0) {
                val cashAmount = if (OrderManager.getInstance().isCustomPaymentEnabled())
                    paymentManager.formatAmount(invoiceParams.cashAmount)
                else
                    paymentManager.formatCurrency(invoiceParams.cashAmount)
                setPaymentSecondLine(R.string.order_statistics_cash, cashAmount)

                paymentSecondLineTextView!!.visibility = View.VISIBLE
                paymentSecondValueTextView!!.visibility = View.VISIBLE

                paymentThirdLineTextView!!.visibility = View.GONE
                paymentThirdValueTextView!!.visibility = View.GONE
                valueTextView = paymentComboValueTextView
            } else {
                // нигде не заполнено, но оплата бонусами используется
                paymentSecondLineTextView!!.visibility = View.GONE
                paymentSecondValueTextView!!.visibility = View.GONE
                paymentThirdLineTextView!!.visibility = View.GONE
                paymentThirdValueTextView!!.visibility = View.GONE

                if (invoiceParams.bonusAmount > 0 && OrderManager.getInstance().getCurrentOrder() != null) {
                    val bonuses = String.format(paymentManager.getPaymentsCurrencyCode(),
                            invoiceParams.bonusAmount)
                    setPaymentSecondLine(R.string.order_statistics_bonuses, bonuses)
                }
                valueTextView = paymentComboValueTextView
            }
        }
        valueTextView!!.visibility = View.VISIBLE
    }

    /**
     * Показываем те строки которые заполнены
     */
    private fun setPaymentOptionsWithoutBonus(invoiceParams: InvoiceParams) {
        val paymentManager = PaymentManager.getInstance()

        val valueTextView: TextView
        if (invoiceParams.cardAmount > 0) {
            val clientInfo = orderClientInfo
            if (clientInfo != null) {
                if (OrderManager.getInstance().isCustomPaymentEnabled()) {
                    if (!isCardPayment(invoiceParams)) {
                        val systemName = getPaySystemName(invoiceParams)
                        val formattedAmount = paymentManager.formatAmount(invoiceParams.cardAmount)
                        setPaymentSecondLineValues(systemName, formattedAmount)
                    } else {
                        val systemName = getPaySystemName(invoiceParams)
                        val formattedAmount = paymentManager.formatAmount(invoiceParams.cardAmount)
                        setClientPaymentFirstLine(systemName, formattedAmount, clientInfo)
                    }
                } else {
                    if (!isCardPayment(invoiceParams)) {
                        val systemName = getPaySystemName(invoiceParams)
                        val formattedAmount = paymentManager.formatCurrency(invoiceParams.cardAmount)
                        setPaymentSecondLineValues(systemName, formattedAmount)
                    } else {
                        val systemName = getPaySystemName(invoiceParams)
                        val formattedAmount = paymentManager.formatCurrency(invoiceParams.cardAmount)
                        setClientPaymentFirstLine(systemName, formattedAmount, clientInfo)
                    }
                }
            }

            paymentFirstLineTextView!!.visibility = View.VISIBLE
            paymentFirstValueTextView!!.visibility = View.VISIBLE
            // Three outcomes: a positive commission goes on row two; a wallet or QR payment
            // without commission has only one row; a plain card without commission hides row one's
            // value, because the client labels spread over rows one and two with the amount in the
            // combo value.
            if (invoiceParams.cardCommission > 0) {
                val cardCommissionSum = if (OrderManager.getInstance().isCustomPaymentEnabled())
                    paymentManager.formatAmount(invoiceParams.cardCommission)
                else
                    paymentManager.formatCurrency(invoiceParams.cardCommission)
                setPaymentSecondLine(R.string.order_statistics_card_commission, cardCommissionSum)
                paymentSecondLineTextView!!.visibility = View.VISIBLE
                paymentSecondValueTextView!!.visibility = View.VISIBLE
            } else if (!isCardPayment(invoiceParams)) {
                paymentSecondLineTextView!!.visibility = View.GONE
                paymentSecondValueTextView!!.visibility = View.GONE
            } else {
                paymentFirstValueTextView!!.visibility = View.GONE
                paymentSecondLineTextView!!.visibility = View.VISIBLE
                paymentSecondValueTextView!!.visibility = View.VISIBLE
            }
            paymentThirdLineTextView!!.visibility = View.GONE
            paymentThirdValueTextView!!.visibility = View.GONE
            paymentComboValueTextView!!.visibility = View.VISIBLE

            // QR payments hide row one entirely and show row two with extra top padding. The
            // padding is not reset anywhere in this class, so it stays on that view for later
            // refreshes.
            if (invoiceParams.paySystem === OrdersHistoryItem.PaySystem.QR) {
                paymentFirstLineTextView!!.visibility = View.GONE
                paymentFirstValueTextView!!.visibility = View.GONE
                paymentSecondLineTextView!!.visibility = View.VISIBLE
                paymentSecondValueTextView!!.visibility = View.VISIBLE
                paymentSecondLineTextView!!.setPadding(
                        paymentSecondLineTextView!!.paddingLeft,
                        context.resources.getDimension(R.dimen.small_margin).toInt(),
                        paymentSecondLineTextView!!.paddingRight,
                        paymentSecondLineTextView!!.paddingBottom)
            }
        } else {
            if (invoiceParams.cashAmount > 0 && invoiceParams.cashlessAmount > 0) {
                val cashAmount = if (OrderManager.getInstance().isCustomPaymentEnabled())
                    paymentManager.formatAmount(invoiceParams.cashAmount)
                else
                    paymentManager.formatCurrency(invoiceParams.cashAmount)
                setPaymentFirstLine(R.string.order_statistics_cash, cashAmount)

                paymentFirstLineTextView!!.visibility = View.VISIBLE
                paymentFirstValueTextView!!.visibility = View.VISIBLE

                // наличные и безнал
                val customText: String
                val cashlessAmount: String
                if (OrderManager.getInstance().isCustomPaymentEnabled()) {
                    customText = getCashlessLabel(invoiceParams.clientName) ?: ""
                    cashlessAmount = paymentManager.formatAmount(invoiceParams.cashlessAmount)
                } else {
                    customText = getCashlessLabel(invoiceParams.clientName) ?: ""
                    cashlessAmount = paymentManager.formatCurrency(invoiceParams.cashlessAmount)
                }
                setPaymentSecondLineValues(customText, cashlessAmount)

                paymentSecondLineTextView!!.visibility = View.VISIBLE
                paymentSecondValueTextView!!.visibility = View.VISIBLE
            } else if (invoiceParams.cashlessAmount > 0) {
                val clientInfo = orderClientInfo
                val isCustomPaymentEnabled = OrderManager.getInstance().isCustomPaymentEnabled()
                if (clientInfo != null) {
                    val cashlessAmount = if (isCustomPaymentEnabled)
                        paymentManager.formatAmount(invoiceParams.cashlessAmount)
                    else
                        paymentManager.formatCurrency(invoiceParams.cashlessAmount)
                    setClientPaymentFirstLine(invoiceParams.clientName, cashlessAmount, clientInfo)
                } else {
                    val customText: String
                    val cashlessAmount: String
                    if (isCustomPaymentEnabled) {
                        customText = getCashlessLabel(invoiceParams.clientName) ?: ""
                        cashlessAmount = paymentManager.formatAmount(invoiceParams.cashlessAmount)
                    } else {
                        customText = getCashlessLabel(invoiceParams.clientName) ?: ""
                        cashlessAmount = paymentManager.formatCurrency(invoiceParams.cashlessAmount)
                    }
                    setPaymentSecondLineValues(customText, cashlessAmount)
                }
                paymentFirstLineTextView!!.visibility = View.VISIBLE
                paymentFirstValueTextView!!.visibility = View.VISIBLE
                if (clientInfo != null) {
                    paymentSecondLineTextView!!.visibility = View.VISIBLE
                    paymentSecondValueTextView!!.visibility = View.GONE


                    paymentFirstValueTextView!!.visibility = View.GONE

                    paymentComboValueTextView!!.visibility = View.VISIBLE

                } else {
                    paymentSecondLineTextView!!.visibility = View.GONE
                    paymentSecondValueTextView!!.visibility = View.GONE
                    paymentComboValueTextView!!.visibility = View.GONE
                }

                paymentThirdLineTextView!!.visibility = View.GONE
                paymentThirdValueTextView!!.visibility = View.GONE
                return
            } else if (invoiceParams.cashAmount > 0 || initialized) {
                val cashAmount = if (OrderManager.getInstance().isCustomPaymentEnabled())
                    paymentManager.formatAmount(invoiceParams.cashAmount)
                else
                    paymentManager.formatCurrency(invoiceParams.cashAmount)

                setPaymentFirstLine(R.string.order_statistics_cash, cashAmount)

                paymentFirstLineTextView!!.visibility = View.VISIBLE
                paymentFirstValueTextView!!.visibility = View.VISIBLE
                paymentSecondLineTextView!!.visibility = View.GONE
                paymentSecondValueTextView!!.visibility = View.GONE
            } else {
                return
            }

            paymentThirdLineTextView!!.visibility = View.GONE
            paymentThirdValueTextView!!.visibility = View.GONE

            valueTextView = paymentComboValueTextView
            valueTextView.visibility = View.VISIBLE
        }
    }

    /**
     * Gives an empty string unless cardAmount is positive. A null or CARD pay system gets the card
     * label with colons stripped, and QR gets its localized label.
     */
    private fun getPaySystemName(invoiceParams: InvoiceParams): String {
        if (invoiceParams.cardAmount > 0) {
            return when (invoiceParams.paySystem) {
                OrdersHistoryItem.PaySystem.GOOGLE_PAY -> "Google Pay"
                OrdersHistoryItem.PaySystem.APPLE_PAY -> "Apple Pay"
                OrdersHistoryItem.PaySystem.QR -> context.getString(R.string.select_payment_options_qr)
                else -> resources.getString(R.string.order_statistics_card).replace(":".toRegex(), "")
            }
        }
        return ""
    }

    /**
     * Returns the client name when it is non-empty, otherwise the cashless title with colons
     * stripped. Example: a null or empty name gives the generic cashless label.
     */
    private fun getCashlessLabel(clientName: String?): String? {
        var clientName = clientName
        if (TextUtils.isEmpty(clientName)) {
            clientName = resources.getString(R.string.order_statistics_cashless).replace(":".toRegex(), "")
        }
        return clientName
    }

    /**
     * Builds display lines by walking the requirements catalog, not the states, so lines follow
     * catalog order. Only items with a matching state are used, and acceleration items are
     * skipped. Null or empty states, or a missing catalog or item list, return null, which callers
     * treat like an empty list.
     */
    private fun buildRequirementLines(lineData: List<RequirementState>?): List<String>? {
        if (lineData.isNullOrEmpty()) return null

        val distinctValues = ArrayList<String>()

        val data = RequirementsManager.getInstance().requirementsInfo ?: return null
        val items = data.getItems()
        if (items == null) return null

        for (item in items) {
            if (item.isAcceleration) {
                continue
            }
            val value = item.getValue()
            val type = value.getValueType() ?: continue
            val requirementState = OrdersHistoryItem.getTheSameRequirementForState(lineData, item)
                    ?: continue

            when (type) {
                // A boolean requirement is listed by name only, and only when its state is true;
                // false or null adds nothing.
                Requirement.ValueType.BOOL -> {
                    val itemValue = requirementState.booleanValue
                    if (itemValue == true) {
                        distinctValues.add(item.name)
                    }
                }
                // A missing number counts as 0.0. For decimal requirements, fractional values keep
                // exactly countDecimals digits, padding with zeros when the formatter drops
                // trailing ones. Whole values use the integer format, so they are listed even when
                // zero.
                Requirement.ValueType.NUM -> {
                    val temp = requirementState.numberValue?.toDouble() ?: 0.0
                    val requirementValue = temp
                    if (value.isDecimalValue) {
                        val stringValue = requirementValue.toString()
                        if (stringValue.isNotEmpty()) {
                            val floatValue = requirementValue.toFloat()
                            val name: String
                            if (NumberUtils.countDecimals(floatValue) > 0) {
                                val decimalCount = NumberUtils.countDecimals(floatValue)
                                // This changes the shared companion decimalFormat, so the new
                                // minimum fraction digits stay in effect for every later use of it
                                // in any instance.
                                decimalFormat.minimumFractionDigits = decimalCount

                                val formatter = NumberFormatterWithDigits(decimalFormat, decimalCount)
                                val tempName = formatter.format(stringValue, requirementValue)

                                val separatorIndex = tempName.indexOf(
                                        decimalFormat.decimalFormatSymbols.decimalSeparator)
                                val decimalPart = tempName.substring(separatorIndex + 1)
                                val decimalLength = decimalPart.length
                                val calendarSeparator = NumberUtils.getDecimalSeparator()

                                // If the formatted text has no separator, the separator and
                                // decimalCount zeros are appended. If it has fewer fraction digits
                                // than decimalCount, the missing zeros are appended. Example:
                                // decimalCount 2 and one digit after the separator gives one extra
                                // "0".
                                name = when {
                                    !tempName.contains(calendarSeparator) -> {
                                        String.format(
                                                "%1\$s - %2\$s",
                                                item.name,
                                                tempName + calendarSeparator + NumberFormatter.repeat("0", decimalCount))
                                    }
                                    decimalLength < decimalCount -> {
                                        String.format(
                                                "%1\$s - %2\$s",
                                                item.name,
                                                tempName + NumberFormatter.repeat(
                                                        "0", decimalCount - decimalLength))
                                    }
                                    else -> {
                                        String.format(
                                                "%1\$s - %2\$s",
                                                item.name,
                                                formatter.format(stringValue, requirementValue))
                                    }
                                }
                            } else {
                                name = String.format(
                                        "%1\$s - %2\$s",
                                        item.name,
                                        integerFormat.format(requirementValue.toLong()))
                            }
                            distinctValues.add(name)
                        }
                    } else {
                        // Non-decimal numbers are listed only when they differ from the
                        // requirement's default after truncation to Long. Example: default 1 and
                        // value 1.0 is skipped; value 3 gives "name - 3".
                        val defaultValue = value.getDecimalValue().toLong()
                        val longValue = requirementValue.toLong()
                        if (defaultValue != longValue) {
                            val name = String.format("%1\$s - %2\$s",
                                    item.name,
                                    integerFormat.format(longValue))
                            distinctValues.add(name)
                        }
                    }
                }
                // For list numbers, a whole value is compared with the default as a double. A
                // fractional value is compared after truncating both, so default 2 and value 2.5
                // match and nothing is listed.
                Requirement.ValueType.NUM_LIST -> {
                    val temp = requirementState.numberValue?.toDouble()
                            ?: 0.0
                    val requirementValue = temp
                    if (requirementValue - requirementValue.toInt() == 0.0) {
                        if (value.getDecimalValue() != requirementValue) {
                            val valueDecimal = requirementValue.toLong()
                            distinctValues.add(
                                    String.format(
                                            "%1\$s - %2\$s",
                                            item.name,
                                            integerFormat.format(valueDecimal)))
                        }
                    } else {
                        val defaultValue = value.getDecimalValue().toLong()
                        if (defaultValue != requirementValue.toLong()) {
                            val stringValue = requirementValue.toString()
                            if (stringValue.isNotEmpty()) {
                                val decimalCount = NumberUtils.countDecimals(requirementValue.toFloat())
                                val formatter = NumberFormatterWithDigits(decimalFormat, decimalCount)
                                distinctValues.add(
                                        String.format(
                                                "%1\$s - %2\$s",
                                                item.name,
                                                formatter.format(stringValue, requirementValue)))
                            }
                        }
                    }
                }
                // The number is used as an index into the enum's string list, and only indexes
                // below the list size are used. Example: list of size 2 and value 1 gives the
                // second entry; value 2 is skipped. An empty entry is shown as "—".
                Requirement.ValueType.ENUM -> {
                    val requirementValue = requirementState.numberValue?.toDouble() ?: 0.0
                    val enumValues = value.getTypeStrListValues()
                    if (enumValues != null && enumValues.size.toDouble() > requirementValue) {
                        var strValue: String? = enumValues[requirementValue.toInt()]
                        if (strValue != null) {
                            if (strValue.isEmpty()) {
                                strValue = "—"
                            }
                            distinctValues.add(String.format("%1\$s - %2\$s", item.name, strValue))
                        }
                    }
                }
                Requirement.ValueType.STR -> {
                    val requirementValue = requirementState.stringValue ?: ""
                    if (requirementValue.isNotEmpty()) {
                        val name = String.format("%1\$s - %2\$s", item.name, requirementValue)
                        distinctValues.add(name)
                    }
                }
                // The stored value is in seconds. DateFormatter's time offset is subtracted before
                // multiplying by 1000 to get the milliseconds Date expects. Example: value 1000
                // with offset 0 gives Date(1000000). Zero or missing values are skipped, and
                // DATE_TIME adds seconds only when the requirement asks for them.
                Requirement.ValueType.DATE_TIME, Requirement.ValueType.DATE -> {
                    val temp = requirementState.numberValue?.toDouble()
                    val requirementValue: Long = temp?.toLong()
                            ?: 0

                    var name: String
                    if (requirementValue > 0) {
                        val timestamp =
                                (requirementValue - DateFormatter.getInstance().getTimeOffset()) * 1000L

                        val date = Date(timestamp)
                        name = if (type == Requirement.ValueType.DATE) {
                            DateFormatter.getInstance().formatDate(date, "dd.MM.yyyy")
                        } else {
                            DateFormatter.getInstance().formatDate(date,
                                    if (item.value.isUseSecondsForDateTime)
                                        "dd.MM.yyyy HH:mm:ss"
                                    else
                                        "dd.MM.yyyy HH:mm")
                        }

                        if (name.isNotEmpty()) {
                            name = String.format("%1\$s - %2\$s", item.name, name)
                            distinctValues.add(name)
                        }
                    }
                }
            }
        }

        return distinctValues
    }

    /**
     * Each requirement line is a two-line, end-ellipsized text view filling the width.
     * getDimension already returns pixels, so the size is applied with COMPLEX_UNIT_PX to avoid
     * scaling it twice.
     */
    private fun createRequirementView(context: Context): EllipsizedTextView {
        val requirementView = EllipsizedTextView(context)
        requirementView.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
        requirementView.typeface =

                Typeface.create("sans-serif", Typeface.NORMAL)
        requirementView.setTextColor(
                ContextCompat.getColor(context,
                        R.color.disabled_marker_color))
        requirementView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                resources.getDimension(R.dimen.secondary_text_size))

        requirementView.maxLines = 2
        requirementView.ellipsize = TextUtils.TruncateAt.END
        return requirementView
    }

    /**
     * The layout must be inflated into this view before ButterKnife.bind, or the bindings find
     * nothing. init does not call refresh(): crew info, partner visibility, the status message,
     * enabled states and per-status icons keep their layout defaults until the first refresh().
     */
    private fun init() {
        LayoutInflater.from(context).inflate(
                R.layout.layout_order_detail_view, this, true)
        ButterKnife.bind(this)

        setTitles()
        setupClickListeners()
        updateAddress()
        updateTariff()
        updateOrderCost()
        updatePaymentVisibility()
        updateRequirementsList()
        updatePreOrder()
        updateComment()
        updatePhone()
        setupScrollListener()
        updatePartnerIcon()
    }

    /**
     * The comment row is tied to isTipsEnabled. With tips enabled but no draft, the row is left
     * untouched. An empty comment shows "—" rather than hiding the row, unlike
     * updateEditIconsNoStatus.
     */
    private fun updateComment() {
        if (OrderManager.getInstance().isTipsEnabled()) {
            val draft = OrderManager.getInstance().createdOrder
            if (draft != null) {
                if (!draft.getComment().isNullOrEmpty()) {
                    commentContentTextView!!.text = draft.getComment()
                } else {
                    commentContentTextView!!.text = "—"
                }

                commentTitleTextView!!.visibility = View.VISIBLE
                commentContentTextView!!.visibility = View.VISIBLE
                if (isOrderEditable) {
                    commentEditImageView!!.visibility = View.VISIBLE
                } else {
                    commentEditImageView!!.visibility = View.INVISIBLE
                }
                commentDivider!!.visibility = View.VISIBLE
            }
        } else {
            commentTitleTextView!!.visibility = View.GONE
            commentContentTextView!!.visibility = View.GONE
            commentEditImageView!!.visibility = View.GONE
            commentDivider!!.visibility = View.GONE
            commentClickable!!.visibility = View.GONE
        }
    }

    /**
     * Without a draft, OrderManager is asked to rebuild one from the current order, which changes
     * shared manager state. The result is passed to the address view even if the rebuild still
     * leaves the draft null.
     */
    private fun updateAddress() {
        val draftOrder = OrderManager.getInstance().createdOrder

        if (draftOrder != null) {
            ordersAddressView!!.setDisplayType(DisplayType.STATUS)
            ordersAddressView!!.setUpdatedOrder(draftOrder)
        } else {
            OrderManager.getInstance().rebuildDraftFromOrder()
            ordersAddressView!!.setDisplayType(DisplayType.STATUS)
            val rebuiltDraft = OrderManager.getInstance().createdOrder

            ordersAddressView!!.setUpdatedOrder(rebuiltDraft)
        }

        ordersAddressView!!.refresh()
    }

    /**
     * Reads the crew type from the current order. An id unknown to CrewTypeManager shows a
     * placeholder tariff name, and with no current order the previous name stays.
     */
    private fun updateTariff() {
        val order = OrderManager.getInstance().currentOrder

        if (order != null) {
            val crewTypeId = order!!.getCrewTypeId()
            val crewType = CrewTypeManager.getInstance().getCrewTypeById(crewTypeId)
            if (crewType != null) {
                tariffNameTextView!!.text = crewType.getName()
            } else {
                tariffNameTextView!!.setText(R.string.fake_crew_type_name)
            }
        }
    }

    /**
     * Only cancels the crew view's pending load.
     */
    fun refreshCrewInfo() {
        crewInfoView!!.cancelLoad()
    }

    /**
     * Hands the caller's CompositeDisposable to the crew view, so clearing it from outside also
     * ends that view's loads.
     */
    fun setDisposable(disposable: CompositeDisposable) {
        crewInfoView!!.attachLoader(disposable)
    }

    /**
     * The order matters. Crew and partner visibility and the status message come first.
     * updateClickables runs before updateRequirements changes newOrder, and updateRequirements
     * runs last so its per-status icon layout overrides pencils set by the row updates. The
     * address view refreshes twice, here and inside updateAddress.
     */
    override fun refresh() {
        ordersAddressView!!.refresh()
        updateCrewInfo()
        updatePartnerVisibility()
        updateStatusMessage()
        updateClickables()
        updateAddress()
        updateTariff()
        updateOrderCost()
        updatePaymentVisibility()
        updateRequirementsList()
        updatePreOrder()
        updateComment()
        updatePhone()
        updateRequirements()
    }

    /**
     * Reports down-scroll possible and up-scroll impossible without measuring the scroll view. It
     * requires the listener to be set.
     */
    fun notifyScrollStateChanged() {
        listener!!.onScrolled(true, false)
    }

    /**
     * Lets the host flag a freshly created order before the status arrives. It takes effect on the
     * next refresh() or tap, and "driver_refused" then keeps the new-order layout.
     */
    fun markNewOrder() {
        newOrder = true
    }

    /**
     * isInfoHidden hides both the crew card and the partner row. The click callbacks fire only
     * after this view's own editability checks pass.
     */
    interface OrderDetailListener {
        fun onPreOrderTimeClick()
        fun onCommentClick()
        fun onScrolled(canScrollDown: Boolean, canScrollUp: Boolean)
        fun onTrackClick()
        fun onPartnerClick()
        fun onTariffClick()
        fun isInfoHidden(): Boolean
        fun onRequirementsClick()
        fun onPhoneClick()
    }

    /**
     * Shared by every instance. decimalFormat is changed in buildRequirementLines, so its
     * fraction-digit setting carries over between calls.
     */
    companion object {
        private val integerFormat = DecimalFormats.getIntegerFormat()
        private val decimalFormat = DecimalFormats.getDecimalFormat()
    }

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so this block at the
     * end of the class calls init() only after listener, newOrder and initialized have their
     * initial values.
     */
    init {
        init()
    }
}
