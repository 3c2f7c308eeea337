/*
 * Opens an AwaitPointerEventScope on the pointer input and passes every argument unchanged to
 * detectMediaSwipe.
 */
package com.dalbelor.cloud.ui

import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.runtime.MutableState
import com.dalbelor.cloud.MainViewModel
import com.dalbelor.cloud.data.FileItem
import kotlinx.coroutines.CoroutineScope

internal suspend fun PointerInputScope.mediaSwipeGesture(
    index: Int,
    filteredMediaItems: List<FileItem>,
    chronological: Boolean,
    vm: MainViewModel,
    coroutineScope: CoroutineScope,
    mediaIndex: MutableState<Int>,
    mediaUrl: MutableState<String>,
    mediaError: MutableState<String>
) {
    // detectMediaSwipe never returns, so this scope stays open until the gesture coroutine is
    // cancelled; index and the list stay fixed for this call and change only when it is restarted.
    awaitPointerEventScope {
        detectMediaSwipe(
            index = index,
            filteredMediaItems = filteredMediaItems,
            chronological = chronological,
            vm = vm,
            coroutineScope = coroutineScope,
            mediaIndex = mediaIndex,
            mediaUrl = mediaUrl,
            mediaError = mediaError
        )
    }
}
