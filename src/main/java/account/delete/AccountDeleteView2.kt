package account.delete

import android.view.View
import base.ActionCallback
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView

/**
 * The phone confirmation form of the account deletion screen.
 */
interface AccountDeleteView2 {

    fun setupTopBar(topBarView: TopBarView, callback: ActionCallback?)

    fun setPhoneHint(hint: String)

    /**
     * The phone field with its input mask and prefilled prefix. changeListener gets every edit,
     * confirmAction runs on the keyboard's done action.
     */
    fun setupPhoneInput(
        mask: String,
        default: String?,
        defaultError: String?,
        changeListener: (String) -> Unit,
        confirmAction: () -> Unit
    )

    fun setHelperText(text: String?)

    fun setDeleteButtonState(enabled: Boolean)

    fun setButtonClickHandler(handler: () -> Unit)

    /**
     * The phone field, for showing and hiding the keyboard.
     */
    fun getEditView(): View
}
