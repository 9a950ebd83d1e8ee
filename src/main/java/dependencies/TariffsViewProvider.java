package dependencies;

import dagger.internal.Preconditions;

import app.tariffs.TariffsView2;

/**
 * Hands out what TariffsModule.view() builds; null is refused, as in Dagger's
 * generated factories.
 */
public final class TariffsViewProvider {

    public static TariffsView2 provide(TariffsModule module) {
        return Preconditions.checkNotNullFromProvides(module.view());
    }
}
