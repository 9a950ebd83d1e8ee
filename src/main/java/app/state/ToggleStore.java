package app.state;

import g8.o_2;

import g9.b_2;

/**
 * Starts enabled; enable calls c only on a false-to-true change, while disable has no such check.
 */
public class ToggleStore {
    private final b_2<Boolean> subject = b_2.i0();
    private boolean enabled = true;
    private static ToggleStore instance;

    public static ToggleStore getInstance() {
        if (instance == null) {
            synchronized (ToggleStore.class) {
                if (instance == null) {
                    instance = new ToggleStore();
                }
            }
        }
        return instance;
    }

    public o_2<Boolean> getSubject() { return this.subject; }

    public boolean isEnabled() { return this.enabled; }

    public void enable() {
        if (!this.enabled) {
            this.enabled = true;
            this.subject.c(Boolean.TRUE);
        }
    }

    /**
     * Every call passes FALSE to c, even when already disabled.
     */
    public void disable() {
        this.enabled = false;
        this.subject.c(Boolean.FALSE);
    }
}
