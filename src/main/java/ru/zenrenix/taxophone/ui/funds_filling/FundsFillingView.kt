/*
 * Builds the funds-filling screen and lets a caller drive it through setters for client info, the
 * amount, the action button, a wait overlay, an error dialog and a rebuilt list of payment
 * options. showPaymentOptions creates the option rows in order (Google Pay, then one row per bank
 * card, then an add-card row), and each row's click handler writes selectedPaymentItem before
 * passing it to the caller's listener. selectedPaymentItem is the shared selection state: the
 * first row built while its id is still empty claims the selection, and every other row is styled
 * against it. Calls depend on order: showPaymentViews must come before setCurrencyVisible, because
 * the wait views are only assigned there, and showConfirmation must come before showError, or
 * showError has no dialog to show.
 */
package ru.zenrenix.taxophone.ui.funds_filling

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Animatable
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView

import butterknife.BindView
import butterknife.ButterKnife

import app.funds.FundsFillingView2
import app.funds.PaymentItem

import dialogs.ErrorDialog

import cards.PaymentCardView

import base.ActionCallback

import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo
import ru.zenrenix.taxophone.provider.payment_provider.models.BankCard
import ru.zenrenix.taxophone.utils.BitmapUtils
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimations
import ru.zenrenix.taxophone.view.view.base.BaseView
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView
import topbar.BarBackgroundType

class FundsFillingView(context: Context) : BaseView(context), FundsFillingView2 {

    @BindView(R.id.item_payment_options_subtitle)
    lateinit var subtitleTextView: TextView

    @BindView(R.id.item_payment_options_title)
    lateinit var titleTextView: TextView

    @BindView(R.id.item_payment_options_amount)
    lateinit var amountTextView: TextView

    @BindView(R.id.amount_selected_value_hint)
    lateinit var valueHintTextView: TextView

    @BindView(R.id.bonus_selected_value)
    lateinit var valueEditText: EditText

    @BindView(R.id.payment_options_list_scroller)
    lateinit var cardsContainerScroll: NestedScrollView

    @BindView(R.id.payment_options_list_layout)
    lateinit var cardsContainerLayout: LinearLayout

    @BindView(R.id.action_button)
    lateinit var actionButton: Button

    @BindView(R.id.user_info_load_progress)
    lateinit var userInfoLoad: ProgressBar

    @BindView(R.id.account_icon)
    lateinit var accountImageView: ImageView

    @BindView(R.id.transfer_confirmed_img)
    lateinit var transferConfirmed: ImageView

    @BindView(R.id.transfer_confirmed_img_msg)
    lateinit var transferConfirmedMsg: TextView

    @BindView(R.id.account_group)
    lateinit var clientInfoGroup: Group

    /**
     * These views are not part of this layout. They are handed in by showPaymentViews, and
     * touching them earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var waitShadowView: View
    private lateinit var waitProgressBar: ProgressBar
    private lateinit var waitMsgTextView: TextView

    /**
     * These hold the special rows created by showPaymentOptions and stay null until it runs.
     * setPaymentsEnabled acts only on addCardView, so it does nothing before the add-card row
     * exists.
     */
    private var googlePayView: PaymentCardView? = null
    private var addCardView: PaymentCardView? = null
    private var updatingCardView: PaymentCardView? = null

    /**
     * Holds the bank-card rows in display order. addCardItems clears it before each rebuild, and
     * updateCardItemState styles a row only when this list is non-empty.
     */
    private val cardViews = ArrayList<PaymentCardView>()
    private var errorDialog: ErrorDialog? = null
    /**
     * Read by every row click handler. When false, clicks are ignored, but the rows keep their
     * look and remain clickable.
     */
    private var listElementClickable = true
    private val activeAlpha = 1.0f
    private val inactiveAlpha = 0.35f
    /**
     * Starts with an empty id. updateGooglePayItem and updateCardItemState replace that with the
     * first item they build, so the first row shown becomes the default selection.
     */
    private var selectedPaymentItem = PaymentItem("")
    /**
     * Delay in milliseconds before showEmptyState scrolls the card list, giving the rows time to
     * be laid out.
     */
    private val scrollDelay = 500L

    init {
        initView()
    }

    override fun onViewReady() {}

