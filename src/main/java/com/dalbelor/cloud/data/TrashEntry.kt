package com.dalbelor.cloud.data

/**
 * Field names mirror JSON keys; id is a String, unlike SharedLink.
 */
data class TrashEntry(val id: String, val path: String, val deleted_at: Long, val is_dir: Boolean)
