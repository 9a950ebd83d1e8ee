package imageviewer

import analytics.Analytics
import androidx.appcompat.app.AppCompatActivity
import topbar.BarBackgroundType
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView

/**
 * Presenter of the media picker, which loads the gallery images once storage may be read.
 */
interface MediaViewerPresenter {

    /**
     * The screen hosting the picker.
     */
    interface PresenterView {
        fun showTitle(title: String)

        fun setBackButtonType(buttonType: BarBackgroundType)

        /**
         * Asks the screen for the activity, so the storage permission can be requested.
         */
        fun requestActivity()

        /**
         * The selection is made; the screen closes.
         */
        fun close()
    }

    fun attachView(view: MediaViewerUi)

    fun setListener(listener: PresenterView)

    fun getAnalytics(): Analytics

    fun getTopBarAction(): TopBarView.ActionClickListener

    /**
     * True while one image is shown large over the grid.
     */
    fun isViewReady(): Boolean

    fun setSearchQuery(query: String?)

    fun hasSearchQuery(): Boolean

    fun isSelectionMode(): Boolean

    fun clearSelection()

    fun resetView()

    /**
     * Loads the images, or asks for the storage permission first.
     */
    fun checkPermissionsAndLoad()

    fun requestPermissions(activity: AppCompatActivity)

    fun start()

    fun onDestroy()
}
