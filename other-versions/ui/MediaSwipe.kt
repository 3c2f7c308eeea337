/*
 * Turns a drag on the media viewer into a move to the previous or next item of filteredMediaItems.
 * For one pointer, it adds up the movement from press to release. If the drag was long and mostly
 * sideways, it passes the list, ordering flag, view model, scope, the three mutable states and the
 * neighbouring index to openMedia. The outer loop then waits for the next press until the
 * coroutine is cancelled.
 */
package com.dalbelor.cloud.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.positionChange
import com.dalbelor.cloud.MainViewModel
import com.dalbelor.cloud.data.FileItem
import kotlinx.coroutines.CoroutineScope
import kotlin.math.abs

private suspend fun PointerInputScope.awaitMediaSwipes(
    index: Int,
    filteredMediaItems: List<FileItem>,
    chronological: Boolean,
    vm: MainViewModel,
    scope: CoroutineScope,
    mediaIndex: MutableState<Int>,
    mediaUrl: MutableState<String>,
    mediaError: MutableState<String>,
) {
    awaitPointerEventScope {
        while (true) {
            // The Initial pass and requireUnconsumed = false let this see each press before child
            // handlers, even if they consume it.
            val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
            var totalX = 0f
            var totalY = 0f
            while (true) {
                val event = awaitPointerEvent(PointerEventPass.Initial)
                // If the tracked pointer is missing from an event, the gesture ends with the
                // totals summed so far.
                val pointer = event.changes.firstOrNull { it.id == down.id } ?: break
                val change = pointer.positionChange()
                totalX += change.x
                totalY += change.y
                // The release event's own movement has already been added before the loop stops.
                if (!pointer.pressed) break
            }
            // A mostly horizontal drag beyond the threshold moves to the neighbouring item.
            if (abs(totalX) > 90f && abs(totalX) > abs(totalY) * 1.4f) {
                // Example: totalX = -120 and totalY = 50 give 120 > 90 and 120 > 70, so the next
                // item opens, unless index is already the last one.
                if (totalX < 0f && index < filteredMediaItems.lastIndex) {
                    openMedia(
                        filteredMediaItems,
                        chronological,
                        vm,
                        scope,
                        mediaIndex,
                        mediaUrl,
                        mediaError,
                        index + 1,
                    )
                } else if (totalX > 0f && index > 0) {
                    // A rightward drag steps back one item, and it is ignored at index 0.
                    openMedia(
                        filteredMediaItems,
                        chronological,
                        vm,
                        scope,
                        mediaIndex,
                        mediaUrl,
                        mediaError,
                        index - 1,
                    )
                }
            }
        }
    }
}
