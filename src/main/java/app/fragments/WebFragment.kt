package app.fragments

import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.MailTo
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.google.android.gms.security.ProviderInstaller

import app.payments.PaymentManager

import app.base.BaseFragment

import logging.ErrorLogger

import app.formatting.CompanyFormatter

import common.DialerUtils

import java.io.ByteArrayInputStream
import java.io.InputStream
import java.net.URISyntaxException
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.ui.auth.AuthView
import ru.zenrenix.taxophone.view.activities.AddCardActivity
import ru.zenrenix.taxophone.view.activities.AgreementActivity
import ru.zenrenix.taxophone.view.activities.PaymentAuthActivity
import ru.zenrenix.taxophone.view.activities.PrivacyVersionUpdatedActivity
import ru.zenrenix.taxophone.view.activities.TaxiCompanyActivity

class WebFragment : BaseFragment() {

    private var callback: WebCallback? = null
    private var content: String? = null
    private var url: String? = null
    private var webView: WebView? = null

    private fun hasContent(): Boolean = content != null

    private fun hasUrl(): Boolean = url != null

    private fun stripPemMarkers(pem: String): String = pem
        .replace("\\s+", "")
        .replace("\n", "")
        .replace("-----BEGIN PUBLIC KEY-----", "")
        .replace("-----END PUBLIC KEY-----", "")
        .replace("-----BEGIN CERTIFICATE-----", "")
        .replace("-----END CERTIFICATE-----", "")

