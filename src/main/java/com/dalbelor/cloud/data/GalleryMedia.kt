package com.dalbelor.cloud.data

/**
 * A photo or video anywhere in the account, for the media-by-time view; modified is in Unix seconds.
 */
data class GalleryMedia(val path: String, val size: Long, val modified: Long)
