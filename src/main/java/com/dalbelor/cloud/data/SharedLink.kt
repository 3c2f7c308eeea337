/*
 * Describes a share link by id, path, expiry and folder flag, with url defaulting to an empty
 * string.
 */
package com.dalbelor.cloud.data

data class SharedLink(val id: Int, val path: String, val expires_at: Long, val is_folder: Boolean, val url: String = "")
