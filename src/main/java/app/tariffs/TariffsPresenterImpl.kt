/*
 * start shows the tariff text already held, while loadData reloads it on an io thread and then
 * shows it on the main thread; both read the group selected at that moment. attachView must run
 * first, because view is lateinit. onDestroy disposes every load subscription, so a reply that
 * arrives late is not shown.
 */
package app.tariffs

import analytics.Analytics
import android.content.Context
import android.webkit.WebChromeClient
import android.webkit.WebViewClient
import app.formatting.CompanyFormatter
import app.garlavex.GarlaVexManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import logging.ErrorLogger

/**
 * Shows the selected company's tariffs. Text that holds markup is shown as a web page, anything
 * else as text whose https links are clickable.
 */
class TariffsPresenterImpl(private val context: Context) : TariffsPresenter {

    override val navigator: Analytics = Analytics.getInstance()

    private lateinit var view: TariffsView2

    private val disposables = CompositeDisposable()

    override fun attachView(view: TariffsView2) {
        this.view = view
    }

    override fun start() {
        showTariffs()
    }

    override fun loadData() {
        // With no selected group nothing is loaded, and the view keeps what it already shows.
        val company = GarlaVexManager.getInstance().selectedGroup ?: return
        disposables.add(
            CompanyFormatter.getInstance().loadCompany(company.id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ showTariffs() }, { ErrorLogger.getInstance().logError(it) })
        )
    }

    override fun onDestroy() {
        disposables.dispose()
    }

    private fun showTariffs() {
        val tariffs = CompanyFormatter.getInstance().getTariffsInfo(GarlaVexManager.getInstance().selectedGroup)
        // Any '<' at all picks the web view, so both "<b>Day</b> 100" and "Day < Night" go to
        // loadHtml; null and "Day 100" go to showText.
        if (tariffs != null && tariffs.contains('<')) {
            view.loadHtml(tariffs, WebChromeClient(), WebViewClient())
        } else {
            view.showText(tariffs)
        }
    }
}
