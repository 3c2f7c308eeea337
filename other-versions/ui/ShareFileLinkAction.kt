/*
 * Shares a file link as plain text: it builds the file's path, passes null to setToShare at once,
 * then in a coroutine gets the URL from vm.shareUrl and opens a system chooser.
 */
package com.dalbelor.cloud.ui

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import com.dalbelor.cloud.MainViewModel
import com.dalbelor.cloud.data.FileItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ShareFileLinkAction(
    private val vm: MainViewModel,
    private val item: FileItem,
    private val scope: CoroutineScope,
    private val toShare: MutableState<FileItem?>,
    private val context: Context,
    private val shareError: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // Path "docs" with name "a.txt" gives "docs/a.txt", while an empty path gives just
        // "a.txt", with no leading slash.
        val full = if (vm.path.isEmpty()) item.name else "${vm.path}/${item.name}"
        setToShare(toShare, null)
        scope.launch {
            try {
                val url = vm.shareUrl(full, false)
                val intent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_TEXT, url)
                }
                context.startActivity(Intent.createChooser(intent, "Поделиться ссылкой"))
            } catch (e: Exception) {
                // A null exception message falls back to a fixed text.
                setShareError(shareError, e.message ?: ("Ошибка ссылки"))
            }
        }
    }
}
