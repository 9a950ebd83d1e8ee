/*
 * Contract for injecting dependencies into a given MediaViewerActivity instance.
 */
package app.ui.injectors;

import ru.zenrenix.taxophone.ui.media_viewer.MediaViewerActivity;

public interface MediaViewerActivityInjector {
    void injectMembers(MediaViewerActivity mediaViewerActivity);
}
