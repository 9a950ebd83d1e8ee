/*
 * Builds the OkHttp client settings for the main app API. TLS trusts servers through a
 * CertTrustManager loaded with a CA certificate from a raw resource, the timeout comes from a
 * resource, and four interceptors (routing, header, request and tagging) run in a fixed order. It
 * returns the Builder rather than a built client, so callers can still change it. It returns null,
 * after logging, when setting up the certificate or the TLS context fails.
 */
package ru.zenrenix.taxophone.api.zenrenix.helpers;

import okhttp3.OkHttpClient;

import interceptors.HeaderInterceptor;
import api.endpoint.RequestInterceptor;
import api.endpoint.RouteInterceptor;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import api.OrderApi;
import logging.ErrorLogger;
import security.CertTrustManager;
import tagging.TagInterceptor;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

public class ApiHttpClientFactory {

    public OkHttpClient.Builder createHttpClient() {
        try {
            CertTrustManager trustManager = new CertTrustManager(TaxophoneApplication.instance(),
                    new int[]{R.raw.tm_ca_root_cert});
            // The same CertTrustManager is used to initialise the SSL context and is passed to
            // sslSocketFactory as the X509 trust manager, since OkHttp expects that trust manager
            // to be the one the factory uses.
            final TrustManager[] trustManagers = new TrustManager[]{trustManager};

            HostnameVerifier hostnameVerifier = (hostname, session) ->
                    acceptAnyHost(hostname, session);

            return new OkHttpClient.Builder()
                    .sslSocketFactory(createSslSocketFactory(trustManagers), trustManager.getX509TrustManager())
                    .hostnameVerifier(hostnameVerifier)
                    .connectTimeout(getConnectTimeout(), TimeUnit.MILLISECONDS)
                    .readTimeout(getConnectTimeout(), TimeUnit.MILLISECONDS)
                    .retryOnConnectionFailure(true)
                    .addInterceptor(new RouteInterceptor())
                    .addInterceptor(new HeaderInterceptor())
                    .addInterceptor(new RequestInterceptor())
                    .addInterceptor(new TagInterceptor("taxophone_api"));
        } catch (NoSuchAlgorithmException | KeyManagementException | CertificateException | KeyStoreException | IOException e) {
            ErrorLogger.getInstance().logError(OrderApi.class, "Init failed");
            e.printStackTrace();
        } catch (Exception e) {
            // createSslSocketFactory declares a plain Exception, so this catch is needed for the
            // code to compile; it also takes any runtime failure during setup.
            ErrorLogger.getInstance().logError(e);
        }

        return null;
    }

    // Checks the host name with the platform's default verifier.
    private static boolean acceptAnyHost(String hostname, SSLSession session) {
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    }

    private SSLSocketFactory createSslSocketFactory(TrustManager[] trustManagers) throws Exception {
        SSLContext sslContext = SSLContext.getInstance("SSL");
        // Null key managers mean no client certificate is offered; only the given trust managers
        // decide which server chains are accepted.
        sslContext.init(null, trustManagers, new SecureRandom());
        return sslContext.getSocketFactory();
    }

    private int getConnectTimeout() {
        return TaxophoneApplication.instance().getResources().getInteger(R.integer.check_connection_timeout);
    }
}
