package app.feedbacks

import android.content.Context
import android.content.Intent
import android.net.Uri
import app.formatting.CompanyFormatter

/**
 * Offers to call the selected taxi company. The company details carry no e-mail address, so the
 * mail row stays hidden.
 */
class FeedbacksPresenterImpl(private val context: Context) : FeedbacksPresenter {

    private var view: FeedbacksView2? = null

    override fun attachView(view: FeedbacksView2) {
        this.view = view
    }

    override fun start() {
        val phone = CompanyFormatter.getInstance().getPhone()
        view?.showCall(phone) { dial(phone) }
        view?.showMail(null) {}
    }

    override fun detachView() {
        view = null
    }

    private fun dial(phone: String?) {
        if (phone.isNullOrEmpty()) return
        context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone")))
    }
}
