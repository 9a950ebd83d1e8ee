package imageviewer;

import ru.zenrenix.taxophone.ui.media_viewer.MediaViewerActivity;

/**
 * Writes the injected presenter and view straight into the activity's fields.
 */
public final class MediaViewerInjections {

    public static void injectPresenter(MediaViewerActivity instance, MediaViewerPresenter presenter) {
        instance.presenter = presenter;
    }

    public static void injectView(MediaViewerActivity instance, MediaViewerUi view) {
        instance.view = view;
    }
}
