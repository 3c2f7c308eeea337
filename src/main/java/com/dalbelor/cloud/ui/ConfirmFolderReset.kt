/*
 * Callable that clears confirmFolder to null, so no folder remains awaiting confirmation.
 */
package com.dalbelor.cloud.ui

import androidx.compose.runtime.MutableState

class ConfirmFolderReset(
    private val confirmFolder: MutableState<String?>,
) : () -> Unit {

    override fun invoke() {
        // Закрывает окно подтверждения.
        confirmFolder.value = null
    }
}
