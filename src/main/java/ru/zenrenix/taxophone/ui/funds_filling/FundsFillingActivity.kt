/*
 * Runs the cashless top-up screen: it injects a presenter and view, hands the view the progress
 * views, and lets the presenter close the screen through onFinish. Card adding and Google Pay are
 * started from here, and the Google Pay result comes back in onActivityResult, where its card info
 * and token go to the presenter. The close callback passed to start is held statically and fired
 * when the activity is destroyed because it is finishing.
 */
package ru.zenrenix.taxophone.ui.funds_filling

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import app.funds.FinishOnBackActivity
import app.funds.FundsFillingView2
import app.payments.PaymentManager
import app.ui.injectors.FundsFillingActivityMembersInjector
import base.ActionCallback
import butterknife.BindView
import butterknife.ButterKnife
import com.google.android.gms.wallet.AutoResolveHelper
import com.google.android.gms.wallet.PaymentData
import com.google.android.gms.wallet.PaymentDataRequest
import com.google.gson.Gson
import com.google.gson.JsonParser
import dependencies.FundsFillingModule
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions
import ru.zenrenix.taxophone.view.activities.AddCardActivity
import ru.zenrenix.taxophone.view.activities.OrdersHistoryActivity
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView

/**
 * Top up the cashless balance by card. The caller's callback runs when the screen closes, so it
 * can show the new balance.
 */
class FundsFillingActivity : FinishOnBackActivity(), ActionCallback, FundsFillingContract.OnFinishListener {

    companion object {
        /**
         * Static, so it outlives the activity and is shared by all instances; each start call
         * replaces it.
         */
        private var closeCallback: OrdersHistoryActivity.ExitCallback? = null
        private const val ADD_CARD_REQUEST_CODE = 421
        /**
         * Request code under which AutoResolveHelper routes the Google Pay result back to
         * onActivityResult.
         */
        private const val GPAY_REQUEST_CODE = 47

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
        // Injection must precede the lines below, which read the injected view and presenter.
        injectDependencies()

        waitMsg.setText(R.string.funds_filling_screen_amount_wait_msg)
        fundsFillingView.setTopBar(topBarView, this)
        // Hands the activity's shadow, progress bar and wait text to the view before it is shown.
        fundsFillingView.showPaymentViews(shadow, progress, waitMsg)
        showContent(container.id, fundsFillingView as View)
        presenter.attachView(fundsFillingView)
        presenter.setFinishListener(this)
        // The amount field, the pay button and the error dialog's retry.
        presenter.showCards()
        // Reports that the top-up screen was entered.
        presenter.showLoading()
        presenter.onLoadStarted()
    }

    override fun onDestroy() {
        presenter.onDetach()
        // Skips the callback when the activity is only being recreated, for example on rotation;
        // after a real close it fires once and is then dropped so a later screen does not reuse
        // it.
        if (isFinishing) {
            closeCallback?.onExit()
            closeCallback = null
        }
        super.onDestroy()
    }

    override fun call() {
        onBackPressed()
    }

    /**
     * Google Pay is asked for the amount typed on the screen; its token comes back in
     * onActivityResult.
     */
    override fun onGooglePayRequested() {
        // Reads the typed amount with a comma taken as decimal point: "150,5" becomes 150.5, while
        // empty or unparsable text becomes 0.0 and is still requested.
        val sum = fundsFillingView.currentValueEditText.text.toString().replace(",", ".").toDoubleOrNull() ?: 0.0
        // Without a Google Pay helper, or if it builds no request, nothing is asked.
        val json = PaymentManager.getInstance().gpayHelper?.createPaymentDataRequest(sum) ?: return
        AutoResolveHelper.resolveTask(
            PaymentManager.getInstance().paymentsClient.loadPaymentData(PaymentDataRequest.fromJson(json.toString())),
            this,
            GPAY_REQUEST_CODE
        )
    }

    override fun onAddCardRequested() {
        AddCardActivity.start(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == ADD_CARD_REQUEST_CODE) {
            // A new card reloads the card list; otherwise adding a card is offered again.
            if (resultCode == Activity.RESULT_OK) presenter.hideLoading() else fundsFillingView.setPaymentsEnabled(true)
        } else if (requestCode == GPAY_REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null) {
            // Any missing piece of the payment data ends handling silently, with nothing sent to
            // the presenter.
            val json = PaymentData.getFromIntent(data)?.toJson() ?: return
            val methodData = JsonParser.parseString(json).asJsonObject.getAsJsonObject("paymentMethodData") ?: return
            // The info object under paymentMethodData is mapped by Gson onto GpayCardInfo and
            // given to showGpayCard before the token is sent.
            presenter.showGpayCard(Gson().fromJson(methodData.get("info"), PaymentOptions.GpayCardInfo::class.java))
            // A missing tokenizationData or token yields an empty string, which is still passed
            // on.
            presenter.showMessage(methodData.getAsJsonObject("tokenizationData")?.get("token")?.asString ?: "")
        }
    }

    override fun onFinish() {
        // Finishing here leads to onDestroy with isFinishing true, which fires the close callback.
        finish()
    }

    fun injectDependencies() {
        FundsFillingActivityMembersInjector.builder()
            .setComponent(FundsFillingModule(this))
            .build()
            .injectMembers(this)
    }
}
