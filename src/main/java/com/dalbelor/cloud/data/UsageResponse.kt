package com.dalbelor.cloud.data

/**
 * Bytes in use and the quota in bytes; a quota of 0 means no limit.
 */
data class UsageResponse(val used: Long, val quota: Long)
