/*
 * Presents a grid of gallery image paths and lets the user view one full-screen or pick several.
 * `checkPermissionsAndLoad` or `requestPermissions` leads to `loadImages`, which fetches paths
 * from `contentProvider` off the main thread; `onImagesLoaded` then builds a `MediaAdapter` sized
 * to the screen width. Its click and selection listeners either open one image through Glide or
 * toggle items and show a count in the title. The top bar action saves the selection back to
 * `contentProvider`. `attachView` must run before any load or callback, and `onDestroy` cancels
 * the shared `disposables`.
 */
package imageviewer

import analytics.Analytics
import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.tbruyelle.rxpermissions2.Permission
import com.tbruyelle.rxpermissions2.RxPermissions
import io.reactivex.Maybe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import logging.ErrorLogger
import adapters.MediaAdapter
import feedback.FeedbackSettings
import recycler.BaseRecyclerAdapter
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.TaxophoneApplication
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView
import screen.ScreenUtils
import topbar.BarBackgroundType
import java.io.File
import javax.inject.Inject

/**
 * Dependencies are injected during construction, so the application injector must be ready before
 * this presenter is created.
 */
class ImageViewerPresenter(private val context: Context) : MediaViewerPresenter {

    companion object {
        /**
         * Fallback grid width, used only when the screen minus margins leaves no positive width.
         */
        private val minColumnCount = 2
    }

    @Inject
    lateinit var loggingProvider: ErrorLogger

    @Inject
    lateinit var contentProvider: FeedbackSettings

    @Inject
    lateinit var analyticsProvider: Analytics
    /**
     * Any method touching `view` before `attachView` throws, because this is `lateinit`.
     */
    private lateinit var view: MediaViewerUi

    /**
     * Null until the first successful load; each load replaces it with a fresh adapter.
     */
    var adapter: MediaAdapter? = null
        private set
    private var listener: MediaViewerPresenter.PresenterView? = null
    /**
     * A non-empty query is treated as a file path and opened directly as a single image once the
     * gallery loads.
     */
    private var searchQuery: String? = null
    /**
     * Holds the image-load and permission subscriptions so `onDestroy` can cancel both together.
     */
    private val disposables = CompositeDisposable()

    init {
        injectDependencies()
    }

    // Turns on selection mode and toggles the item at the given position.
    private fun createSelectionListener(): BaseRecyclerAdapter.SelectionListener {
        // Positions past the image list are ignored. The first selection turns the mode on and
        // redraws every item so all show their selection state; later selections redraw only the
        // toggled item.
        return BaseRecyclerAdapter.SelectionListener { position ->
            adapter?.run {
                if (position < getImages().size) {
                    val isSelectionModeActive = isSelectionMode()
                    if (!isSelectionModeActive) {
                        setSelectionMode(true)
                        toggleSelection(position)
                        notifyDataSetChanged()
                    } else {
                        setSelectionMode(true)
                        toggleSelection(position)
                        notifyItemChanged(position, false)
                    }
                    view.setActionButtonVisible(true)
                    updateSelectionCount()
                    listener?.setBackButtonType(BarBackgroundType.CLEAR)
                }
            }
        }
    }

    // Opens the image, or toggles it while selection mode is on.
    private fun createClickListener(): BaseRecyclerAdapter.CrewClickListener {
        // Null or empty paths do nothing. Outside selection mode the image opens full-screen with
        // a shortened name as title; in selection mode a click toggles the item like a long press
        // but leaves the back button type unchanged.
        return BaseRecyclerAdapter.CrewClickListener { position ->
            adapter?.run {
                if (position < getImages().size) {
                    val filePath: String? = getImages()[position]
                    filePath?.let {
                        if (it.length > 0) {
                            val isMultiSelect = isSelectionMode()
                            if (!isMultiSelect) {
                                loadImage(it)
                                view.setActionButtonVisible(false)
                                listener?.showTitle(shortenFileName(it))
                            } else {
                                setSelectionMode(true)
                                toggleSelection(position)
                                notifyItemChanged(position, false)
                                updateSelectionCount()
                                view.setActionButtonVisible(true)
                            }
                        }
                    }
                }
            }
        }
    }
    private fun showPermissionMessage(permission: Permission) {
        // A granted result shows no message.
        if (permission.granted) {
            return
        }
        // A rationale flag of true means the user denied but can be asked again; false is used for
        // the rejected case where the system will not ask again.
        val message: String = if (permission.shouldShowRequestPermissionRationale) {
            context.getString(R.string.image_viewer_permission_forbidden_msg)
        } else {
            context.getString(R.string.image_viewer_permission_rejected_msg)
        }
        view.showError(message)
    }
    private fun loadImage(imagePath: String) {
        val height: Int = ScreenUtils.getScreenHeight()
        val width: Int = ScreenUtils.getScreenWidth()
        // The bitmap is decoded at no more than screen size and cached on disk in all forms, then
        // handed to the view through a custom target rather than an `ImageView`.
        Glide.with(context).asBitmap()
            .load(Uri.fromFile(File(imagePath)))
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .error(R.drawable.ic_photo_load_error)
            .apply(RequestOptions().override(width, height))
            .into(object : CustomTarget<Bitmap>() {
                override fun onResourceReady(
                    resource: Bitmap,
                    transition: Transition<in Bitmap>?
                ) {
                    view.showSingleImage(resource)
                }

                // Nothing is cleared on the view when Glide releases the request.
                override fun onLoadCleared(placeholder: Drawable?) {}
            })
    }

