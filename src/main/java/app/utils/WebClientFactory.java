package app.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import helpers.IntentHelper;
import logging.ErrorLogger;

/**
 * Web clients for HTML shown inside a screen.
 */
public final class WebClientFactory {

    /**
     * The progress bar shows while a page loads. Links open outside the app, by scheme as in the
     * tariff list; a link of any other scheme is consumed and nothing opens.
     */
    public static WebViewClient createClient(ProgressBar progressBar, Context context) {
        return new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // An empty URL is left to the WebView itself.
                if (url == null || url.isEmpty()) {
                    return false;
                }
                ErrorLogger errorLogger = ErrorLogger.getInstance();
                if (url.startsWith("tel:")) {
                    IntentHelper.dial(context, url);
                } else if (url.startsWith("mailto")) {
                    IntentHelper.sendMail(context, url);
                } else if (url.startsWith("callto:")) {
                    IntentHelper.callTo(context, url, errorLogger);
                } else if (url.startsWith("intent") || url.startsWith("market")) {
                    IntentHelper.openMarket(context, url, errorLogger);
                } else if (url.startsWith("http")) {
                    IntentHelper.openUrl(context, url, errorLogger);
                }
                return true;
            }
        };
    }
}
