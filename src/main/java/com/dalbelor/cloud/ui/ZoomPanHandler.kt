/*
 * Updates the shared zoom and pan states on each transform event; centroid and rotation are
 * ignored.
 */
package com.dalbelor.cloud.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

// Applies pinch zoom clamped to 1..6 and only pans while zoomed in.
internal class ZoomPanHandler(
    private val zoom: MutableState<Float>,
    private val pan: MutableState<Offset>
) : (Offset, Offset, Float, Float) -> Unit {
    override fun invoke(centroid: Offset, gesturePan: Offset, gestureZoom: Float, gestureRotation: Float) {
        // Example: zoom 5 with gestureZoom 1.5 gives 7.5, clamped to 6; zoom 1 with 0.8 stays at
        // 1.
        zoom.value = (zoom.value * gestureZoom).coerceIn(1f, 6f)
        // At zoom 1 the pan resets to Zero, so zooming fully out also recentres.
        pan.value = if (zoom.value > 1f) pan.value + gesturePan else Offset.Zero
    }
}
