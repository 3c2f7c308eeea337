/*
 * Callable that dismisses the confirm-all prompt by setting confirmAll back to false when invoked.
 */
package com.dalbelor.cloud.ui

import androidx.compose.runtime.MutableState

class ConfirmAllReset(
    private val confirmAll: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        // Закрывает окно подтверждения.
        confirmAll.value = false
    }
}
