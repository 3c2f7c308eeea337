/*
 * Factory that creates a new String state starting at "all" on each call.
 */
package com.dalbelor.cloud.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object MediaFilterState : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("all")
}
