package ru.alneria.sdk.map

import android.content.Context
import android.content.res.Configuration
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.core.view.ViewCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

import java.lang.ref.WeakReference

import ru.alneria.sdk.DGis
import ru.alneria.sdk.Future
import ru.alneria.sdk.ReadyFuture
import ru.alneria.sdk.StatefulChannel

/**
 * The widget allows you to place an interactive map in your app.
 *
 * This view observes lifecycle events, so it should be registered
 * as an observer of the lifecycle that owns it.
 */
public class MapView : FrameLayout, LifecycleObserver {
    private var surfaceProvider: MapSurfaceProvider? = null
    private var renderer: MapRenderer? = null
    private var map: Map? = null
    /**
     * Assigned in init, which every constructor calls, so it is set before any other member uses
     * it.
     */
    private lateinit var surfaceView: MapViewImpl
    /**
     * Callbacks from getMapAsync that arrive before sharedMap exists; onMapReady invokes each one
     * once and then clears the list.
     */
    private val readyMapCallbacks = ArrayList<(Map) -> Unit>()
    /**
     * The setter forwards to the current map when there is one; a map created later gets the
     * stored value in onMapReady.
     */
    private var mapVisibilityState: MapVisibilityState = MapVisibilityState.VISIBLE
            private set(value) {
                field = value
                map?.setMapVisibilityState(field)
            }

    private lateinit var dgisCopyrightView: DGisCopyrightView

    /**
     * Mutable so the insets listener can update single sides in place.
     */
    private data class Margins(var left: Int = 0, var top: Int = 0, var right: Int = 0, var bottom: Int = 0)

    /**
     * Caller-set margins and system-window insets are kept apart and summed in
     * updateCopyrightMargins, e.g. bottom inset 48 plus bottom margin 16 gives a bottom margin of
     * 64.
     */
    private var copyrightMargins = Margins()
    private var copyrightInsets = Margins()
    private var interactivityChangedCloseable: AutoCloseable? = null

    /**
     * Covers the render view until the first frame is rendered, then is removed and nulled;
     * background setters mirror onto it while it exists.
     */
    private var coverView: View? = null
    /**
     * Pending map creation; cleared in onMapReady and closed on detach.
     */
    private var createMapFuture: Future<Map>? = null

    private val gestureRecognitionManager = MapGestureRecognitionManager()

