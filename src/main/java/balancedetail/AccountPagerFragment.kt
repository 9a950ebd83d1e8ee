/*
 * Shows one account as a pager page. `create` puts the account into the fragment's arguments, and
 * `account` reads it back lazily from there. `onCreateView` inflates the layout, then
 * `onViewCreated` finds the `AccountItemView` and fills it once. The account type picks both the
 * title string and the icon, while the balance text depends on `showBalance`.
 */
package balancedetail

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.payments.PaymentManager
import app.base.BaseFragment
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.ui.balance_detail.models.AccountModel
import ru.zenrenix.taxophone.ui.balance_detail.views.AccountItemView
import ru.zenrenix.taxophone.utils.BitmapUtils

class AccountPagerFragment : BaseFragment() {

    // In the arguments, so a fragment the system recreates has it too.
    private val account by lazy { requireArguments().getSerializable(ARG_ACCOUNT) as AccountModel }

    /**
     * Assigned only in `onViewCreated`; reading it before the view exists throws
     * `UninitializedPropertyAccessException`.
     */
    private lateinit var itemView: AccountItemView

    /**
     * `when` is used as the return value here, so it must cover every `AccountModel.Type`; adding
     * a type breaks compilation until a title is given.
     */
    private fun titleForType(type: AccountModel.Type): String {
        return when (type) {
            AccountModel.Type.PERSONAL -> requireContext().getString(R.string.activity_balance_item_client_type_individual)
            AccountModel.Type.BUSINESS -> requireContext().getString(R.string.activity_balance_item_client_type_entity)
            AccountModel.Type.BONUS -> requireContext().getString(R.string.balance_detail_bonus_item)
            AccountModel.Type.FAMILY -> requireContext().getString(R.string.nav_item_favorites_family_msg)
        }
    }

    private fun bindItem() {
        itemView.titleTextView.text = titleForType(account.type)
        itemView.subtitleTextView.text = account.name
        when (account.type) {
            AccountModel.Type.PERSONAL -> itemView.iconImageView.setImageDrawable(BitmapUtils.u(R.drawable.ic_acc_personal))
            AccountModel.Type.BUSINESS -> itemView.iconImageView.setImageDrawable(BitmapUtils.u(R.drawable.ic_acc_business))
            AccountModel.Type.BONUS -> itemView.iconImageView.setImageDrawable(BitmapUtils.u(R.drawable.ic_bonus))
            AccountModel.Type.FAMILY -> itemView.iconImageView.setImageDrawable(BitmapUtils.u(R.drawable.ic_acc_family))
        }
        val floatFormat = PaymentManager.getInstance().floatFormat
        // `String.format` without a locale uses the device default, so the decimal separator
        // follows the phone's locale.
        val value = String.format(floatFormat, account.value)
        // Setting `null` empties the view, so a hidden balance shows nothing even though the
        // formatted string was still built.
        itemView.valueTextView.text = if (account.showBalance) value else null
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.layout_balance_detail_pager_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The layout must contain a view with id `item`; if it does not, `!!` throws before
        // `bindItem` runs.
        itemView = view.findViewById<AccountItemView>(R.id.item)!!
        bindItem()
    }

    companion object {
        private const val ARG_ACCOUNT = "account"

        /**
         * Use this instead of the bare constructor, since `account` calls `requireArguments()` and
         * throws when no arguments were set.
         */
        fun create(account: AccountModel) = AccountPagerFragment().apply {
            arguments = Bundle().apply { putSerializable(ARG_ACCOUNT, account) }
        }
    }

}
