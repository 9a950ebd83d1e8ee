package handlers;

import io.reactivex.disposables.CompositeDisposable;

/**
 * Owns the loads started by the crew pages of a pager. When the pager lets its pages go it
 * invokes the handler, which stops whatever those pages still load.
 */
public class CrewPageHandler {

    private final CompositeDisposable loads = new CompositeDisposable();

    /**
     * The container a page adds its loads to.
     */
    public CompositeDisposable getLoads() {
        return loads;
    }

    public void invoke() {
        loads.clear();
    }
}
