/*
 * Builds the family screen as a view that inflates its own layout, binds widgets by id through
 * ButterKnife and implements FamilyContract so a caller can push state into it. It switches one
 * layout between three modes by toggling visibility: the main list of payment options, members and
 * push switches; an invite form with name and masked phone inputs; and an invite result.
 * showPayments rebuilds the payment rows into paymentsContainerLayout, and each option click
 * changes the shared selectedItems list before calling the caller's listener. setInputLocked gates
 * most click handlers through inputEnabled. The name and phone watchers copy both inputs into
 * familyMember before each validator call.
 */
package ru.zenrenix.taxophone.ui.family

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import butterknife.BindView
import butterknife.ButterKnife
import base.ActionCallback
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import family.model.FamilyMemberState
import family.model.PaymentSelection
import paymentview.CashLessPaymentView
import cards.PaymentCardView
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.provider.auth_provider.internal.PhoneNumbersHelper
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo
import ru.zenrenix.taxophone.provider.payment_provider.models.BankCard
import ru.zenrenix.taxophone.ui.family.views.EmployeeItemView
import ru.zenrenix.taxophone.utils.BitmapUtils
import ru.zenrenix.taxophone.view.view.TaxophoneCheckbox
import ru.zenrenix.taxophone.view.view.base.BaseView
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView
import ru.tinkoff.decoro.MaskImpl
import ru.tinkoff.decoro.parser.PhoneNumberUnderscoreSlotsParser
import ru.tinkoff.decoro.slots.PredefinedSlots
import ru.tinkoff.decoro.watchers.FormatWatcher
import ru.tinkoff.decoro.watchers.MaskFormatWatcher
import topbar.BarBackgroundType

@SuppressLint("NonConstantResourceId", "ViewConstructor")
class FamilyView(context: Context) : BaseView(context), FamilyContract {

    @BindView(R.id.rootConstraintLayout)
    lateinit var rootLayout: ConstraintLayout

    /**
     * Not bound from the layout; setupTopBar assigns it. setupTopBar must run before
     * setTopBarTitle, or that call throws on the unset lateinit.
     */
    lateinit var topBarView: TopBarView

    /**
     * Despite the layout-like id, this field is the inner edit text. setupTexts and the mode
     * methods reach the surrounding TextInputLayout through parent.parent.
     */
    @BindView(R.id.familyMemberTitleTextInputLayout)
    lateinit var nameTextInput: TextInputEditText

    @BindView(R.id.familyMemberPhoneTextInputLayout)
    lateinit var phoneTextInput: TextInputEditText

    @BindView(R.id.inviteFamilyMemberSendButton)
    lateinit var inviteFamilyMemberSendButton: Button

    @BindView(R.id.inviteFamilyMemberButton)
    lateinit var inviteFamilyMemberButton: Button

    @BindView(R.id.familyMembersLayout)
    lateinit var familyMembersLayout: LinearLayout

    @BindView(R.id.familyMembersTitleTextView)
    lateinit var familyMembersTitleTextView: TextView

    @BindView(R.id.familyMembersSubtitleTextView)
    lateinit var familyMembersSubtitleTextView: TextView

    /**
     * Shown and hidden only through setCommonLoadProgress, independent of the display mode.
     */
    @BindView(R.id.ActionProgressBar)
    lateinit var actionInProgress: ProgressBar

    @BindView(R.id.familyOrderCreatePush)
    lateinit var familyOrderCreatePush: TaxophoneCheckbox

    @BindView(R.id.familyOrderFinishPush)
    lateinit var familyOrderFinishPush: TaxophoneCheckbox

    @BindView(R.id.paymentsContainerLayout)
    lateinit var paymentsContainerLayout: LinearLayout

    @BindView(R.id.paymentsDelimiterView)
    lateinit var paymentsDelimiterView: View

    /**
     * Overlay that setInputLocked(true) shows. The invite form and result modes hide it, but
     * showMembersView leaves its visibility as it was.
     */
    @BindView(R.id.whiteFlap)
    lateinit var whiteFlap: View

    @BindView(R.id.familyInviteResultComment)
    lateinit var familyInviteResultComment: TextView

    @BindView(R.id.familyInviteResultImage)
    lateinit var familyInviteResultImage: ImageView

    @BindView(R.id.familyPushTitleTextView)
    lateinit var familyPushTitleTextView: TextView

    @BindView(R.id.familyPushSubtitleTextView)
    lateinit var familyPushSubtitleTextView: TextView

    @BindView(R.id.pushDelimiterView)
    lateinit var pushDelimiterView: View

    @BindView(R.id.familyPaymentsTitleTextView)
    lateinit var familyPaymentsTitleTextView: TextView

    @BindView(R.id.familyPaymentsSubtitleTextView)
    lateinit var familyPaymentsSubtitleTextView: TextView

    @BindView(R.id.paymentsTitleDividerView)
    lateinit var familyPaymentsTitleDividerView: View

    @BindView(R.id.paymentsSubtitleDividerView)
    lateinit var familyPaymentsSubtitleDividerView: View

    @BindView(R.id.pushTitleDividerView)
    lateinit var familyPushTitleDividerView: View

