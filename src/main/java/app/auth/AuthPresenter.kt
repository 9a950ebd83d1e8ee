/*
 * Drives the login page one step at a time. The phone step checks the number, stores it and asks
 * for a code. The code step authorizes and reloads the clients, and a client without a name gets
 * the profile step before complete() leaves the screen. Every server call goes through run(),
 * which sets inProgress and the progress bar, delivers results on the main thread and sends
 * failures to onError. attachView must come first, because view is lateinit and the other methods
 * read it. While AuthCodeTimer runs, the ticker refreshes the resend line each second; release()
 * cancels the ticker and every pending request.
 */
package app.auth

import analytics.Analytics
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import app.clientinfo.ClientInfoRepository
import auth.AuthProvider
import base.ActionCallback
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import logging.ErrorLogger
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.provider.auth_provider.internal.AuthCodeTimer
import ru.zenrenix.taxophone.provider.auth_provider.internal.AuthRequests
import ru.zenrenix.taxophone.ui.auth.AuthView
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit

/**
 * Login by phone: the number is sent, the server texts a code (answer 0 means sent), the code is
 * sent back and the server answers with the session token (AuthRequests stores it). A client
 * without a name is then asked for a name and may add a photo; the photo is kept as profile.jpg
 * in the app's files, where the menu reads it. Server codes 117 (wrong code), 121 (too many
 * attempts), 109, 159 and 160 come as AuthCodeTimer exceptions and are shown as errors.
 */
class AuthPresenter(private val context: Context) : AuthContract {

    override val router: Analytics = Analytics.getInstance()

    /**
     * Set only by attachView; any call that reads it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var view: AuthPageView
    private val requests = AuthRequests()
    /**
     * Whether this timer is running decides both whether resend is allowed and what the resend
     * line shows.
     */
    private val timer = AuthCodeTimer()
    /**
     * Holds every run() subscription. Once release() disposes it, any later add is disposed at
     * once.
     */
    private val disposables = CompositeDisposable()
    /**
     * The one-second tick is kept apart from the requests, so pausing stops it without cancelling
     * a request in flight.
     */
    private var ticker: Disposable? = null

    private var startMode = false
    /**
     * While false, run() still hides the progress and clears inProgress but drops the result.
     */
    private var active = true
    /**
     * True from the start of run() until its success or error. It blocks a second submitCode and
     * profile submission, and isFinishing reports it.
     */
    private var inProgress = false
    /**
     * The normalized number from the phone step, reused by the code request, resend and authorize.
     */
    private var phone = ""
    /**
     * Set only by gallery or document picks; camera photos leave it unchanged.
     */
    private var photoUri: Uri? = null

    override fun attachView(view: AuthPageView) {
        this.view = view
    }

    override fun bindTopBar(topBarView: TopBarView, callback: ActionCallback?) {
        view.setupTopBar(topBarView, callback)
    }

    override fun setStartMode(startMode: Boolean) {
        this.startMode = startMode
        // Start mode jumps straight to the profile step, skipping phone and code.
        if (startMode) showProfileStep()
    }

    override fun initialize() {
        // A rider already logged in comes from the profile (its header) to edit the name and photo.
        if (AuthProvider.getInstance().isAuthorized()) showProfileStep() else showPhoneStep()
    }

    override fun onResume() {
        updateTimerText()
    }

    override fun onPause() {
        ticker?.dispose()
    }

