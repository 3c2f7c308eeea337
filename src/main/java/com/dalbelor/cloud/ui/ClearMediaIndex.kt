/*
 * A callback that sets the shared media index state to null when invoked.
 */
package com.dalbelor.cloud.ui

import androidx.compose.runtime.MutableState

private class ClearMediaIndex(
    private val mediaIndex: MutableState<Int?>
) : () -> Unit {
    override fun invoke() {
        mediaIndex.value = null
    }
}
