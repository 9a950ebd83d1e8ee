/*
 * Animator listener for one marker step of a queued route animation that records where to resume.
 * Start clears the canceled flag and stamps the start time, and cancel sets the flag. End then
 * reads that flag to continue with the next queued position, to park nextPosition as pending, or
 * to save the interrupted position with its leftover time as pending. In each case the animator is
 * removed from mapView.animators.
 */
package ru.zenrenix.taxophone.view.view.map.maps

import android.animation.Animator
import android.animation.ValueAnimator
import java.util.Queue
import kotlin.math.max
import geo.MapObjectDescriptor
import crewdata.AnimatedPosition
import ru.alneria.sdk.map.Marker

class MarkerAnimatorListener(
    private val descriptor: MapObjectDescriptor,
    private val mapView: AllaLinMapView,
    private val position: AnimatedPosition,
    private val duration: Long,
    private val queue: Queue<AnimatedPosition>,
    private val marker: Marker?,
    private val nextPosition: AnimatedPosition,
    private val animator: ValueAnimator,
) :
    Animator.AnimatorListener {
    override fun onAnimationStart(animation: Animator) {
        descriptor.setAnimationCanceled(false)
        if (descriptor.getLogLevel() == 1) mapView.logDebug("animation start")
        position.setStartTime(System.currentTimeMillis())
        // A fresh start has no leftover time; a value is stored only when a cancel is handled in
        // onAnimationEnd.
        position.setRemainingDuration(0L)
    }

    /**
     * Android calls onAnimationCancel before onAnimationEnd on a cancel, so the flag set there is
     * seen here.
     */
    override fun onAnimationEnd(animation: Animator) {
        if (!descriptor.isAnimationCanceled()) {
            if (descriptor.getLogLevel() == 1) mapView.logDebug("animation finished")
            if (!queue.isEmpty()) {
                descriptor.setPendingPosition(null)
                // With a null marker, nothing further is animated even when positions remain
                // queued.
                marker?.let { mapView.animateMarkerAlongRoute(it) }
            } else {
                descriptor.setPendingPosition(nextPosition)
            }
        } else {
            if (descriptor.getLogLevel() == 1) mapView.logDebug("animation canceled")
            // Remember how much of the animation is left so it can be resumed
            val elapsed = System.currentTimeMillis() - position.getStartTime()
            // With a duration of 1000 ms and 300 ms elapsed, 700 ms remain; max turns an overrun
            // such as 1500 ms elapsed into 0.
            position.setRemainingDuration(max(duration - elapsed, 0L))
            descriptor.setPendingPosition(position)
        }
        // Done on both the finished and the canceled path, so mapView.animators holds only
        // animators that have not ended.
        mapView.animators.remove(animator)
    }

    override fun onAnimationCancel(animation: Animator) {
        descriptor.setAnimationCanceled(true)
    }

    override fun onAnimationRepeat(animation: Animator) {
    }
}
