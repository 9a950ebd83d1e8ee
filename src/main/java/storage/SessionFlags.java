package storage;

import app.router.RouterManager;

/**
 * Flags of the current server session.
 */
public class SessionFlags {

    /**
     * True while the app talks to the production front end, that is, while the demo router is
     * off.
     */
    public static boolean isActive() {
        return !RouterManager.getInstance().isRouterEnabled();
    }
}
