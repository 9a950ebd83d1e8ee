package app.settings

import analytics.Analytics
import presentation.SettingsScreen

/**
 * Presenter of the settings screen.
 */
interface SettingsPresenter {

    /**
     * The dialog the settings may have open; back closes it first.
     */
    interface PopupManager {
        fun isShowing(): Boolean

        fun hide()
    }

    /**
     * Receives the errors of the screen's loads.
     */
    fun interface ErrorHandler {
        fun handle(throwable: Throwable)
    }

    fun attachView(view: SettingsScreen)

    fun getNavigator(): Analytics

    fun getPopupManager(): PopupManager

    fun getErrorHandler(): ErrorHandler

    fun start()

    /**
     * Shows every row again from the current city, language, client and device state.
     */
    fun updateSettings()

    fun resume()

    fun pause()
}
