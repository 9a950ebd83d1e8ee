/*
 * start tells the view it is attached and fills every row. resume then subscribes to client
 * changes, so each emission redraws the rows on the main thread; pause disposes that subscription
 * and closes any open popup. Each row gets its text or state and an action that opens another
 * screen or the system settings, or writes a preference. The e-mail switch is the only row that
 * writes to the server: its changes go through onMailInfoChanged, whose outcomes end in
 * updateSettings so the switch shows the stored state.
 */
package app.settings

import analytics.Analytics
import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationManagerCompat
import app.clientinfo.ClientInfoRepository
import app.garlavex.GarlaVexManager
import app.language.LanguageManager
import auth.AuthProvider
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import logging.ErrorLogger
import preferences.AppPreferences
import presentation.SettingsScreen
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.view.activities.SelectCityActivity
import ru.zenrenix.taxophone.view.activities.SelectLangActivity

/**
 * Settings: the city (when several are offered), the language, e-mail informing of the client's
 * trips (needs an e-mail in the profile), notifications (the system's setting for the app) and
 * whether the app may use the location.
 */
class SettingsPresenterImpl(private val context: Context) : SettingsPresenter {

    private var view: SettingsScreen? = null
    /**
     * The no-e-mail dialog while it is open; the popup manager reports it and closes it.
     */
    private var popup: AlertDialog? = null
    /**
     * Lives from resume to pause; each resume makes a new subscription.
     */
    private var clientSubscription: Disposable? = null
    private val disposables = CompositeDisposable()

    private val popupManager = object : SettingsPresenter.PopupManager {
        override fun isShowing(): Boolean = popup?.isShowing == true

        override fun hide() {
            popup?.dismiss()
            popup = null
        }
    }

    private val errorHandler = SettingsPresenter.ErrorHandler { ErrorLogger.getInstance().logError(it) }

    override fun attachView(view: SettingsScreen) {
        this.view = view
    }

    override fun getNavigator(): Analytics = Analytics.getInstance()

    override fun getPopupManager(): SettingsPresenter.PopupManager = popupManager

    override fun getErrorHandler(): SettingsPresenter.ErrorHandler = errorHandler

    override fun start() {
        view?.onAttach()
        updateSettings()
    }

    override fun updateSettings() {
        // Before attachView this returns without drawing anything.
        val view = view ?: return
        val garlaVex = GarlaVexManager.getInstance()

        view.setChangeCityTitle(R.string.activity_select_city_title)
        // The subtitle is empty when no item is selected.
        view.setChangeCitySubtitle(garlaVex.findFirstSelectedItem()?.name ?: "")
        // The row is shown only when the city list is selectable and has more than one item.
        view.showChangeCity({ SelectCityActivity.startWithLocationReset(context) },
            garlaVex.isSelectable && garlaVex.hasMultipleItems())

        val locale = LanguageManager.getInstance().currentLocale
        view.setChangeLanguageTitle(R.string.activity_select_lang_title)
        // The language is named in its own language and capitalized by that locale's rules; for
        // example, a German locale gives Deutsch.
        view.setChangeLanguageSubtitle(locale.getDisplayLanguage(locale).replaceFirstChar { it.titlecase(locale) })
        view.showChangeLanguage { SelectLangActivity.start(context) }

        val client = ClientInfoRepository.getInstance().currentClient
        // The switch state comes from the client's flag and is false when no client is loaded; the
        // next value is true only for an authorised user with a loaded client.
        view.showMailInfo(this::onMailInfoChanged, client?.isUseEmailInforming == true,
            AuthProvider.getInstance().isAuthorized && client != null, true)

        view.showPushInfo({ openNotificationSettings() },
            NotificationManagerCompat.from(context).areNotificationsEnabled())

        // The switch shows the inverse of the stored location-disabled flag, and a toggle stores
        // the inverse of the new state, so on means location allowed.
        view.showNavigation({ AppPreferences.getInstance().setLocationDisabled(!it) },
            !AppPreferences.getInstance().isLocationDisabled)
    }

    /**
     * Client changes while the screen is shown refresh the rows.
     */
    override fun resume() {
        // Each emission of the client subject redraws the rows; errors go to the error logger.
        clientSubscription = ClientInfoRepository.getInstance().clientSubject
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ updateSettings() }, errorHandler::handle)
    }

    override fun pause() {
        clientSubscription?.dispose()
        // Dismissing the popup here also fires its dismiss listener, which redraws the rows.
        popupManager.hide()
    }

    /**
     * E-mail informing needs an e-mail in the profile; without one the user is told so and the
     * switch goes back off.
     */
    private fun onMailInfoChanged(checked: Boolean) {
        // Without a loaded client nothing is saved and the rows are not redrawn.
        val client = ClientInfoRepository.getInstance().currentClient ?: return
        // Only turning the switch on is checked; turning it off needs no e-mail.
        if (checked && client.email.isNullOrEmpty()) {
            popup = AlertDialog.Builder(context)
                .setMessage(R.string.email_informing_no_email_msg)
                .setNegativeButton(R.string.email_informing_available_dialog_negative, null)
                .setOnDismissListener { updateSettings() }
                .show()
            return
        }
        // The flag is saved and then the clients are reloaded before the rows are redrawn. On
        // failure the error is logged and the rows are redrawn from the client as it stands, which
        // puts the switch back.
        disposables.add(
            ClientInfoRepository.getInstance().updateProfile(null, null, null, checked, null)
                .flatMap { ClientInfoRepository.getInstance().loadClients() }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ updateSettings() }, { errorHandler.handle(it); updateSettings() })
        )
    }

    private fun openNotificationSettings() {
        // Opens the system's notification settings page for this app's package.
        val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
        context.startActivity(intent)
    }
}
