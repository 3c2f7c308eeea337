/*
 * Zero-argument callback that holds a viewer position plus the list, flags, view model, scope and
 * states, and on invocation asks openMedia for the preceding position.
 */
package com.dalbelor.cloud.ui

import androidx.compose.runtime.MutableState
import com.dalbelor.cloud.MainViewModel
import com.dalbelor.cloud.data.FileItem
import kotlinx.coroutines.CoroutineScope

internal class OpenPreviousMediaAction(
    private val index: Int,
    private val filteredMediaItems: List<FileItem>,
    private val chronological: Boolean,
    private val vm: MainViewModel,
    private val scope: CoroutineScope,
    private val mediaIndex: MutableState<Int?>,
    private val mediaUrl: MutableState<String?>,
    private val mediaError: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // From index 0 it requests position -1; this class does no range check.
        openMedia(filteredMediaItems, chronological, vm, scope, mediaIndex, mediaUrl, mediaError, index - 1)
    }
}
