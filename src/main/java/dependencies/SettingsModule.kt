/*
 * Builds the settings presenter and a SettingsView typed as SettingsScreen from the stored
 * Context, with a new instance on every call.
 */
package dependencies

import android.content.Context
import app.settings.SettingsPresenter
import app.settings.SettingsPresenterImpl
import presentation.SettingsScreen
import ru.zenrenix.taxophone.ui.settings.SettingsView

class SettingsModule(private val context: Context) {

    fun presenter(): SettingsPresenter {
        return SettingsPresenterImpl(context)
    }

    fun view(): SettingsScreen {
        return SettingsView(context)
    }
}
