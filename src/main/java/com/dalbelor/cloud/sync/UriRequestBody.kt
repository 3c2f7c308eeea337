package com.dalbelor.cloud.sync

import android.content.Context
import android.net.Uri
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink
import okio.source
import java.io.FileNotFoundException

/**
 * Тело заливки — поток из content:// URI, а не bytes в памяти.
 * contentLength = -1 → OkHttp пошлёт chunked-передачу.
 */
class UriRequestBody(
    private val context: Context,
    private val uri: Uri,
    private val type: MediaType?
) : RequestBody() {
    override fun contentType() = type
    override fun contentLength() = -1L
    override fun writeTo(sink: BufferedSink) {
        // The stream is opened on every writeTo call, so a resent body re-reads the URI. A null
        // result becomes an IOException that fails the call.
        val input = context.contentResolver.openInputStream(uri)
            ?: throw FileNotFoundException(uri.toString())
        // The input stream is closed even if the write fails.
        input.use { sink.writeAll(it.source()) }
    }
}
