// Stand-in for the renamed map SDK's coordinate classes (the SDK is not served by any registry).
package ru.alneria.sdk.coordinates

data class Arcdegree(val value: Double)

data class GeoPoint(val latitude: Arcdegree, val longitude: Arcdegree) {
    constructor(latitude: Double, longitude: Double) : this(Arcdegree(latitude), Arcdegree(longitude))
}
