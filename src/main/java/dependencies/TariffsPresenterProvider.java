package dependencies;

import dagger.internal.Preconditions;

import app.tariffs.TariffsPresenter;

/**
 * Hands out what TariffsModule.presenter() builds; null is refused, as in Dagger's
 * generated factories.
 */
public final class TariffsPresenterProvider {

    public static TariffsPresenter provide(TariffsModule module) {
        return Preconditions.checkNotNullFromProvides(module.presenter());
    }
}
