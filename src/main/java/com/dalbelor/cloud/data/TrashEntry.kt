/*
 * Carries one trashed file or folder entry and renders its deletion time as readable text.
 */
package com.dalbelor.cloud.data

import com.google.gson.annotations.SerializedName
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Gson maps the days_left key onto daysLeft; the other fields keep their JSON key names as
 * written.
 */
data class TrashEntry(val id: String, val path: String, val deleted_at: Long, val is_dir: Boolean,
                      @SerializedName("days_left") val daysLeft: Int) {
    /** deleted_at (Unix seconds) as local time, "yyyy-MM-ddTHH:mm". */
    val time: String
        get() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US).format(Date(deleted_at * 1000))
}
