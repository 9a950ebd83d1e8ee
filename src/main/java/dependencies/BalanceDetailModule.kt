/*
 * Builds the balance-detail screen's parts from one Context: presenter() gives a
 * BalanceDetailPresenter typed as BalanceDetailContract, and view() gives a BalanceDetailView
 * typed as BalanceDetailView2, both new per call.
 */
package dependencies

import android.content.Context
import app.balancedetail.BalanceDetailPresenter
import app.balancedetail.BalanceDetailView2
import ru.zenrenix.taxophone.ui.balance_detail.BalanceDetailContract
import ru.zenrenix.taxophone.ui.balance_detail.BalanceDetailView

class BalanceDetailModule(private val context: Context) {

    fun presenter(): BalanceDetailContract {
        return BalanceDetailPresenter(context)
    }

    fun view(): BalanceDetailView2 {
        return BalanceDetailView(context)
    }
}
