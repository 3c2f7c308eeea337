/*
 * Renders the list row at a given index and decides what a tap on it does. The row shows the name,
 * plus the size and an optional date for files, then a checkbox or an icon depending on selection
 * mode, and finally the per-item action buttons. A tap checks four cases in order: toggle
 * selection, open a directory, open a media viewer, or start a save. Every outcome is written into
 * the state holders and launcher passed to the constructor, so the caller owns that state.
 */
package com.dalbelor.cloud.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import com.dalbelor.cloud.MainViewModel
import com.dalbelor.cloud.data.FileItem
import kotlinx.coroutines.CoroutineScope

class FileItemsContent(
    private val items: List<FileItem>,
    private val selectedNames: SnapshotStateList<String>,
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
    private val displayMode: MutableState<DisplayMode>,
    private val toShare: MutableState<FileItem?>,
    private val toDelete: MutableState<FileItem?>,
) {
    @Composable
    fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        val item = items[index]
        ListItem(
            headlineContent = {
                Text(item.name, maxLines = 1, overflow = TextOverflow.Ellipsis)
            },
            supportingContent = {
                if (!item.isDir) {
                    // When formatDateTime gives null, only the formatted size is shown, without
                    // the dash separator.
                    val date = formatDateTime(item.modifiedAt)
                    Text(if (date != null) "${formatSize(item.sizeBytes)} - $date" else formatSize(item.sizeBytes))
                }
            },
            leadingContent = {
                if (selecting.value) {
                    // With onCheckedChange null, the checkbox takes no input of its own; the row's
                    // click toggles it instead.
                    Checkbox(item.name in selectedNames, onCheckedChange = null)
                } else FileIcon(item, vm, displayMode)
            },
            trailingContent = { ItemActions(item, saveFile, pendingDownload, toShare, toDelete) },
            modifier = Modifier.clickable {
                if (selecting.value) {
                    // Selection is tracked by name, so items that share a name are toggled
                    // together.
                    if (item.name in selectedNames) selectedNames.remove(item.name) else selectedNames.add(item.name)
                } else if (item.isDir) {
                    vm.open(item.name)
                } else if (item in filteredMediaItems) {
                    // The item is known to be in filteredMediaItems here, so indexOf gives a valid
                    // start position.
                    openMedia(filteredMediaItems, chronological, vm, scope, mediaIndex, mediaUrl, mediaError, filteredMediaItems.indexOf(item))
                } else {
                    // The item is set before the launch, so it is already in place when the save
                    // picker's result comes back.
                    pendingDownload.value = item
                    saveFile.launch(item.name)
                }
            },
        )
        HorizontalDivider()
    }
}
