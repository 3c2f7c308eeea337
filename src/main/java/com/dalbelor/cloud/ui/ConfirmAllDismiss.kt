/*
 * Dismiss handler that only resets confirmAll to false and starts no request.
 */
package com.dalbelor.cloud.ui

import androidx.compose.runtime.MutableState

class ConfirmAllDismiss(
    private val confirmAll: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        confirmAll.value = false
    }
}
