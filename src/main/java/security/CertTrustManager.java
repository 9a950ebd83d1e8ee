/*
 * Builds an in-memory key store from the certificates read out of the given raw resources. It then
 * lets the platform's default TrustManagerFactory create a trust manager over that store, and
 * every check is handed to that manager. All loading happens in the constructor, so an unreadable
 * resource or a bad certificate makes construction fail with the thrown exception.
 */
package security;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts only the CA certificates in the given raw resources (PEM or DER), not the system ones.
 */
public class CertTrustManager implements X509TrustManager {
    private final X509TrustManager trustManager;

    public CertTrustManager(Context context, int[] certResIds)
            throws CertificateException, KeyStoreException, NoSuchAlgorithmException, IOException {
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with a null stream gives an empty store, which has to be initialized before any
        // entry can be set.
        keyStore.load(null, null);

        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        // The counter runs across all resources, so a file holding several certificates still
        // gives each one its own alias (ca0, ca1, ca2). A reused alias would overwrite the earlier
        // entry.
        int index = 0;
        for (int resId : certResIds) {
            // The try-with-resources block closes each resource stream, even when parsing throws.
            try (InputStream in = context.getResources().openRawResource(resId)) {
                for (Certificate certificate : factory.generateCertificates(in))
                    keyStore.setCertificateEntry("ca" + index++, certificate);
            }
        }

        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);
        trustManager = findX509(tmf.getTrustManagers());
    }

    /**
     * Returns the first X509 manager the factory made, and throws when there is none.
     */
    private static X509TrustManager findX509(TrustManager[] managers) throws NoSuchAlgorithmException {
        for (TrustManager manager : managers) {
            if (manager instanceof X509TrustManager)
                return (X509TrustManager) manager;
        }
        throw new NoSuchAlgorithmException("no X509TrustManager");
    }

    /**
     * The platform trust manager built over the bundled CAs.
     */
    public X509TrustManager getX509TrustManager() {
        return trustManager;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        trustManager.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        trustManager.checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return trustManager.getAcceptedIssuers();
    }
}
