/*
 * Watches the media viewer for touch drags and steps to the neighbouring item in
 * filteredMediaItems through openMedia when a drag is a clear horizontal swipe. Each loop pass
 * follows one pointer from down to lift, sums its movement, then checks it; the loop never ends
 * until its coroutine is cancelled.
 */
package com.dalbelor.cloud.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.positionChange
import com.dalbelor.cloud.MainViewModel
import com.dalbelor.cloud.data.FileItem
import kotlinx.coroutines.CoroutineScope
import kotlin.math.abs

// Tracks each drag and opens the next or previous media item on a mostly horizontal swipe.
internal suspend fun AwaitPointerEventScope.detectMediaSwipe(
    index: Int,
    filteredMediaItems: List<FileItem>,
    chronological: Boolean,
    vm: MainViewModel,
    coroutineScope: CoroutineScope,
    mediaIndex: MutableState<Int>,
    mediaUrl: MutableState<String>,
    mediaError: MutableState<String>
) {
    while (true) {
        // The Initial pass with requireUnconsumed = false sees the touch before child views do,
        // even if it is already consumed; nothing here consumes it, so children still get it.
        val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
        var totalX = 0f
        var totalY = 0f
        do {
            val event = awaitPointerEvent(PointerEventPass.Initial)
            // If the tracked pointer drops out of the event, the drag ends early and is judged on
            // what was summed so far.
            val dragged = event.changes.firstOrNull { it.id == down.id } ?: break
            val change = dragged.positionChange()
            totalX += change.x
            totalY += change.y
        } while (dragged.pressed)
        // Example: totalX = -120, totalY = 50 gives 120 > 90 and 120 > 70, so it counts as a
        // swipe; totalY = 100 would need more than 140 and fail.
        if (abs(totalX) > 90f && abs(totalX) > abs(totalY) * 1.4f) {
            when {
                // A negative total means the finger moved left, which opens the next item; at the
                // first or last item the swipe does nothing.
                totalX < 0f && index < filteredMediaItems.lastIndex ->
                    openMedia(filteredMediaItems, chronological, vm, coroutineScope, mediaIndex, mediaUrl, mediaError, index + 1)
                totalX > 0f && index > 0 ->
                    openMedia(filteredMediaItems, chronological, vm, coroutineScope, mediaIndex, mediaUrl, mediaError, index - 1)
            }
        }
    }
}
