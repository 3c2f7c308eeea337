/*
 * Callable that carries out a confirmed bulk delete: it passes the selected names and the
 * chronological flag to vm.deleteSelected, then clears the selection and passes false to both the
 * selecting and confirm states.
 */
package com.dalbelor.cloud.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.dalbelor.cloud.MainViewModel

internal class DeleteSelectedAction(
    private val vm: MainViewModel,
    private val selectedNames: SnapshotStateList<String>,
    private val chronological: Boolean,
    private val selecting: MutableState<Boolean>,
    private val confirmBulkDelete: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        val bulkDelete = confirmBulkDelete
        val close = selecting
        val items = selectedNames
        // toList() hands over a separate list, so the clear() that follows cannot empty what the
        // view model received.
        vm.deleteSelected(items.toList(), chronological)
        items.clear()
        close.setFilesScreenSelecting(false)
        bulkDelete.setFilesScreenConfirmBulkDelete(false)
    }
}
