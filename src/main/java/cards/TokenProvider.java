package cards;

import auth.AuthProvider;

/**
 * The access token the payment gateway takes (X-Access-Token): the rider's auth token.
 */
public class TokenProvider {

    public static String getToken() {
        return AuthProvider.getInstance().getToken();
    }
}