    /**
     * Created by setPhoneMaskAndWatcher. clearPhoneMask and applyPhoneMask reuse this instance, so
     * both do nothing until setInputValidation has run.
     */
    private var phoneMaskWatcher: FormatWatcher? = null

    /**
     * Only one snackbar is kept; showSnackbar dismisses the previous one before replacing it.
     */
    private var snackbar: Snackbar? = null

    /**
     * State handed to the validator. syncMemberFromInputs overwrites its name and phone after each
     * text change, and resetFamilyMember swaps in a fresh instance.
     */
    override var familyMember: FamilyMemberState = FamilyMemberState()

    override var displayMode: FamilyContract.DisplayMode = FamilyContract.DisplayMode.MAIN

    /**
     * Enabled states captured when input is locked and restored on unlock. A null backup, as on an
     * unlock with no earlier lock, restores that button as disabled.
     */
    private var inviteButtonEnabledBackup: Boolean? = null
    private var sendButtonEnabledBackup: Boolean? = null
    /**
     * Checked by the payment option, push switch and invite-button handlers. It is false while
     * setInputLocked(true) is in effect, so those taps are ignored instead of forwarded.
     */
    private var inputEnabled = true

    /**
     * References to the most recently built option rows. Each showPayments call replaces them, and
     * the update methods restyle whichever row is current.
     */
    private var cashLessItemView: CashLessPaymentView? = null
    private var bonusItemView: PaymentCardView? = null
    private var addCardItemView: PaymentCardView? = null
    /**
     * Placeholder row added by showUpdatingCards. It leaves the screen only when showPayments
     * empties the container.
     */
    private var updatingCardsItemView: PaymentCardView? = null

    /**
     * Card rows built by the latest showPayments. The list is cleared before cards are re-added,
     * and updateCardOption does nothing while it is empty.
     */
    private val cardItemViews = ArrayList<PaymentCardView>()

    /**
     * Selection shared by every payment row, holding entries built from "bonus", "cash_less" or a
     * card id. Membership is tested with PaymentSelection equality.
     */
    private var selectedItems = ArrayList<PaymentSelection>()

    override val isFinishPushChecked: Boolean
        get() = familyOrderFinishPush.isChecked

    /**
     * Both getters trim, so leading or trailing spaces in the inputs never reach the caller.
     */
    override val familyMemberName: String
        get() = nameTextInput.text.toString().trim()

    override val familyMemberPhone: String
        get() = phoneTextInput.text.toString().trim()

    override fun isCreatePushChecked(): Boolean = familyOrderCreatePush.isChecked

    /**
     * Returns the live list, not a copy. The caller sees later toggles, and anything it changes in
     * the list changes the view's selection.
     */
    override fun getSelectedItems(): ArrayList<PaymentSelection> {
        return selectedItems
    }

    override fun onInitialize() {
        // nothing to initialize
    }

    /**
     * Configures the top bar for this screen and keeps it for later title changes. Taps forward to
     * the callback, and a null callback makes taps do nothing.
     */
    override fun setupTopBar(topBarView: TopBarView, callback: ActionCallback?) {
        this.topBarView = topBarView
        this.topBarView.setShouldShowTitle(true)
        this.topBarView.setBackButtonVisibility(true, false)
        this.topBarView.setTitleLargeStyle()
        this.topBarView.setBackgroundType(BarBackgroundType.WHITE)
        this.topBarView.setBackBackgroundType(BarBackgroundType.WHITE)
        this.topBarView.setClickListener { callback?.call() }
        this.topBarView.setTitle(this.topBarView.context.getString(R.string.nav_item_favorites_family_msg))
        // refresh runs last so it sees all the properties set above.
        this.topBarView.refresh()
    }

    /**
     * Rebuilds the option list from scratch on each call. The container is emptied, then rows are
     * appended in a fixed order: cash-less, bonus, cards, add-card. selectedItems survives the
     * rebuild, so each new row is styled from the current selection. Example: cash-less off, bonus
     * on and card on with two cards gives bonus, card, card, add-card.
     */
    override fun showPayments(
        listener: (PaymentSelection) -> Unit,
        addFundsClickHandler: () -> Unit,
        targetVisibleCashLess: Boolean,
        cashlessTitle: String?,
        cashlessComment: String?,
        cashlessAmount: String?,
        isCashlessActiveTitle: Boolean,
        targetVisibleCard: Boolean,
        cardList: List<BankCard>?,
        targetVisibleBonus: Boolean,
        bonusBalance: String,
        cardCommission: String?
    ) {
        // Also drops any updating-cards placeholder left by showUpdatingCards.
        paymentsContainerLayout.removeAllViews()
        if (targetVisibleCashLess) {
            addCashLessOption(listener, addFundsClickHandler, cashlessTitle, cashlessComment, cashlessAmount)
        }
        if (targetVisibleBonus) {
            addBonusOption(listener, bonusBalance)
        }
        if (targetVisibleCard) {
            // Cards are added before the add-card row so that row stays last.
            addCardOptions(listener, cardList, cardCommission)
            addAddCardOption(listener, targetVisibleCard)
        }
    }

