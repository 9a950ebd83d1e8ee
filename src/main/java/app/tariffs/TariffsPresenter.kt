package app.tariffs

import analytics.Analytics

/**
 * Presenter of the tariffs screen.
 */
interface TariffsPresenter {

    val navigator: Analytics

    fun attachView(view: TariffsView2)

    /**
     * Shows the tariffs already loaded for the selected company.
     */
    fun start()

    /**
     * Loads the selected company's tariffs from the server and shows them.
     */
    fun loadData()

    fun onDestroy()
}
