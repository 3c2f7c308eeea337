package com.dalbelor.cloud.sync

import android.content.Context
import android.provider.MediaStore
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.dalbelor.cloud.data.Prefs
import java.util.concurrent.TimeUnit

/** Планирование фоновой выгрузки (WorkManager) по режиму из [Prefs]. */
object SyncScheduler {

    private const val PERIODIC = "photo_sync_periodic"
    private const val NOW = "photo_sync_now"
    private const val GALLERY = "photo_sync_gallery"

    private fun constraints(p: Prefs) = Constraints.Builder()
        .setRequiredNetworkType(if (p.wifiOnly) NetworkType.UNMETERED else NetworkType.CONNECTED)
        .build()

    /** (Пере)ставить расписание по текущим настройкам. */
    fun apply(context: Context, p: Prefs) {
        val wm = WorkManager.getInstance(context)
        // Any one of these turns off all three jobs, including a pending manual run.
        if (!p.autoUpload || p.syncPaused || p.syncMode == "manual") {
            wm.cancelUniqueWork(PERIODIC)
            wm.cancelUniqueWork(NOW)
            wm.cancelUniqueWork(GALLERY)
            return
        }

        // Периодическая страховка (≥15 мин — минимум WorkManager).
        val periodic = PeriodicWorkRequestBuilder<PhotoSyncWorker>(
            if (p.syncMode == "available") 15 else p.syncIntervalMinutes.coerceAtLeast(15), TimeUnit.MINUTES
        )
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(if (p.wifiOnly) NetworkType.UNMETERED else NetworkType.CONNECTED)
                    .setRequiresBatteryNotLow(true)
                    .build()
            )
            .build()
        // UPDATE changes interval and constraints on an existing schedule without cancelling and
        // re-enqueuing it; the interval is at least 15, e.g. 10 becomes 15.
        wm.enqueueUniquePeriodicWork(PERIODIC, ExistingPeriodicWorkPolicy.UPDATE, periodic)

        // Leaving gallery mode cancels a trigger that is still armed.
        if (p.syncMode == "gallery") {
            armGallery(context, p)
        } else {
            wm.cancelUniqueWork(GALLERY)
        }

        // Моментальный прогон при «при доступности», если уже не идёт.
        if (p.syncMode == "available") {
            val now = OneTimeWorkRequestBuilder<PhotoSyncWorker>()
                .setConstraints(constraints(p)).build()
            // KEEP leaves an already queued or running NOW job in place; syncNow shares this name
            // but uses REPLACE.
            wm.enqueueUniqueWork(NOW, ExistingWorkPolicy.KEEP, now)
        }
    }

    /**
     * One-shot, который ждёт нового фото (и видео, если включено) через
     * content-URI триггеры. KEEP: уже поставленная работа не заменяется; afterCurrent (из
     * самой работы) ставит новую следом за идущей.
     */
    fun armGallery(context: Context, p: Prefs, afterCurrent: Boolean = false) {
        // Checked again here because this is also called directly, not only from apply.
        if (!p.autoUpload || p.syncPaused || p.syncMode != "gallery") return
        val builder = Constraints.Builder()
            .setRequiredNetworkType(if (p.wifiOnly) NetworkType.UNMETERED else NetworkType.CONNECTED)
            .addContentUriTrigger(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true)
        // The true flag also fires on changes to descendant URIs.
        if (p.uploadVideos) {
            builder.addContentUriTrigger(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true)
        }
        val trigger = OneTimeWorkRequestBuilder<PhotoSyncWorker>()
            .setConstraints(builder.build())
            .setInputData(Data.Builder().putBoolean("gallery_trigger", true).build())
            .build()
        // Under KEEP an armed trigger keeps its old constraints, so a settings change such as
        // uploadVideos takes effect only once it has run or been cancelled. KEEP would drop the
        // re-arm from a running trigger, so that one is appended to it.
        WorkManager.getInstance(context).enqueueUniqueWork(
            GALLERY,
            if (afterCurrent) ExistingWorkPolicy.APPEND_OR_REPLACE else ExistingWorkPolicy.KEEP,
            trigger
        )
    }

    /** Полностью остановить ВСЮ фоновую работу. */
    fun cancelAll(context: Context) {
        val wm = WorkManager.getInstance(context)
        wm.cancelUniqueWork(PERIODIC)
        wm.cancelUniqueWork(NOW)
        wm.cancelUniqueWork(GALLERY)
    }

    /** «Синхронизировать сейчас»: принудительный прогон, игнорируя режим. */
    fun syncNow(context: Context, p: Prefs) {
        // Only the pause blocks this; autoUpload, mode and the battery constraint used by the
        // periodic job do not apply.
        if (p.syncPaused) return
        val now = OneTimeWorkRequestBuilder<PhotoSyncWorker>()
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(if (p.wifiOnly) NetworkType.UNMETERED else NetworkType.CONNECTED)
                    .build()
            )
            .build()
        // REPLACE cancels a queued or running NOW job and starts this one.
        WorkManager.getInstance(context).enqueueUniqueWork(NOW, ExistingWorkPolicy.REPLACE, now)
    }
}
