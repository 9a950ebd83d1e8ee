/*
 * Builds the funds-filling presenter, exposed as FundsFillingContract, and its view, exposed as
 * FundsFillingView2, from the stored Context, with a new instance on each call.
 */
package dependencies

import android.content.Context
import app.funds.FundsFillingPresenter
import app.funds.FundsFillingView2
import ru.zenrenix.taxophone.ui.funds_filling.FundsFillingContract
import ru.zenrenix.taxophone.ui.funds_filling.FundsFillingView

class FundsFillingModule(private val context: Context) {

    fun presenter(): FundsFillingContract {
        return FundsFillingPresenter(context)
    }

    fun view(): FundsFillingView2 {
        return FundsFillingView(context)
    }
}
