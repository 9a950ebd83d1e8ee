package mvp;

/**
 * Presenter side of a screen that drives one view of type V: the view is attached first, the
 * presenter then starts loading, and it is detached when the screen goes away.
 */
public interface MvpView<V> {
    void attachView(V view);

    void onLoadStarted();

    void onDetach();
}
