/*
 * Factory that creates a new nullable Int state set to null on each call.
 */
package com.dalbelor.cloud.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object MediaIndexState : () -> MutableState<Int?> {
    override fun invoke(): MutableState<Int?> = mutableStateOf<Int?>(null)
}
