package dependencies;

import dagger.internal.Preconditions;

import imageviewer.MediaViewerUi;

/**
 * Hands out what MediaViewerModule.view() builds; null is refused, as in Dagger's
 * generated factories.
 */
public final class MediaViewerViewProvider {

    public static MediaViewerUi provide(MediaViewerModule module) {
        return Preconditions.checkNotNullFromProvides(module.view());
    }
}
