// Stand-in for the renamed map SDK's map objects (the SDK is not served by any registry): markers,
// circles and polylines keep their settings; a manager adds them to its map and removes them.
package ru.alneria.sdk.map

import android.graphics.Bitmap
import ru.alneria.sdk.Context
import ru.alneria.sdk.coordinates.GeoPoint
import ru.alneria.sdk.geometry.GeoPointWithElevation

data class Anchor(val x: Float, val y: Float)

data class Opacity(val value: Float)

data class Meter(val value: Float)

data class LogicalPixel(val value: Float)

data class ZIndex(val value: Int)

class Image(val bitmap: Bitmap)

fun imageFromBitmap(context: Context, bitmap: Bitmap): Image = Image(bitmap)

/** An object is valid until it is removed from its map. */
abstract class MapObject(val userData: Any?) {
    var isValid = true
        internal set
}

abstract class SimpleMapObject(var zIndex: ZIndex, userData: Any?) : MapObject(userData)

class MarkerOptions(
    val position: GeoPointWithElevation,
    val icon: Image,
    val anchor: Anchor,
    val zIndex: ZIndex,
    val userData: Any? = null
)

class Marker(options: MarkerOptions) : SimpleMapObject(options.zIndex, options.userData) {
    private var point = options.position
    private var iconOpacity = Opacity(1f)
    val anchor = options.anchor
    var icon: Image = options.icon

    val position: GeoPointWithElevation
        get() = point

    fun setPosition(position: GeoPointWithElevation) {
        point = position
    }

    /**
     * Only stored in this stub; in the real SDK, setting the opacity changes how the marker's icon
     * is drawn.
     */
    fun setIconOpacity(opacity: Opacity) {
        iconOpacity = opacity
    }
}

class CircleOptions(val position: GeoPoint, val radius: Meter, val color: Color, val strokeWidth: LogicalPixel)

class Circle(options: CircleOptions) : SimpleMapObject(ZIndex(0), null) {
    val position = options.position
    val strokeWidth = options.strokeWidth
    var radius = options.radius
    var color = options.color
}

class PolylineOptions(
    val points: List<GeoPoint>,
    val width: LogicalPixel = LogicalPixel(1f),
    val color: Color = Color(0xFF000000.toInt()),
    val zIndex: ZIndex = ZIndex(0)
)

class Polyline(options: PolylineOptions) : SimpleMapObject(options.zIndex, null) {
    val points = options.points
    var width = options.width
    var color = options.color
}

class MapObjectManager(private val map: Map) {
    private val added = ArrayList<SimpleMapObject>()

    /**
     * Only lists the object with its map, where Map.getRenderedObjects finds markers; the real
     * manager also draws it on the map.
     */
    fun addObject(item: SimpleMapObject) {
        added.add(item)
        map.objects.add(item)
    }

    fun removeObject(item: SimpleMapObject) {
        added.remove(item)
        map.objects.remove(item)
        item.isValid = false
    }

    fun removeAll() {
        ArrayList(added).forEach { removeObject(it) }
    }
}
