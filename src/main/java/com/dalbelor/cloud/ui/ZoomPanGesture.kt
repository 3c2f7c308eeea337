/*
 * Runs the standard transform gesture detector and gives each pinch or drag update to
 * ZoomPanHandler, which writes the zoom and pan states.
 */
package com.dalbelor.cloud.ui

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectZoomPan(
    zoom: MutableState<Float>,
    pan: MutableState<Offset>
) = detectTransformGestures(onGesture = ZoomPanHandler(zoom, pan))
