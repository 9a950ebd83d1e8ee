/*
 * Callback run when an animated camera move finishes. When the zoom is above 12.8,
 * isRippleSingleAddress() is true and the map is not navigating, it waits one second on the main
 * looper and animates again to the same point slightly zoomed out; otherwise it only sets
 * isFirstDraw.
 */
package ru.zenrenix.taxophone.view.view.map.maps

import android.os.Handler
import android.os.Looper
import geo.MapPoint
import ru.alneria.sdk.map.CameraAnimatedMoveResult

internal class CameraMoveCallback(
    private val currentZoom: Float, private val mapView: AllaLinMapView,
    private val mapGeoPosition: MapPoint
) :
    (CameraAnimatedMoveResult) -> Unit {
    override fun invoke(moveResult: CameraAnimatedMoveResult) {
        if (currentZoom > 12.8F && mapView.isRippleSingleAddress() && mapView.isNotNavigating) {
            Handler(Looper.getMainLooper()).postDelayed({
                adjustCamera(
                    mapView, mapGeoPosition,
                    currentZoom
                )
            }, 1000L)
        } else {
            mapView.isFirstDraw = true
        }
    }

    private fun adjustCamera(mapView: AllaLinMapView, mapGeoPosition: MapPoint, currentZoom: Float) {
        // A zoom of 15.0 becomes 14.95 while the point stays the same.
        mapView.animateCameraTo(mapGeoPosition, currentZoom - 0.05F)
    }
}
