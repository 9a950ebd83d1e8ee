package app.feedbacks

import base.ActionCallback
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView

/**
 * View of the contact-the-company screen: a call row and a mail row.
 */
interface FeedbacksView2 {

    fun setupTopBar(topBarView: TopBarView, callback: ActionCallback?)

    /**
     * Shows the call row with the phone number; a null phone hides the row and its divider.
     */
    fun showCall(phone: String?, onCall: () -> Unit)

    /**
     * Shows the mail row with the address; a null address hides the row and its divider.
     */
    fun showMail(mail: String?, onMail: () -> Unit)
}
