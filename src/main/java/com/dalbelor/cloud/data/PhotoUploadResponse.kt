/*
 * Holds a status string and a path, compared by value as a data class.
 */
package com.dalbelor.cloud.data

data class PhotoUploadResponse(val status: String, val path: String)
