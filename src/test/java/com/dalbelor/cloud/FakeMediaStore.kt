package com.dalbelor.cloud

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import java.io.FileNotFoundException

/** The device's MediaStore for tests: rows over real files, filtered by DATE_ADDED as MediaScanner asks. */
class FakeMediaStore : ContentProvider() {
    class Row(val id: Long, val file: File, val mime: String, val takenMs: Long, val addedSec: Long) {
        val video get() = mime.startsWith("video/")
    }

    companion object {
        val rows = mutableListOf<Row>()
    }

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        val video = uri.pathSegments.contains("video")
        val since = args!![0].toLong()
        return MatrixCursor(projection).apply {
            rows.filter { it.video == video && it.addedSec > since }.sortedBy { it.addedSec }.forEach { row ->
                addRow(projection!!.map {
                    when (it) {
                        MediaStore.MediaColumns._ID -> row.id
                        MediaStore.MediaColumns.DISPLAY_NAME -> row.file.name
                        MediaStore.MediaColumns.MIME_TYPE -> row.mime
                        MediaStore.MediaColumns.DATE_TAKEN -> row.takenMs
                        else -> row.addedSec
                    }
                })
            }
        }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val row = rows.firstOrNull { it.id == ContentUris.parseId(uri) && it.file.exists() } ?: throw FileNotFoundException("$uri")
        return ParcelFileDescriptor.open(row.file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}
