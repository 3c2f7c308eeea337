/*
 * Feeds pinch and drag gestures into shared zoom and pan states.
 */
package com.dalbelor.cloud.ui

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

private suspend fun PointerInputScope.zoomAndPan(
    zoom: MutableState<Float>,
    pan: MutableState<Offset>,
) {
    detectTransformGestures(panZoomLock = false) { _, gesturePan, gestureZoom, _ ->
        zoom.value = (zoom.value * gestureZoom).coerceIn(1f, 6f)
        // Pan adds up only while zoomed in, and once zoom returns to 1 the offset resets to zero.
        pan.value = if (zoom.value > 1f) pan.value + gesturePan else Offset.Zero
    }
}
