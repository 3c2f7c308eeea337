package com.dalbelor.cloud.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.GraphicsLayerScope

/**
 * Zoom is written to both axes so scaling stays uniform. Pan feeds translation directly, so an
 * Offset of (10, -5) shifts the layer 10 px right and 5 px up.
 */
internal class ViewerTransformLambda(
    private val zoomDelegate: MutableState<Float>,
    private val viewerRotationDelegate: MutableState<Float>,
    private val panDelegate: MutableState<Offset>,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(it: GraphicsLayerScope) {
        it.scaleX = FilesScreen9_3.readZoom(zoomDelegate)
        it.scaleY = FilesScreen9_3.readZoom(zoomDelegate)
        it.rotationZ = viewerRotation(viewerRotationDelegate)
        it.translationX = FilesScreen9_3.readPan(panDelegate).x
        it.translationY = FilesScreen9_3.readPan(panDelegate).y
    }
}
