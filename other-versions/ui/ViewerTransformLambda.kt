/*
 * Graphics-layer block that maps three held states onto the layer: zoom to both scales, rotation
 * to rotationZ, and the pan offset to translation.
 */
package com.dalbelor.cloud.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.GraphicsLayerScope

internal class ViewerTransformLambda(
    private val zoom: MutableState<Float>,
    private val viewerRotation: MutableState<Float>,
    private val pan: MutableState<Offset>,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        // Both axes read the same zoom state, so the scaling stays uniform.
        graphicsLayer.scaleX = FilesScreen9_3.readZoom(zoom)
        graphicsLayer.scaleY = FilesScreen9_3.readZoom(zoom)
        graphicsLayer.rotationZ = viewerRotation(viewerRotation)
        graphicsLayer.translationX = FilesScreen9_3.readPan(pan).x
        graphicsLayer.translationY = FilesScreen9_3.readPan(pan).y
    }
}