    /**
     * Null and empty both clear the text and hide the subtitle. showMembersView later relies on
     * that empty text to keep the subtitle hidden.
     */
    override fun setPaymentSubtitle(paymentSubtitle: String?) {
        if (!paymentSubtitle.isNullOrEmpty()) {
            familyMembersSubtitleTextView.text = paymentSubtitle
            familyMembersSubtitleTextView.visibility = View.VISIBLE
        } else {
            familyMembersSubtitleTextView.text = null
            familyMembersSubtitleTextView.visibility = View.GONE
        }
    }

    /**
     * Copies the list, so later changes to the caller's list do not alter the view's selection.
     * Existing rows are not restyled until showPayments rebuilds them.
     */
    override fun setSelectedItems(items: List<PaymentSelection>) {
        selectedItems = ArrayList(items)
    }

    /**
     * Appends a disabled card row with progress shown at the end of the current container, without
     * clearing it. Calling twice adds two placeholders, and only the last one is referenced.
     */
    override fun showUpdatingCards() {
        updatingCardsItemView = PaymentCardView(context)
        updatingCardsItemView?.setIcon(BitmapUtils.getTintedDrawable(R.drawable.ic_bank_card, R.color.icon_disabled_color), false, false)
        updatingCardsItemView?.title = R.string.select_payment_options_updating_cards
        updatingCardsItemView?.setActiveTitle(false)
        updatingCardsItemView?.setCardProgress(true)
        updatingCardsItemView?.setRemoveCardImageVisibility(false)
        paymentsContainerLayout.addView(updatingCardsItemView)
    }

    /**
     * Bonus toggles its own entry and then reports it to the listener. Example: with [cash_less],
     * tapping bonus gives [cash_less, bonus], and tapping again gives [cash_less].
     */
    private fun addBonusOption(
        listener: (PaymentSelection) -> Unit,
        bonusAmount: String
    ) {
        bonusItemView = PaymentCardView(context)
        val paymentSelection = PaymentSelection("bonus")
        bonusItemView?.title = R.string.select_payment_options_bonus
        bonusItemView?.setAmount(bonusAmount)
        bonusItemView?.setRemoveCardImageVisibility(false)
        bonusItemView?.setClickListener {
            if (inputEnabled) {
                // With an empty selection the tap is swallowed and the listener is not called, so
                // bonus can never be the first item chosen.
                if (selectedItems.isNullOrEmpty()) return@setClickListener

                if (!isSelected(paymentSelection)) {
                    addSelection(paymentSelection)
                } else {
                    removeSelection(paymentSelection)
                }
                listener(paymentSelection)
            }
        }
        paymentsContainerLayout.addView(bonusItemView)
        // Styles the new row from the selection that survived the rebuild.
        updateBonusOption()
    }

    /**
     * Cash-less and card rows share one toggle rule. They toggle their own entry, and if no
     * non-bonus entry remains the whole selection is cleared, which also drops bonus.
     */
    private fun addCashLessOption(
        listener: (PaymentSelection) -> Unit,
        addFundsClickHandler: () -> Unit,
        cashlessTitle: String?,
        cashlessComment: String?,
        cashlessAmount: String?
    ) {
        cashLessItemView = CashLessPaymentView(context)
        cashLessItemView?.setTitle(R.string.activity_balance_item_client_type_individual)
        cashLessItemView?.setSubTitle(cashlessTitle)
        cashLessItemView?.setComment(cashlessComment)
        cashLessItemView?.setAmount(cashlessAmount)
        val paymentSelection = PaymentSelection("cash_less")
        cashLessItemView?.setClickListener {
            if (inputEnabled) {
                if (!isSelected(paymentSelection)) {
                    addSelection(paymentSelection)
                } else {
                    removeSelection(paymentSelection)
                }
                // Bonus cannot stay selected alone. Example: [cash_less, bonus] and a tap on
                // cash-less gives [bonus]. hasNonBonusSelection is then false, so the list becomes
                // [] and the bonus row is restyled as unselected.
                if (!hasNonBonusSelection()) {
                    selectedItems.clear()
                    updateBonusOption()
                }
                listener(paymentSelection)
            }
        }
        // Top-up is forwarded only while cash-less is in the selection; otherwise the tap is
        // ignored.
        cashLessItemView?.setAddFundsClickListener {
            if (inputEnabled) {
                if (isSelected(paymentSelection)) {
                    addFundsClickHandler()
                }
            }
        }
        paymentsContainerLayout.addView(cashLessItemView)
        updateCashLessOption()
    }

    /**
     * Clears only the tracking list; the old card rows are already gone because showPayments
     * emptied the container. A null or empty list adds no card rows.
     */
    private fun addCardOptions(
        listener: (PaymentSelection) -> Unit,
        cardList: List<BankCard>?,
        cardCommission: String?
    ) {
        cardItemViews.clear()
        if (!cardList.isNullOrEmpty()) {
            cardList.forEach { card ->
                addCardOption(listener, card, cardCommission)
            }
        }
    }

