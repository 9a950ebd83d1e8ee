/*
 * Drives a screen where the user confirms account deletion by retyping their own phone number.
 * onScreenShown wires up the view with a masked hint of the stored phone and a phone input. The
 * input's change listener sets phoneValid and the delete button's state, and the confirm action
 * runs only while phoneValid is true. Confirming requests deletion on the IO scheduler and shows a
 * result or error dialog on the main thread. Dismissing the success dialog wipes session, client,
 * payment and file data, then asks the listener to close the screen.
 */
package account.delete

import base.ActionCallback
import analytics.Analytics
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import app.clientinfo.ClientInfoRepository
import app.payments.PaymentManager
import app.sync.DataSyncManager
import auth.AuthProvider
import dialogs.WarningDialog
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import logging.ErrorLogger
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.TaxophoneApplication
import ru.zenrenix.taxophone.provider.auth_provider.internal.AuthCodeTimer
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView
import java.io.File
import java.util.Locale

class AccountDeletePresenter(private val context: Context) : AccountDeleteContract {

    init {
        // Fills the lateinit provider fields from the application injector at construction, so
        // they are set before any other method reads them.
        injectDependencies()
    }

    fun injectDependencies() {
        TaxophoneApplication.getApplication().injector.component.inject(this)
    }

    lateinit var analyticsProvider: Analytics

    lateinit var clientProvider: ClientInfoRepository

    lateinit var applicationProvider: DataSyncManager

    lateinit var paymentProvider: PaymentManager

    lateinit var authProvider: AuthProvider

    lateinit var loggingProvider: ErrorLogger

    /**
     * Must be set through setView before onScreenShown or setupTopBar runs, since every view call
     * reads this lateinit field.
     */
    private lateinit var view: AccountDeleteView2

    /**
     * Host callbacks for progress, keyboard and closing; every call is null-safe, so without a
     * listener only the view is updated.
     */
    private var listener: AccountDeleteContract.AccountDeleteListener? = null

    /**
     * Written only by the phone change listener; it gates both the confirm action and the delete
     * button's enabled state.
     */
    private var phoneValid = false

    /**
     * Holds the deletion request subscription so onDestroy can cancel it before a late result
     * reaches the view.
     */
    private val disposables = CompositeDisposable()

    /**
     * -1 means no client id was captured; observeDeletionState sets it just before the request,
     * and deleteAccount resets it after use.
     */
    private var orderId = -1

    override fun setListener(listener: AccountDeleteContract.AccountDeleteListener) {
        this.listener = listener
    }

    override fun onDetach() {
        // ignore
    }

    override fun onDestroy() {
        disposables.dispose()
    }

    override fun setView(view: AccountDeleteView2) {
        this.view = view
    }

    override fun getAnalytics(): Analytics {
        return analyticsProvider
    }

    override fun onScreenShown() {
        view.setPhoneHint(buildPhoneHint())

        // A company without a phone mask gives an empty one: the number is typed as it is.
        val deletePhoneMask = authProvider.phoneMask ?: ""
        val defaultPhone = authProvider.phonePrefix
        // The error for the prefilled prefix is computed up front, so the helper text is right
        // before the user types anything.
        val defaultError = getPhoneError(authProvider.phonePrefix)
        view.setupPhoneInput(
            mask = deletePhoneMask,
            default = defaultPhone,
            defaultError = defaultError,
            changeListener = createPhoneChangeListener(),
            confirmAction = createConfirmAction()
        )

        // Stays disabled until the change listener finds that the typed number matches the stored
        // one.
        view.setDeleteButtonState(false)
        // A second confirm action is built here, for the button; like the one given to the input,
        // it reads phoneValid at call time.
        view.setButtonClickHandler(createConfirmAction())

        listener?.onShowKeyboard(view.getEditView())
    }

    override fun setupTopBar(topBarView: TopBarView, callback: ActionCallback?) {
        view.setupTopBar(topBarView, callback)
    }

    private fun clearCache() {
        val cacheDir = context.cacheDir
        cacheDir.deleteRecursively()
    }

    /**
     * Runs only from the success dialog's dismiss, after the server reported success, and clears
     * auth state first, then local data.
     */
    private fun deleteAccount() {
        authProvider.clearSession()
        authProvider.clearTokens()
        authProvider.clearUserData()

        analyticsProvider.setAnonymousUser()

        clientProvider.clearClients()

        applicationProvider.clearStoredIds()

        // The card steps run only when a client id was captured, and orderId goes back to -1
        // afterwards.
        if (orderId != -1) {
            paymentProvider.storeClientCard(orderId)
            paymentProvider.removeCardForClient(orderId)
            orderId = -1
        }

        paymentProvider.clearAllCards()
        paymentProvider.resetPaymentCaches()
        paymentProvider.paymentOptions?.selectCashPayment()

        clearCache()

        deleteProfilePhoto()

        TaxophoneApplication.getApplication().clearCache()

        // notify the listener once the cleanup has settled
        Handler(Looper.getMainLooper()).postDelayed({
            listener?.closeScreen()
        }, 750)
    }

