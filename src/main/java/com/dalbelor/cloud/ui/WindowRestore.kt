/*
 * Dispose result that writes saved system UI visibility flags and the saved window layout back to
 * the window. Each one is skipped when it is null or the window is null.
 */
package com.dalbelor.cloud.ui

import android.view.Window
import androidx.compose.runtime.DisposableEffectResult

internal class WindowRestore(
    private val oldFlags: Int?,
    private val window: Window?,
    private val oldLayout: Pair<Int, Int>?,
) : DisposableEffectResult {
    override fun dispose() {
        if (oldFlags != null) {
            window?.decorView?.systemUiVisibility = oldFlags
        }
        if (oldLayout != null && window != null) {
            window.setLayout(oldLayout.first, oldLayout.second)
        }
    }
}
