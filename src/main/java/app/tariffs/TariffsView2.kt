package app.tariffs

import android.webkit.WebChromeClient
import android.webkit.WebViewClient
import base.ActionCallback
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView

/**
 * View of the tariffs screen: the company's tariffs as plain text with links, or as a web page.
 */
interface TariffsView2 {

    fun bindTopBar(topBarView: TopBarView, callback: ActionCallback?)

    fun showText(tariffs: String?)

    fun loadHtml(tariffsHtml: String, chromeClient: WebChromeClient, viewClient: WebViewClient)
}