    private fun observeDeletionState() {
        // Captured here because deleteAccount clears the client list before it reaches the card
        // steps.
        orderId = clientProvider.currentClient?.id ?: -1

        disposables.add(
            authProvider.requestAccountDeletion()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { result -> handleResult(result) },
                    { error -> handleError(error) }
                )
        )
    }

    private fun createConfirmAction(): () -> Unit = {
        if (phoneValid) {
            listener?.showProgress(
                value = true,
                showFlap = true
            )
            listener?.onHideKeyboard(view.getEditView())

            observeDeletionState()
        }
    }

    private fun getPhoneError(phone: String): String? {
        return when {
            // No error is shown while the text is not yet a valid phone or when it matches the
            // stored phone; only a valid but different number gets the message.
            !authProvider.isPhoneValid(phone) -> null
            isCurrentPhone(phone) -> null
            else -> context.getString(R.string.account_delete_incorrect_phone)
        }
    }

    private fun buildPhoneHint(): String {
        val hintMessage = context.getString(R.string.account_delete_hint_msg)
        val currentPhone = authProvider.phone
        // mask everything but the last four digits
        val phoneDigits = when {
            (currentPhone.length > 4) -> currentPhone.substring(currentPhone.length - 4)
            else -> currentPhone
        }
        // A stored phone "+79001234567" (12 characters) keeps "4567" and gets 8 asterisks, giving
        // "********4567" in the hint; a phone of four characters or fewer gets none.
        val phoneMask = "*".repeat(currentPhone.length - phoneDigits.length)
        return hintMessage.format(phoneMask + phoneDigits)
    }

    /**
     * Recomputes validity on every text change and updates both the button and the helper text
     * from the same input.
     */
    private fun createPhoneChangeListener(): (String) -> Unit = { currentPhone ->
        phoneValid = isCurrentPhone(currentPhone)

        view.setDeleteButtonState(phoneValid)
        view.setHelperText(getPhoneError(currentPhone))
    }

    private fun handleError(error: Throwable) {
        loggingProvider.logError(error)

        listener?.showProgress(
            value = false,
            showFlap = false
        )

        showErrorDialog(error)
    }

    /**
     * On success the flap stays shown behind the success dialog; on false both progress and flap
     * are hidden before the failure dialog.
     */
    private fun handleResult(result: Boolean) {
        if (result) {
            listener?.showProgress(
                value = false,
                showFlap = true
            )
            showResultDialog(true)
        } else {
            listener?.showProgress(
                value = false,
                showFlap = false
            )
            showResultDialog(false)
        }
    }

    private fun deleteProfilePhoto() {
        val profileFile = File(context.filesDir, "profile.jpg")
        if (profileFile.exists()) {
            profileFile.delete()
        }
    }

    /**
     * Dialogs need an AppCompatActivity context; with any other context nothing is shown. Two
     * AuthCodeTimer exception types get their own messages, and any other error falls through to
     * the generic failure dialog.
     */
    private fun showErrorDialog(error: Throwable) {
        if (context is AppCompatActivity) {
            val dialog = WarningDialog()
            when (error) {
                is AuthCodeTimer.AuthBlockedException -> {
                    dialog.setTitle(context.getString(R.string.dialog_about_unable_to_cancel_order_title))
                    dialog.setMessage(context.getString(R.string.account_delete_no_permission_error_msg))
                    dialog.setListener(ErrorDismissListener(dialog))
                }

                is AuthCodeTimer.AuthRejectedException -> {
                    dialog.setTitle(context.getString(R.string.dialog_about_unable_to_cancel_order_title))
                    dialog.setMessage(context.getString(R.string.account_delete_active_order_error_msg))
                    dialog.setListener(WarningDismissListener(dialog))
                }

                else -> {
                    showResultDialog(false)
                    return
                }
            }

            // Not cancelable, so the dialog closes only through its dismiss listener.
            dialog.setCancelable(false)
            dialog.show(context.supportFragmentManager, "ACCOUNT_DELETE_WARNING_DIALOG_TAG")
        }
    }

    private fun showResultDialog(success: Boolean) {
        if (context is AppCompatActivity) {
            val dialog = WarningDialog()
            // The listener is the value of the if branch: dismissing after success runs
            // deleteAccount, while after failure it only dismisses.
            val unit: WarningDialog.DialogListener = if (success) {
                dialog.setTitle(context.getString(R.string.dialog_alert_title))
                dialog.setMessage(context.getString(R.string.account_delete_success_dialog_msg))

                object : WarningDialog.DialogListener {
                    override fun onDismissClick() {
                        deleteAccount()
                    }
                }
            } else {
                dialog.setTitle(context.getString(R.string.dialog_about_unable_to_cancel_order_title))
                dialog.setMessage(context.getString(R.string.family_payments_data_load_failure_msg))

                ConfirmDismissListener(dialog)
            }

            dialog.setListener(unit)
            dialog.setCancelable(false)
            dialog.show(context.supportFragmentManager, "ACCOUNT_DELETE_WARNING_DIALOG_TAG")
        }
    }

    private fun isCurrentPhone(currentPhone: String): Boolean {
        val clientPhone = authProvider.phone
        // The typed text is trimmed and normalized, and a null result becomes an empty string. It
        // must then pass isPhoneValid and equal the stored phone, ignoring case.
        val specificPhone = authProvider.normalizePhone(currentPhone.trim()) ?: ""
        if (authProvider.isPhoneValid(specificPhone)) {
            if (clientPhone.lowercase(Locale.ROOT) == specificPhone.lowercase(Locale.ROOT)) {
                return true
            }
        }
        return false
    }

    /**
     * This and the two listener classes below behave the same: each only dismisses the dialog it
     * was given.
     */
    class WarningDismissListener(private val dialog: WarningDialog) : WarningDialog.DialogListener {
        override fun onDismissClick() {
            dialog.dismiss()
        }
    }

    class ConfirmDismissListener(private val dialog: WarningDialog) : WarningDialog.DialogListener {
        override fun onDismissClick() {
            dialog.dismiss()
        }
    }

    class ErrorDismissListener(private val dialog: WarningDialog) : WarningDialog.DialogListener {
        override fun onDismissClick() {
            dialog.dismiss()
        }
    }

    companion object
}
