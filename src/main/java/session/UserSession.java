package session;

import auth.AuthProvider;

/**
 * The signed-in user's session.
 */
public class UserSession {

    private static UserSession instance;

    public static UserSession getInstance() {
        if (instance == null) {
            instance = new UserSession();
        }
        return instance;
    }

    /**
     * The authorization token, as AuthProvider holds it.
     */
    public String getToken() {
        return AuthProvider.getInstance().getToken();
    }
}
