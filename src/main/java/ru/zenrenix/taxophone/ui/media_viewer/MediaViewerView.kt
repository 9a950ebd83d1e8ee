/*
 * Draws the media viewer UI. It inflates its layout into itself on construction and shows media as
 * a grid in a RecyclerView fed by the given adapter. A zoomable single image fades in over the
 * grid when a bitmap is given and fades out on null. singleImageShown records which state is
 * showing so callers can ask for it. Errors appear as a short Snackbar that replaces any one
 * already shown. setupTopBar configures the shared top bar and captures its action image view, so
 * it must run before setActionButtonVisible.
 */
package ru.zenrenix.taxophone.ui.media_viewer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import butterknife.BindView
import butterknife.ButterKnife
import com.google.android.material.snackbar.Snackbar
import base.ActionCallback
import imageviewer.MediaViewerUi
import topbar.BarBackgroundType
import adapters.MediaAdapter
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.utils.BitmapUtils
import ru.zenrenix.taxophone.utils.animation_utils.ViewAnimations
import ru.zenrenix.taxophone.view.view.TouchImageView
import ru.zenrenix.taxophone.view.view.base.BaseView
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView

class MediaViewerView(context: Context) : BaseView(context), MediaViewerUi {

    /**
     * Applied in both branches of showSingleImage, so the limit holds whether or not a bitmap is
     * set.
     */
    private val maxZoom = 5.0f

    /**
     * Assigned only in setupTopBar; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var selectImageView: ImageView

    private var snackbar: Snackbar? = null

    @BindView(R.id.media_viewer_root_view)
    lateinit var rootLayout: ConstraintLayout

    @BindView(R.id.media_viewer_images_recycler)
    lateinit var recycler: RecyclerView

    @BindView(R.id.media_viewer_empty_msg)
    lateinit var emptyListTextView: TextView

    @BindView(R.id.media_viewer_images_image_container)
    lateinit var singleImageContainer: FrameLayout

    @BindView(R.id.media_viewer_images_image)
    lateinit var singleImageView: TouchImageView

    /**
     * Follows the visibility flag passed to the fade animations in showSingleImage.
     */
    private var singleImageShown: Boolean = false

    init {
        initView()
    }

    private fun initView() {
        // The layout is inflated with attachToRoot false and then added explicitly, so
        // ButterKnife.bind can find its ids. This runs from init, before any bound field is read.
        addView(LayoutInflater.from(context).inflate(R.layout.layout_media_viewer_view, this, false))
        ButterKnife.bind(this)
    }

    override fun showSingleImage(bitmap: Bitmap?) {
        val visible: Boolean
        if (bitmap != null) {
            // Resetting zoom first keeps a new bitmap from inheriting the zoom of the previous
            // image.
            singleImageView.resetZoom()
            singleImageView.setMaxZoom(maxZoom)
            singleImageView.setImageBitmap(bitmap)
            visible = true
        } else {
            singleImageView.setMaxZoom(maxZoom)
            // Clearing the drawable drops the reference to the previous bitmap while the container
            // hides.
            singleImageView.setImageDrawable(null)
            visible = false
        }
        // The same flag drives the container and the image, so they show or hide together.
        ViewAnimations.fadeVisibilityGone(singleImageContainer, visible, null)
        ViewAnimations.fadeVisibilityGone(singleImageView, visible, null)
        singleImageShown = visible
    }

    override fun hideError() {
        snackbar?.dismiss()
    }

    override fun updateView() {

    }

    override fun setEmptyListVisible(visible: Boolean) {
        if (visible) {
            emptyListTextView.text = context.getText(R.string.image_viewer_empty_list_msg)
            emptyListTextView.visibility = View.VISIBLE
        } else {
            // Text is cleared when hidden so a stale message is not kept.
            emptyListTextView.text = null
            emptyListTextView.visibility = View.GONE
        }
    }

    override fun setAdapter(adapter: MediaAdapter, spanCount: Int) {
        // Only API levels above R (30) get OVER_SCROLL_ALWAYS. For example, API 30 gets NEVER and
        // API 31 gets ALWAYS.
        val overScrollMode = when {
            Build.VERSION.SDK_INT > Build.VERSION_CODES.R -> RecyclerView.OVER_SCROLL_ALWAYS
            else -> RecyclerView.OVER_SCROLL_NEVER
        }
        recycler.overScrollMode = overScrollMode
        // Each call replaces the layout manager. A spanCount of 3 lays out three items per row,
        // and GridLayoutManager rejects values below 1.
        recycler.layoutManager = GridLayoutManager(context, spanCount)
        recycler.adapter = adapter
        // Reloaded only after the adapter is attached to the recycler.
        adapter.reload()
    }

    override fun showError(text: String) {
        // Any Snackbar still showing is dismissed, and the field then points to the new one, so
        // hideError only dismisses the latest.
        snackbar?.let {
            if (it.isShown()) {
                it.dismiss()
            }
        }
        snackbar = Snackbar.make(rootLayout, text, Snackbar.LENGTH_SHORT)
        snackbar!!.apply {
            // The lambda reads the field when clicked, so it dismisses whichever Snackbar is
            // current at that moment.
            setAction(R.string.app_error_dialog_btn) { snackbar!!.dismiss() }
            show()
        }
    }

    override fun setupTopBar(topBarView: TopBarView, callback: ActionCallback?, listener: TopBarView.ActionClickListener?) {
        topBarView.setShouldShowTitle(true)
        topBarView.setTitle(topBarView.context.getString(R.string.image_viewer_title))
        topBarView.resetState()
        topBarView.setBackgroundType(BarBackgroundType.WHITE)
        topBarView.setBackBackgroundType(BarBackgroundType.WHITE)
        // A null callback makes the top bar click do nothing.
        topBarView.setClickListener { callback?.call() }
        topBarView.setActionButton(getActionIcon(), listener)
        topBarView.setActionVisible(true, false)
        selectImageView = topBarView.actionImageView
        topBarView.refresh()
        // The action button starts hidden after setup, and callers reveal it later.
        setActionButtonVisible(false)
    }

    override fun isSingleImageShown(): Boolean {
        return singleImageShown
    }

    override fun setActionButtonVisible(visible: Boolean) {
        selectImageView.apply {
            // Hiding uses alpha rather than visibility, so the button keeps its layout space while
            // it cannot be clicked, focused or used.
            alpha = if (visible) 1.0f else 0.0f
            isEnabled = visible
            isClickable = visible
            isFocusable = visible
        }
    }

    private fun getActionIcon(): Drawable? {
        return BitmapUtils.getTintedDrawable(
                R.drawable.ic_select_photo_done,
                R.color.back_button_color,
                R.color.order_history_text_color
        )
    }
}