    private fun buildTrustFactory(certInput: InputStream): TrustManagerFactory {
        val cf = CertificateFactory.getInstance("X.509")
        val caCertificate = certInput.use { input -> cf.generateCertificate(input) }
        val keyStore = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
            load(null, null)
            setCertificateEntry("ca", caCertificate)
        }
        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        factory.init(keyStore)
        return factory
    }

    private fun parseTrustFactory(encodedCertificate: String): TrustManagerFactory {
        val decoded = Base64.decode(encodedCertificate, Base64.NO_WRAP)
        return buildTrustFactory(ByteArrayInputStream(decoded))
    }

    private fun buildTrustFactoryFromPem(pem: String): TrustManagerFactory =
        parseTrustFactory(stripPemMarkers(pem))

    private fun createCaTrustFactory(): TrustManagerFactory = buildTrustFactoryFromPem(
        "" +
            "" +
            "" +
            "" +
            "" +
            "" +
            "" +
            "" +
            "" +
            "" +
            "" +
            "" +
            "" +
            "" +
            "" +
            "" +
            "" +
            "" +
            "" +
            "" +
            "" +
            "" +
            "" +
            "" +
            "" +
            "" +
            "" +
            "" +
            "" +
            "" +
            "" +
            "" +
            "" +
            "" +
            "" +
            "" +
            "" +
            "" +
            "" +
            "" +
            "",
    )

    private inner class PageClient : WebViewClient() {
        private val trustFactory by lazy { createCaTrustFactory() }

        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
            handleUrl(request.url.toString())

        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean = handleUrl(url)

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            callback?.onPageLoaded()
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            super.onReceivedError(view, request, error)
            callback?.onLoadError()
        }

        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
            if (error.primaryError != SslError.SSL_UNTRUSTED) {
                handler.cancel()
                return
            }

            // Untrusted certificates are accepted only when they match the host and verify against the bundled CA
            if (error.hasError(SslError.SSL_IDMISMATCH)) {
                handler.cancel()
                return
            }

            val hasTrusted = try {
                val internalCertificateField = error.certificate.javaClass.getDeclaredField("mX509Certificate")
                internalCertificateField.isAccessible = true
                val certificate = internalCertificateField.get(error.certificate) as X509Certificate
                trustFactory.trustManagers
                    .filterIsInstance<X509TrustManager>()
                    .any { trustManager ->
                        try {
                            trustManager.checkServerTrusted(arrayOf(certificate), "generic")
                            true
                        } catch (checkError: Exception) {
                            false
                        }
                    }
            } catch (error: Exception) {
                ErrorLogger.getInstance().logError(error)
                false
            }

            if (hasTrusted) {
                handler.proceed()
            } else {
                handler.cancel()
            }
        }

        private fun handleUrl(url: String): Boolean {
            if (!hasContent()) return false

            if (url.startsWith("http")) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                return true
            }

            if (url.startsWith("mailto")) {
                val mailTo = MailTo.parse(url)
                val intent = Intent(Intent.ACTION_SEND).apply {
                    putExtra(Intent.EXTRA_EMAIL, arrayOf(mailTo.to))
                    type = "message/rfc822"
                }
                startActivity(intent)
                return true
            }

            if (url.startsWith("tel:", ignoreCase = false)) {
                val phone = url.substring(url.indexOf("tel:") + 4).trim { it <= ' ' }
                if (context is AppCompatActivity && phone.isNotEmpty()) {
                    DialerUtils.dial(context as AppCompatActivity, phone)
                }
                return true
            }

            if (!url.startsWith("intent") && !url.startsWith("market") && !url.startsWith("callto:")) {
                return true
            }

            try {
                val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                if (intent != null) {
                    intent.addCategory(Intent.CATEGORY_BROWSABLE)
                    intent.component = null
                    intent.selector = null
                    val packageManager = context!!.applicationContext.packageManager
                    if (packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                        if (context is AppCompatActivity) {
                            context!!.startActivity(intent)
                        }
                    }
                } else {
                    val dialUrl = url.replace("callto:", "tel:")
                    if (dialUrl.isNotEmpty() && dialUrl.startsWith("tel:", ignoreCase = false)) {
                        val phone = dialUrl.substring(url.indexOf("tel:") + 5).trim { it <= ' ' }
                        if (context is AppCompatActivity && phone.isNotEmpty()) {
                            DialerUtils.dial(context as AppCompatActivity, phone)
                        }
                        return true
                    }
                }
            } catch (error: URISyntaxException) {
                ErrorLogger.getInstance().logError(error)
            }

            return true
        }
    }

    fun setCallback(callback: WebCallback?) {
        this.callback = callback
        when (callback) {
            is AgreementActivity -> {
                content = PaymentManager.getInstance().selectedCardId
            }

            is TaxiCompanyActivity,
            is PrivacyVersionUpdatedActivity,
            is AuthView,
            -> {
                // The changed policy's screen shows the policy itself.
                content = if (callback is PrivacyVersionUpdatedActivity) CompanyFormatter.getInstance().privacyText
                    else CompanyFormatter.getInstance().companyName
            }

            is AddCardActivity -> {
                url = PaymentManager.getInstance().selectedCardName
            }

            is PaymentAuthActivity -> {
                url = PaymentManager.getInstance().selectedCardToken
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            if (context != null) {
                ProviderInstaller.installIfNeeded(requireContext())
            }
        } catch (exception: GooglePlayServicesRepairableException) {
            // Ignore
        } catch (exception: GooglePlayServicesNotAvailableException) {
            // Ignore
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        webView = inflater.inflate(R.layout.fragment_web, container, false) as WebView
        webView!!.webChromeClient = WebChromeClient()
        webView!!.webViewClient = PageClient()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webView!!.settings.setSafeBrowsingEnabled(false)
        }

        if (hasUrl()) {
            webView!!.settings.javaScriptEnabled = true
            webView!!.settings.setDomStorageEnabled(true)
            webView!!.settings.setBuiltInZoomControls(true)
            webView!!.settings.setDisplayZoomControls(false)
            webView!!.settings.useWideViewPort = true
            webView!!.settings.setAppCacheEnabled(false)
            webView!!.settings.setCacheMode(WebSettings.LOAD_NO_CACHE)
            webView!!.setInitialScale(0)
            webView!!.loadUrl(url!!)
        } else {
            content = "<font color='#3e4446'>$content</font>"
            webView!!.setBackgroundColor(Color.argb(1, 255, 255, 255))
            webView!!.settings.setDefaultFontSize(12)
            webView!!.settings.setStandardFontFamily("Roboto-Regular")
            webView!!.loadDataWithBaseURL(null, content!!, "text/html", "utf-8", null)
        }

        return webView
    }

    override fun onDestroy() {
        webView?.clearCache(true)
        super.onDestroy()
    }

    interface WebCallback {
        fun onPageLoaded()

        fun onLoadError()
    }

    companion object
}
