/*
 * Turns the raw pointer events of each touch gesture into pan, zoom, fling, tap and double-tap
 * callbacks. For every gesture it waits for a first down and gathers movement until it passes the
 * touch slop. After that it reports each frame as a pan or a zoom, consuming moved pointers and
 * feeding a velocity tracker. When the fingers lift it may fling, or, if nothing else happened,
 * count the tap against the previous one to choose between a delayed single tap and a double tap.
 * The tap counter and pending tap job live across gestures, and the shared TouchConnection can
 * cancel a gesture midway.
 */
package fi.selbenix.editions.reader.editions.compose

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculateCentroidSize
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateRotation
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.unit.Velocity
import kotlin.math.PI
import kotlin.math.abs
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Runs until its coroutine is cancelled, because awaitEachGesture loops for as long as it is
 * active; cancelling also cancels any pending tap job launched in this scope.
 */
internal suspend fun PointerInputScope.detectZoomGesturesAndFling(
    touchConnection: TouchConnection,
    config: DetectZoomGesturesAndFlingConfig = DetectZoomGesturesAndFlingConfig(),
    onZoom: (centroid: Offset, pan: Offset, zoom: Float, rotation: Float) -> Unit,
    onFling: (Velocity) -> Unit,
    onPan: (pan: Offset, currentCentroid: Offset) -> Unit,
    onTap: (Offset) -> Unit,
    onDoubleTap: (Offset) -> Unit,
    onTouched: () -> Unit,
    onInteractionFinished: (InteractionType) -> Unit,
) = coroutineScope {
    // Tap handling
    var tapPosition: Offset = Offset.Zero
    // Counts consecutive taps whose downs fall within the double-tap timeout; it is reset to 0 by
    // any pan, zoom or moved pointer and after a double tap fires.
    var tapCount = 0
    // Down time of the last counted tap, compared with the next tap's down time.
    var lastTapTime = 0L
    // Delayed single-tap callback; cancelling it before its delay ends suppresses that tap.
    var tapJob: Job? = null

    // Once set, later frames of the same gesture go to onZoom even if they look like a plain pan;
    // both flags are cleared at the end of every gesture.
    var isZooming = false
    // Set by any zoom frame or a double tap so that lifting the fingers does not start a fling.
    var skipFling = false
    awaitEachGesture {
        // With double tap disabled the timeout is 0, so a single tap fires after a zero delay, and
        // a second tap counts only if its down time equals the previous one.
        val doubleTapTimeout = if (config.disableDoubleTap()) 0L else 250L
        val touchSlop = viewConfiguration.touchSlop
        var pastTouchSlop = false
        var panZoomLock = false
        var rotation = 0f
        var zoom = 1f
        var pan = Offset.Zero

        val velocityTracker = VelocityTracker()

        var interaction: InteractionType? = null

        // requireUnconsumed = false lets a gesture start even when something else already consumed
        // the down.
        val down = awaitFirstDown(requireUnconsumed = false)
        onTouched()

        var canceled = false
        var event = awaitPointerEvent()
        while (true) {
            // A NONE connection cancels as soon as any change is consumed, VERTICAL_HANDLED always
            // cancels, and UNHANDLED or PENDING never do; a canceled gesture ends after this frame
            // and yields no tap.
            canceled = when (touchConnection.type) {
                TouchConnection.Type.NONE -> event.changes.any { it.isConsumed }
                TouchConnection.Type.UNHANDLED,
                TouchConnection.Type.PENDING -> false
                TouchConnection.Type.VERTICAL_HANDLED -> true
            }
            if (!canceled) {
                val zoomChange = event.calculateZoom()
                val rotationChange = event.calculateRotation()
                val panChange = event.calculatePan()

                // While the connection is PENDING nothing accumulates, so the slop can't be passed
                // and no pan or zoom is reported.
                if (!pastTouchSlop && touchConnection.type != TouchConnection.Type.PENDING) {
                    zoom *= zoomChange
                    rotation += rotationChange
                    pan += panChange

                    val centroidSize = event.calculateCentroidSize(useCurrent = false)
                    // Converts zoom and rotation into pixels of finger travel so all three compare
                    // with the slop; zoom 1.1 at centroid size 100 gives 10 px, and 90 degrees at
                    // size 20 gives about 31.4 px.
                    val zoomMotion = abs(1 - zoom) * centroidSize
                    val rotationMotion = abs(rotation * PI.toFloat() * centroidSize / 180f)
                    val panMotion = pan.getDistance()

                    if (zoomMotion > touchSlop ||
                        rotationMotion > touchSlop ||
                        panMotion > touchSlop
                    ) {
                        // Drops rotation for the rest of the gesture when the config asks for it
                        // and the slop was crossed without enough rotation.
                        panZoomLock = config.panZoomLock && rotationMotion < touchSlop
                        pastTouchSlop = true
                    }
                }

                if (pastTouchSlop) {
                    val centroid = event.calculateCentroid(useCurrent = false)
                    val effectiveRotation = if (panZoomLock) 0f else rotationChange
                    val panChangeNormalized = panChange

                    // A frame counts as a pan only if nothing has zoomed yet in this gesture,
                    // rotation is zero and zoom is exactly 1; any other movement is a zoom frame.
                    if (!isZooming && effectiveRotation == 0f && zoomChange == 1f && panChange != Offset.Zero) {
                        interaction = InteractionType.Pan(centroid = centroid)
                        onPan(panChangeNormalized, centroid)
                        // Abort tapping and double tapping
                        tapJob?.cancel()
                        tapCount = 0
                    } else if (effectiveRotation != 0f || zoomChange != 1f || panChange != Offset.Zero) {
                        interaction = InteractionType.Zoom(centroid = centroid)
                        onZoom(
                            centroid,
                            panChange,
                            zoomChange,
                            effectiveRotation
                        )
                        isZooming = true
                        skipFling = true
                        // Abort tapping and double tapping
                        tapJob?.cancel()
                        tapCount = 0
                    }

                    // Only pointers that moved are consumed and tracked, so velocity samples start
                    // once the slop is passed.
                    event.changes.forEach {
                        val positionChange = it.positionChange()
                        if (positionChange != Offset.Zero) {
                            it.consume()

                            velocityTracker.addPosition(
                                timeMillis = it.uptimeMillis,
                                position = it.position
                            )
                            // Abort tapping and double tapping
                            tapJob?.cancel()
                            tapCount = 0
                        }
                    }
                }
            }

            if (canceled || event.changes.none { it.pressed }) {
                // we don't have to observe events from other fingers if all fingers are up
                break
            }

            event = awaitPointerEvent()
        }

        // Float.MAX_VALUE puts no upper bound on the result; with no tracked samples the velocity
        // is zero and no fling starts.
        val velocity = velocityTracker.calculateVelocity(Velocity(Float.MAX_VALUE, Float.MAX_VALUE))

        // Only try to fling if none of the other gestures were triggered
        if (!skipFling && (velocity.x != 0f || velocity.y != 0f)) {
            // Fling replaces any Pan set in the loop as the interaction reported at the end.
            interaction = InteractionType.Fling
            onFling(velocityTracker.calculateVelocity(Velocity(Float.MAX_VALUE, Float.MAX_VALUE)))
            // Abort tapping and double tapping
            tapJob?.cancel()
        }

        // Only a gesture with no pan, zoom or fling interaction that was not canceled counts as a
        // tap.
        if (interaction == null && canceled.not()) {
            val now = down.uptimeMillis
            tapPosition = down.position

            // A previous down at 1000 ms and this down at 1200 ms give 200 ≤ 250, so tapCount
            // becomes 2 and a double tap fires; a down at 1300 ms restarts the count at 1.
            if (now - lastTapTime <= doubleTapTimeout) {
                tapCount++
            } else {
                tapCount = 1
            }

            lastTapTime = now

            when (tapCount) {
                // Cancels the first tap's delayed job if it is still waiting and resets the count
                // so a third tap starts over.
                2 -> {
                    skipFling = true
                    // Abort tapping and double tapping
                    tapJob?.cancel()
                    interaction = InteractionType.DoubleTap
                    onDoubleTap(tapPosition)
                    tapCount = 0
                }
                else -> {
                    interaction = InteractionType.Tap
                    // If we haven't waited for the double tap to timeout, we don't want to trigger a tap on the first tap
                    // so this waits to make sure we only act on single taps that don't come before a double tap
                    tapJob = launch {
                        delay(doubleTapTimeout)
                        onTap(tapPosition)
                    }
                }
            }
        }

        if (interaction != null) {
            // Reports the last interaction set; Tap is reported here at once even though onTap
            // runs only after the delay.
            onInteractionFinished(interaction)
        }

        // Reset gesture state for the next gesture
        skipFling = false
        isZooming = false
    }
}