    private fun addCardOption(
        listener: (PaymentSelection) -> Unit,
        card: BankCard,
        cardCommission: String?
    ) {
        val cardItemView = PaymentCardView(context)
        cardItemView.setClickListener {
            if (inputEnabled) {
                // The selection is built on each tap from card.id, so equality with stored entries
                // decides whether this tap adds or removes it.
                val paymentSelection = PaymentSelection(card.id)
                if (!isSelected(paymentSelection)) {
                    addSelection(paymentSelection)
                } else {
                    removeSelection(paymentSelection)
                }
                if (!hasNonBonusSelection()) {
                    selectedItems.clear()
                    updateBonusOption()
                }
                listener(paymentSelection)
            }
        }
        cardItemView.setTitle(card.title)
        // A commission line appears only for a non-null value other than "0" or empty. For example
        // "2" yields the formatted commission comment, while "0" leaves the row without one.
        if (cardCommission != null && cardCommission != "0" && cardCommission != "") {
            cardItemView.setComment(context.getString(R.string.select_payment_options_card_commission, cardCommission))
        }
        cardItemView.setRemoveCardImageVisibility(false)
        // Added to cardItemViews before updateCardOption runs, so the non-empty check there
        // passes.
        cardItemViews.add(cardItemView)
        paymentsContainerLayout.addView(cardItemView)
        updateCardOption(cardItemView, card)
    }

    /**
     * Tapping forwards a fixed "add_card" selection to the listener without touching
     * selectedItems. When targetVisibleCard is false, a card-limit snackbar is shown instead.
     */
    private fun addAddCardOption(
        listener: (PaymentSelection) -> Unit,
        targetVisibleCard: Boolean
    ) {
        addCardItemView = PaymentCardView(context)
        addCardItemView?.setClickListener {
            if (inputEnabled) {
                if (targetVisibleCard) {
                    listener(PaymentSelection("add_card"))
                } else {
                    showCardLimitError()
                }
            }
        }
        addCardItemView?.setRemoveCardImageVisibility(false)
        addCardItemView?.resetCardState()
        paymentsContainerLayout.addView(addCardItemView)
        // Applies the enabled look after the reset, so a freshly built add-card row starts
        // clickable.
        updateAddCardOption()
    }

    /**
     * Switches the add-card row between its active and greyed-out look and its clickability. The
     * disabled branch leaves the title unchanged. Does nothing before showPayments has built the
     * row.
     */
    override fun setAddCardState(isEnabled: Boolean) {
        if (isEnabled) {
            addCardItemView?.title = R.string.select_payment_options_add_card
            addCardItemView?.setIcon(BitmapUtils.getDrawable(R.drawable.ic_add_card), false, false)
            addCardItemView?.setActiveTitle(true)
            addCardItemView?.setCheckIcon(BitmapUtils.getCheckIcon(R.drawable.ic_add_bank_card))
            addCardItemView?.isClickable = true
        } else {
            addCardItemView?.setIcon(BitmapUtils.getTintedDrawable(R.drawable.ic_add_card, R.color.icon_disabled_color), false, false)
            addCardItemView?.setActiveTitle(false)
            addCardItemView?.setCheckIcon(BitmapUtils.getTintedCheckIcon(R.drawable.ic_add_bank_card, R.color.footer_button_view_disabled_color))
            addCardItemView?.isClickable = false
        }
    }

    private fun showCardLimitError() {
        val errorMessage = context.getString(R.string.activity_add_card_limit)
        showSnackbar(errorMessage)
    }

    /**
     * Keeps entries unique. This matters because removeSelection drops only the first matching
     * entry and hasNonBonusSelection counts entries.
     */
    private fun addSelection(selection: PaymentSelection) {
        if (!selectedItems.contains(selection)) {
            selectedItems.add(selection)
        }
    }

    /**
     * Selected rows get full opacity and untinted icons, and unselected rows are tinted and drawn
     * at half opacity. The cash-less and card update methods follow the same pattern.
     */
    private fun updateBonusOption() {
        val isBonusSelected = isSelected(PaymentSelection("bonus"))
        bonusItemView?.setActiveTitle(isBonusSelected)
        bonusItemView?.setActiveAmount(isBonusSelected)
        bonusItemView?.setCheckIcon(
            if (isBonusSelected) {
                BitmapUtils.getCheckIcon(R.drawable.icon_checkbox_active)
            } else {
                ContextCompat.getDrawable(context, R.drawable.icon_radio_button_inactive_empty)
            }
        )
        bonusItemView?.setIcon(
            if (isBonusSelected) {
                BitmapUtils.getDrawable(R.drawable.ic_bonus)
            } else {
                BitmapUtils.getTintedDrawable(R.drawable.ic_bonus, R.color.icon_disabled_color)
            },
            false,
            false
        )
        bonusItemView?.setCheckIcon(
            if (isBonusSelected) {
                BitmapUtils.getCheckIcon(R.drawable.icon_checkbox_active)
            } else {
                ContextCompat.getDrawable(context, R.drawable.icon_radio_button_inactive_empty)
            }
        )
        bonusItemView?.alpha = if (isBonusSelected) 1.0f else 0.5f
    }

    private fun updateCashLessOption() {
        val isCashlessSelected = isSelected(PaymentSelection("cash_less"))
        cashLessItemView?.setActiveTitle(isCashlessSelected)
        cashLessItemView?.setIcon(
            if (isCashlessSelected) {
                BitmapUtils.getDrawable(R.drawable.ic_individual)
            } else {
                BitmapUtils.getTintedDrawable(R.drawable.ic_individual, R.color.icon_disabled_color)
            }
        )
        cashLessItemView?.setCheckIcon(
            if (isCashlessSelected) {
                BitmapUtils.getCheckIcon(R.drawable.icon_checkbox_active)
            } else {
                ContextCompat.getDrawable(context, R.drawable.icon_radio_button_inactive_empty)
            }
        )
        cashLessItemView?.alpha = if (isCashlessSelected) 1.0f else 0.5f
    }

