package app.state;

import io.reactivex.Observable;

import io.reactivex.subjects.PublishSubject;

/**
 * Starts enabled; enable calls onNext only on a false-to-true change, while disable has no such check.
 */
public class ToggleStore {
    private final PublishSubject<Boolean> subject = PublishSubject.create();
    private boolean enabled = true;
    private static volatile ToggleStore instance;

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

    public Observable<Boolean> getSubject() { return this.subject; }

    public boolean isEnabled() { return this.enabled; }

    public void enable() {
        if (!this.enabled) {
            this.enabled = true;
            this.subject.onNext(Boolean.TRUE);
        }
    }

    /**
     * Every call passes FALSE to onNext, even when already disabled.
     */
    public void disable() {
        this.enabled = false;
        this.subject.onNext(Boolean.FALSE);
    }
}