    /**
     * Passes false for each of the five views, the same flag that setCurrencyVisible forwards as
     * its visible argument, so this fades the client info, the amount input and the card list out
     * of view.
     */
    override fun hideProgress() {
        ViewAnimations.fadeVisibilityGone(clientInfoGroup, false, null)
        ViewAnimations.fadeVisibilityGone(valueEditText, false, null)
        ViewAnimations.fadeVisibilityGone(valueHintTextView, false, null)
        ViewAnimations.fadeVisibilityGone(cardsContainerScroll, false, null)
        ViewAnimations.fadeVisibilityGone(cardsContainerLayout, false, null)
    }

    override fun setSubmitEnabled(submitEnabled: Boolean) {
        // Despite its name, this shows or hides the userInfoLoad progress bar and leaves
        // actionButton unchanged.
        userInfoLoad.visibility = if (submitEnabled) View.VISIBLE else View.GONE
    }

    override fun setAmount(amount: String?) {
        amountTextView.text = amount
    }

    override fun setTopBar(topBarView: TopBarView, backClickListener: ActionCallback?) {
        topBarView.setShouldShowTitle(true)
        topBarView.setTitle(topBarView.context.getString(R.string.funds_filling_screen_title))
        topBarView.setTitleLargeStyle()
        topBarView.setBackgroundType(BarBackgroundType.WHITE)
        topBarView.setBackBackgroundType(BarBackgroundType.WHITE)
        topBarView.setClickListener { view -> invokeTopBarAction(backClickListener, view) }
        topBarView.setBackButtonVisibility(true, false)
        topBarView.refresh()
    }

    override fun setProgressVisible(progressVisible: Boolean) {
        // INVISIBLE rather than GONE keeps the group's space in the layout while it is hidden.
        clientInfoGroup.visibility = if (progressVisible) View.VISIBLE else View.INVISIBLE
    }

    override fun setClientInfo(info: ClientInfo) {
        subtitleTextView.text = info.name
        val accountImageResId: Int
        // isEntity chooses both the business icon and the entity label; any other client gets the
        // individual icon and label.
        if (info.isEntity) {
            accountImageResId = R.drawable.ic_acc_business
            titleTextView.text = context.getText(R.string.activity_balance_item_client_type_entity)
        } else {
            accountImageResId = R.drawable.ic_individual
            titleTextView.text = context.getText(R.string.activity_balance_item_client_type_individual)
        }
        accountImageView.setImageDrawable(BitmapUtils.getDrawable(accountImageResId))
    }

    override fun setActionButtonText(text: String) {
        actionButton.text = text
    }

    override fun setActionButtonEnabled(enabled: Boolean) {
        // All three flags are set together, so a disabled button neither responds to clicks nor
        // takes focus.
        actionButton.setEnabled(enabled)
        actionButton.setClickable(enabled)
        actionButton.setFocusable(enabled)
    }

    override fun setEditTextEnabled(isEnabled: Boolean) {
        valueEditText.setEnabled(isEnabled)
    }

    /**
     * Only restyles the add-card row. The disabled branch leaves the title as it was and swaps in
     * tinted icons.
     */
    override fun setPaymentsEnabled(enabled: Boolean) {
        addCardView?.let {
            if (enabled) {
                it.setTitle(R.string.select_payment_options_add_card)
                it.setIcon(BitmapUtils.getDrawable(R.drawable.ic_add_card), false, false)
                it.setActiveTitle(true)
                it.setCheckIcon(BitmapUtils.getIcon(R.drawable.ic_add_bank_card))
                it.setClickable(true)
            } else {
                it.setIcon(BitmapUtils.getTintedDrawable(R.drawable.ic_add_card, R.color.icon_disabled_color), false, false)
                it.setActiveTitle(false)
                it.setCheckIcon(BitmapUtils.getTintedIcon(R.drawable.ic_add_bank_card, R.color.footer_button_view_disabled_color))
                it.setClickable(false)
            }
        }
    }

    override fun setListElementClickable(isClickable: Boolean) {
        listElementClickable = isClickable
    }

    override fun getSelectedPaymentItem(): PaymentItem {
        return selectedPaymentItem
    }

    override fun setSelectedPaymentItem(paymentItem: PaymentItem) {
        this.selectedPaymentItem = paymentItem
    }

    override fun getCurrentValueEditText(): EditText {
        return valueEditText
    }

    override fun hideKeyboard() {
        hideKeyboard(valueEditText)
    }

