/*
 * Disposable effect body that stretches the window of the dialog containing dialogView to fill the
 * screen and adds immersive flags that hide the system bars. It returns a WindowRestore built from
 * the saved flags, the window and its old size. If the parent is not a DialogWindowProvider, the
 * null-safe calls skip every change and WindowRestore receives nulls.
 */
package com.dalbelor.cloud.ui

import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.ui.window.DialogWindowProvider

private class DialogWindowEffect(
    private val dialogView: View,
) : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        val provider = dialogView.parent as? DialogWindowProvider
        val window = provider?.window
        // Read before any change, so the saved flags and size are the originals.
        val oldSystemBars = window?.decorView?.systemUiVisibility
        val oldSize = window?.attributes?.let { attrs -> attrs.width to attrs.height }
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        window?.decorView?.systemUiVisibility =
            (oldSystemBars ?: 0) or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        return WindowRestore(oldSystemBars, window, oldSize)
    }
}