    /**
     * Picks the brand icon by card type: Visa first, then Mastercard, otherwise a generic card.
     * Each icon is tinted when the card is not selected.
     */
    private fun updateCardOption(cardItemView: PaymentCardView, card: BankCard) {
        if (cardItemViews.isEmpty()) return
        val isCardSelected = isSelected(PaymentSelection(card.id))
        val cardIcon: Drawable?
        if (card.isVisa) {
            cardIcon = if (isCardSelected) {
                ContextCompat.getDrawable(context, R.drawable.ic_visa)
            } else {
                BitmapUtils.getTintedDrawable(R.drawable.ic_visa, R.color.icon_disabled_color)
            }
        } else if (card.isMastercard) {
            cardIcon = if (isCardSelected) {
                ContextCompat.getDrawable(context, R.drawable.ic_mastercard)
            } else {
                BitmapUtils.getTintedDrawable(R.drawable.ic_mastercard, R.color.icon_disabled_color)
            }
        } else {
            cardIcon = if (isCardSelected) {
                BitmapUtils.getDrawable(R.drawable.ic_bank_card)
            } else {
                BitmapUtils.getTintedDrawable(R.drawable.ic_bank_card, R.color.icon_disabled_color)
            }
        }
        cardItemView.setIcon(cardIcon, false, false)
        cardItemView.setActiveTitle(isCardSelected)
        cardItemView.setCheckIcon(
            if (isCardSelected) {
                BitmapUtils.getCheckIcon(R.drawable.icon_checkbox_active)
            } else {
                ContextCompat.getDrawable(context, R.drawable.icon_radio_button_inactive_empty)
            }
        )
        cardItemView.alpha = if (isCardSelected) 1.0f else 0.5f
    }

    private fun updateAddCardOption() {
        addCardItemView?.let {
            it.title = R.string.select_payment_options_add_card
            it.setIcon(BitmapUtils.getDrawable(R.drawable.ic_add_card), false, false)
            it.setActiveTitle(true)
            it.setCheckIcon(BitmapUtils.getCheckIcon(R.drawable.ic_add_bank_card))
            it.isClickable = true
        }
    }

    /**
     * Matching depends on PaymentSelection equality, since callers build new instances from ids to
     * test membership.
     */
    private fun isSelected(selection: PaymentSelection): Boolean {
        return selectedItems.contains(selection)
    }

    private fun removeSelection(selection: PaymentSelection) {
        selectedItems.remove(selection)
    }

    /**
     * Rebuilds the member list on each call, and a null list leaves it empty. Edit is reported
     * with the employee id after a 150 ms delay posted to the main looper. Removal is wired
     * straight to removeListener.
     */
    override fun setFamilyMembers(familyMembers: List<ClientInfo.Employee>?,
                                  editListener: (Int) -> Unit,
                                  removeListener: (Int) -> Unit) {
        familyMembersLayout.removeAllViews()
        familyMembers?.forEach { employee ->
            val employeeView = EmployeeItemView(context)
            with(employeeView) {
                this.employee = employee
                bind()
                setRemoveVisible(true)
                setOnClickListener {
                    Handler(Looper.getMainLooper()).postDelayed({
                        editListener(employee.id)
                    }, 150)
                }
                setOnRemoveEmployeeListener(removeListener)
            }
            familyMembersLayout.addView(employeeView)
        }
    }

    /**
     * Sets the initial state before installing this call's listener, so that programmatic check is
     * not reported through the new callback. Changes made while input is locked are not forwarded.
     */
    override fun setFinishPush(onChangeState: (Boolean) -> Unit, checked: Boolean) {
        familyOrderFinishPush.isChecked = checked
        familyOrderFinishPush.setSwitchListener { isChecked ->
            if (inputEnabled) onChangeState(isChecked)
        }
    }

    /**
     * Same order and lock rule as setFinishPush, for the order-created switch.
     */
    override fun setCreatePush(onChangeState: (Boolean) -> Unit, checked: Boolean) {
        familyOrderCreatePush.isChecked = checked
        familyOrderCreatePush.setSwitchListener { isChecked ->
            if (inputEnabled) onChangeState(isChecked)
        }
    }

    /**
     * Applies enabled, clickable and focusable before the text and handler. Clicks are dropped
     * while input is locked.
     */
    override fun setInviteButton(text: String?, enabled: Boolean, clickHandler: () -> Unit) {
        setInviteMemberButtonState(enabled)
        inviteFamilyMemberButton.text = text
        inviteFamilyMemberButton.setOnClickListener {
            if (inputEnabled) clickHandler()
        }
    }

    override fun setTopBarTitle(title: String?) {
        topBarView.setTitle(title)
        // refresh runs again so the new title is applied.
        topBarView.refresh()
    }

