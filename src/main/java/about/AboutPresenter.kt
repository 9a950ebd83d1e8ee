package about

import analytics.Analytics
import app.about.AboutView2

/**
 * Presenter of the About screen.
 */
interface AboutPresenter {

    val router: Analytics

    fun attachView(view: AboutView2)

    /**
     * Shows the app version.
     */
    fun initialize()

    /**
     * Fills the menu items.
     */
    fun start()

    /**
     * Shows the menu items again, as guides or the map provider may have changed.
     */
    fun refresh()

    fun detachView()
}
