// Stand-in for the renamed map SDK's views and gestures (the SDK is not served by any registry):
// plain views that draw nothing; gesture settings and observers are only kept.
package ru.alneria.sdk.map

import android.content.Context
import android.view.View
import java.util.EnumSet

enum class CopyrightInsetsSide(val value: Int) {
    LEFT(1), TOP(2), RIGHT(4), BOTTOM(8);

    companion object {
        fun all(): Int = values().fold(0) { mask, side -> mask or side.value }
    }
}

/** The copyright label; it draws nothing, so its settings change nothing. */
class DGisCopyrightView(context: Context) : View(context) {
    fun setInteractive(interactive: Boolean) {
    }

    fun setUriOpener(uriOpener: (String) -> Unit) {
    }

    fun showApiVersionInCopyrightView(show: Boolean) {
    }

    fun showOsmString(duration: Long) {
    }
}

/** The view a map is shown in. It hands its size to the map's camera, for the projection. */
abstract class MapViewImpl(context: Context) : View(context) {
    private var surfaceProvider: MapSurfaceProvider? = null

    val view: View
        get() = this

    fun onMapReady(surfaceProvider: MapSurfaceProvider, gestureRecognitionManager: MapGestureRecognitionManager) {
        this.surfaceProvider = surfaceProvider
        updateCameraSize()
    }

    fun destroy() {
        surfaceProvider = null
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updateCameraSize()
    }

    private fun updateCameraSize() {
        surfaceProvider?.map?.camera?.let {
            it.width = width
            it.height = height
        }
    }
}

class MapSurfaceView(context: Context) : MapViewImpl(context)

class MapTextureView(context: Context) : MapViewImpl(context)

enum class Gesture { SHIFT, MULTI_TOUCH_SHIFT, ROTATION, SCALING, TILT }

enum class RotationCenter { EVENT_CENTER, MAP_POSITION }

enum class ScalingCenter { EVENT_CENTER, MAP_POSITION }

class EventsProcessingSettings(val rotationCenter: RotationCenter, val scalingCenter: ScalingCenter)

class GestureManager {
    private val enabled = EnumSet.allOf(Gesture::class.java)
    private var settings: EventsProcessingSettings? = null

    fun enableGesture(gesture: Gesture) {
        enabled.add(gesture)
    }

    fun disableGesture(gesture: Gesture) {
        enabled.remove(gesture)
    }

    fun setSettingsAboutMapPositionPoint(settings: EventsProcessingSettings) {
        this.settings = settings
    }
}

interface MapGestureRecognitionEngine

interface TouchEventsObserver

class MapGestureRecognitionManager : AutoCloseable {
    private var engine: MapGestureRecognitionEngine? = null
    private var observer: TouchEventsObserver? = null

    val gestureManager = GestureManager()

    fun onMapReady(map: Map) {
    }

    fun useCustomGestureRecognitionEngine(engine: MapGestureRecognitionEngine) {
        this.engine = engine
    }

    fun useDefaultGestureRecognitionEngine() {
        engine = null
    }

    fun setTouchEventsObserver(observer: TouchEventsObserver?) {
        this.observer = observer
    }

    override fun close() {
    }
}
