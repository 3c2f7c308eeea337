/*
 * Wraps a single Long revision number as an immutable, value-compared object.
 */
package com.dalbelor.cloud.data

data class PhotoSyncState(val revision: Long)
