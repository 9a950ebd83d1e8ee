package presentation

import base.ActionCallback
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView

/**
 * View of the settings screen: change city, change language, e-mail informing, notifications and
 * navigation by location.
 */
interface SettingsScreen {

    fun setupTopBar(topBarView: TopBarView, actionCallback: ActionCallback?)

    fun onAttach()

    fun showChangeCity(onChangeCity: () -> Unit, visible: Boolean)

    fun setChangeCityTitle(textRes: Int)

    fun setChangeCitySubtitle(text: String)

    fun showChangeLanguage(onChangeLanguage: () -> Unit)

    fun setChangeLanguageTitle(textRes: Int)

    fun setChangeLanguageSubtitle(text: String)

    /**
     * The row may be visible but disabled.
     */
    fun showMailInfo(onChangeMailInfo: (Boolean) -> Unit, checked: Boolean, visible: Boolean, enabled: Boolean)

    fun showPushInfo(onChangePush: (Boolean) -> Unit, checked: Boolean)

    fun showNavigation(onChangeNav: (Boolean) -> Unit, checked: Boolean)
}
