package com.dalbelor.cloud.data

import com.google.gson.annotations.SerializedName

/**
 * One row of a folder listing; modifiedAt is in Unix seconds.
 */
data class FileItem(
    val name: String,
    @SerializedName("is_dir") val isDir: Boolean,
    @SerializedName("size") val sizeBytes: Long,
    @SerializedName("modified") val modifiedAt: Long,
)
