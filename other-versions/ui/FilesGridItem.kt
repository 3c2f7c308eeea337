/*
 * Draws one tile of a lazy grid for the file at a given index: a clickable column with an optional
 * checkbox, a media preview and a text label. The selection list and the MutableState holders
 * belong to the caller. They are passed into the click and check handlers, so every tile changes
 * the same screen state rather than keeping its own.
 */
package com.dalbelor.cloud.ui

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalbelor.cloud.MainViewModel
import com.dalbelor.cloud.data.FileItem
import java.io.File
import kotlinx.coroutines.CoroutineScope

/**
 * Плитка сетки: чекбокс в режиме выбора, превью и подпись.
 */
internal class FilesGridItem(
    private val items: List<FileItem>,
    private val selectedNames: SnapshotStateList<String>,
    private val vm: MainViewModel,
    private val filteredMediaItems: List<FileItem>,
    private val saveFile: ManagedActivityResultLauncher<String, File?>,
    private val selecting: MutableState<Boolean>,
    private val chronological: Boolean,
    private val scope: CoroutineScope,
    private val mediaIndex: MutableState<Int?>,
    private val mediaUrl: MutableState<String?>,
    private val mediaError: MutableState<String?>,
    private val pendingDownload: MutableState<FileItem?>,
) {
    /**
     * This is an extension on LazyGridItemScope, so it can only be called from grid item content.
     * index must lie in 0 until items.size, or items[index] throws.
     */
    @Composable
    operator fun LazyGridItemScope.invoke(index: Int) {
        val item = items[index]
        // A new ItemClick is built on each recomposition, while the checkbox handler below is
        // remembered per item.
        Column(
            modifier = Modifier
                .padding(6.dp)
                .clickable(
                    onClick = ItemClick(
                        selectedNames,
                        item,
                        vm,
                        filteredMediaItems,
                        saveFile,
                        selecting,
                        chronological,
                        scope,
                        mediaIndex,
                        mediaUrl,
                        mediaError,
                        pendingDownload,
                    )
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The checkbox appears only in selection mode. Its checked state comes from name
            // membership in selectedNames, so items with equal names show the same checkmark.
            if (filesScreenSelecting(selecting)) {
                val picked = selectedNames.contains(item.name)
                // remember(item) keeps one handler per FileItem across recompositions and builds a
                // new one when this slot gets a different item.
                val checkChange = remember(item) {
                    ItemCheckedChange(selectedNames, item)
                }
                Checkbox(
                    checked = picked,
                    onCheckedChange = checkChange,
                )
            }
            MediaTilePreview(
                vm = vm,
                path = if (chronological || vm.path.isEmpty()) {
                    item.name
                } else {
                    "${vm.path}/${item.name}"
                },
                item = item,
            )
            val label = filesScreenDisplayPath(item.name)
            // Folders get a count suffix in which null counts show as 0, so folderCount 2 and
            // fileCount null give " (2 папок, 0 файлов)". Files get an empty suffix.
            val sub = if (item.isDir) {
                " (${item.folderCount ?: 0} папок, ${item.fileCount ?: 0} файлов)"
            } else {
                ""
            }
            Text("$label$sub")
        }
    }
}
