package dependencies;

import dagger.internal.Preconditions;

import imageviewer.MediaViewerPresenter;

/**
 * Hands out what MediaViewerModule.presenter() builds; null is refused, as in Dagger's
 * generated factories.
 */
public final class MediaViewerPresenterProvider {

    public static MediaViewerPresenter provide(MediaViewerModule module) {
        return Preconditions.checkNotNullFromProvides(module.presenter());
    }
}
