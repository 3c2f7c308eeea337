package com.dalbelor.cloud.sync

import android.net.Uri

/**
 * Built only by MediaScanner; key and uri come from the same MediaStore row ID.
 */
data class MediaItem(
    val key: String,      // "i:<mediaId>" / "v:<mediaId>" — уникальность в MediaStore
    val uri: Uri,
    val name: String,
    val mime: String,
    val takenAtSec: Long
)
