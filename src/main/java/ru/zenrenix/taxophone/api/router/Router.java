package ru.zenrenix.taxophone.api.router;

/**
 * Whether requests go through the router (the demo server address) instead of the service
 * address. Kept for the life of the process; the start-up check switches it on when needed.
 */
public class Router {
    private static final Router instance = new Router();

    private volatile boolean enabled;

    public static Router getInstance() {
        return instance;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
