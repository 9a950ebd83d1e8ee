// Stand-in for the renamed map SDK's geometry classes (the SDK is not served by any registry).
package ru.alneria.sdk.geometry

import ru.alneria.sdk.coordinates.Arcdegree
import ru.alneria.sdk.coordinates.GeoPoint

data class GeoPointWithElevation(val latitude: Arcdegree, val longitude: Arcdegree)

class PolylineGeometry(val points: List<GeoPoint>)
