/*
 * start reads the current client and the stored promotion link once and fills the view; nothing
 * updates the view afterwards. The share button and the link row build their intents from the
 * values captured at start.
 */
package app.sharing

import android.content.Context
import android.content.Intent
import android.net.Uri
import app.clientinfo.ClientInfoRepository
import app.payments.PaymentManager
import preferences.AppPreferences
import ru.zenrenix.taxophone.R

/**
 * The client shares their referral code (with the promotion link when there is one) through the
 * system share sheet, and sees how many friends joined and the bonuses they brought.
 */
class SharingPresenterImpl(private val context: Context) : SharingPresenter {

    private var view: SharingView2? = null

    override fun attachView(view: SharingView2) {
        this.view = view
    }

    override fun start() {
        val view = view ?: return
        val client = ClientInfoRepository.getInstance().currentClient
        // Without a client the code is empty and no invite lines are shown, but sharing still
        // sends the message.
        val code = client?.referralCode ?: ""
        // An empty link counts as none, so neither the link row nor the shared text gets it.
        val link = AppPreferences.getInstance().promotionLink?.takeIf { it.isNotEmpty() }

        view.setTitle(context.getString(R.string.menu_bottom_invite_friends))
        view.setCode(code, context.getString(R.string.sharing_code_hint))

        val lines = ArrayList<Pair<String, String>>()
        if (client != null) {
            lines.add(context.getString(R.string.profile_invites_title) to client.invitesCount().toString())
            lines.add(context.getString(R.string.profile_friends_bonus_title) to
                    PaymentManager.getInstance().formatAmount(client.friendsBonusAmount()))
        }
        view.showLines(lines)
        // The click does nothing when there is no link.
        view.setLink(link) { link?.let { open(it) } }
        view.setShareClickListener { share(code, link) }
    }

    override fun detachView() {
        view = null
    }

    private fun share(code: String, link: String?) {
        // Example: with a code and a link, the text is the formatted message, a line break, then
        // the link; without a link it is the message alone.
        val text = context.getString(R.string.sharing_message, code) + (link?.let { "\n$it" } ?: "")
        val send = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, text)
        context.startActivity(Intent.createChooser(send, context.getString(R.string.menu_bottom_invite_friends)))
    }

    private fun open(link: String) {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
    }
}