    // Keeps the part after the slash; long names are cut to their first and last ten characters.
    private fun shortenFileName(nameOrPath: String): String {
        var nameOrPath = nameOrPath
        if (nameOrPath.length > 0) {
            val slashIndex = nameOrPath.lastIndexOf("/")
            // A name with no slash is returned as given, neither trimmed nor cut, however long.
            if (slashIndex > -1) {
                nameOrPath = nameOrPath.substring(slashIndex + 1).trim()
                val maxVisibleCharCount = 25
                val noticeableCharCount = 10
                // Example: "abcdefghijklmnopqrstuvwxyz.jpg" has 30 characters, which is over 25,
                // so it becomes "abcdefghij...uvwxyz.jpg".
                if (nameOrPath.length > maxVisibleCharCount) {
                    val firstTwoSymbols: String =
                        nameOrPath.substring(0, noticeableCharCount).trim()
                    val lastTwoSymbols: String =
                        nameOrPath.substring(nameOrPath.length - noticeableCharCount).trim()
                    nameOrPath = "$firstTwoSymbols...$lastTwoSymbols"
                }
            }
        }
        return nameOrPath
    }
    private fun createAdapter(imageList: ArrayList<String>): MediaAdapter {
        // The field is set before the listeners are attached, because they read `this.adapter`
        // rather than the local.
        val adapter = MediaAdapter(context).also { this.adapter = it }
        adapter.setImageSize(getImageSize(getColumnCount()))
        adapter.setImages(imageList)
        adapter.setOnItemClickListener(createClickListener())
        adapter.setOnItemSelectListener(createSelectionListener())
        // A selection saved earlier in `contentProvider` is restored, and the grid opens already
        // in selection mode.
        if (contentProvider.filePaths != null && !contentProvider.filePaths.isEmpty()) {
            adapter.getSelectedImages().clear()
            val selectedItems = contentProvider.filePaths
            adapter.getSelectedImages().addAll(selectedItems)
            adapter.setSelectionMode(true)
            // With a search query a single image is shown on top, so the action button stays
            // hidden and the back button is white; without one, both reflect the restored
            // selection.
            view.setActionButtonVisible(searchQuery.isNullOrEmpty())
            val isSelectionModeOn: Boolean = searchQuery.isNullOrEmpty()
            if (isSelectionModeOn) {
                listener?.setBackButtonType(BarBackgroundType.CLEAR)
            } else {
                listener?.setBackButtonType(BarBackgroundType.WHITE)
            }
        }
        return adapter
    }
    /**
     * Integer division floors the count. Example: an available width of 1040 and a start size of
     * 300 gives 3 columns.
     */
    private fun getColumnCount(): Int {
        val availableWidth: Int = getAvailableWidth()
        return if (availableWidth > 0) {
            val minImageSize: Int = context.getResources().getDimension(R.dimen.image_viewer_image_start_size).toInt()
            val columnCount: Int = availableWidth / minImageSize
            columnCount
        } else {
            minColumnCount
        }
    }
    private fun getImageSize(columnCount: Int): Int {
        val availableWidth: Int = getAvailableWidth()
        return if (availableWidth > 0) {
            // Continuing the example, 1040 / 3 gives items 346 pixels wide, so the columns fill
            // the width instead of staying at the start size.
            availableWidth / columnCount
        } else {
            context.getResources().getDimension(R.dimen.image_viewer_image_start_size).toInt()
        }
    }
    private fun getAvailableWidth(): Int {
        // The margin is subtracted once for each side.
        val horizontalMargins: Int = context.getResources().getDimension(R.dimen.octa_1_margin).toInt()
        return ScreenUtils.getScreenWidth() - horizontalMargins * 2
    }
    private fun showTitle() {
        listener?.showTitle(context.getString(R.string.image_viewer_title))
    }
    /**
     * `requestEach` emits one result per requested permission. Denials show a message as they
     * arrive, and `lastElement` passes only the final result on, or completes empty if none was
     * emitted.
     */
    private fun requestStoragePermission(activity: AppCompatActivity): Maybe<Permission> {
        val rxPermissions = RxPermissions(activity)
        val permission = rxPermissions.requestEach(Manifest.permission.READ_EXTERNAL_STORAGE)
            .doOnNext { permission: Permission ->
                if (permission.name == Manifest.permission.READ_EXTERNAL_STORAGE) {
                    showPermissionMessage(permission)
                }
            }
        return permission.lastElement()
    }
    private fun isStoragePermissionDenied(): Boolean {
        var isDenied = false
        // Below Android M permissions are granted at install time, so the check is skipped and
        // treated as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            isDenied = !(ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED)
        }
        return isDenied
    }
    /**
     * Paths are fetched on the IO scheduler and delivered on the main thread, because the
     * callbacks touch views.
     */
    private fun loadImages() {
        val loadingDisposable = contentProvider.loadGalleryImages()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ imageList: ArrayList<String> ->
                onImagesLoaded(
                    imageList
                )
            }) { error: Throwable ->
                onImagesLoadError(
                    error
                )
            }
        disposables.add(loadingDisposable)
    }
    private fun updateSelectionCount() {
        // This assumes an adapter exists; both callers run inside `adapter?.run`.
        val count: Int = adapter!!.getSelectedImages().size.coerceAtLeast(0)
        val selectionCountMessage: String = context.getString(R.string.image_viewer_selection_count)
        listener?.showTitle(String.format(selectionCountMessage, count))
    }
    fun injectDependencies() {
        // Fills the three `@Inject` fields and is called from `init`.
        TaxophoneApplication.getApplication().injector.component.inject(this)
    }

    override fun onDestroy() {
        disposables.dispose()
        // Glide's shared memory cache is cleared as well, so cached bitmaps from other screens are
        // dropped too.
        Glide.get(context).clearMemory()
    }

    override fun attachView(view: MediaViewerUi) {
        this.view = view
    }

    override fun start() {}

    override fun getTopBarAction(): TopBarView.ActionClickListener {
        return TopBarView.ActionClickListener {
            // Saves the current selection, or null when nothing has loaded, and then asks the
            // listener to close.
            contentProvider.saveSelectedImages(adapter?.getSelectedImages())
            listener?.close()
        }
    }

    override fun isViewReady(): Boolean {
        return view.isSingleImageShown()
    }

    override fun getAnalytics(): Analytics {
        return analyticsProvider
    }

    override fun isSelectionMode(): Boolean {
        // Reports false before the first load, when no adapter exists yet.
        return if (adapter == null) false else adapter!!.isSelectionMode()
    }

    override fun requestPermissions(activity: AppCompatActivity) {
        val permissionDisposable = requestStoragePermission(activity)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ grantedLoad: Permission ->
                onPermissionGrantedLoad(
                    grantedLoad
                )
            }) { error: Throwable ->
                onPermissionError(
                    error
                )
            }
        disposables.add(permissionDisposable)
    }

    override fun hasSearchQuery(): Boolean {
        // The elvis is evaluated before the comparison, so a null query counts as length 0 and
        // reports no query.
        return searchQuery?.length ?: 0 > 0
    }

    /**
     * Clears the adapter's selection and the copy stored in `contentProvider`, so the next adapter
     * does not restore it.
     */
    override fun clearSelection() {
        if (adapter != null) {
            adapter!!.setSelectionMode(false)
            adapter!!.getSelectedImages().clear()
            adapter!!.notifyDataSetChanged()
        }
        view.setActionButtonVisible(false)
        contentProvider.filePaths.clear()
        showTitle()
        listener?.setBackButtonType(BarBackgroundType.WHITE)
    }

    override fun resetView() {
        // Passing null clears the full-screen image.
        view.showSingleImage(null)
        view.setActionButtonVisible(false)
        listener?.showTitle(context.getString(R.string.image_viewer_title))
    }

    override fun setListener(listener: MediaViewerPresenter.PresenterView) {
        this.listener = listener
    }

    override fun setSearchQuery(query: String?) {
        this.searchQuery = query
    }

    override fun checkPermissionsAndLoad() {
        // When permission is denied nothing loads here; the listener is asked to request it, and
        // loading follows through `requestPermissions` only if it is granted.
        if (isStoragePermissionDenied()) {
            listener?.requestActivity()
        } else {
            loadImages()
        }
    }

    /**
     * Runs on the main thread. The error and empty states update before the grid is swapped, and a
     * search query also opens its path full-screen.
     */
    private fun onImagesLoaded(imageList: ArrayList<String>) {
        view.hideError()
        view.setEmptyListVisible(imageList.isEmpty())
        if (searchQuery != null && searchQuery!!.length > 0) {
            loadImage(searchQuery!!)
            view.setActionButtonVisible(false)
            listener?.showTitle(shortenFileName(searchQuery!!))
        }
        view.setAdapter(createAdapter(imageList), getColumnCount())
    }

    private fun onPermissionGrantedLoad(permission: Permission) {
        // Images load only when the result is for READ_EXTERNAL_STORAGE and its granted flag is set.
        if (permission.name == Manifest.permission.READ_EXTERNAL_STORAGE &&
            permission.granted
        ) {
            loadImages()
        }
    }

    private fun onPermissionError(error: Throwable) {
        // Both failure paths log the error and then show a fixed message, leaving the current grid
        // in place.
        loggingProvider.logError(error)
        val errorMessage: String = context.getResources()
            .getString(R.string.image_viewer_permission_error_msg)
        view.showError(errorMessage)
    }

    private fun onImagesLoadError(error: Throwable) {
        // Only the message differs from the permission error path.
        loggingProvider.logError(error)
        val errorMessage: String = context.getResources()
            .getString(R.string.image_viewer_images_load_error_msg)
        view.showError(errorMessage)
    }
}
