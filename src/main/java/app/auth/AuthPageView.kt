package app.auth

import android.graphics.Bitmap
import base.ActionCallback
import ru.zenrenix.taxophone.ui.auth.AuthView
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView

/**
 * The login screen as its presenter drives it: one step at a time (phone, code, profile).
 */
interface AuthPageView {

    fun getDisplayState(): AuthView.DisplayState

    fun setupTopBar(topBarView: TopBarView, callback: ActionCallback?)

    /**
     * The phone step. The mask uses '#' for a digit; without one any number can be typed, and
     * the field starts with the prefix.
     */
    fun showPhoneInput(mask: String?, prefix: String?, onSubmit: (String) -> Unit)

    /**
     * The code step for the given phone; onResend runs when a new code is asked for.
     */
    fun showCodeInput(phone: String, onCode: (String) -> Unit, onResend: () -> Unit)

    /**
     * The profile step with the current name; onPhotoClick runs when the photo is tapped.
     */
    fun showProfileInput(name: String, onPhotoClick: () -> Unit)

    fun setCode(code: String)

    fun clearCode()

    fun getName(): String

    fun setPhoto(bitmap: Bitmap)

    /**
     * The resend line: the time left while it is disabled.
     */
    fun setResendState(timeLeft: String, enabled: Boolean)

    fun setProgressVisible(visible: Boolean)

    fun showError(message: String)
}
