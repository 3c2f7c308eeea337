/*
 * Checkbox callback that adds the item's name to the shared selection when checked and removes one
 * occurrence when unchecked.
 */
package com.dalbelor.cloud.ui

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.dalbelor.cloud.data.FileItem

internal class ItemCheckedChange(
    private val selectedNames: SnapshotStateList<String>,
    private val item: FileItem,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        if (checked) {
            // add does not skip a name already present, so a repeated true stores a second copy.
            selectedNames.add(item.name)
        } else {
            selectedNames.remove(item.name)
        }
    }
}
