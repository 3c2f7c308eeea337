/*
 * Zero-argument callback that passes null to setMediaIndex for its held state.
 */
package com.dalbelor.cloud.ui

import androidx.compose.runtime.MutableState

internal class ClearMediaIndexAction(private val mediaIndex: MutableState<Int?>) : () -> Unit {
    override fun invoke() {
        setMediaIndex(mediaIndex, null)
    }
}