    override fun setKeyboardVisible(visible: Boolean) {
        // Shows or hides the action button; no keyboard is touched here.
        actionButton.visibility = if (visible) View.VISIBLE else View.GONE
    }

    override fun showError() {
        val dialog = errorDialog
        // The dialog exists only after showConfirmation. The isShowing and isAdded checks stop the
        // same fragment instance from being added twice, and the context must be an
        // AppCompatActivity to reach supportFragmentManager.
        if (dialog != null && !dialog.isShowing() && !dialog.isAdded && context is AppCompatActivity) {
            dialog.show((context as AppCompatActivity).supportFragmentManager, "FUNDS_TRANSFER_ERROR_DIALOG_TAG")
        }
    }

    override fun showPaymentViews(shadow: View, bar: ProgressBar, message: TextView) {
        // Keeps the caller's overlay views, then resets them to hidden and sets their wait
        // message.
        waitShadowView = shadow
        waitProgressBar = bar
        waitMsgTextView = message
        hideWaitViews()
    }

    override fun setCurrencyVisible(visible: Boolean) {
        ViewAnimations.fadeVisibilityGone(waitShadowView, visible, null)
        ViewAnimations.fadeVisibilityGone(waitProgressBar, visible, null)
        ViewAnimations.fadeVisibilityGone(waitMsgTextView, visible, null)
    }

    override fun clearInputs() {
        // Fades the confirmation image in. Once that finishes, animateTransferConfirmed starts its
        // animation and reveals the message.
        ViewAnimations.fadeVisibilityGone(transferConfirmed, true, { animateTransferConfirmed() })
    }

    override fun dismissDialogs() {
        // Dismisses only when the fragment is added. Allowing state loss lets this run after the
        // activity has saved its state. The reference is kept, so showError can show it again.
        errorDialog?.let { if (it.isAdded) it.dismissAllowingStateLoss() }
    }

    override fun showCardsUpdating() {
        val updatingItem = PaymentCardView(context)
        // A non-empty id here means later card or Google Pay rows will not claim the default
        // selection. The row is appended to the current list without clearing it first.
        selectedPaymentItem = PaymentItem("update")
        updatingItem.setIcon(BitmapUtils.getTintedDrawable(R.drawable.ic_bank_card, R.color.icon_disabled_color), false, false)
        updatingItem.setTitle(R.string.select_payment_options_updating_cards)
        updatingItem.setActiveTitle(false)
        updatingItem.setCardProgress(true)
        updatingItem.setRemoveCardImageVisibility(false)
        updatingCardView = updatingItem
        cardsContainerLayout.addView(updatingItem)
    }

    override fun showEmptyState() {
        // Posting through the scroll view delays scrollCardsDown by scrollDelay on the UI thread.
        cardsContainerScroll.postDelayed({ scrollCardsDown() }, scrollDelay)
    }

    override fun showPaymentOptions(
        listener: (PaymentItem) -> Unit,
        addCardLimitSnackbarEnabled: Boolean,
        showGooglePayCard: Boolean,
        showBankCards: Boolean,
        addCardEnabled: Boolean,
        cards: List<BankCard>?,
        mapWithCards: String?
    ) {
        // The list is rebuilt from scratch every time, but it is repopulated only when
        // addCardLimitSnackbarEnabled is true. Example: with Google Pay and bank cards shown, two
        // cards, and no prior selection, the Google Pay row claims the selection and both cards
        // are drawn tinted at 0.35 alpha.
        cardsContainerLayout.removeAllViews()
        if (addCardLimitSnackbarEnabled) {
            if (showGooglePayCard) addGooglePayItem(listener)
            if (showBankCards) {
                addCardItems(listener, cards, mapWithCards)
                // The add-card row is only built together with the bank cards.
                addAddCardItem(listener, addCardEnabled)
            }
            cardsContainerLayout.setVisibility(View.VISIBLE)
        }
    }

    override fun showConfirmation(listener: () -> Unit) {
        // Only prepares the dialog; showError displays it. Setting it non-cancelable means the
        // user must use the positive action, which runs the listener.
        val dialog = ErrorDialog()
        dialog.setPositiveAction { runAction(listener) }
        dialog.setCancelable(false)
        errorDialog = dialog
    }

    private fun runAction(confirmListener: () -> Unit) {
        confirmListener.invoke()
    }

