/*
 * Wraps the tap behaviour for one file item as a no-argument function, using the same branch order
 * as the row click in FileItemsContent. When selecting, it toggles the item's name in the
 * selection. Otherwise it opens a directory, or opens a media item at its position in
 * filteredMediaItems, or records the item as pending and launches the save picker with its name.
 */
package com.dalbelor.cloud.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.dalbelor.cloud.MainViewModel
import com.dalbelor.cloud.data.FileItem
import kotlinx.coroutines.CoroutineScope

internal class SelectOrOpenAction(
    private val selectedNames: SnapshotStateList<String>,
    private val item: FileItem,
    private val vm: MainViewModel,
    private val filteredMediaItems: List<FileItem>,
    private val saveFile: ManagedActivityResultLauncher<String, Uri?>,
    private val selecting: MutableState<Boolean>,
    private val chronological: Boolean,
    private val scope: CoroutineScope,
    private val mediaIndex: MutableState<Int?>,
    private val mediaUrl: MutableState<String?>,
    private val mediaError: MutableState<String?>,
    private val pendingDownload: MutableState<FileItem?>,
) : () -> Unit {
    override fun invoke() {
        if (selecting.value) {
            if (item.name in selectedNames) selectedNames.remove(item.name) else selectedNames.add(item.name)
        } else if (item.isDir) {
            vm.open(item.name)
        } else if (item in filteredMediaItems) {
            openMedia(filteredMediaItems, chronological, vm, scope, mediaIndex, mediaUrl, mediaError, filteredMediaItems.indexOf(item))
        } else {
            // The item is recorded before the picker opens, so it is already set when the result
            // returns.
            pendingDownload.value = item
            saveFile.launch(item.name)
        }
    }
}
