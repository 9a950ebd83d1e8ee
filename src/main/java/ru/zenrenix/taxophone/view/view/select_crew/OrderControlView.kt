/*
 * Drives a bottom panel of five order-action buttons (cancel, call driver, chat, acceleration,
 * client coming), whose visibility and enabled state each show method works out from
 * OrderManager's current order at the time it is called. The constructor inflates the layout and
 * binds the views, then each setup method gives a button its icon, label and click handler. Every
 * click handler returns early while the flap view is visible; otherwise it forwards to the single
 * Listener, if one is set. After changing visibilities, the show methods call updateGuidelines,
 * which counts the visible buttons and animates the side guidelines inward when exactly two
 * remain. The view also keeps a clientComingShown flag, so that onFinishShown is reported only
 * once per finish phase.
 */
package ru.zenrenix.taxophone.view.view.select_crew

import analytics.Analytics
import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.core.content.ContextCompat
import androidx.transition.TransitionManager
import androidx.transition.ChangeBounds
import butterknife.BindView
import butterknife.ButterKnife
import colors.ColorUtils
import crews.Crew
import crewtypes.CrewTypeManager
import dialogs.ConfirmDialog
import dialogs.DialogBuilder
import app.formatting.CompanyFormatter
import app.garlavex.GarlaVexManager
import app.order.OrderManager
import requirements.RequirementsManager
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order
import ru.zenrenix.taxophone.utils.BitmapUtils
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimations
import ru.zenrenix.taxophone.view.activities.base.DialogsActivity
import ru.zenrenix.taxophone.view.view.base.BaseView
import ru.zenrenix.taxophone.view.view.base.ConstrainedTextView

/**
 * The hosting context must be a DialogsActivity if showOrderCancelled is used, because
 * showCancelWarning casts the context to that type.
 */
class OrderControlView(context: Context) : BaseView(context) {

    interface Dismissible {
        fun onDismiss()
    }

    interface ErrorCallback {
        fun onError(error: Throwable)
    }

    /**
     * Only one listener is held at a time. Handlers skip the callback when none is set, but
     * onChatClick and the crew-at-place branch of onClientComingClick still log their analytics
     * events.
     */
    interface Listener {
        fun onCancel()
        fun onCancelConfirmed()
        fun onAccelerate()
        fun onChat()
        fun onDriverCall()
        fun onCrewAtPlace()
        fun onClientInside()
        fun onFinishShown()
    }

    @BindView(R.id.root)
    lateinit var root: ConstraintLayout

    /**
     * The cancel, call, acceleration and client-coming containers share the child ids
     * order_button_image, button_text and order_button_clickable_back. Their click handlers sit on
     * the inner clickable child, not on the container. The chat button uses chat_button_clickable
     * and chat_button_image instead.
     */
    @BindView(R.id.order_cancel_button)
    lateinit var cancelButton: ConstraintLayout

    @BindView(R.id.driver_call_button)
    lateinit var driverCallButton: ConstraintLayout

    @BindView(R.id.chat_button)
    lateinit var chatButton: ConstraintLayout

    @BindView(R.id.acceleration_button)
    lateinit var accelerationButton: ConstraintLayout

    @BindView(R.id.client_coming_button)
    lateinit var clientComingButton: ConstraintLayout

    @BindView(R.id.placeholder)
    lateinit var placeholder: BottomsPlaceholderView

    /**
     * While this view is VISIBLE, all five click handlers do nothing; showFlap and hideFlap toggle
     * it.
     */
    @BindView(R.id.flap)
    lateinit var flapView: View

    @BindView(R.id.top_divider)
    lateinit var topDivider: View

    @BindView(R.id.order_status)
    lateinit var statusView: TextView

    @BindView(R.id.msg_count)
    lateinit var msgCount: TextView

    /**
     * updateGuidelines moves these to 0.07 and 0.93 normally, or to 0.12 and 0.88 when exactly two
     * buttons are visible.
     */
    @BindView(R.id.guideline_0)
    lateinit var guidelineStart: Guideline

    @BindView(R.id.guideline_1)
    lateinit var guidelineEnd: Guideline

    private var listener: Listener? = null
    /**
     * Set once showFinishLayout has reported onFinishShown, so the callback is not repeated;
     * restoreLayout and showNoCrews clear it.
     */
    private var clientComingShown: Boolean = false
    private var dialog: ConfirmDialog? = null

    /**
     * Inflation and binding run in the constructor, so every lateinit bound view is ready before
     * any public method can be called.
     */
    init {
        initView()
    }