    /**
     * Locking saves the enabled state of both buttons before disabling them, and unlocking
     * restores the saved values. Example: invite enabled and send disabled, then lock and unlock,
     * gives invite enabled and send disabled again. Two locks in a row overwrite the backups with
     * the disabled states, so the later unlock leaves both disabled.
     */
    override fun setInputLocked(isLocked: Boolean) {
        if (isLocked) {
            inputEnabled = false
            whiteFlap.visibility = View.VISIBLE
            inviteFamilyMemberButton.alpha = 0.15f
            familyOrderCreatePush.isEnabled = false
            familyOrderFinishPush.isEnabled = false
            inviteButtonEnabledBackup = inviteFamilyMemberButton.isEnabled
            inviteFamilyMemberButton.isEnabled = false
            sendButtonEnabledBackup = inviteFamilyMemberSendButton.isEnabled
            inviteFamilyMemberSendButton.isEnabled = false
        } else {
            whiteFlap.visibility = View.GONE
            inviteFamilyMemberButton.alpha = 1f
            // The push switches are re-enabled unconditionally rather than restored from a backup.
            familyOrderCreatePush.isEnabled = true
            familyOrderFinishPush.isEnabled = true
            inviteFamilyMemberButton.isEnabled = inviteButtonEnabledBackup ?: false
            inviteFamilyMemberSendButton.isEnabled = sendButtonEnabledBackup ?: false
            inputEnabled = true
        }
    }

