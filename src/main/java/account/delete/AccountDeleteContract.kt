package account.delete

import analytics.Analytics
import android.view.View
import base.ActionCallback
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView

/**
 * Presenter of the account deletion screen: the user types the account's phone number to
 * confirm, the server deletes the account and the local data is wiped.
 */
interface AccountDeleteContract {

    /**
     * The screen hosting the form.
     */
    interface AccountDeleteListener {
        fun onShowKeyboard(view: View)

        fun onHideKeyboard(view: View)

        /**
         * value shows the progress, showFlap covers the form so it cannot be used meanwhile.
         */
        fun showProgress(value: Boolean, showFlap: Boolean)

        /**
         * The account is gone; the screen closes.
         */
        fun closeScreen()
    }

    fun setListener(listener: AccountDeleteListener)

    fun setView(view: AccountDeleteView2)

    fun setupTopBar(topBarView: TopBarView, callback: ActionCallback?)

    fun getAnalytics(): Analytics

    /**
     * Fills the form once the screen is shown.
     */
    fun onScreenShown()

    fun onDetach()

    fun onDestroy()
}