    /**
     * Set by the map constructor, by restored state or by the creation result; getMapAsync
     * callbacks receive this handle, not the clone in map.
     */
    private var sharedMap: Map? = null

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    private fun create() {
        // Starts hidden so a map that becomes ready before ON_START is not shown.
        mapVisibilityState = MapVisibilityState.HIDDEN
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    private fun start() {
        // Also called from onMapReady when the state is VISIBLE, because the surface provider may
        // not exist yet when ON_START arrives.
        surfaceProvider?.setActive(true)
        mapVisibilityState = MapVisibilityState.VISIBLE
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    private fun stop() {
        surfaceProvider?.setActive(false)
        mapVisibilityState = MapVisibilityState.HIDDEN
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    private fun destroy() {
        // Releases, in order, the interactivity subscription, render view, gestures, renderer,
        // surface provider and the cloned map; sharedMap is not closed here.
        interactivityChangedCloseable?.close()
        interactivityChangedCloseable = null

        surfaceView.destroy()

        gestureRecognitionManager.close()

        renderer?.close()
        renderer = null

        surfaceProvider?.close()
        surfaceProvider = null

        map?.close()
        map = null
    }

    internal fun waitForLoading(): Future<Boolean> {
        // Before the first onMapReady there is no renderer, so this returns an already completed
        // future holding false.
        return renderer?.waitForLoading() ?: ReadyFuture(false)
    }

    /** Takes a snapshot of the map asynchronously.
     *
     * @param copyrightPosition the position of the copyright on the snapshot
     */
    public fun takeSnapshot(copyrightPosition: Alignment = Alignment.BOTTOM_RIGHT): Future<ImageData> {
        // Throws if called before the renderer exists, i.e. before the map is ready.
        return renderer?.takeSnapshot(copyrightPosition)
            ?: throw IllegalStateException("DGis MapRenderer must be ready")
    }

    private fun getThemeName(isUiNightModeEnabled: Boolean): String {
        // Reads mapOptions, so it can only run after init has assigned it.
        return if (isUiNightModeEnabled) mapOptions.darkTheme else mapOptions.lightTheme
    }

    public constructor(context: Context) : super(context) {
        init(
            mapOptions = MapOptions(),
            attrs = null,
        )
    }

    public constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(MapOptions.fromAttributes(context, attrs), attrs)
    }

    public constructor(context: Context, map: Map) : super(context) {
        // Set before init so that onAttachedToWindow clones this map instead of building a new
        // one.
        sharedMap = map
        init(
            mapOptions = MapOptions(),
            attrs = null,
        )
    }

    public constructor(context: Context, options: MapOptions) : super(context) {
        init(
            mapOptions = options,
            attrs = null,
        )
    }

    private fun init(mapOptions: MapOptions, attrs: AttributeSet?) {
        val ctx = context
        // The cover is added first; the render view is inserted later at index 0, so the cover
        // ends up above it.
        addView(View(ctx).also { coverView = it }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
        // The default day or night color is used only when the layout XML gives no
        // android:background.
        if (attrs == null || !setBackgroundAttributeColor(attrs)) {
            val isNightModeEnabled = getNightMode(resources.configuration)
            setBackgroundColor(getDefaultBackgoundColor(isNightModeEnabled))
        }
        surfaceView =
            if (mapOptions.renderMode == MapRenderMode.SURFACE) {
                MapSurfaceView(ctx)
            } else {
                MapTextureView(ctx)
            }
        addView(surfaceView.view, 0)

        dgisCopyrightView = DGisCopyrightView(ctx)
        addView(dgisCopyrightView)
        setCopyrightGravity(Gravity.END or Gravity.BOTTOM)
        // The listener returns the insets unchanged so they are not consumed; sides left out of
        // the mask keep their previous values, which start at 0.
        ViewCompat.setOnApplyWindowInsetsListener(dgisCopyrightView) { _, insets ->
            val mask = this.mapOptions.copyrightInsetsSides ?: CopyrightInsetsSide.all()
            // Skips the update entirely when the mask contains none of the known side bits.
            if ((CopyrightInsetsSide.all() and mask) != 0) {
                if ((CopyrightInsetsSide.LEFT.value and mask) != 0) copyrightInsets.left = insets.systemWindowInsetLeft
                if ((CopyrightInsetsSide.TOP.value and mask) != 0) copyrightInsets.top = insets.systemWindowInsetTop
                if ((CopyrightInsetsSide.RIGHT.value and mask) != 0) copyrightInsets.right = insets.systemWindowInsetRight
                if ((CopyrightInsetsSide.BOTTOM.value and mask) != 0) copyrightInsets.bottom = insets.systemWindowInsetBottom
                updateCopyrightMargins()
            }
            insets
        }

        showApiVersionInCopyrightView = false

        this.mapOptions = mapOptions
        // Both fps setters call updateRendererFps, but no renderer exists yet, so the values are
        // only stored until onMapReady applies them.
        maxFps = mapOptions.maxFps
        powerSavingMaxFps = mapOptions.powerSavingMaxFps
    }

    private fun updateCopyrightMargins() {
        val layoutParams = dgisCopyrightView.layoutParams as FrameLayout.LayoutParams
        layoutParams.setMargins(
            copyrightInsets.left + copyrightMargins.left,
            copyrightInsets.top + copyrightMargins.top,
            copyrightInsets.right + copyrightMargins.right,
            copyrightInsets.bottom + copyrightMargins.bottom
        )
        dgisCopyrightView.layoutParams = layoutParams
    }

    /**
     * When the XML defines android:background, the super constructor has already applied it, so
     * that drawable is copied onto the cover and true tells init to skip the default color.
     */
    private fun setBackgroundAttributeColor(attrs: AttributeSet): Boolean {
        val set = intArrayOf(
            android.R.attr.background
        )
        val ta = context.obtainStyledAttributes(attrs, set)
        var res = false
        // The attribute array has a single entry, so this index is 0.
        if (ta.hasValue(set.indexOf(android.R.attr.background))) {
            coverView?.background = background
            res = true
        }
        ta.recycle()
        return res
    }

    private fun initMap() {
        val ctx = DGis.context()

        val mapBuilder = MapBuilder()
        // Without a caller-supplied source an online one is created here; only that self-created
        // source is closed after being added, and a supplied one is left open.
        val source = mapOptions.source ?: DgisSource.createOnlineDgisSource(ctx)
        mapBuilder.addSource(source)
        if (mapOptions.source == null) {
            source.close()
        }

        mapBuilder.setDevicePpi(DevicePpi(resources.displayMetrics.densityDpi.toFloat()), DeviceDensity(resources.displayMetrics.density))
        val isUiNightModeEnabled = getNightMode(resources.configuration)
        val themeName = getThemeName(isUiNightModeEnabled)
        mapBuilder.setAttribute("theme", AttributeValue(themeName))
        mapBuilder.setSystemFontIconSizeMultiplier(resources.configuration.fontScale)

        (background as? ColorDrawable)?.let { mapBuilder.setBackgroundColor(Color(it.color)) }
        mapOptions.styleFile?.let { mapBuilder.setStyle(ctx, it) }
        mapBuilder.setPosition(mapOptions.position)
        mapBuilder.setAttributes(mapOptions.mapAttributes)
        mapOptions.fontIconSizeMultiplier?.let { mapBuilder.setFontIconSizeMultiplier(it.toFloat()) }

        // The result becomes sharedMap, while this view works on a clone of it.
        createMapFuture = mapBuilder.createMap(ctx).apply {
            onResult {
                sharedMap = it
                map = it.clone()
                onMapReady()
            }
        }
    }

    /** Whether the CopyrightView shows the API version */
    public var showApiVersionInCopyrightView: Boolean = false
        set(value) {
            field = value
            dgisCopyrightView.showApiVersionInCopyrightView(value)
        }

    /** Change the uri opening method when clicking on the CopyrightView */
    public fun setUriOpener(uriOpener: (String) -> Unit) = dgisCopyrightView.setUriOpener(uriOpener)

    /** Change the position of the CopyrightView */
    public fun setCopyrightGravity(gravity: Int) {
        dgisCopyrightView.layoutDirection = when (gravity and Gravity.HORIZONTAL_GRAVITY_MASK) {
            Gravity.LEFT, Gravity.START -> View.LAYOUT_DIRECTION_RTL
            else -> View.LAYOUT_DIRECTION_LTR
        }
        val layoutParams = dgisCopyrightView.layoutParams as FrameLayout.LayoutParams
        layoutParams.gravity = gravity
        dgisCopyrightView.layoutParams = layoutParams
    }

    /** Change the offsets of the CopyrightView */
    public fun setCopyrightMargins(left: Int, top: Int, right: Int, bottom: Int) {
        // Replaces all four margins; the system insets are added back in updateCopyrightMargins.
        copyrightMargins = Margins(left, top, right, bottom)
        updateCopyrightMargins()
    }

    /** Show the OSM copyright */
    public fun showOsmCopyright(duration: Long = 2000) { dgisCopyrightView.showOsmString(duration) }

    /**
     * Requires map to be set; it runs after creation and after every reattach, so earlier
     * renderer, provider and subscription are closed first.
     */
    private fun onMapReady() {
        createMapFuture = null
        val map = map ?: error("there is no map available")
        interactivityChangedCloseable?.close()
        interactivityChangedCloseable = null
        renderer?.close()
        surfaceProvider?.close()
        surfaceProvider = MapSurfaceProvider.get(map)
        renderer = MapRenderer.create(map)

        updateRendererFps()

        gestureRecognitionManager.onMapReady(map)
        // The non-null assertion holds because the provider was assigned a few lines above.
        surfaceView.onMapReady(surfaceProvider!!, gestureRecognitionManager)

        map.setMapVisibilityState(mapVisibilityState)
        // Replays start() because ON_START may have fired while no surface provider existed.
        if (mapVisibilityState == MapVisibilityState.VISIBLE) {
            start()
        }

        val isUiNightModeEnabled = getNightMode(resources.configuration)
        val themeName = getThemeName(isUiNightModeEnabled)
        setTheme(map, themeName)
        map.`$setSystemFontIconSizeMultiplier`(resources.configuration.fontScale)

        interactivityChangedCloseable = map.interactiveChannel.connect {
            dgisCopyrightView.setInteractive(it)
        }

        // Callers get sharedMap, so the clone in map stays owned by this view.
        val result = sharedMap ?: error("map cannot be returned")
        readyMapCallbacks.forEach { it.invoke(result) }
        readyMapCallbacks.clear()

        fun hideCover() {
            removeView(coverView)
            coverView = null
        }
        // The cover is removed after the first render whether it succeeds or fails; a failure is
        // only logged.
        renderer!!.waitForRendering().onComplete({ hideCover() }) { throwable ->
            Log.e("MapView", "mapView.waitForRendering() error:", throwable)
            hideCover()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // A valid clone is reused; otherwise, for example on first attach without a shared map, a
        // new map is built.
        val map = sharedMap?.clone()
        if (map != null && map.isValid) {
            this.map = map
            // Posted to the main looper; the null check skips onMapReady if detach cleared map
            // before the post ran.
            Handler(Looper.getMainLooper()).post {
                if (this.map != null) {
                    onMapReady()
                }
            }
        } else {
            initMap()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The theme is re-chosen from the new night-mode setting, and the system font scale is
        // passed to the map again.
        map?.let {
            setTheme(it, getThemeName(getNightMode(newConfig)))
        }
        map?.`$setSystemFontIconSizeMultiplier`(newConfig.fontScale)
    }

    override fun onDetachedFromWindow() {
        // Only the clone and any pending creation are closed; sharedMap is kept so a later
        // reattach can clone it.
        createMapFuture?.close()
        createMapFuture = null

        map?.close()
        map = null

        super.onDetachedFromWindow()
    }

    override fun onRestoreInstanceState(parcelable: Parcelable?) {
        if (parcelable == null) return
        val savedState = parcelable as MapView.SavedState
        super.onRestoreInstanceState(savedState.superState)

        // A map given to the constructor takes precedence over one recovered from saved state.
        if (sharedMap == null) {
            sharedMap = savedState.map
        }
    }

    override fun onSaveInstanceState(): Parcelable {
        val superState: Parcelable? = super.onSaveInstanceState()
        return MapView.SavedState(this, superState)
    }

    /**
     * Sets theme names for Map Views.
     */
    public fun setTheme(name: String) {
        setTheme(name, name)
    }

    /**
     * Sets different theme names for light and dark modes.
     */
    public fun setTheme(light: String, dark: String) {
        mapOptions.setTheme(dark, light)

        map?.let {
            val isUiNightModeEnabled = getNightMode(resources.configuration)
            val themeName = getThemeName(isUiNightModeEnabled)
            setTheme(it, themeName)
        }
    }

    /**
     * Sets the custom gesture recognition engine for the map.
     *
     * @param customGestureRecognitionEngine The custom gesture recognition engine to use.
     */
    public fun useCustomGestureRecognitionEngine(
        customGestureRecognitionEngine: MapGestureRecognitionEngine
    ) {
        gestureRecognitionManager.useCustomGestureRecognitionEngine(
            customGestureRecognitionEngine
        )
    }

    /**
     * Resets the gesture recognition engine to the default one.
     */
    public fun useDefaultGestureRecognitionEngine() {
        gestureRecognitionManager.useDefaultGestureRecognitionEngine()
    }

    /**
     * Sets an observer for touch events.
     *
     * @param observer The observer that handles the touch events.
     */
    public fun setTouchEventsObserver(observer: TouchEventsObserver?) {
        gestureRecognitionManager.setTouchEventsObserver(observer)
    }

    private fun updateRendererFps() {
        renderer?.setMaxFps(maxFps, powerSavingMaxFps)
    }

    /**
     * Parcels only an integer map id; the map itself is found through the static weak-reference
     * table, so it can be recovered only within the same process and while still referenced.
     */
    private class SavedState : BaseSavedState {
        private var mapId: MapId = MapId(0)

        private constructor(parcelIn: Parcel) : super(parcelIn) {
            mapId = MapId(parcelIn.readInt())
        }

        /**
         * An id is recorded only when both map and sharedMap exist; otherwise MapId(0) is written.
         */
        public constructor(mapView: MapView, superState: Parcelable?) : super(superState) {
            val map = mapView.map
            if (map != null) {
                val sharedMap = mapView.sharedMap
                if (sharedMap != null) {
                    mapId = map.id
                    maps[mapId] = WeakReference(sharedMap)
                }
            }
        }

        override fun writeToParcel(out: Parcel, flags: Int) {
            super.writeToParcel(out, flags)
            out.writeInt(mapId.value)
        }

        public val map: Map?
            get() {
                // Yields null when there is no entry, the reference was collected, or the map is
                // no longer valid.
                val weak = maps[mapId]
                return weak?.get()?.run {
                    when {
                        this.isValid -> this
                        else -> null
                    }
                }
            }

        public companion object {
            /**
             * Static and shared by every MapView in the process, keyed by map id.
             */
            private val maps: MutableMap<MapId, WeakReference<Map>> = mutableMapOf()

            @JvmField
            public val CREATOR: Parcelable.Creator<SavedState> =
                object : Parcelable.Creator<SavedState> {
                    override fun createFromParcel(parcelIn: Parcel): SavedState {
                        return SavedState(parcelIn)
                    }

                    override fun newArray(size: Int): Array<SavedState?> {
                        return arrayOfNulls(size)
                    }
                }
        }
    }

    public override fun setBackground(background: Drawable?) {
        super.setBackground(background)
        // Mirrors the background onto the cover while it is present, so the placeholder matches
        // the view.
        coverView?.background = background
    }

    public override fun setBackgroundColor(color: Int) {
        super.setBackgroundColor(color)
        coverView?.setBackgroundColor(color)
    }

    public override fun setBackgroundResource(resId: Int) {
        super.setBackgroundResource(resId)
        coverView?.setBackgroundResource(resId)
    }

    /**
     * Map initialisation options.
     *
     * Use MapOptions.fromAttributes(context, attrs) to construct MapOptions from layout attributes.
     */
    public lateinit var mapOptions: MapOptions
        private set

    /**
     * The gesture manager of the map.
     */
    public val gestureManager: GestureManager
        get() = gestureRecognitionManager.gestureManager

    /** Invoke a callback when the map is ready to be used. */
    public fun getMapAsync(callback: (Map) -> Unit) {
        if (sharedMap != null) {
            // Posting defers the callback to the main thread after this call returns, even when
            // the map already exists.
            Handler(Looper.getMainLooper()).post { callback(sharedMap!!) }
            return
        }
        // Queued until onMapReady, which invokes and clears the list.
        readyMapCallbacks.add(callback)
    }

    /** The maximum number of frames per second the map is rendered with. */
    public var maxFps: Fps? = null
        set(value) {
            // The value is stored and applied to the renderer if there is one; onMapReady applies
            // it again to a new renderer.
            field = value
            updateRendererFps()
        }

    /** The maximum number of frames per second used in power saving mode. */
    public var powerSavingMaxFps: Fps? = null
        set(value) {
            // Applied together with maxFps in the same renderer call.
            field = value
            updateRendererFps()
        }

    /**
     * A channel through which you can get the current fps of the map.
     */
    public val fpsChannel: StatefulChannel<Fps>
        get() = renderer?.fpsChannel
            ?: throw IllegalArgumentException("Map must be initialized (getMapAsync completed) before getting MapView.fpsChannel")

    /**
     * Returns a view for rendering and displaying the map.
     */
    public val renderView: View
        get() = surfaceView.view
}
