/*
 * Supplies the account-deletion presenter and view, each built on the Context passed in at
 * construction and created fresh on every call.
 */
package dependencies

import account.delete.AccountDeleteContract
import account.delete.AccountDeletePresenter
import account.delete.AccountDeleteView2
import android.content.Context
import ru.zenrenix.taxophone.ui.account_delete.AccountDeleteView

class AccountDeleteModule(private val context: Context) {

    fun presenter(): AccountDeleteContract {
        return AccountDeletePresenter(context)
    }

    fun view(): AccountDeleteView2 {
        return AccountDeleteView(context)
    }
}
