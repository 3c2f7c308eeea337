/*
 * Stores account, server and sync settings in one private SharedPreferences file. Each key is
 * exposed as a read-write property whose getter supplies a default and whose setter writes
 * asynchronously with apply. The uploaded ID set is always read as a fresh copy, merged, then
 * written back whole, so the stored set itself is never changed in place. logout clears the
 * session and sync-progress keys and switches auto upload and pause off in one edit. It leaves the
 * server URL, sync mode, interval, Wi-Fi, video and existing-upload options as they were.
 */
package com.dalbelor.cloud.data

import android.content.Context
import android.content.SharedPreferences

class Prefs(context: Context) {
    /**
     * Uses the application context so that a long-lived Prefs does not keep an Activity context
     * alive.
     */
    private val sp: SharedPreferences =
        context.applicationContext.getSharedPreferences("romancloud", Context.MODE_PRIVATE)

    var serverUrl: String
        get() = sp.getString("server_url", "") ?: ""
        set(v) = sp.edit().putString("server_url", v).apply()

    var token: String?
        get() = sp.getString("token", null)
        set(v) = sp.edit().putString("token", v).apply()

    var username: String?
        get() = sp.getString("username", null)
        set(v) = sp.edit().putString("username", v).apply()

    var autoUpload: Boolean
        get() = sp.getBoolean("auto_upload", false)
        set(v) = sp.edit().putBoolean("auto_upload", v).apply()

    var syncPaused: Boolean
        get() = sp.getBoolean("sync_paused", false)
        set(v) = sp.edit().putBoolean("sync_paused", v).apply()

    var syncMode: String
        get() = sp.getString("sync_mode", "available") ?: "available"
        set(v) = sp.edit().putString("sync_mode", v).apply()

    var syncIntervalMinutes: Long
        get() = sp.getLong("sync_interval_minutes", 60)
        set(v) = sp.edit().putLong("sync_interval_minutes", v.coerceAtLeast(15)).apply()

    var wifiOnly: Boolean
        get() = sp.getBoolean("wifi_only", true)
        set(v) = sp.edit().putBoolean("wifi_only", v).apply()

    var uploadVideos: Boolean
        get() = sp.getBoolean("upload_videos", false)
        set(v) = sp.edit().putBoolean("upload_videos", v).apply()

    var uploadExisting: Boolean
        get() = sp.getBoolean("upload_existing", false)
        set(v) = sp.edit().putBoolean("upload_existing", v).apply()

    /** Отсечка, от которой начинаем синхронизацию (-1 = не задана) */
    var syncSince: Long
        get() = sp.getLong("sync_since", -1L)
        set(v) = sp.edit().putLong("sync_since", v).apply()

    var lastSync: String
        get() = sp.getString("last_sync", "") ?: ""
        set(v) = sp.edit().putString("last_sync", v).apply()

    /**
     * Reads -1 when no revision has been stored yet or after logout removed it.
     */
    var serverSyncRevision: Long
        get() = sp.getLong("server_sync_revision", -1L)
        set(v) = sp.edit().putLong("server_sync_revision", v).apply()

    /**
     * Copies into a new HashSet because the set returned by getStringSet must not be modified.
     */
    fun uploadedIds(): Set<String> =
        HashSet(sp.getStringSet("uploaded_ids", emptySet()) ?: emptySet())

    fun clearUploadedHistory() {
        sp.edit().remove("uploaded_ids").apply()
    }

    fun addUploaded(ids: Collection<String>) {
        // Empty input returns before any write; duplicate IDs simply merge into the set.
        if (ids.isEmpty()) return
        val all = uploadedIds().toMutableSet()
        all.addAll(ids)
        sp.edit().putStringSet("uploaded_ids", all).apply()
    }

    fun logout() {
        sp.edit()
            .remove("token")
            .remove("username")
            .remove("uploaded_ids")
            .remove("server_sync_revision")
            .remove("sync_since")
            .remove("last_sync")
            .putBoolean("auto_upload", false)
            .putBoolean("sync_paused", false)
            .apply()
    }
}
