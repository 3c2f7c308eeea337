/*
 * Dismiss handler that only sets confirmFolder back to null, revoking nothing.
 */
package com.dalbelor.cloud.ui

import androidx.compose.runtime.MutableState

class ConfirmFolderDismiss(
    private val confirmFolder: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        confirmFolder.value = null
    }
}
