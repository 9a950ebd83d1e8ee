package imageviewer

import adapters.MediaAdapter
import android.graphics.Bitmap
import base.ActionCallback
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView

/**
 * View of the media picker: a grid of gallery images, one image opened large, and the top bar
 * action that confirms the selection.
 */
interface MediaViewerUi {

    fun setupTopBar(topBarView: TopBarView, callback: ActionCallback?, listener: TopBarView.ActionClickListener?)

    fun setAdapter(adapter: MediaAdapter, spanCount: Int)

    /**
     * Opens bitmap over the grid; null closes it.
     */
    fun showSingleImage(bitmap: Bitmap?)

    fun isSingleImageShown(): Boolean

    fun setActionButtonVisible(visible: Boolean)

    fun setEmptyListVisible(visible: Boolean)

    fun showError(text: String)

    fun hideError()
}
