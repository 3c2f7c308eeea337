/*
 * Finds the dialog's window through the view's parent, sets the window to fill the screen, ORs the
 * immersive flags into its existing system UI flags, and hands the old values to WindowRestore.
 */
package com.dalbelor.cloud.ui

import android.view.View
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.ui.window.DialogWindowProvider

// Makes the hosting dialog window fill the screen in immersive mode; the returned result gets the old state back.
internal class FullscreenDialogEffect(
    private val dialogView: View
) : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        // If the parent is not a DialogWindowProvider, every later step is skipped through the
        // null-safe calls and WindowRestore gets nulls.
        val dialogWindow = (dialogView.parent as? DialogWindowProvider)?.window
        // Both old values are read before any change so they can be put back.
        val oldUiVisibility = dialogWindow?.decorView?.systemUiVisibility
        val oldLayout = dialogWindow?.attributes?.let { it.width to it.height }
        dialogWindow?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        dialogWindow?.decorView?.systemUiVisibility =
            (oldUiVisibility ?: 0) or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                // Sticky immersive lets a swipe show the bars for a moment before they hide again.
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        return WindowRestore(oldUiVisibility, dialogWindow, oldLayout)
    }
}
