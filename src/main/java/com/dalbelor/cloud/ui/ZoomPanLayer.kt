/*
 * Copies the current zoom and pan states onto a graphics layer each time it runs as a layer block,
 * so the layer follows later changes to those states.
 */
package com.dalbelor.cloud.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.GraphicsLayerScope

private class ZoomPanLayer(
    private val zoom: MutableState<Float>,
    private val pan: MutableState<Offset>
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        // One zoom value drives both axes, so the scaling stays uniform.
        graphicsLayer.scaleX = zoom.value
        graphicsLayer.scaleY = zoom.value
        graphicsLayer.translationX = pan.value.x
        graphicsLayer.translationY = pan.value.y
    }
}
