/*
 * Zero-argument callback that forwards its held item, which may be null, to rotateAndSave with a
 * -90 degree step.
 */
package com.dalbelor.cloud.ui

import androidx.compose.runtime.MutableState
import com.dalbelor.cloud.MainViewModel
import com.dalbelor.cloud.data.FileItem
import kotlinx.coroutines.CoroutineScope

internal class RotateLeftAction(
    private val item: FileItem?,
    private val scope: CoroutineScope,
    private val viewerRotation: MutableState<Float>,
    private val vm: MainViewModel,
    private val chronological: Boolean,
) : () -> Unit {
    override fun invoke() {
        // RotateRightAction makes the same call with +90 instead.
        rotateAndSave(scope, viewerRotation, vm, chronological, item, -90f)
    }
}
