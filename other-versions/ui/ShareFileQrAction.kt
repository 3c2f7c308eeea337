/*
 * Resolves a file's share URL in a coroutine and passes it to setQrUrl for the qrUrl state, rather
 * than opening a chooser.
 */
package com.dalbelor.cloud.ui

import androidx.compose.runtime.MutableState
import com.dalbelor.cloud.MainViewModel
import com.dalbelor.cloud.data.FileItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ShareFileQrAction(
    private val vm: MainViewModel,
    private val item: FileItem,
    private val scope: CoroutineScope,
    private val toShare: MutableState<FileItem?>,
    private val qrUrl: MutableState<String?>,
    private val shareError: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // An empty vm.path yields the bare name, without a leading slash.
        val full = if (vm.path.isEmpty()) item.name else "${vm.path}/${item.name}"
        // This runs before the coroutine starts, so it takes effect even if the URL request later
        // fails.
        setToShare(toShare, null)
        scope.launch {
            try {
                val url = vm.shareUrl(full, false)
                setQrUrl(qrUrl, url)
            } catch (e: Exception) {
                setShareError(shareError, e.message ?: ("Ошибка QR"))
            }
        }
    }
}
