package com.dalbelor.cloud.data

/**
 * Free bytes on the server disk and their share of it in percent.
 */
data class DiskStatus(val free: Long, val free_percent: Int)
