/*
 * Callable that, when invoked, passes null to setToShare for the held toShare state.
 */
package com.dalbelor.cloud.ui

import androidx.compose.runtime.MutableState
import com.dalbelor.cloud.data.FileItem

internal class ClearToShareAction(
    private val toShare: MutableState<FileItem?>
) : () -> Unit {
    override fun invoke() {
        setToShare(toShare, null)
    }
}