    private fun inflateLayout() {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.layout_family_view, this, true)
        ButterKnife.bind(this)
    }

    /**
     * Also sets hints on the TextInputLayouts two levels above each edit text. The casts throw if
     * that nesting changes.
     */
    override fun setupTexts() {
        familyPaymentsTitleTextView.setText(R.string.family_payments_title)
        familyPaymentsSubtitleTextView.setText(R.string.family_payments_subtitle)
        familyMembersTitleTextView.setText(R.string.family_members_title)
        familyPushTitleTextView.setText(R.string.push_request)
        familyPushSubtitleTextView.setText(R.string.family_members_push_subtitle)
        familyOrderCreatePush.setTitleText(R.string.family_members_push_create_order)
        familyOrderCreatePush.setTitleStyleBold(false)
        familyOrderCreatePush.setDescText(null)
        familyOrderFinishPush.setTitleText(R.string.family_members_push_finish_order)
        familyOrderFinishPush.setTitleStyleBold(false)
        familyOrderFinishPush.setDescText(null)
        (nameTextInput.parent.parent as TextInputLayout).hint = context.getString(R.string.family_members_phone_hint)
        (phoneTextInput.parent.parent as TextInputLayout).hint = context.getString(R.string.auth_view_phone_hint)
    }

    override fun hideKeyboard() {
        // Hide the keyboard from the focused input, or from the whole view if no input has focus
        when {
            nameTextInput.hasFocus() -> hideKeyboard(nameTextInput)
            phoneTextInput.hasFocus() -> hideKeyboard(phoneTextInput)
            else -> hideKeyboard(this)
        }
    }

    /**
     * Hides every main-mode widget and the result views, fills or clears the inputs, then shows
     * the form. When clearing, the phone mask is removed around the reset so the formatter is not
     * applied to the emptied field, then installed again.
     */
    override fun showInviteMemberView(fillFromMember: Boolean) {
        // Hide main views
        familyPaymentsTitleTextView.visibility = View.GONE
        familyPaymentsSubtitleTextView.visibility = View.GONE
        paymentsContainerLayout.visibility = View.GONE
        familyMembersTitleTextView.visibility = View.GONE
        familyMembersSubtitleTextView.visibility = View.GONE
        familyMembersLayout.visibility = View.GONE
        inviteFamilyMemberButton.visibility = View.GONE
        whiteFlap.visibility = View.GONE
        paymentsDelimiterView.visibility = View.GONE
        familyPaymentsTitleDividerView.visibility = View.GONE
        familyPaymentsSubtitleDividerView.visibility = View.GONE
        pushDelimiterView.visibility = View.GONE
        familyPushTitleTextView.visibility = View.GONE
        familyPushTitleDividerView.visibility = View.GONE
        familyPushSubtitleTextView.visibility = View.GONE
        familyOrderCreatePush.visibility = View.GONE
        familyOrderFinishPush.visibility = View.GONE
        familyInviteResultComment.visibility = View.GONE
        familyInviteResultImage.visibility = View.GONE
        if (fillFromMember) {
            // Read both values first: setting the text syncs the member state from the inputs
            val name = familyMember.name
            val phone = familyMember.phone
            nameTextInput.setText(name)
            phoneTextInput.setText(phone)
        } else {
            nameTextInput.setText("")
            // Both mask calls do nothing if setInputValidation has not yet created a watcher.
            clearPhoneMask()
            phoneTextInput.setText("")
            applyPhoneMask()
        }
        // Show invite form
        (nameTextInput.parent.parent as TextInputLayout).visibility = View.VISIBLE
        (phoneTextInput.parent.parent as TextInputLayout).visibility = View.VISIBLE
        inviteFamilyMemberSendButton.visibility = View.VISIBLE
    }

    /**
     * Both outcomes hide the main list and the invite form, then show the result text and image.
     * Success also starts the image's animation when its drawable is Animatable; failure shows a
     * static mark.
     */
    override fun showInviteResult(isSuccess: Boolean) {
        if (isSuccess) {
            // Hide everything
            familyPaymentsTitleTextView.visibility = View.GONE
            familyPaymentsSubtitleTextView.visibility = View.GONE
            paymentsContainerLayout.visibility = View.GONE
            familyMembersTitleTextView.visibility = View.GONE
            familyMembersSubtitleTextView.visibility = View.GONE
            familyMembersLayout.visibility = View.GONE
            inviteFamilyMemberButton.visibility = View.GONE
            whiteFlap.visibility = View.GONE
            paymentsDelimiterView.visibility = View.GONE
            familyPaymentsTitleDividerView.visibility = View.GONE
            familyPaymentsSubtitleDividerView.visibility = View.GONE
            pushDelimiterView.visibility = View.GONE
            familyPushTitleTextView.visibility = View.GONE
            familyPushTitleDividerView.visibility = View.GONE
            familyPushSubtitleTextView.visibility = View.GONE
            familyOrderCreatePush.visibility = View.GONE
            familyOrderFinishPush.visibility = View.GONE
            (nameTextInput.parent.parent as TextInputLayout).visibility = View.GONE
            (phoneTextInput.parent.parent as TextInputLayout).visibility = View.GONE
            inviteFamilyMemberSendButton.visibility = View.GONE
            // Show invite result
            familyInviteResultComment.visibility = View.VISIBLE
            familyInviteResultImage.visibility = View.VISIBLE
            // Status message
            familyInviteResultComment.text = context.getText(R.string.family_member_invite_success)
            familyInviteResultImage.setImageResource(R.drawable.animated_check)
            if (familyInviteResultImage.drawable is Animatable) {
                (familyInviteResultImage.drawable as Animatable).start()
            }
        } else {
            // Hide everything
            familyPaymentsTitleTextView.visibility = View.GONE
            familyPaymentsSubtitleTextView.visibility = View.GONE
            paymentsContainerLayout.visibility = View.GONE
            familyMembersTitleTextView.visibility = View.GONE
            familyMembersSubtitleTextView.visibility = View.GONE
            familyMembersLayout.visibility = View.GONE
            inviteFamilyMemberButton.visibility = View.GONE
            whiteFlap.visibility = View.GONE
            paymentsDelimiterView.visibility = View.GONE
            familyPaymentsTitleDividerView.visibility = View.GONE
            familyPaymentsSubtitleDividerView.visibility = View.GONE
            pushDelimiterView.visibility = View.GONE
            familyPushTitleTextView.visibility = View.GONE
            familyPushTitleDividerView.visibility = View.GONE
            familyPushSubtitleTextView.visibility = View.GONE
            familyOrderCreatePush.visibility = View.GONE
            familyOrderFinishPush.visibility = View.GONE
            (nameTextInput.parent.parent as TextInputLayout).visibility = View.GONE
            (phoneTextInput.parent.parent as TextInputLayout).visibility = View.GONE
            inviteFamilyMemberSendButton.visibility = View.GONE
            // Show invite result
            familyInviteResultComment.visibility = View.VISIBLE
            familyInviteResultImage.visibility = View.VISIBLE
            // Status message
            familyInviteResultComment.text = context.getText(R.string.family_member_invite_error)
            familyInviteResultImage.setImageResource(R.drawable.error_mark)
        }
    }

    /**
     * Replaces the state object rather than clearing its fields. The inputs are untouched, so the
     * next text change syncs the new object from them.
     */
    override fun resetFamilyMember() {
        familyMember = FamilyMemberState()
    }

    override fun setSendInviteButtonText(text: String) {
        inviteFamilyMemberSendButton.text = text
    }

    /**
     * Creates the phone mask watcher and adds a text watcher to each input. Each call adds new
     * watchers, so a second call makes every edit reach the validator twice.
     */
    override fun setInputValidation(validator: (FamilyMemberState) -> Unit, maskTemplate: String) {
        setPhoneMaskAndWatcher(maskTemplate)
        bindInputWatcher(nameTextInput, validator)
        bindInputWatcher(phoneTextInput, validator)
    }

    override fun setCommonLoadProgress(toShow: Boolean) {
        actionInProgress.visibility = if (toShow) View.VISIBLE else View.GONE
    }

    /**
     * Reverses the invite and result modes. The members subtitle reappears only if
     * setPaymentSubtitle left it with text.
     */
    override fun showMembersView() {
        // Hide invite form and result views
        (nameTextInput.parent.parent as TextInputLayout).visibility = View.GONE
        (phoneTextInput.parent.parent as TextInputLayout).visibility = View.GONE
        inviteFamilyMemberSendButton.visibility = View.GONE
        familyInviteResultComment.visibility = View.GONE
        familyInviteResultImage.visibility = View.GONE
        // Show main views
        familyPaymentsTitleTextView.visibility = View.VISIBLE
        familyPaymentsSubtitleTextView.visibility = View.VISIBLE
        paymentsContainerLayout.visibility = View.VISIBLE
        familyMembersTitleTextView.visibility = View.VISIBLE
        if (familyMembersSubtitleTextView.text.isNotEmpty()) {
            familyMembersSubtitleTextView.visibility = View.VISIBLE
        } else {
            familyMembersSubtitleTextView.visibility = View.GONE
        }
        familyMembersLayout.visibility = View.VISIBLE
        inviteFamilyMemberButton.visibility = View.VISIBLE
        paymentsDelimiterView.visibility = View.VISIBLE
        familyPaymentsTitleDividerView.visibility = View.VISIBLE
        familyPaymentsSubtitleDividerView.visibility = View.VISIBLE
        pushDelimiterView.visibility = View.VISIBLE
        familyPushTitleTextView.visibility = View.VISIBLE
        familyPushTitleDividerView.visibility = View.VISIBLE
        familyPushSubtitleTextView.visibility = View.VISIBLE
        familyOrderCreatePush.visibility = View.VISIBLE
        familyOrderFinishPush.visibility = View.VISIBLE
    }

    /**
     * Sets enabled, clickable and focusable together, so an inactive send button takes no taps or
     * focus.
     */
    override fun setInviteMemberSendState(isActive: Boolean) {
        inviteFamilyMemberSendButton.isEnabled = isActive
        inviteFamilyMemberSendButton.isClickable = isActive
        inviteFamilyMemberSendButton.isFocusable = isActive
    }

    override fun setInviteMemberSendHandler(clickHandler: () -> Unit) {
        // Does not check inputEnabled; during a lock setInputLocked disables this button instead.
        inviteFamilyMemberSendButton.setOnClickListener { clickHandler() }
    }

    override fun setInviteMemberButtonState(isActive: Boolean) {
        inviteFamilyMemberButton.isEnabled = isActive
        inviteFamilyMemberButton.isClickable = isActive
        inviteFamilyMemberButton.isFocusable = isActive
    }

    /**
     * Any showing or queued snackbar is dismissed first, so only one is visible. The action
     * dismisses whichever snackbar is held in the field when it is tapped.
     */
    override fun showSnackbar(text: String) {
        snackbar?.takeIf { it.isShownOrQueued }?.dismiss()
        snackbar = Snackbar.make(rootLayout, text, Snackbar.LENGTH_SHORT).also {
            it.setAction(R.string.app_error_dialog_btn) { snackbar!!.dismiss() }
        }
        snackbar!!.show()
    }

    override fun dismissSnackbar() {
        snackbar?.dismiss()
    }

    /**
     * Builds the phone mask from the template. PhoneNumbersHelper's target slot character is
     * swapped for its replacement before the underscore-slot parser reads the template. A null or
     * empty template falls back to one predefined slot.
     */
    private fun setPhoneMaskAndWatcher(maskTemplate: String?) {
        val maskedPattern = if (maskTemplate.isNullOrEmpty()) {
            PredefinedSlots.SINGLE_SLOT
        } else {
            val formattedPattern = maskTemplate.replace(
                PhoneNumbersHelper.PHONE_MASK_SLOT_TARGET.toString(),
                PhoneNumbersHelper.PHONE_MASK_SLOT_REPLACEMENT.toString()
            )
            PhoneNumberUnderscoreSlotsParser().parseSlots(formattedPattern)
        }
        // A terminated mask stops input once every slot of the template is filled; without a
        // template the single slot repeats, so a number of any length can be typed.
        phoneMaskWatcher = MaskFormatWatcher(if (maskTemplate.isNullOrEmpty()) MaskImpl.createNonTerminated(maskedPattern) else MaskImpl.createTerminated(maskedPattern))
        phoneMaskWatcher!!.installOn(phoneTextInput)
    }

    private fun clearPhoneMask() {
        phoneMaskWatcher?.removeFromTextView()
    }

    private fun applyPhoneMask() {
        phoneMaskWatcher?.installOn(phoneTextInput)
    }

    /**
     * Only afterTextChanged acts. It refreshes familyMember from both inputs and passes it to the
     * validator, so an edit to either field validates the full name and phone pair.
     */
    private fun bindInputWatcher(view: TextInputEditText, updateCallback: (FamilyMemberState) -> Unit) {
        // Bind input watcher on views
        view.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {
                // Not needed
            }

            override fun onTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {
                // Not needed
            }

            override fun afterTextChanged(editable: Editable?) {
                // Sync member state object
                syncMemberFromInputs()
                updateCallback(familyMember)
            }
        })
    }

    /**
     * Reads and trims both inputs each time, so the state matches them even when only one changed.
     */
    private fun syncMemberFromInputs() {
        familyMember.name = nameTextInput.text.toString().trim()
        familyMember.phone = phoneTextInput.text.toString().trim()
    }

    /**
     * True if more than one item is selected or the single item is not bonus. Examples: [] gives
     * false, [bonus] gives false, [card] gives true, [bonus, card] gives true. Treating any two
     * items as containing a non-bonus one holds because addSelection never stores duplicates.
     */
    private fun hasNonBonusSelection(): Boolean {
        return selectedItems.size > 1 || selectedItems.isNotEmpty() && selectedItems[0].id != "bonus"
    }

    /**
     * Declared after all property initializers, which Kotlin runs in declaration order, so
     * cardItemViews and selectedItems exist before inflation.
     */
    init {
        inflateLayout()
    }

    companion object
}
