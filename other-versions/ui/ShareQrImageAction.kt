/*
 * Saves the QR bitmap as a PNG in the app cache, exposes it through a FileProvider content URI,
 * and opens a chooser that sends the image with the link text; failures go to setShareError.
 */
package com.dalbelor.cloud.ui

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import kotlin.io.use

internal class ShareQrImageAction(
    private val bitmap: Bitmap?,
    private val context: Context,
    private val shareError: MutableState<String>,
    private val url: String
) : () -> Unit {
    override fun invoke() {
        // A null bitmap reports an error and returns before any file work.
        val image = bitmap ?: run {
            setShareError(shareError, "QR-код не создан")
            return
        }

        try {
            val directory = File(context.cacheDir, "shared_qr").apply { mkdirs() }
            // A fixed file name means each call overwrites the previous image.
            val file = File(directory, "flyclouds_qr.png")
            // If compress returns false, check throws and the catch below reports it; the quality
            // value 100 has no effect for PNG.
            FileOutputStream(file).use { stream ->
                check(image.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
                    "Не удалось сохранить PNG"
                }
            }

            // This authority must match the manifest's FileProvider, or getUriForFile throws.
            val uri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                file
            )
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "image/png"
                putExtra(Intent.EXTRA_STREAM, uri)
                putExtra(Intent.EXTRA_TEXT, url)
                // ClipData plus the read-grant flag let the receiving app open the content URI.
                clipData = ClipData.newUri(context.contentResolver, "flyclouds QR", uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            context.startActivity(Intent.createChooser(intent, "Отправить QR-код PNG"))
        } catch (e: Exception) {
            setShareError(shareError, e.message ?: "Не удалось отправить QR-код")
        }
    }
}
