package ru.zenrenix.taxophone.ui.funds_filling

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import app.funds.FinishOnBackActivity
import app.funds.FundsFillingView2
import app.ui.injectors.FundsFillingActivityMembersInjector
import base.ActionCallback
import butterknife.BindView
import butterknife.ButterKnife
import dependencies.FundsFillingModule
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.view.activities.OrdersHistoryActivity
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView

/**
 * Top up the cashless balance by card. The caller's callback runs when the screen closes, so it
 * can show the new balance.
 */
class FundsFillingActivity : FinishOnBackActivity(), ActionCallback, FundsFillingContract.OnFinishListener {

    companion object {
        private var closeCallback: OrdersHistoryActivity.ExitCallback? = null

        @JvmStatic
        fun start(context: Context?, callback: OrdersHistoryActivity.ExitCallback?) {
            closeCallback = callback
            context?.startActivity(Intent(context, FundsFillingActivity::class.java))
        }
    }

    @BindView(R.id.standard_top_bar)
    lateinit var topBarView: TopBarView

    @BindView(R.id.content_container)
    lateinit var container: ViewGroup

    @BindView(R.id.funds_filling_shadow)
    lateinit var shadow: View

    @BindView(R.id.funds_filling_transfer_progress)
    lateinit var progress: ProgressBar

    @BindView(R.id.funds_filling_transfer_progress_msg)
    lateinit var waitMsg: TextView

    lateinit var fundsFillingView: FundsFillingView2

    lateinit var presenter: FundsFillingContract

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_funds_filling)
        ButterKnife.bind(this)
        injectDependencies()

        waitMsg.setText(R.string.funds_filling_screen_amount_wait_msg)
        fundsFillingView.setTopBar(topBarView, this)
        showContent(container.id, fundsFillingView as View)
        presenter.attachView(fundsFillingView)
        presenter.setFinishListener(this)
        // Reports that the top-up screen was entered.
        presenter.showLoading()
        presenter.onLoadStarted()
    }

    override fun onDestroy() {
        presenter.onDetach()
        if (isFinishing) {
            closeCallback?.onExit()
            closeCallback = null
        }
        super.onDestroy()
    }

    override fun call() {
        onBackPressed()
    }

    override fun onCancel() {
        finish()
    }

    override fun onRetry() {
        presenter.onLoadStarted()
    }

    override fun onFinish() {
        finish()
    }

    fun injectDependencies() {
        FundsFillingActivityMembersInjector.builder()
            .setComponent(FundsFillingModule(this))
            .build()
            .injectMembers(this)
    }
}
