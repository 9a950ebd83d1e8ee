package app.auth

import analytics.Analytics
import android.graphics.Bitmap
import android.net.Uri
import base.ActionCallback
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView

/**
 * Presenter of the login screen: phone number, SMS code, then the name and photo when the
 * profile has none.
 */
interface AuthContract {

    val router: Analytics

    fun attachView(view: AuthPageView)

    fun bindTopBar(topBarView: TopBarView, callback: ActionCallback?)

    /**
     * Shows the first step: the phone number, or the profile in start mode.
     */
    fun initialize()

    /**
     * With true the screen edits the profile of a logged-in client instead of logging in.
     */
    fun setStartMode(startMode: Boolean)

    fun onResume()

    fun onPause()

    /**
     * Starts the countdown shown until a new code may be requested.
     */
    fun startTimers()

    fun onSmsCodeReceived(sms: String)

    fun onPhotoPicked(uri: Uri)

    fun onCameraPhotoTaken(bitmap: Bitmap)

    fun onDocumentPicked(uri: Uri)

    /**
     * The photo picked last, used when a picker returns no data.
     */
    fun pendingPhotoUri(): Uri?

    fun canGoBackStep(): Boolean

    fun goBackStep()

    fun returnToStart()

    fun canSubmitProfile(): Boolean

    fun submitProfile()

    /**
     * True while a request of the last step is running; back waits for it.
     */
    fun isFinishing(): Boolean

    fun setActive(active: Boolean)

    fun clearCode()

    fun resetStep()

    fun release()
}
