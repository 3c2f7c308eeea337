/*
 * Callable that closes the bulk-delete confirmation by passing false to its state, deleting
 * nothing.
 */
package com.dalbelor.cloud.ui

import androidx.compose.runtime.MutableState

internal class DismissBulkDelete(
    private val confirmBulkDelete: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        confirmBulkDelete.setFilesScreenConfirmBulkDelete(false)
    }
}
