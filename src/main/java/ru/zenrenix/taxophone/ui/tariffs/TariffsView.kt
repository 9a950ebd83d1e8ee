/*
 * Renders tariff content either as plain text with clickable https links or as HTML in a WebView,
 * hiding the other widget each time. The constructor inflates and binds both widgets before any
 * TariffsMvpView call can arrive. showText builds spans over the raw text, while loadHtml
 * configures the WebView with clients the caller supplies. bindTopBar styles the top bar and
 * forwards its clicks to the given ActionCallback.
 */
package ru.zenrenix.taxophone.ui.tariffs

import android.content.Context
import android.os.Build
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.core.content.ContextCompat
import butterknife.BindView
import butterknife.ButterKnife
import base.ActionCallback
import topbar.BarBackgroundType
import tariffs.TariffsMvpView
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.view.view.base.BaseView
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView
import helpers.NumberFormatter

class TariffsView(context: Context) : BaseView(context), TariffsMvpView {
    init {
        initViews()
    }

    @BindView(R.id.tariffs_content)
    lateinit var tariffsTextView: TextView

    @BindView(R.id.tariffs_web_view)
    lateinit var tariffsWebView: WebView

    private fun initViews() {
        // The layout is inflated unattached, added as a child by hand, and only then bound, since
        // ButterKnife looks the fields up in this view's hierarchy.
        LayoutInflater.from(context)
            .inflate(R.layout.layout_tariffs_view, this, false)
            .also { addView(it) }
            .also { ButterKnife.bind(this) }
    }

    override fun onViewReady() {
    }

    override fun showText(tariffs: String?) {
        val highlightColor = ContextCompat.getColor(context, R.color.hyperlink_highlight_color)

        tariffsTextView.setHighlightColor(highlightColor)
        // The SPANNABLE buffer and LinkMovementMethod together let the ClickableSpans receive
        // taps; without the movement method the links are drawn but never fire.
        tariffsTextView.setText(buildLinkedText(tariffs), TextView.BufferType.SPANNABLE)
        tariffsTextView.movementMethod = LinkMovementMethod.getInstance()
        tariffsWebView.visibility = View.GONE
    }

    override fun loadHtml(tariffsHtml: String, chromeClient: WebChromeClient, viewClient: WebViewClient) {
        setupWebView(tariffsWebView, chromeClient, viewClient)
        tariffsWebView.loadDataWithBaseURL(null, NumberFormatter.prepareHtml(tariffsHtml), "text/html", "utf-8", null)
        tariffsWebView.visibility = View.VISIBLE
        tariffsTextView.visibility = View.GONE
    }

    override fun bindTopBar(topBarView: TopBarView, callback: ActionCallback?) {
        topBarView.setShouldShowTitle(true)

        topBarView.setBackButtonVisibility(true, false)
        topBarView.setTitleLargeStyle()
        topBarView.setBackgroundType(BarBackgroundType.WHITE)
        topBarView.setBackBackgroundType(BarBackgroundType.WHITE)

        // The clicked view is ignored, and a null callback makes the click do nothing;
        // TariffsActivity's callback turns it into a back press.
        topBarView.setClickListener { handleBackClick(callback, it) }
        topBarView.setTitle(topBarView.context.getString(R.string.menu_item_tariffs))
        topBarView.refresh()
    }

    private fun handleBackClick(callback: ActionCallback?, view: View) {
        callback?.call()
    }

    // Makes every whitespace-separated word starting with "https://" a clickable link.
    private fun buildLinkedText(tariffsData: String?): SpannableString {
        if (tariffsData != null && tariffsData.isNotEmpty()) {

            return SpannableString(tariffsData)
                .apply {
                    var wordStart = 0
                    tariffsData.split("\\s".toRegex()).onEach { currentWord ->
                        currentWord.takeIf { it.startsWith("https://") }?.also { linkTerm ->
                            val clickableSpan: ClickableSpan = object : ClickableSpan() {
                                override fun onClick(widget: View) {
                                    NumberFormatter.openUrl(context.applicationContext, linkTerm)
                                }

                                override fun updateDrawState(ds: TextPaint) {
                                    if (context != null) {
                                        super.updateDrawState(ds)
                                        // The base span styling is applied first, then its colour
                                        // is replaced by hyperlink_color.
                                        ds.color = ContextCompat.getColor(context, R.color.hyperlink_color)
                                    }
                                }
                            }
                            val start = wordStart
                            val end = start + linkTerm.trim().length
                            setSpan(clickableSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        }
                        wordStart += currentWord.length + 1
                    }
                }

        } else {
            // Null or empty input gives an empty text rather than an error.
            return SpannableString("")
        }
    }

    private fun setupWebView(webView: WebView, chromeClient: WebChromeClient, viewClient: WebViewClient) {
        webView.run {
            // JavaScript and DOM storage are enabled for the page; zooming works by gesture while
            // the on-screen zoom buttons stay hidden.
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.builtInZoomControls = true
            settings.displayZoomControls = false
            settings.useWideViewPort = true

            // Caching is turned off on both paths: LOAD_NO_CACHE from API 30, and the deprecated
            // app cache switch before that.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                settings.cacheMode = WebSettings.LOAD_NO_CACHE
            } else {
                @Suppress("DEPRECATION")
                settings.setAppCacheEnabled(false)
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                settings.safeBrowsingEnabled = false
            }

            // Scale 0 leaves the initial zoom to the WebView default, together with the wide
            // viewport set above.
            setInitialScale(0)
            webChromeClient = chromeClient
            webViewClient = viewClient
        }
    }
}
