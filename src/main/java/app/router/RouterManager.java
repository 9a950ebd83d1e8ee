package app.router;

import ru.zenrenix.taxophone.api.router.Router;

/**
 * Read side of the router switch for the request interceptors.
 */
public class RouterManager {
    private static final RouterManager instance = new RouterManager();

    public static RouterManager getInstance() {
        return instance;
    }

    public boolean isRouterEnabled() {
        return Router.getInstance().isEnabled();
    }
}
