/*
 * Draws a column of action buttons for one file item: download for files only, then share and
 * delete for every item. Download records the item as pending and launches the save picker. Share
 * and delete only write the item into a state holder, so nothing here shares or deletes anything.
 */
package com.dalbelor.cloud.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.dalbelor.cloud.data.FileItem

@Composable
internal fun ItemActions(
    item: FileItem,
    saveFile: ManagedActivityResultLauncher<String, Uri?>,
    pendingDownload: MutableState<FileItem?>,
    toShare: MutableState<FileItem?>,
    toDelete: MutableState<FileItem?>,
) {
    Column {
        if (!item.isDir) {
            IconButton({
                pendingDownload.value = item
                saveFile.launch(item.name)
            }) { Icon(Icons.Filled.Download, null) }
        }
        // remember(item) keeps the same lambda across recompositions until the item changes.
        IconButton(remember(item) { { toShare.value = item } }) { Icon(Icons.Filled.Share, null) }
        IconButton(remember(item) { { toDelete.value = item } }) { Icon(Icons.Filled.Delete, null) }
    }
}