    override fun onViewReady() {
        // Do nothing
    }

    /**
     * Binding must follow inflation, because ButterKnife resolves the ids in the inflated
     * hierarchy, and every setup call reads the bound fields.
     */
    private fun initView() {
        LayoutInflater.from(context).inflate(R.layout.layout_order_status_view, this, true)
        ButterKnife.bind(this)
        setupCancelButton()
        setupDriverCallButton()
        setupAccelerationButton()
        setupChatButton()
        setupClientComingButton()
        setupMsgCount()
    }

    /**
     * Only the cancel icon gets enlarged padding, 25% more on every side.
     */
    private fun setupCancelButton() {
        cancelButton.findViewById<ImageView>(R.id.order_button_image)?.let { image ->
            image.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_order_cancel))
            enlargePadding(image)
        }
        cancelButton.findViewById<ConstrainedTextView>(R.id.button_text)
                ?.setLimitedText(resources.getText(R.string.tariff_increased_dialog_cancel_btn).toString())
        // This handler only passes through the flap check; requestCancel applies the listener and
        // canInteract checks.
        cancelButton.findViewById<View>(R.id.order_button_clickable_back)?.setOnClickListener { view -> onCancelClick(view) }
    }

    private fun setupDriverCallButton() {
        driverCallButton.findViewById<ImageView>(R.id.order_button_image)?.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_phone))
        driverCallButton.findViewById<ConstrainedTextView>(R.id.button_text)
                ?.setLimitedText(resources.getText(R.string.call_and_exit_dialog_call_btn).toString())
        driverCallButton.findViewById<View>(R.id.order_button_clickable_back)?.setOnClickListener { view -> onDriverCallClick(view) }
    }

    private fun setupChatButton() {
        val buttonMessage = resources.getText(R.string.order_status_chat_button_message)!!.toString()
        chatButton.findViewById<ConstrainedTextView>(R.id.button_text)?.setLimitedText(buttonMessage)
        chatButton.findViewById<View>(R.id.chat_button_clickable)
                ?.setOnClickListener { _view -> this@OrderControlView.onChatClick(_view) }
    }

    private fun setupClientComingButton() {
        clientComingButton.findViewById<ImageView>(R.id.order_button_image)?.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_client_is_coming))
        val buttonMessage = resources.getText(R.string.select_crew_status_view_client_is_coming)!!.toString()
        clientComingButton.findViewById<ConstrainedTextView>(R.id.button_text)?.setLimitedText(buttonMessage)
        clientComingButton.findViewById<View>(R.id.order_button_clickable_back)?.setOnClickListener { view -> onClientComingClick(view) }
    }

    /**
     * Returns false when there is no current order; otherwise compares the raw status string.
     */
    private val isCrewAtPlace: Boolean
        get() {
            val order = OrderManager.getInstance().currentOrder ?: return false
            return order.status == "crew_at_place"
        }

    private val isClientInside: Boolean
        get() {
            val order = OrderManager.getInstance().currentOrder ?: return false
            return order.status == "client_inside"
        }

    /**
     * Defaults to true when no current order exists, so buttons stay enabled before an order is
     * loaded; otherwise it follows order.isEditable.
     */
    private val canInteract: Boolean
        get() {
            val order = OrderManager.getInstance().currentOrder ?: return true
            return order.isEditable
        }

    /**
     * Only VISIBLE counts, so INVISIBLE and GONE buttons are both treated as absent. Example:
     * cancel and chat visible with the other three GONE gives a count of 2, so this returns true.
     */
    private val isTwoButtonLayout: Boolean
        get() {
            var count = 0
            if (cancelButton.visibility == View.VISIBLE) count++
            if (driverCallButton.visibility == View.VISIBLE) count++
            if (accelerationButton.visibility == View.VISIBLE) count++
            if (chatButton.visibility == View.VISIBLE) count++
            if (clientComingButton.visibility == View.VISIBLE) count++

            return count == 2
        }

    /**
     * True only for a positive id that OrderManager reports as flagged; an id of zero or below
     * always counts as not stored. The id is passed as a string.
     */
    private val isOrderStored: Boolean
        get() {
            val order = OrderManager.getInstance().currentOrder ?: return false
            val orderId = order.id
            return orderId > 0 && OrderManager.getInstance().isOrderFlagged("" + orderId)
        }

    /**
     * Without a current order, this falls back to the uncreated order's isAccelerable flag and the
     * default crew type. Acceleration is offered only when that crew type has a non-null,
     * non-empty requirements list and the isAccelerable flag is false.
     */
    private val canAccelerate: Boolean
        get() {
            val order = OrderManager.getInstance().currentOrder
            val uncreatedOrder = OrderManager.getInstance().uncreatedOrder
            val isAcceptingAutoRequest = order?.isAccelerable ?: uncreatedOrder.isAccelerable
            val crewTypeId = order?.crewTypeId ?: 0

            // A missing order, or a crewTypeId of 0 or less, selects the default crew type.
            val crewType = if (order != null && crewTypeId > 0) {
                CrewTypeManager.getInstance().getCrewTypeById(crewTypeId)
            } else {
                CrewTypeManager.getInstance().defaultCrewType
            }

            val requirements = RequirementsManager.getInstance().getRequirements(crewType)

            return requirements != null && !requirements.isEmpty() && !isAcceptingAutoRequest
        }

    /**
     * By operator precedence this reads as (chat enabled and crew tariff present) or driver phone
     * or company phone. Example: with chat disabled but a crew that has a phone, the result is
     * true.
     */
    private val canCallDriver: Boolean
        get() {
            val crewTariff = OrderManager.getInstance().crewTariff
            val isInChat = OrderManager.getInstance().isChatEnabled
            val hasDriverPhone = hasDriverPhone()
            val hasPhoneNumber = hasPhoneNumber()

            return isInChat && crewTariff != null || hasDriverPhone || hasPhoneNumber
        }

    /**
     * False with no order; otherwise the status must appear in Order.getActiveStatuses().
     */
    private val isChatAllowedStatus: Boolean
        get() {
            val order = OrderManager.getInstance().currentOrder ?: return false
            return Order.getActiveStatuses().contains(order.status)
        }

    /**
     * Public, and reflects only OrderManager.isChatEnabled, without looking at the order status.
     */
    val isOrderInProgress: Boolean
        get() = OrderManager.getInstance().isChatEnabled

    private val canChat: Boolean
        get() = OrderManager.getInstance().isChatAllowed && isChatAllowedStatus

    fun setStatusViewCollapsed(collapsed: Boolean) {
        // Intentionally empty
    }

    fun clearListener() {
        this.listener = null
    }

    private fun reportAccelerateClick() {
        val bundle = Bundle()
        Analytics.getInstance().logEvent("on_accelerate_click", bundle)
    }

    /**
     * Formats the phone for the selected group; a null or empty formatted result gives false.
     */
    fun hasPhoneNumber(): Boolean {
        val group = GarlaVexManager.getInstance().findSelectedGroup()
        val phone = CompanyFormatter.getInstance().format(group)

        return !TextUtils.isEmpty(phone)
    }

    private fun setupAccelerationButton() {
        accelerationButton.findViewById<ImageView>(R.id.order_button_image)?.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_acceleration))
        val buttonMessage = resources.getText(R.string.select_crew_status_view_client_acceleration)!!.toString()
        accelerationButton.findViewById<ConstrainedTextView>(R.id.button_text)?.setLimitedText(buttonMessage)

        accelerationButton.findViewById<View>(R.id.order_button_clickable_back)
                ?.setOnClickListener { _view -> onAccelerationClick(_view) }
    }

    /**
     * Undoes the greying that requestCancel applies by restoring full alpha and re-enabling the
     * inner clickable.
     */
    fun enableCancelButton() {
        cancelButton.alpha = 1.0f
        cancelButton.findViewById<View>(R.id.order_button_clickable_back)?.apply {
            isEnabled = true
            isClickable = true
        }
    }

    /**
     * Only the inner clickable and the icon change here; the label colour and the container's
     * enabled state stay as they were.
     */
    fun disableCallButton() {
        driverCallButton.findViewById<View>(R.id.order_button_clickable_back)?.isEnabled = false
        driverCallButton.findViewById<ImageView>(R.id.order_button_image)?.alpha = 0.4f
    }

    fun enableCallButton() {
        driverCallButton.findViewById<View>(R.id.order_button_clickable_back)?.isEnabled = true
        driverCallButton.findViewById<ImageView>(R.id.order_button_image)?.alpha = 1f
    }

    /**
     * The cancel button is greyed and made unclickable before the listener fires, so a second tap
     * cannot send another onCancel. It stays that way until enableCancelButton runs or a show
     * method calls setButtonEnabled on it again.
     */
    private fun requestCancel() {
        if (listener != null && canInteract) {
            cancelButton.alpha = 0.4f
            cancelButton.findViewById<View>(R.id.order_button_clickable_back)?.apply {
                isEnabled = false
                isClickable = false
            }
            listener!!.onCancel()
        }
    }

    private fun reportChatOpen() {
        val bundle = Bundle()
        Analytics.getInstance().logEvent("on_chat_open", bundle)
    }

    private fun animateBounce() {
        AnimationUtils.animateBounce(this)
    }

    private fun shake() {
        AnimationUtils.shake(this, -10)
    }

    /**
     * Null when no crew counts as assigned, which makes hasDriverPhone false.
     */
    private val driverPhone: String?
        get() {
            val crew = assignedCrew ?: return null
            return crew.phone
        }

    /**
     * While the status is null, new or driver_refused, no crew is returned, so a crew phone is not
     * used until one has actually been assigned.
     */
    private val assignedCrew: Crew?
        get() {
            val order = OrderManager.getInstance().currentOrder ?: return null
            when (OrderManager.getInstance().currentOrder?.status) {
                null -> return null
                "new", "driver_refused" -> return null

                else -> return order.crew
            }
        }

    /**
     * With exactly two buttons the margins widen, which pulls the pair toward the centre.
     */
    private val endGuidelinePercent: Float
        get() = if (isTwoButtonLayout) 0.88f else 0.93f

    private val startGuidelinePercent: Float
        get() = if (isTwoButtonLayout) 0.12f else 0.07f

    private fun reportClientComing() {
        val bundle = Bundle()
        Analytics.getInstance().logEvent("on_client_coming", bundle)
    }

    /**
     * Records the positive current order id through setOrderNoteLocal; the reset methods and
     * showOrderCancelled call it before hiding the buttons.
     */
    private fun storeOrderId() {
        val order = OrderManager.getInstance().currentOrder
        if (order != null) {
            val orderId = order.id
            if (orderId > 0) {
                OrderManager.getInstance().setOrderNoteLocal("" + orderId)
            }
        }
    }

    /**
     * Public counterpart of storeOrderId with the same effect, building the id string with
     * toString.
     */
    fun updateOrderNote() {
        val order = OrderManager.getInstance().currentOrder
        if (order != null) {
            val orderId = order.id
            if (orderId > 0) {
                OrderManager.getInstance().setOrderNoteLocal(orderId.toString())
            }
        }
    }

    /**
     * Closes the dialog only while it is showing and no current order remains.
     */
    private fun dismissDialog() {
        if (dialog != null && dialog!!.isShowing && !OrderManager.getInstance().hasCurrentOrder()) {
            dialog!!.dismiss()
        }
    }

    /**
     * Uses GONE, which removes the buttons from layout, unlike hideButtons, which uses INVISIBLE
     * and keeps their space.
     */
    private fun hideAllButtons() {
        cancelButton.visibility = View.GONE
        driverCallButton.visibility = View.GONE
        accelerationButton.visibility = View.GONE
        chatButton.visibility = View.GONE
        clientComingButton.visibility = View.GONE
    }

    /**
     * Returns without touching visibility or guidelines when there is no created order. The button
     * is shown only when canAccelerate holds and the created order's crew type also has
     * requirements.
     */
    fun updateAccelerationButton() {
        val orderDraft = OrderManager.getInstance().createdOrder ?: return

        val available = RequirementsManager.getInstance().getRequirements(orderDraft.crewType)

        if (canAccelerate) {
            accelerationButton.visibility = if (available.isEmpty()) View.GONE else View.VISIBLE
        } else {
            accelerationButton.visibility = View.GONE
        }
        updateGuidelines()
    }

    /**
     * Skips any button that is not VISIBLE, so callers must set visibility first; a hidden button
     * keeps whatever enabled state it had. Besides alpha and clickability, it swaps the inner
     * background between the selector and the plain shape, and switches the label colour.
     */
    private fun setButtonEnabled(button: ConstraintLayout, isEnabled: Boolean) {
        if (button.visibility != View.VISIBLE) return
        button.alpha = if (isEnabled) 1.0f else 0.4f
        button.isEnabled = isEnabled
        button.isClickable = isEnabled

        button.findViewById<View>(R.id.order_button_clickable_back)?.apply {
            this.isEnabled = isEnabled
            this.isClickable = isEnabled
            setBackgroundResource(
                if (isEnabled) R.drawable.selector_round_button
                else R.drawable.shape_round_button
            )
        }

        button.findViewById<ConstrainedTextView>(R.id.button_text)?.apply {
            if (isEnabled) setTextColor(
                ColorUtils.getColor(
                    this@OrderControlView.context,
                    R.color.order_state_buttons
                )
            )
            else setTextColor(
                ContextCompat.getColor(
                    this@OrderControlView.context,
                    R.color.primary_text_color
                )
            )
        }
    }

    /**
     * The cast requires the drawable resource to be a GradientDrawable, otherwise it throws; the
     * badge is then tinted with the accent colour.
     */
    private fun setupMsgCount() {
        val background =
            ContextCompat.getDrawable(context, R.drawable.requirements_count_background) as GradientDrawable
        background.setColor(ContextCompat.getColor(context, R.color.accent))
        msgCount.background = background
        msgCount.postInvalidate()
    }

    /**
     * Uses the order's cancelReason, falling back to the generic warning text when that is null or
     * empty. Pressing OK leads to onCancelConfirmed.
     */
    private fun showCancelWarning() {
        val builder = DialogBuilder()
        builder.title = context.getString(R.string.finish_order_cancelled_warning_title)

        val order = OrderManager.getInstance().currentOrder
        var msg = order?.cancelReason ?: ""
        if (TextUtils.isEmpty(msg)) {
            msg = context.getString(R.string.finish_order_cancelled_warning_msg)
        }
        builder.message = msg
        builder.setButtonText(context.getString(R.string.app_ok))
        builder.onConfirm { onCancelWarningOk() }
        val baseActivity = context as DialogsActivity
        builder.show(baseActivity.supportFragmentManager, null, baseActivity)
    }

    private fun onCancelClick(view: View) {
        if (flapView.visibility != View.VISIBLE) requestCancel()
    }

    private fun onChatClick(view: View) {
        if (flapView.visibility != View.VISIBLE && canInteract) {
            if (listener != null) {
                listener!!.onChat()
            }
            reportChatOpen()
        }
    }

    private fun onCancelWarningOk() {
        if (listener != null) {
            listener!!.onCancelConfirmed()
        }
    }

    /**
     * Hides the placeholder, sets the text, then passes showStatusView as the fade callback so the
     * status ends VISIBLE.
     */
    private fun showStatusUnavailable() {
        placeholder.visibility = View.GONE
        statusView.setText(R.string.available_crews_status_unavailable_status)
        ViewAnimations.fadeVisibilityGone(statusView, true) { this.showStatusView() }
    }

    private fun showStatusView() {
        statusView.visibility = View.VISIBLE
    }

    /**
     * Uses INVISIBLE, which keeps each button's slot in the layout; only the placeholder is
     * removed with GONE.
     */
    private fun hideButtons() {
        cancelButton.visibility = View.INVISIBLE
        driverCallButton.visibility = View.INVISIBLE
        accelerationButton.visibility = View.INVISIBLE
        chatButton.visibility = View.INVISIBLE
        clientComingButton.visibility = View.INVISIBLE
        placeholder.visibility = View.GONE
    }

    /**
     * Ends any running transitions on root before hiding the button, then reflows the guidelines.
     * Only the container's listener is cleared; the inner clickable keeps its handler.
     */
    fun hideClientComing() {
        TransitionManager.endTransitions(root)
        clientComingButton.setOnClickListener(null)
        clientComingButton.visibility = View.GONE
        updateGuidelines()
    }

    /**
     * Both analytics reports run only when a listener is set and interaction is allowed.
     */
    private fun onAccelerationClick(view: View) {
        if (listener != null && flapView.visibility != View.VISIBLE && canInteract) {
            listener!!.onAccelerate()
            Analytics.getInstance().reportAccelerate()
            reportAccelerateClick()
        }
    }

    private fun onDriverCallClick(view: View) {
        if (flapView.visibility != View.VISIBLE) {
            if (listener != null) {
                listener!!.onDriverCall()
            }
        }
    }

    /**
     * The same button acts by status: crew_at_place sends onCrewAtPlace plus two analytics events,
     * client_inside sends onClientInside, and any other status does nothing.
     */
    private fun onClientComingClick(view: View) {
        if (flapView.visibility != View.VISIBLE && canInteract) {
            if (isCrewAtPlace) {
                if (listener != null) {
                    listener!!.onCrewAtPlace()
                }
                Analytics.getInstance().reportCrewAtPlace()
                reportClientComing()
            } else if (isClientInside) {
                if (listener != null) {
                    listener!!.onClientInside()
                }
            }
        }
    }

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    fun showFlap() {
        flapView.visibility = View.VISIBLE

        topDivider.visibility = View.INVISIBLE
    }

    /**
     * Restores the divider at half opacity, the same value showFinishLayout enforces.
     */
    fun hideFlap() {
        flapView.visibility = View.GONE
        topDivider.visibility = View.VISIBLE
        topDivider.alpha = 0.5f
    }

    fun hasDriverPhone(): Boolean {
        return !TextUtils.isEmpty(driverPhone)
    }

    /**
     * Each side is scaled by 1.25 and truncated by toInt. Example: 16px becomes 20, and 10px
     * becomes 12.
     */
    private fun enlargePadding(view: ImageView) {
        val paddingLeft = (view.paddingLeft * PADDING_ENLARGE_FACTOR).toInt()
        val paddingTop = (view.paddingTop * PADDING_ENLARGE_FACTOR).toInt()
        val paddingRight = (view.paddingRight * PADDING_ENLARGE_FACTOR).toInt()
        val paddingBottom = (view.paddingBottom * PADDING_ENLARGE_FACTOR).toInt()
        view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom)
        view.requestLayout()
    }

    /**
     * The icon is ignored unless chat is allowed and the order status is active.
     */
    fun setChatIcon(icon: Drawable?) {
        if (OrderManager.getInstance().isChatAllowed && isChatAllowedStatus && chatButton != null) {
            chatButton.findViewById<ImageView>(R.id.chat_button_image)?.setImageDrawable(icon)
        }
    }

    /**
     * Starts a 500 ms ChangeBounds transition before editing the params, so the guideline move
     * animates. Params are reassigned only when the percent differs. Call it after visibilities
     * are final, since the percents come from isTwoButtonLayout.
     */
    private fun updateGuidelines() {
        TransitionManager.beginDelayedTransition(root, ChangeBounds().setDuration(500L))
        var layoutParams = guidelineStart.layoutParams as ConstraintLayout.LayoutParams
        val startGuidelinePercent = startGuidelinePercent
        if (layoutParams.guidePercent != startGuidelinePercent) {
            layoutParams.guidePercent = startGuidelinePercent
            guidelineStart.layoutParams = layoutParams
        }
        layoutParams = guidelineEnd.layoutParams as ConstraintLayout.LayoutParams
        val endGuidelinePercent = this.endGuidelinePercent
        if (layoutParams.guidePercent != endGuidelinePercent) {
            layoutParams.guidePercent = endGuidelinePercent
            guidelineEnd.layoutParams = layoutParams
        }
    }

    /**
     * None of the reset methods touch the guidelines, the status text or the divider; they only
     * store the id where relevant and hide buttons with INVISIBLE.
     */
    fun resetAndClear() {
        storeOrderId()
        hideButtons()
    }

    fun resetWithRequest() {
        storeOrderId()
        hideButtons()
        resetState()
    }

    fun resetToDefault() {
        storeOrderId()
        hideButtons()
        resetState()
    }

    fun resetView() {
        hideButtons()
    }

    fun resetButtons() {
        hideButtons()
    }

    fun resetState() {
        hideButtons()
    }

    /**
     * Stores the id, hides the buttons, shows the cancellation warning dialog and reports the
     * cancel to analytics, in that order.
     */
    fun showOrderCancelled() {
        storeOrderId()
        hideButtons()
        showCancelWarning()
        Analytics.getInstance().reportOrderCancel()
    }

    /**
     * The chat visibility is only recomputed when chat is not already visible, so a visible chat
     * button stays visible here.
     */
    fun showLayoutWithoutCancel() {
        val om = OrderManager.getInstance()

        placeholder.visibility = View.GONE

        cancelButton.visibility = View.GONE

        driverCallButton.visibility = if (canCallDriver) View.VISIBLE else View.GONE

        if (chatButton.visibility != View.VISIBLE) {
            chatButton.visibility =
                if (om.isChatAllowed && isChatAllowedStatus) View.VISIBLE else View.GONE
        }

        clientComingButton.visibility = View.GONE

        accelerationButton.visibility = View.GONE

        topDivider.visibility = View.VISIBLE

        setButtonEnabled(cancelButton, canInteract)
        setButtonEnabled(chatButton, canInteract)

        animateBounce()
        updateGuidelines()
        dismissDialog()
    }

    /**
     * Shows cancel, plus call and acceleration when allowed, and hides chat and client coming.
     * When gentle is true, the changes animate.
     */
    fun showOrderLayout(gentle: Boolean) {
        if (gentle) {
            TransitionManager.beginDelayedTransition(root, ChangeBounds())
        }

        placeholder.visibility = View.GONE

        if (cancelButton.visibility != View.VISIBLE) cancelButton.visibility = View.VISIBLE

        driverCallButton.visibility = if (canCallDriver) View.VISIBLE else View.GONE

        accelerationButton.visibility = if (canAccelerate) View.VISIBLE else View.GONE

        if (chatButton.visibility != View.GONE) chatButton.visibility = View.GONE

        if (clientComingButton.visibility != View.GONE) clientComingButton.visibility = View.GONE

        setButtonEnabled(cancelButton, canInteract)
        setButtonEnabled(accelerationButton, canInteract)

        updateGuidelines()
    }

    /**
     * The call button appears only when both the isInChat argument and canCallDriver are true;
     * cancel is always shown.
     */
    fun showDriverCallOnly(gentle: Boolean, isInChat: Boolean) {
        if (gentle) {
            TransitionManager.beginDelayedTransition(root, ChangeBounds())
        }

        placeholder.visibility = View.GONE

        chatButton.visibility = View.GONE

        clientComingButton.visibility = View.GONE

        accelerationButton.visibility = View.GONE

        driverCallButton.visibility = if (isInChat && canCallDriver) View.VISIBLE else View.GONE

        cancelButton.visibility = View.VISIBLE

        setButtonEnabled(cancelButton, canInteract)

        updateGuidelines()
    }

    /**
     * Shows cancel with optional call and chat, hides acceleration and client coming, then bounces
     * the panel.
     */
    fun showAssignedCrewLayout(gentle: Boolean) {
        if (gentle) {
            TransitionManager.beginDelayedTransition(root, ChangeBounds())
        }

        val om = OrderManager.getInstance()

        placeholder.visibility = View.GONE

        cancelButton.visibility = View.VISIBLE

        driverCallButton.visibility = if (canCallDriver) View.VISIBLE else View.GONE

        chatButton.visibility =
            if (om.isChatAllowed && isChatAllowedStatus) View.VISIBLE else View.GONE

        clientComingButton.visibility = View.GONE

        accelerationButton.visibility = View.GONE

        topDivider.visibility = View.VISIBLE

        setButtonEnabled(cancelButton, canInteract)
        setButtonEnabled(chatButton, canInteract)

        animateBounce()
        updateGuidelines()
    }

    /**
     * updateGuidelines runs both before and after the visibility changes; only the second call
     * sees the new button count. Acceleration, client coming and the placeholder keep their
     * previous state.
     */
    fun showWaitingLayout() {
        shake()
        val om = OrderManager.getInstance()

        TransitionManager.beginDelayedTransition(root, ChangeBounds())

        updateGuidelines()

        cancelButton.visibility = View.VISIBLE

        driverCallButton.visibility = if (canCallDriver) View.VISIBLE else View.GONE

        chatButton.visibility = if (!om.isChatAllowed || !isChatAllowedStatus) View.GONE else View.VISIBLE

        updateGuidelines()
    }

    /**
     * The call button is only ever turned on here, never off, so an already visible call button
     * stays even if canCallDriver is false.
     */
    fun showAcceptedLayout(gentle: Boolean) {
        if (gentle) {
            TransitionManager.beginDelayedTransition(root, ChangeBounds().setDuration(500L))
        }
        cancelButton.visibility = View.VISIBLE

        accelerationButton.visibility = View.GONE

        if (driverCallButton.visibility != View.VISIBLE) {
            if (canCallDriver) {
                driverCallButton.visibility = View.VISIBLE
            }
        }

        chatButton.visibility = if (canChat) View.VISIBLE else View.GONE

        clientComingButton.visibility = View.GONE

        placeholder.visibility = View.GONE

        updateGuidelines()

        setButtonEnabled(cancelButton, canInteract)
        setButtonEnabled(chatButton, canInteract)
    }

    /**
     * When force is true, the hide animates; the unavailable status text is then shown and the
     * finish flag is reset.
     */
    fun showNoCrews(force: Boolean) {
        if (force) {
            TransitionManager.beginDelayedTransition(root, ChangeBounds())
        }

        hideButtons()

        showStatusUnavailable()

        clientComingShown = false
    }

    /**
     * The text is cleared first, and hideStatusView runs as the fade callback, ending with the
     * view GONE and the text cleared again.
     */
    fun clearStatus() {
        statusView.setText(null)
        ViewAnimations.fadeVisibilityGone(statusView, false) { this.hideStatusView() }
    }

    private fun hideStatusView() {
        this.statusView.visibility = View.GONE
        this.statusView.setText(null)
    }

    /**
     * Clearing clientComingShown lets the next showFinishLayout report onFinishShown again.
     */
    fun restoreLayout(isGentle: Boolean) {
        clientComingShown = false
        placeholder.visibility = View.GONE
        showOrderLayout(isGentle)
    }

    /**
     * The client-coming button is reused here. While OrderManager is waiting for confirmation it
     * shows the confirm icon and label; otherwise it is hidden with the cancel icon and label. If
     * call, chat or waiting-for-confirmation applies, only those buttons are shown. Otherwise
     * every button is GONE, and the divider is forced visible at half opacity unless the flap is
     * showing.
     */
    fun showFinishLayout(isGentle: Boolean) {
        if (isGentle) {
            TransitionManager.beginDelayedTransition(root, ChangeBounds().setDuration(500L))
        }
        placeholder.visibility = View.GONE

        if (listener != null && !clientComingShown) {
            clientComingShown = true
            listener!!.onFinishShown()
        }

        val image = clientComingButton.findViewById<ImageView>(R.id.order_button_image)
        val text = clientComingButton.findViewById<ConstrainedTextView>(R.id.button_text)

        if (OrderManager.getInstance().isWaitingConfirm) {
            clientComingButton.visibility = View.VISIBLE
            image?.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_confirm))
            text?.setLimitedText(resources.getText(R.string.finish_order_error_btn_msg).toString())
        } else {
            image?.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_order_cancel))
            clientComingButton.visibility = View.GONE
            text?.setLimitedText(resources.getText(R.string.tariff_increased_dialog_cancel_btn).toString())
        }

        if (canCallDriver || canChat || OrderManager.getInstance().isWaitingConfirm) {
            cancelButton.visibility = View.GONE

            accelerationButton.visibility = View.GONE

            chatButton.visibility = if (canChat) View.VISIBLE else View.GONE

            driverCallButton.visibility = if (canCallDriver) View.VISIBLE else View.GONE
        } else {
            cancelButton.visibility = View.GONE

            accelerationButton.visibility = View.GONE

            chatButton.visibility = View.GONE
            driverCallButton.visibility = View.GONE

            topDivider.visibility = View.VISIBLE
            if (topDivider.alpha != 0.5f && flapView.visibility != View.VISIBLE) topDivider.alpha = 0.5f

            hideAllButtons()
        }

        setButtonEnabled(cancelButton, canInteract)
        setButtonEnabled(chatButton, canInteract)
        setButtonEnabled(clientComingButton, canInteract)

        updateGuidelines()
        dismissDialog()
    }

    /**
     * The client-coming button is hidden once isOrderStored is true; its visibility is set twice
     * from that same test. Cancel follows isCancelAllowed, and the dialog is dismissed when
     * cancelling is not allowed.
     */
    fun showClientComingLayout(isGentle: Boolean) {
        if (isGentle) {
            TransitionManager.beginDelayedTransition(root, ChangeBounds())
        }

        placeholder.visibility = View.GONE

        if (!isOrderStored) {
            clientComingButton.visibility = View.VISIBLE
        } else {
            clientComingButton.visibility = View.GONE
        }
        accelerationButton.visibility = View.GONE

        cancelButton.visibility =
            if (OrderManager.getInstance().isCancelAllowed) View.VISIBLE else View.GONE

        driverCallButton.visibility = if (canCallDriver) View.VISIBLE else View.GONE

        chatButton.visibility = if (canChat) View.VISIBLE else View.GONE

        clientComingButton.visibility = if (isOrderStored) View.GONE else View.VISIBLE

        topDivider.visibility = View.VISIBLE

        updateGuidelines()

        if (!OrderManager.getInstance().isCancelAllowed) {
            dismissDialog()
        }

        setButtonEnabled(cancelButton, canInteract)
        setButtonEnabled(chatButton, canInteract)
        setButtonEnabled(clientComingButton, canInteract)
    }

    companion object {
        /**
         * Multiplier applied to each side of the cancel icon's padding by enlargePadding.
         */
        private const val PADDING_ENLARGE_FACTOR = 1.25
    }
}
