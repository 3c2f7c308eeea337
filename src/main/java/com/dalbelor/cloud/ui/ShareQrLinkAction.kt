/*
 * Opens a system chooser that sends the given URL as plain text.
 */
package com.dalbelor.cloud.ui

import android.content.Context
import android.content.Intent

internal class ShareQrLinkAction(
    private val context: Context,
    private val url: String
) : () -> Unit {
    override fun invoke() {
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, url)
        }
        // No exception is caught here, so a failed startActivity reaches the caller.
        context.startActivity(Intent.createChooser(intent, "Отправить ссылку из QR-кода"))
    }
}
