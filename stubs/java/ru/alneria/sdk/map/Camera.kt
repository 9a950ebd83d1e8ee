// Stand-in for the renamed map SDK's camera (the SDK is not served by any registry): keeps the
// camera position and projects Web-Mercator style over the view's size; moves finish at once.
package ru.alneria.sdk.map

import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sinh
import kotlin.math.tan
import ru.alneria.sdk.Duration
import ru.alneria.sdk.Future
import ru.alneria.sdk.ReadyFuture
import ru.alneria.sdk.StatefulChannel
import ru.alneria.sdk.coordinates.Arcdegree
import ru.alneria.sdk.coordinates.GeoPoint
import ru.alneria.sdk.geometry.PolylineGeometry

data class Zoom(val value: Float)

data class Tilt(val value: Float)

data class ScreenPoint(val x: Float, val y: Float)

data class ScreenDistance(val value: Float)

data class Padding(val left: Int, val top: Int, val right: Int, val bottom: Int)

data class CameraPositionPoint(val x: Float, val y: Float)

data class CameraPosition(
    val point: GeoPoint,
    val zoom: Zoom,
    val tilt: Tilt = Tilt(0f),
    val bearing: Arcdegree = Arcdegree(0.0)
)

data class CameraZoomRestrictions(val minZoom: Zoom, val maxZoom: Zoom)

enum class CameraState { FREE }

enum class CameraAnimationType { LINEAR }

enum class CameraAnimatedMoveResult { FINISHED }

enum class CameraPositionPointChangeBehaviour { KEEP_CAMERA }

class Camera internal constructor(position: CameraPosition) {
    private var current = position

    /** Where on the view (as fractions of its size) the position's point sits. */
    internal var positionPoint = CameraPositionPoint(0.5f, 0.5f)
    internal var width = 0
    internal var height = 0

    val position: CameraPosition
        get() = current

    var zoomRestrictions = CameraZoomRestrictions(Zoom(0f), Zoom(20f))

    val stateChannel = StatefulChannel(CameraState.FREE)

    val projection = Projection(this)

    fun setPosition(position: CameraPosition) {
        val zoom = position.zoom.value.coerceIn(zoomRestrictions.minZoom.value, zoomRestrictions.maxZoom.value)
        current = position.copy(zoom = Zoom(zoom))
        stateChannel.value = CameraState.FREE
    }

    fun move(position: CameraPosition, time: Duration, animationType: CameraAnimationType): Future<CameraAnimatedMoveResult> {
        setPosition(position)
        return ReadyFuture(CameraAnimatedMoveResult.FINISHED)
    }

    /** Moves end as they start, so there is nothing to stop. */
    fun processMovementAndStop() {
    }

    fun setPositionPoint(point: CameraPositionPoint, behaviour: CameraPositionPointChangeBehaviour) {
        // KEEP_CAMERA: the view stays put, so the position becomes whatever lies under the new point
        projection.screenToMap(ScreenPoint(point.x * width, point.y * height))?.let { current = current.copy(point = it) }
        positionPoint = point
    }
}

class Projection internal constructor(private val camera: Camera) {
    fun screenToMap(point: ScreenPoint): GeoPoint? {
        if (camera.width == 0 || camera.height == 0) return null
        val scale = worldSize(camera.position.zoom.value)
        val x = mercatorX(camera.position.point) + (point.x - camera.positionPoint.x * camera.width) / scale
        val y = mercatorY(camera.position.point) + (point.y - camera.positionPoint.y * camera.height) / scale
        return if (y in 0.0..1.0) geoPoint(x, y) else null
    }

    internal fun mapToScreen(point: GeoPoint): ScreenPoint {
        val scale = worldSize(camera.position.zoom.value)
        return ScreenPoint(
            ((mercatorX(point) - mercatorX(camera.position.point)) * scale + camera.positionPoint.x * camera.width).toFloat(),
            ((mercatorY(point) - mercatorY(camera.position.point)) * scale + camera.positionPoint.y * camera.height).toFloat()
        )
    }
}

/**
 * The position that fits the geometry into the view less the padding. The geometry's centre goes
 * to positionPoint (fractions of the view) if given, else to the centre of the padded area.
 */
fun calcPosition(
    camera: Camera,
    geometry: PolylineGeometry,
    tilt: Tilt,
    bearing: Arcdegree,
    padding: Padding,
    positionPoint: CameraPositionPoint?
): CameraPosition {
    val xs = geometry.points.map { mercatorX(it) }
    val ys = geometry.points.map { mercatorY(it) }
    val centre = geoPoint((xs.min() + xs.max()) / 2, (ys.min() + ys.max()) / 2)
    val width = camera.width - padding.left - padding.right
    val height = camera.height - padding.top - padding.bottom
    if (width <= 0 || height <= 0) return CameraPosition(centre, camera.position.zoom, tilt, bearing)

    val fit = log2(min(width / ((xs.max() - xs.min()) * 256), height / ((ys.max() - ys.min()) * 256))).toFloat()
    val restrictions = camera.zoomRestrictions
    val zoom = fit.coerceIn(restrictions.minZoom.value, restrictions.maxZoom.value)
    val scale = worldSize(zoom)
    val targetX = positionPoint?.let { it.x * camera.width } ?: (padding.left + width / 2f)
    val targetY = positionPoint?.let { it.y * camera.height } ?: (padding.top + height / 2f)
    val x = mercatorX(centre) + (camera.positionPoint.x * camera.width - targetX) / scale
    val y = mercatorY(centre) + (camera.positionPoint.y * camera.height - targetY) / scale
    return CameraPosition(geoPoint(x, y), Zoom(zoom), tilt, bearing)
}

/** The world is 256 px across at zoom 0; x and y below run from 0 to 1 across it. */
private fun worldSize(zoom: Float): Double = 256 * 2.0.pow(zoom.toDouble())

private fun mercatorX(point: GeoPoint): Double = (point.longitude.value + 180) / 360

private fun mercatorY(point: GeoPoint): Double {
    val latitude = point.latitude.value * PI / 180
    return (1 - ln(tan(latitude) + 1 / cos(latitude)) / PI) / 2
}

private fun geoPoint(x: Double, y: Double): GeoPoint =
    GeoPoint(atan(sinh(PI * (1 - 2 * y))) * 180 / PI, x * 360 - 180)
