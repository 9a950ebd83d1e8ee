package app.about

import base.ActionCallback
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView

/**
 * View of the About screen: the app version and the privacy, personal data, guide and map terms
 * items.
 */
interface AboutView2 {

    fun configureTopBar(topBarView: TopBarView, callback: ActionCallback?)

    /**
     * The privacy and personal data items are always shown; the guide and the map terms only
     * with their flags.
     */
    fun setupMenuItems(
        onShowPrivacy: () -> Unit,
        onUserDataChange: () -> Unit,
        onShowDemo: () -> Unit,
        showDemo: Boolean,
        onYandexClick: () -> Unit,
        showYandexTerms: Boolean
    )

    fun setTaxophoneVersion(version: String)
}
