/*
 * Works like the link action but calls vm.shareUrl with true as its second argument and uses a ZIP
 * chooser title, while the returned URL is still sent as plain text through ACTION_SEND.
 */
package com.dalbelor.cloud.ui

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import com.dalbelor.cloud.MainViewModel
import com.dalbelor.cloud.data.FileItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ShareFileZipAction(
    private val vm: MainViewModel,
    private val item: FileItem,
    private val scope: CoroutineScope,
    private val toShare: MutableState<FileItem?>,
    private val context: Context,
    private val shareError: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        val full = if (vm.path.isEmpty()) item.name else "${vm.path}/${item.name}"
        // Called before launching, so it takes effect even when shareUrl throws.
        setToShare(toShare, null)
        scope.launch {
            try {
                val url = vm.shareUrl(full, true)
                val intent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_TEXT, url)
                }
                context.startActivity(Intent.createChooser(intent, "Поделиться ZIP-архивом"))
            } catch (e: Exception) {
                // Any exception from shareUrl or startActivity is reported through setShareError,
                // and a null message uses a fixed fallback text.
                setShareError(shareError, e.message ?: ("Ошибка ссылки"))
            }
        }
    }
}
