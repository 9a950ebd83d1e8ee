package dependencies;

import dagger.internal.Preconditions;

import app.sharing.SharingView2;

/**
 * Hands out what SharingModule.view() builds; null is refused, as in Dagger's
 * generated factories.
 */
public final class SharingViewProvider {

    public static SharingView2 provide(SharingModule module) {
        return Preconditions.checkNotNullFromProvides(module.view());
    }
}
