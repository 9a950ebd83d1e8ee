package ru.zenrenix.taxophone.provider.order_provider.internal;

import android.net.Uri;

public class DeepLinkProcessor {

    private DeepLinkProcessor() {
    }

    /**
     * The encoded addresses a deep link carries in its "addresses" parameter, departure first;
     * null when it has none.
     */
    public static String handleDeepLink(Uri deepLink) {
        return deepLink != null ? deepLink.getQueryParameter("addresses") : null;
    }
}