    override fun startTimers() {
        // Disposing the old tick first keeps a single interval running; ticks are moved to the
        // main thread because they update the view.
        ticker?.dispose()
        ticker = Observable.interval(1, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ updateTimerText() }, ErrorLogger.getInstance()::logError)
    }

    override fun onSmsCodeReceived(sms: String) {
        // find takes the first run of 4 to 6 digits, e.g. "Code 1234567" gives "123456". An SMS
        // with no such run is ignored.
        val code = CODE_REGEX.find(sms)?.value ?: return
        if (view.getDisplayState() != AuthView.DisplayState.CHECK_CODE) return
        view.setCode(code)
        submitCode(code)
    }

    override fun onPhotoPicked(uri: Uri) {
        photoUri = uri
        // If the stream cannot be opened or decoded, nothing is saved, but photoUri stays set.
        val bitmap = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } ?: return
        savePhoto(bitmap)
    }

    override fun onCameraPhotoTaken(bitmap: Bitmap) {
        savePhoto(bitmap)
    }

    override fun onDocumentPicked(uri: Uri) {
        onPhotoPicked(uri)
    }

    override fun pendingPhotoUri(): Uri? = photoUri

    override fun canGoBackStep(): Boolean = view.getDisplayState() == AuthView.DisplayState.CHECK_CODE

    override fun goBackStep() {
        clearCode()
        showPhoneStep()
    }

    override fun returnToStart() {
        clearCode()
        showPhoneStep()
    }

    override fun canSubmitProfile(): Boolean =
        view.getDisplayState() == AuthView.DisplayState.INPUT_INFO && view.getName().isNotBlank() && !inProgress

    override fun submitProfile() {
        val name = view.getName().trim()
        // Only the name is sent, the other fields go as null, and the clients are reloaded so the
        // current client has the new name.
        run(ClientInfoRepository.getInstance().updateProfile(name, null, null, null, null)
            .flatMap { ClientInfoRepository.getInstance().loadClients() }) {
            // AuthProvider keeps the name it read last; the menu and the profile read it from there.
            AuthProvider.getInstance().clearUserName()
            complete()
        }
    }

    override fun isFinishing(): Boolean = inProgress

    override fun setActive(active: Boolean) {
        this.active = active
    }

    override fun clearCode() {
        view.clearCode()
    }

    override fun resetStep() {
        ticker?.dispose()
    }

    override fun release() {
        ticker?.dispose()
        disposables.dispose()
    }

    /** The phone field starts with the login a link gave (AuthProvider.handleDeepLink), else the country's prefix. */
    private fun showPhoneStep() {
        val login = AuthProvider.getInstance().login
        // A non-empty login from a link takes precedence over the country prefix.
        view.showPhoneInput(AuthProvider.getInstance().phoneMask, if (login.isNullOrEmpty()) AuthProvider.getInstance().phonePrefix else login) { typed ->
            submitPhone(typed)
        }
    }

    private fun submitPhone(typed: String) {
        // If normalization gives null, the typed text is validated as it is.
        val normalized = AuthProvider.getInstance().normalizePhone(typed) ?: typed
        if (!AuthProvider.getInstance().isPhoneValid(normalized)) {
            view.showError(context.getString(R.string.auth_phone_invalid_msg))
            return
        }
        phone = normalized
        // requestCode runs on an io thread; an answer of 0 means the code was sent.
        run(Single.fromCallable { requests.requestCode(phone) }) { code ->
            if (code == 0) {
                timer.startTimer()
                showCodeStep()
            } else {
                view.showError(context.getString(R.string.connection_error_msg))
            }
        }
    }

    private fun showCodeStep() {
        view.showCodeInput(phone, { code -> submitCode(code) }, { resendCode() })
        startTimers()
        // Updated at once so the resend line is right without waiting a full second.
        updateTimerText()
    }

    private fun resendCode() {
        // Resend is ignored while the timer runs. The timer restarts only on answer 0, otherwise
        // the line stays enabled.
        if (timer.isTimerRunning) return
        run(Single.fromCallable { requests.requestCode(phone) }) { code ->
            if (code == 0) timer.startTimer()
            updateTimerText()
        }
    }

    private fun submitCode(code: String) {
        // Stops a second authorize, e.g. an SMS code arriving while a typed one is in flight.
        if (inProgress) return
        run(Single.fromCallable { requests.authorize(phone, code, null, null, false) }) { result ->
            if (result != 0) {
                clearCode()
                view.showError(context.getString(R.string.auth_wrong_code_error_msg))
                return@run
            }
            // A nested run: the clients are reloaded so currentClient matches the server, and a
            // missing client or a blank name leads to the profile step.
            run(ClientInfoRepository.getInstance().loadClients()) {
                val client = ClientInfoRepository.getInstance().currentClient
                if (client == null || client.name.isNullOrBlank()) showProfileStep() else complete()
            }
        }
    }

    private fun showProfileStep() {
        val current = ClientInfoRepository.getInstance().currentClient?.name ?: ""
        view.showProfileInput(current) { pickPhoto() }
    }

    private fun pickPhoto() {
        // With a context that is not an Activity, tapping the photo does nothing.
        val activity = context as? Activity ?: return
        val intent = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        activity.startActivityForResult(intent, GALLERY_REQUEST_CODE)
    }

    private fun savePhoto(bitmap: Bitmap) {
        // Overwrites the same file each time, as JPEG at quality 90.
        FileOutputStream(File(context.filesDir, "profile.jpg")).use {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        view.setPhoto(bitmap)
    }

    private fun updateTimerText() {
        if (view.getDisplayState() != AuthView.DisplayState.CHECK_CODE) return
        val running = timer.isTimerRunning
        // A running timer gives its remaining text and a disabled line; a stopped one gives empty
        // text and an enabled line, and the tick stops until startTimers.
        view.setResendState(if (running) timer.remainingTimeText else "", !running)
        if (!running) ticker?.dispose()
    }

    /**
     * The login is done: the screen is left the way back leaves it, which opens the main screen.
     */
    private fun complete() {
        ticker?.dispose()
        // The page is put back on the phone step with a submit handler that does nothing before
        // the back press.
        view.showPhoneInput(AuthProvider.getInstance().phoneMask, AuthProvider.getInstance().phonePrefix) {}
        (context as? Activity)?.onBackPressed()
    }

    /**
     * Runs request off the main thread with the progress shown; errors are shown on the view.
     */
    private fun <T : Any> run(request: Single<T>, onResult: (T) -> Unit) {
        // Set before subscribing; a run nested in onResult sets it again after the outer one has
        // cleared it.
        inProgress = true
        view.setProgressVisible(true)
        disposables.add(
            request.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ result ->
                    inProgress = false
                    view.setProgressVisible(false)
                    if (active) onResult(result)
                }, { error -> onError(error) })
        )
    }

    private fun onError(error: Throwable) {
        inProgress = false
        view.setProgressVisible(false)
        ErrorLogger.getInstance().logError(error)
        val message = when (error) {
            is AuthCodeTimer.AuthCodeWrongException -> R.string.auth_wrong_code_error_msg
            is AuthCodeTimer.AuthLimitExceededException -> R.string.auth_limit_error_msg
            is AuthCodeTimer.AuthBlockedException, is AuthCodeTimer.AuthRejectedException,
            is AuthCodeTimer.AuthTokenInvalidException -> R.string.account_delete_no_permission_error_msg
            else -> R.string.connection_error_msg
        }
        // Only the wrong-code error also empties the code field.
        if (error is AuthCodeTimer.AuthCodeWrongException) clearCode()
        view.showError(context.getString(message))
    }

    private companion object {
        /**
         * Request code for the gallery picker started in pickPhoto.
         */
        const val GALLERY_REQUEST_CODE = 845
        val CODE_REGEX = Regex("\\d{4,6}")
    }
}
