/*
 * Runs as a WorkManager coroutine worker that uploads gallery media to a server, skipping items
 * whose keys are already recorded as done. doWork delegates to syncFiles. syncFiles checks
 * settings and permission, then fetches the server sync state. If the server revision has changed,
 * it drops the local upload history. It then queries MediaScanner for items since syncSince and
 * uploads them one at a time until it is stopped, paused, hits a deadline or gets an error.
 * Finished keys are saved in a finally block, and every status goes through report into both
 * Prefs.lastSync and SyncState.text.
 */
package com.dalbelor.cloud.sync

import android.content.Context
import android.os.SystemClock
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.dalbelor.cloud.data.ApiClient
import com.dalbelor.cloud.data.Permissions
import com.dalbelor.cloud.data.Prefs
import java.io.FileNotFoundException
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import retrofit2.HttpException

class PhotoSyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    /**
     * The try/finally makes the result of syncFiles the worker result, while the gallery trigger
     * is re-armed whatever that result was.
     */
    override suspend fun doWork(): Result = try {
        syncFiles()
    } finally {
        // Re-arm the gallery trigger after every finish, including exceptions.
        if (inputData.getBoolean("gallery_trigger", false)) {
            SyncScheduler.armGallery(applicationContext, Prefs(applicationContext), true)
        }
    }

    private suspend fun syncFiles(): Result {
        val ctx = applicationContext
        val prefs = Prefs(ctx)
        // A paused sync, a missing token or an empty server URL ends the run as success, so
        // WorkManager requests no retry for it.
        if (prefs.syncPaused || prefs.token == null || prefs.serverUrl.isEmpty()) return Result.success()
        if (!Permissions.hasMedia(ctx)) {
            // Without media permission a status is reported and success is returned rather than
            // retry.
            report(prefs, "\u041d\u0435\u0442 \u0434\u043e\u0441\u0442\u0443\u043f\u0430 \u043a \u0444\u043e\u0442\u043e \u2014 \u0432\u044b\u0434\u0430\u0439\u0442\u0435 \u0440\u0430\u0437\u0440\u0435\u0448\u0435\u043d\u0438\u0435"); return Result.success()
        }
        val api = ApiClient.get(ctx)
        // Any exception from the state request, network or otherwise, is turned into a retry.
        val serverState = try {
            api.photoSyncState()
        } catch (e: Exception) {
            report(prefs, "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u0440\u043e\u0432\u0435\u0440\u0438\u0442\u044c \u0444\u0430\u0439\u043b\u044b \u043d\u0430 \u0441\u0435\u0440\u0432\u0435\u0440\u0435 \u2014 \u043f\u043e\u0432\u0442\u043e\u0440\u0438\u043c \u043f\u043e\u0437\u0436\u0435"); return Result.retry()
        }
        try {
            // A changed server revision empties the uploaded history, so every scanned item counts
            // as pending again. For example, stored 3 and server 4 makes all items since syncSince
            // upload again. The history is cleared before the revision is stored, so if clearing
            // throws, the old revision stays and the next run repeats the check.
            if (prefs.serverSyncRevision != serverState.revision) {
                prefs.clearUploadedHistory()
                prefs.serverSyncRevision = serverState.revision
                report(prefs, "\u0421\u043f\u0438\u0441\u043e\u043a \u0437\u0430\u0433\u0440\u0443\u0437\u043e\u043a \u043e\u0431\u043d\u043e\u0432\u043b\u0451\u043d \u043f\u043e\u0441\u043b\u0435 \u0438\u0437\u043c\u0435\u043d\u0435\u043d\u0438\u0439 \u043d\u0430 \u0441\u0435\u0440\u0432\u0435\u0440\u0435")
            }
        } catch (e: Exception) {
            report(prefs, "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u0440\u043e\u0432\u0435\u0440\u0438\u0442\u044c \u0444\u0430\u0439\u043b\u044b \u043d\u0430 \u0441\u0435\u0440\u0432\u0435\u0440\u0435 \u2014 \u043f\u043e\u0432\u0442\u043e\u0440\u0438\u043c \u043f\u043e\u0437\u0436\u0435"); return Result.retry()
        }
        val done = prefs.uploadedIds()
        // A negative syncSince is raised to 0, so -5 becomes 0, and items already in the uploaded
        // set are filtered out by key.
        val pending = MediaScanner.query(ctx, prefs.syncSince.coerceAtLeast(0L), prefs.uploadVideos)
            .filter { it.key !in done }
        if (pending.isEmpty()) {
            report(prefs, "\u0412\u0441\u0451 \u0437\u0430\u0433\u0440\u0443\u0436\u0435\u043d\u043e. \u041f\u0440\u043e\u0432\u0435\u0440\u043a\u0430: " + now()); return Result.success()
        }
        // Stop after 9 minutes; the remaining items are left for the next run.
        val deadline = SystemClock.elapsedRealtime() + 9 * 60_000L
        val finished = mutableListOf<String>() // uploaded + permanently gone, persisted in finally
        var uploaded = 0
        try {
            for ((i, item) in pending.withIndex()) {
                // These checks run only between items, so an upload already in progress is not cut
                // short here.
                if (isStopped || prefs.syncPaused || SystemClock.elapsedRealtime() > deadline) break
                SyncState.text.value = "\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430 " + (i + 1) + " \u0438\u0437 " + pending.size + ": " + item.name
                try {
                    // The stream is opened and closed only to probe that the item can still be
                    // read. A revoked permission returns success, and the finally block still
                    // saves the earlier finished keys.
                    ctx.contentResolver.openInputStream(item.uri)?.close()
                } catch (e: FileNotFoundException) {
                    finished += item.key; continue // deleted from gallery in the meantime
                } catch (e: SecurityException) {
                    return Result.success() // read access was revoked
                }
                try {
                    // A mime string that cannot be parsed gives a null media type for the body.
                    val body = UriRequestBody(ctx, item.uri, item.mime.toMediaTypeOrNull())
                    val part = MultipartBody.Part.createFormData("file", item.name, body)
                    api.uploadPhoto(item.takenAtSec, part)
                    finished += item.key
                    uploaded++
                } catch (e: HttpException) {
                    val code = e.code()
                    // Every branch returns, so any HTTP error ends this run. The specific codes
                    // 408, 429, 401, 413 and 507 are matched before the 400..499 range, so they
                    // never count as permanent rejections.
                    return when {
                        // Timeouts and rate limits are retried silently.
                        code == 408 || code == 429 -> Result.retry()
                        code == 401 -> { report(prefs, "\u0421\u0435\u0441\u0441\u0438\u044f \u0438\u0441\u0442\u0435\u043a\u043b\u0430 \u2014 \u0432\u043e\u0439\u0434\u0438\u0442\u0435 \u0441\u043d\u043e\u0432\u0430"); Result.failure() }
                        code == 413 || code == 507 -> { report(prefs, "\u041d\u0435\u0434\u043e\u0441\u0442\u0430\u0442\u043e\u0447\u043d\u043e \u043a\u0432\u043e\u0442\u044b \u0438\u043b\u0438 \u0444\u0430\u0439\u043b \u0441\u043b\u0438\u0448\u043a\u043e\u043c \u0431\u043e\u043b\u044c\u0448\u043e\u0439; \u043f\u043e\u0432\u0442\u043e\u0440\u0438\u043c \u043f\u043e\u0437\u0436\u0435"); Result.retry() }
                        // A permanent rejection marks the item finished, so later runs go on to newer items.
                        code in 400..499 -> { finished += item.key; report(prefs, "\u0424\u0430\u0439\u043b \u043d\u0435 \u0437\u0430\u0433\u0440\u0443\u0436\u0435\u043d (HTTP " + code + "): " + item.name); Result.failure() }
                        else -> { report(prefs, "\u041e\u0448\u0438\u0431\u043a\u0430 \u0441\u0435\u0440\u0432\u0435\u0440\u0430 (" + code + "), \u043f\u043e\u0432\u0442\u043e\u0440\u0438\u043c \u043f\u043e\u0437\u0436\u0435"); Result.retry() }
                    }
                } catch (e: IOException) {
                    // Network failures during an upload end the run with retry, and the item stays
                    // pending.
                    report(prefs, "\u041d\u0435\u0442 \u0441\u0432\u044f\u0437\u0438 \u0441 \u0441\u0435\u0440\u0432\u0435\u0440\u043e\u043c, \u043f\u043e\u0432\u0442\u043e\u0440\u0438\u043c \u043f\u043e\u0437\u0436\u0435"); return Result.retry()
                }
            }
        } finally {
            // Persist final progress even on cancellation, pause, or an unexpected
            // exception. The body above only observes stop between iterations.
            prefs.addUploaded(finished)
        }
        // Pause or stop reports the count uploaded so far and returns success rather than retry.
        if (prefs.syncPaused || isStopped) {
            report(prefs, "\u0421\u0438\u043d\u0445\u0440\u043e\u043d\u0438\u0437\u0430\u0446\u0438\u044f \u043f\u0440\u0438\u043e\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d\u0430. \u0417\u0430\u0433\u0440\u0443\u0436\u0435\u043d\u043e: " + uploaded)
            return Result.success()
        }
        report(prefs, "\u0417\u0430\u0433\u0440\u0443\u0436\u0435\u043d\u043e: " + uploaded + ". \u041f\u043e\u0441\u043b\u0435\u0434\u043d\u044f\u044f \u0441\u0438\u043d\u0445\u0440\u043e\u043d\u0438\u0437\u0430\u0446\u0438\u044f: " + now())
        // Keys for deleted or rejected items also count as finished. If 10 items were pending and
        // 6 finished before the deadline, the result is retry so the remaining 4 are picked up
        // later.
        return if (finished.size < pending.size) Result.retry() else Result.success()
    }

    /**
     * Each status is both persisted in Prefs and published to the live SyncState text.
     */
    private fun report(prefs: Prefs, text: String) {
        prefs.lastSync = text
        SyncState.text.value = text
    }

    /**
     * Formats the current time as day.month hours:minutes with no year, in the device's default
     * locale.
     */
    private fun now(): String =
        SimpleDateFormat("dd.MM HH:mm", Locale.getDefault()).format(Date())
}
