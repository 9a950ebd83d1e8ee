package ru.zenrenix.taxophone.ui.family

import base.ActionCallback
import family.model.FamilyMemberState
import family.model.PaymentSelection
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo
import ru.zenrenix.taxophone.provider.payment_provider.models.BankCard
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView

/**
 * View of the family account screen: the payment means shared with members, the push settings,
 * the member list and the invite form.
 */
interface FamilyContract {

    /**
     * MAIN shows the family; INVITE and EDIT show the member form; REQUEST waits for the server.
     */
    enum class DisplayMode {
        MAIN,
        INVITE,
        EDIT,
        REQUEST
    }

    var displayMode: DisplayMode

    /**
     * The member being invited or edited.
     */
    var familyMember: FamilyMemberState

    val familyMemberName: String

    val familyMemberPhone: String

    val isFinishPushChecked: Boolean

    fun isCreatePushChecked(): Boolean

    fun getSelectedItems(): ArrayList<PaymentSelection>

    fun setSelectedItems(items: List<PaymentSelection>)

    fun onInitialize()

    fun setupTopBar(topBarView: TopBarView, callback: ActionCallback?)

    fun setupTexts()

    fun setTopBarTitle(title: String?)

    /**
     * The payment means a member may use: the cashless account, the cards and the bonuses.
     */
    fun showPayments(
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
    )

    fun setPaymentSubtitle(paymentSubtitle: String?)

    fun showUpdatingCards()

    fun setAddCardState(isEnabled: Boolean)

    fun setFamilyMembers(familyMembers: List<ClientInfo.Employee>?, editListener: (Int) -> Unit, removeListener: (Int) -> Unit)

    fun setFinishPush(onChangeState: (Boolean) -> Unit, checked: Boolean)

    fun setCreatePush(onChangeState: (Boolean) -> Unit, checked: Boolean)

    fun setInviteButton(text: String?, enabled: Boolean, clickHandler: () -> Unit)

    fun setInputLocked(isLocked: Boolean)

    fun hideKeyboard()

    fun showInviteMemberView(fillFromMember: Boolean)

    fun showMembersView()

    fun showInviteResult(isSuccess: Boolean)

    fun resetFamilyMember()

    fun setSendInviteButtonText(text: String)

    /**
     * validator runs on every edit of the member form; maskTemplate formats the phone field.
     */
    fun setInputValidation(validator: (FamilyMemberState) -> Unit, maskTemplate: String)

    fun setCommonLoadProgress(toShow: Boolean)

    fun setInviteMemberSendState(isActive: Boolean)

    fun setInviteMemberSendHandler(clickHandler: () -> Unit)

    fun setInviteMemberButtonState(isActive: Boolean)

    fun showSnackbar(text: String)

    fun dismissSnackbar()
}