    private fun invokeTopBarAction(callback: ActionCallback?, view: View) {
        callback?.call()
    }

    override fun setViewClickListener(listener: (View) -> Unit) {
        // Replaces any earlier click listener on the action button.
        actionButton.setOnClickListener { view -> onActionButtonClick(listener, view) }
    }

    private fun onActionButtonClick(listener: (View) -> Unit, view: View) {
        listener.invoke(view)
    }

    private fun initView() {
        // The layout is inflated without attaching, then added, so it becomes a child of this
        // view. Binding must follow inflation, and initTexts needs the bound views.
        addView(LayoutInflater.from(context).inflate(R.layout.layout_funds_filling_view, this, false))
        ButterKnife.bind(this)
        initTexts()
    }

    private fun hideWaitViews() {
        // The wait message is reset on every call, overwriting any text set in between.
        waitMsgTextView.text = context.getString(R.string.funds_filling_screen_amount_wait_msg)
        waitShadowView.visibility = View.GONE
        waitProgressBar.visibility = View.GONE
        waitMsgTextView.visibility = View.GONE
    }

    private fun scrollCardsDown() {
        // 130 is View.FOCUS_DOWN
        cardsContainerScroll.fullScroll(130)
    }

    private fun initTexts() {
        valueHintTextView.setText(R.string.funds_filling_screen_amount_hint)
        transferConfirmedMsg.setText(R.string.transfer_confirmed_msg)
        // The confirmation image and message start hidden; clearInputs reveals them.
        transferConfirmed.visibility = View.GONE
        transferConfirmedMsg.visibility = View.GONE
    }

    private fun addAddCardItem(listener: (PaymentItem) -> Unit, addCardEnabled: Boolean) {
        val addCardItem = PaymentCardView(context)
        // addCardEnabled is captured when the row is built, so a change only takes effect after
        // the list is rebuilt. The row is always styled as enabled by setPaymentsEnabled(true),
        // even when clicking it only shows the card-limit toast.
        addCardItem.setClickListener { view -> onAddCardClick(addCardEnabled, listener, view) }
        addCardItem.setRemoveCardImageVisibility(false)
        addCardItem.setAddCardMode()
        addCardView = addCardItem
        cardsContainerLayout.addView(addCardItem)
        setPaymentsEnabled(true)
    }

    private fun onAddCardClick(addCardEnabled: Boolean, listener: (PaymentItem) -> Unit, view: View) {
        if (listElementClickable) {
            if (addCardEnabled) {
                selectedPaymentItem = PaymentItem("add_card")
                listener.invoke(selectedPaymentItem)
            } else {
                showCardLimitToast()
            }
        }
    }

    private fun showCardLimitToast() {
        Toast.makeText(context, R.string.activity_add_card_limit, Toast.LENGTH_SHORT).show()
    }

    private fun addCardItems(listener: (PaymentItem) -> Unit, cards: List<BankCard>?, mapWithCards: String?) {
        // Cleared even when cards is null or empty, in which case no card rows are added.
        cardViews.clear()
        if (cards != null && !cards.isEmpty()) {
            for (card in cards) {
                addCardItem(listener, card, mapWithCards)
            }
        }
    }

    private fun addGooglePayItem(listener: (PaymentItem) -> Unit) {
        val paymentCardView = PaymentCardView(context)
        paymentCardView.setTitle("Google Pay")
        paymentCardView.setRemoveCardImageVisibility(false)
        paymentCardView.setClickListener { view -> onGooglePayClick(listener, view) }
        googlePayView = paymentCardView
        // Styling and selection are applied before the row is attached to the list.
        updateGooglePayItem()
        cardsContainerLayout.addView(paymentCardView)
    }

    private fun onGooglePayClick(listener: (PaymentItem) -> Unit, view: View) {
        if (listElementClickable) {
            selectedPaymentItem = PaymentItem("google_pay")
            listener.invoke(selectedPaymentItem)
        }
    }

    private fun animateTransferConfirmed() {
        val drawable = transferConfirmed.drawable
        // Only an Animatable drawable is started; a static image is simply shown.
        if (drawable is Animatable) {
            (drawable as Animatable).start()
        }
        transferConfirmedMsg.visibility = View.VISIBLE
    }

