/*
 * Describes one search hit: its path, directory flag, size and stale flag.
 */
package com.dalbelor.cloud.data

data class SearchEntry(val path: String, val is_dir: Boolean, val size: Long, val stale: Boolean)
