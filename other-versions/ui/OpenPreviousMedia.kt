/*
 * Turns a move to the previous media item into a no-argument callback that passes its captured
 * list, ordering flag, view model, scope and states on to openMedia.
 */
package com.dalbelor.cloud.ui

import androidx.compose.runtime.MutableState
import com.dalbelor.cloud.MainViewModel
import com.dalbelor.cloud.data.FileItem
import kotlinx.coroutines.CoroutineScope

/**
 * The MutableState fields are references, so the callback works on the same state objects as its
 * creator.
 */
private class OpenPreviousMedia(
    private val index: Int,
    private val filteredMediaItems: List<FileItem>,
    private val chronological: Boolean,
    private val vm: MainViewModel,
    private val scope: CoroutineScope,
    private val mediaIndex: MutableState<Int?>,
    private val mediaUrl: MutableState<String?>,
    private val mediaError: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // A captured index of 3 requests index 2; nothing here checks the range.
        openMedia(
            items = filteredMediaItems,
            chronological = chronological,
            vm = vm,
            scope = scope,
            mediaIndex = mediaIndex,
            mediaUrl = mediaUrl,
            mediaError = mediaError,
            index = index - 1
        )
    }
}
