/*
 * Lists media that MediaStore added after a given second, as MediaItem records ready for upload.
 * query runs scan once over the images table and, when videos is true, once more over the video
 * table. Both passes append to one shared list, which query then orders by capture time. Each scan
 * filters by DATE_ADDED and, on Android 10 and above, skips files that are still pending.
 */
package com.dalbelor.cloud.sync

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.MediaStore

/**
 * Сканер MediaStore: только свежее (DATE_ADDED > маркер), только завершённые
 * файлы (IS_PENDING = 0), от старых к новым.
 * [takenAtSec] — дата снимка (DATE_TAKEN), иначе DATE_ADDED.
 */
object MediaScanner {

    fun query(context: Context, sinceSec: Long, videos: Boolean): List<MediaItem> {
        val out = mutableListOf<MediaItem>()
        scan(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "i", sinceSec, out)
        if (videos) {
            scan(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "v", sinceSec, out)
        }
        // sortedBy is stable, so items with equal takenAtSec keep their scan order: images first,
        // then videos, each ordered by DATE_ADDED.
        return out.sortedBy { it.takenAtSec }
    }

    private fun scan(
        context: Context,
        base: Uri,
        prefix: String,
        sinceSec: Long,
        out: MutableList<MediaItem>
    ) {
        val proj = arrayOf(
            MediaStore.MediaColumns._ID,
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.MediaColumns.DATE_TAKEN,
            MediaStore.MediaColumns.DATE_ADDED
        )
        // The comparison is strict, so an item whose DATE_ADDED equals sinceSec is left out.
        var selection = "${MediaStore.MediaColumns.DATE_ADDED} > ?"
        // The IS_PENDING column exists only from API 29, so older devices get no pending filter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            selection += " AND ${MediaStore.MediaColumns.IS_PENDING} = 0"
        }
        context.contentResolver.query(
            base, proj, selection, arrayOf(sinceSec.toString()),
            "${MediaStore.MediaColumns.DATE_ADDED} ASC"
        )?.use { c ->
            val idCol = c.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)
            val nameCol = c.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)
            val mimeCol = c.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE)
            val takenCol = c.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_TAKEN)
            val addedCol = c.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_ADDED)
            while (c.moveToNext()) {
                val id = c.getLong(idCol)
                val taken = c.getLong(takenCol)
                val added = c.getLong(addedCol)
                // DATE_TAKEN is in milliseconds and DATE_ADDED in seconds, so 1700000000500
                // becomes 1700000000. A DATE_TAKEN of zero or less falls back to DATE_ADDED.
                val takenSec = if (taken > 0) taken / 1000 else added
                // The key and the fallback name both join prefix and id, giving for example "i:42"
                // and "i42".
                out += MediaItem(
                    key = "$prefix:$id",
                    uri = ContentUris.withAppendedId(base, id),
                    name = c.getString(nameCol) ?: "$prefix$id",
                    mime = c.getString(mimeCol) ?: "application/octet-stream",
                    takenAtSec = takenSec
                )
            }
        }
    }
}
