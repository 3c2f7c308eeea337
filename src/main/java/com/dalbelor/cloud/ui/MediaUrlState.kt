/*
 * Factory that creates a new nullable String state set to null on each call.
 */
package com.dalbelor.cloud.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object MediaUrlState : () -> MutableState<String?> {
    override fun invoke(): MutableState<String?> = mutableStateOf<String?>(null)
}
