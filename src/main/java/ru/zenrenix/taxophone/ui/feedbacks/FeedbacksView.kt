/*
 * Shows the feedback screen's call and mail rows and styles the top bar, whose back click calls
 * the given callback. showCall and showMail share one helper that fills a row's text and click
 * handler and hides the row with its divider when there is no text.
 */
package ru.zenrenix.taxophone.ui.feedbacks

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import app.feedbacks.FeedbacksView2
import base.ActionCallback
import butterknife.BindView
import butterknife.ButterKnife
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.view.view.base.BaseView
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView
import topbar.BarBackgroundType

/**
 * The contact-the-company screen: a row to call the company and a row to write to it.
 */
class FeedbacksView(context: Context) : BaseView(context), FeedbacksView2 {

    @BindView(R.id.feedback_view_call)
    lateinit var callTextView: TextView

    @BindView(R.id.feedback_view_call_gray_divider)
    lateinit var callDivider: View

    @BindView(R.id.feedback_view_mail)
    lateinit var mailTextView: TextView

    @BindView(R.id.feedback_view_mail_gray_divider)
    lateinit var mailDivider: View

    init {
        // Inflated without attaching, then added as this view's child, so ButterKnife can find the
        // row ids below it.
        addView(LayoutInflater.from(context).inflate(R.layout.layout_feedbacks_view, this, false))
        ButterKnife.bind(this)
    }

    override fun setupTopBar(topBarView: TopBarView, callback: ActionCallback?) {
        topBarView.setShouldShowTitle(true)
        topBarView.setBackButtonVisibility(true, false)
        topBarView.setTitleLargeStyle()
        topBarView.setBackgroundType(BarBackgroundType.WHITE)
        topBarView.setBackBackgroundType(BarBackgroundType.WHITE)
        // A null callback makes the back click do nothing.
        topBarView.setClickListener { callback?.call() }
        topBarView.setTitle(context.getString(R.string.nav_item_feedback))
        topBarView.refresh()
    }

    override fun showCall(phone: String?, onCall: () -> Unit) {
        showRow(callTextView, callDivider, phone, onCall)
    }

    override fun showMail(mail: String?, onMail: () -> Unit) {
        showRow(mailTextView, mailDivider, mail, onMail)
    }

    private fun showRow(textView: TextView, divider: View, text: String?, onClick: () -> Unit) {
        // Only null hides the row; an empty string keeps it visible with no text. For
        // showCall(null, onCall) the call row and its divider are both GONE.
        val visible = text != null
        textView.text = text
        // The handler is replaced on every call, so the latest onClick is the one a tap runs.
        textView.setOnClickListener { onClick() }
        textView.visibility = if (visible) View.VISIBLE else View.GONE
        divider.visibility = if (visible) View.VISIBLE else View.GONE
    }
}
