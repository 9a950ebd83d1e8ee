package dependencies;

import dagger.internal.Preconditions;

import app.sharing.SharingPresenter;

/**
 * Hands out what SharingModule.presenter() builds; null is refused, as in Dagger's
 * generated factories.
 */
public final class SharingPresenterProvider {

    public static SharingPresenter provide(SharingModule module) {
        return Preconditions.checkNotNullFromProvides(module.presenter());
    }
}
