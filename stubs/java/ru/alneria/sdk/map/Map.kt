// Stand-in for the renamed map SDK's map, builder, options and renderer (the SDK is not served by
// any registry): a map keeps its camera and the objects added to it; nothing is rendered.
package ru.alneria.sdk.map

import android.content.res.Configuration
import android.util.AttributeSet
import kotlin.math.hypot
import ru.alneria.sdk.Context
import ru.alneria.sdk.Future
import ru.alneria.sdk.ReadyFuture
import ru.alneria.sdk.StatefulChannel
import ru.alneria.sdk.coordinates.GeoPoint

data class MapId(val value: Int)

data class Color(val argb: Int)

data class AttributeValue(val value: String)

data class DevicePpi(val value: Float)

data class DeviceDensity(val value: Float)

data class Fps(val value: Int)

enum class Alignment { BOTTOM_RIGHT }

enum class MapRenderMode { SURFACE }

enum class MapVisibilityState { VISIBLE, HIDDEN }

/** A snapshot; the stand-in draws nothing, so it holds no pixels. */
class ImageData

open class Source : AutoCloseable {
    override fun close() {
    }
}

class DgisSource private constructor() : Source() {
    companion object {
        fun createOnlineDgisSource(context: Context): Source = DgisSource()
    }
}

class RenderedObject(val item: MapObject)

class RenderedObjectInfo(val item: RenderedObject)

/** A map handle. Clones share the camera and the objects; each handle is valid until closed. */
class Map internal constructor(
    val camera: Camera,
    val id: MapId,
    internal val objects: MutableList<SimpleMapObject>
) : AutoCloseable {
    var isValid = true
        private set

    private var visibilityState = MapVisibilityState.VISIBLE

    val interactiveChannel = StatefulChannel(true)

    fun clone(): Map = Map(camera, id, objects)

    fun setMapVisibilityState(state: MapVisibilityState) {
        visibilityState = state
    }

    fun `$setSystemFontIconSizeMultiplier`(multiplier: Float) {
    }

    /** The markers whose position lies within the distance of the point. */
    fun getRenderedObjects(point: ScreenPoint, distance: ScreenDistance): Future<List<RenderedObjectInfo>> {
        val found = objects.filterIsInstance<Marker>().filter {
            val onScreen = camera.projection.mapToScreen(GeoPoint(it.position.latitude, it.position.longitude))
            hypot(onScreen.x - point.x, onScreen.y - point.y) <= distance.value
        }
        return ReadyFuture(found.map { RenderedObjectInfo(RenderedObject(it)) })
    }

    override fun close() {
        isValid = false
    }
}

/** Only the initial position is kept: with no renderer, styles, sources and sizes change nothing. */
class MapBuilder {
    private var position: CameraPosition? = null

    fun addSource(source: Source) = this

    fun setDevicePpi(devicePpi: DevicePpi, deviceDensity: DeviceDensity) = this

    fun setAttribute(name: String, value: AttributeValue) = this

    fun setAttributes(attributes: kotlin.collections.Map<String, AttributeValue>) = this

    fun setSystemFontIconSizeMultiplier(multiplier: Float) = this

    fun setFontIconSizeMultiplier(multiplier: Float) = this

    fun setBackgroundColor(color: Color) = this

    fun setStyle(context: Context, styleFile: String) = this

    fun setPosition(position: CameraPosition?) = apply { this.position = position }

    fun createMap(context: Context): Future<Map> {
        val camera = Camera(position ?: CameraPosition(GeoPoint(0.0, 0.0), Zoom(0f)))
        return ReadyFuture(Map(camera, MapId(++lastId), ArrayList()))
    }

    private companion object {
        var lastId = 0
    }
}

class MapOptions {
    var source: Source? = null
    var copyrightInsetsSides: Int? = null
    var lightTheme = "day"
    var darkTheme = "night"
    var fontIconSizeMultiplier: Float? = null
    var mapAttributes: kotlin.collections.Map<String, AttributeValue> = emptyMap()
    var maxFps: Fps? = null
    var powerSavingMaxFps: Fps? = null
    var position: CameraPosition? = null
    var renderMode = MapRenderMode.SURFACE
    var styleFile: String? = null

    fun setTheme(dark: String, light: String) {
        darkTheme = dark
        lightTheme = light
    }

    companion object {
        /** The stand-in declares no layout attributes, so a layout gets the defaults. */
        fun fromAttributes(context: android.content.Context, attrs: AttributeSet): MapOptions = MapOptions()
    }
}

class MapRenderer private constructor() : AutoCloseable {
    private var maxFps: Fps? = null
    private var powerSavingMaxFps: Fps? = null

    val fpsChannel = StatefulChannel(Fps(0))

    fun setMaxFps(maxFps: Fps?, powerSavingMaxFps: Fps?) {
        this.maxFps = maxFps
        this.powerSavingMaxFps = powerSavingMaxFps
    }

    fun takeSnapshot(copyrightPosition: Alignment): Future<ImageData> = ReadyFuture(ImageData())

    fun waitForLoading(): Future<Boolean> = ReadyFuture(true)

    fun waitForRendering(): Future<Unit> = ReadyFuture(Unit)

    override fun close() {
    }

    companion object {
        fun create(map: Map): MapRenderer = MapRenderer()
    }
}

class MapSurfaceProvider private constructor(internal val map: Map) : AutoCloseable {
    private var active = false

    fun setActive(active: Boolean) {
        this.active = active
    }

    override fun close() {
    }

    companion object {
        fun get(map: Map): MapSurfaceProvider = MapSurfaceProvider(map)
    }
}

fun getNightMode(configuration: Configuration): Boolean =
    configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES

fun getDefaultBackgoundColor(isNightModeEnabled: Boolean): Int =
    if (isNightModeEnabled) 0xFF1F1F1F.toInt() else 0xFFF2F0EB.toInt()

/** Themes only change how a map looks, and nothing is drawn. */
fun setTheme(map: Map, name: String) {
}
