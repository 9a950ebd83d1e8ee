/*
 * Builds the media viewer's parts from the stored Context: presenter() returns an
 * ImageViewerPresenter typed as MediaViewerPresenter, and view() returns a new MediaViewerView.
 */
package dependencies

import android.content.Context
import imageviewer.ImageViewerPresenter
import imageviewer.MediaViewerPresenter
import imageviewer.MediaViewerUi
import ru.zenrenix.taxophone.ui.media_viewer.MediaViewerView

class MediaViewerModule(private val context: Context) {

    fun presenter(): MediaViewerPresenter {
        return ImageViewerPresenter(context)
    }

    fun view(): MediaViewerUi {
        return MediaViewerView(context)
    }
}