    private fun addCardItem(listener: (PaymentItem) -> Unit, card: BankCard, mapWithCards: String?) {
        val paymentItem = PaymentCardView(context)
        paymentItem.setClickListener { view -> onCardItemClick(card, listener, view) }
        paymentItem.setTitle(card.title)
        // The commission line is skipped only for null or the exact string "0". A value such as
        // "0.0" is still formatted into the comment.
        if (mapWithCards != null && mapWithCards != "0") {
            paymentItem.setComment(context.getString(R.string.select_payment_options_card_commission, mapWithCards))
        }
        paymentItem.setRemoveCardImageVisibility(false)
        cardViews.add(paymentItem)
        cardsContainerLayout.addView(paymentItem)
        // The row is added to cardViews before this call, so the non-empty check inside passes.
        updateCardItemState(paymentItem, card)
    }

    private fun onCardItemClick(card: BankCard, listener: (PaymentItem) -> Unit, view: View) {
        if (listElementClickable) {
            // Only the selection is updated; row styling changes on the next showPaymentOptions
            // rebuild.
            selectedPaymentItem = PaymentItem(card.id)
            listener.invoke(selectedPaymentItem)
        }
    }

    private fun updateCardItemState(cardItemView: PaymentCardView, card: BankCard) {
        if (!cardViews.isEmpty()) {
            // Nothing selected yet: the first card becomes the selected one
            if (selectedPaymentItem.id == "") {
                selectedPaymentItem = PaymentItem(card.id)
            }
            // Selection is matched by id. Example: with "c2" selected and cards c1 and c2, c1 gets
            // a gray tint, an inactive radio icon and 0.35 alpha, while c2 keeps its own icon at
            // full alpha.
            val isCardItemSelected = selectedPaymentItem.id == card.id
            // Visa is checked before Mastercard, so a card with both flags gets the Visa icon. Any
            // other card gets the generic bank-card icon.
            val drawable = when {
                card.isVisa -> if (!isCardItemSelected) {
                    BitmapUtils.getTintedDrawable(R.drawable.ic_visa, R.color.icon_disabled_color)
                } else {
                    ContextCompat.getDrawable(context, R.drawable.ic_visa)
                }
                card.isMastercard -> if (!isCardItemSelected) {
                    BitmapUtils.getTintedDrawable(R.drawable.ic_mastercard, R.color.icon_disabled_color)
                } else {
                    ContextCompat.getDrawable(context, R.drawable.ic_mastercard)
                }
                else -> if (isCardItemSelected) {
                    BitmapUtils.getDrawable(R.drawable.ic_bank_card)
                } else {
                    BitmapUtils.getTintedDrawable(R.drawable.ic_bank_card, R.color.icon_disabled_color)
                }
            }

            cardItemView.setIcon(drawable, false, false)
            cardItemView.setActiveTitle(isCardItemSelected)
            cardItemView.setCheckIcon(if (isCardItemSelected) BitmapUtils.getIcon(R.drawable.icon_radio_button_active) else ContextCompat.getDrawable(context, R.drawable.icon_radio_button_inactive_empty))
            cardItemView.alpha = if (isCardItemSelected) activeAlpha else inactiveAlpha
        }
    }

    private fun updateGooglePayItem() {
        val googlePayItem = googlePayView
        if (googlePayItem != null) {
            // Nothing selected yet: Google Pay becomes the selected item
            if (selectedPaymentItem.id == "") {
                selectedPaymentItem = PaymentItem("google_pay")
            }
            val isItermSelected = selectedPaymentItem.id == "google_pay"
            googlePayItem.setActiveTitle(isItermSelected)
            googlePayItem.setCheckIcon(if (isItermSelected) BitmapUtils.getIcon(R.drawable.icon_radio_button_active) else ContextCompat.getDrawable(context, R.drawable.icon_radio_button_inactive_empty))
            // When unselected, the Google Pay mark is tinted with the disabled color on a white
            // base instead of being shown as is.
            val drawable = if (isItermSelected) ContextCompat.getDrawable(context, R.drawable.ic_google_pay_mark_800_gray) else BitmapUtils.getTintedDrawableOnColor(R.drawable.ic_google_pay_mark_800_gray, R.color.icon_disabled_color, Color.parseColor("#FFFFFF"))
            googlePayItem.setIcon(drawable, true, false)
            googlePayItem.alpha = if (isItermSelected) activeAlpha else inactiveAlpha
        }
    }
}
