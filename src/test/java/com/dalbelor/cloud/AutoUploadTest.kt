package com.dalbelor.cloud

import android.Manifest
import android.content.pm.PackageManager
import android.provider.MediaStore
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.work.Configuration
import androidx.work.ListenableWorker.Result
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.dalbelor.cloud.data.ApiClient
import com.dalbelor.cloud.sync.PhotoSyncWorker
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class AutoUploadTest : ServerTest() {
    private val media = arrayOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
    private val work get() = WorkManager.getInstance(rule.activity)

    @Before
    fun deviceSetUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(
            rule.activity, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
        FakeMediaStore.rows.clear()
        Robolectric.setupContentProvider(FakeMediaStore::class.java, MediaStore.AUTHORITY)
    }

    private fun grantMedia() = shadowOf(rule.activity.application).grantPermissions(*media)

    /** A photo or video in the device's MediaStore, taken at the given local time. */
    private fun shoot(id: Long, name: String, taken: LocalDateTime, mime: String = "image/jpeg") {
        val file = File(tmp.root, "dcim/$name").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(2000 + id.toInt()) { id.toByte() }) }
        val ms = taken.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        FakeMediaStore.rows += FakeMediaStore.Row(id, file, mime, ms, 1_700_000_000 + id)
    }

    private fun runWorker(): Result = runBlocking { TestListenableWorkerBuilder<PhotoSyncWorker>(rule.activity).build().doWork() }

    private fun uploaded() = userFile("Upload").walkTopDown().filter { it.isFile }.map { it.relativeTo(userFile("")).path }.sorted().toList()

    private fun unique(name: String): List<WorkInfo> = work.getWorkInfosForUniqueWork(name).get().filter { !it.state.isFinished }

    /** The switches in order: auto-upload, Wi-Fi only, videos, existing photos. */
    private fun switch(index: Int) = rule.onAllNodes(isToggleable())[index].performScrollTo().performClick()

    /** The radio buttons in order: the three modes, then the six intervals. */
    private fun radio(index: Int) =
        rule.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.RadioButton))[index].performScrollTo().performClick()

    private fun answerPermissions(grant: Boolean) {
        val request = shadowOf(rule.activity).lastRequestedPermission
        assertTrue(request.requestedPermissions.contains(Manifest.permission.READ_MEDIA_IMAGES))
        if (grant) grantMedia()
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        rule.runOnUiThread {
            rule.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result })
        }
    }

    @Test
    fun autoUploadAsksForMediaAccessAndSchedules() {
        signIn()
        click("Настройки")
        switch(0)
        answerPermissions(grant = true)
        rule.waitUntil(5_000) { prefs.autoUpload }
        assertEquals(1, unique("photo_sync_periodic").size)
        assertEquals(1, unique("photo_sync_now").size)
        assertTrue(prefs.syncSince > 0)
        switch(0)
        rule.waitUntil(5_000) { !prefs.autoUpload && unique("photo_sync_periodic").isEmpty() }
        shadowOf(rule.activity.application).denyPermissions(*media)
        switch(0)
        answerPermissions(grant = false)
        waitFor("Без доступа к фото автозагрузка не работает")
        assertFalse(prefs.autoUpload)
    }

    @Test
    fun modeIntervalAndSwitchesReachPrefsAndWork() {
        grantMedia()
        signIn()
        click("Настройки")
        switch(0)
        rule.waitUntil(5_000) { prefs.autoUpload }
        radio(0)
        rule.waitUntil(5_000) { unique("photo_sync_periodic").isEmpty() && unique("photo_sync_now").isEmpty() }
        assertEquals("manual", prefs.syncMode)
        radio(1)
        waitFor("3 ч")
        radio(5)
        rule.waitUntil(5_000) { prefs.syncIntervalMinutes == 180L }
        val periodic = unique("photo_sync_periodic").single()
        assertEquals(TimeUnit.MINUTES.toMillis(180), periodic.periodicityInfo!!.repeatIntervalMillis)
        assertEquals(NetworkType.UNMETERED, periodic.constraints.requiredNetworkType)
        switch(1)
        rule.waitUntil(5_000) { !prefs.wifiOnly }
        assertEquals(NetworkType.CONNECTED, unique("photo_sync_periodic").single().constraints.requiredNetworkType)
        switch(2)
        switch(3)
        rule.waitUntil(5_000) { prefs.uploadVideos && prefs.uploadExisting && prefs.syncSince == 0L }
    }

    @Test
    fun galleryTriggerArmsAgainAfterItsRun() {
        grantMedia()
        prefs.syncMode = "gallery"
        signIn()
        click("Настройки")
        switch(0)
        rule.waitUntil(5_000) { unique("photo_sync_gallery").size == 1 }
        val first = unique("photo_sync_gallery").single().id
        WorkManagerTestInitHelper.getTestDriver(rule.activity)!!.setAllConstraintsMet(first)
        rule.waitUntil(15_000) { work.getWorkInfoById(first).get()!!.state == WorkInfo.State.SUCCEEDED }
        assertFalse(unique("photo_sync_gallery").single().id == first)
    }

    @Test
    fun syncNowUploadsByCaptureTimeThroughWorkManager() {
        grantMedia()
        shoot(1, "sea.jpg", LocalDateTime.of(2023, 6, 15, 12, 0))
        shoot(2, "snow.jpg", LocalDateTime.of(2024, 1, 10, 9, 30))
        signIn()
        click("Настройки")
        click("Синхронизировать сейчас")
        val id = unique("photo_sync_now").single().id
        WorkManagerTestInitHelper.getTestDriver(rule.activity)!!.setAllConstraintsMet(id)
        rule.waitUntil(15_000) { work.getWorkInfoById(id).get()!!.state == WorkInfo.State.SUCCEEDED }
        assertEquals(listOf("Upload/2023/Июнь/sea.jpg", "Upload/2024/Январь/snow.jpg"), uploaded())
        assertTrue(prefs.lastSync, prefs.lastSync.contains("2"))
        waitFor(prefs.lastSync)
    }

    @Test
    fun workerSkipsDoneItemsAddsVideosAndStartsOverOnNewRevision() {
        grantMedia()
        shoot(1, "a.jpg", LocalDateTime.of(2022, 3, 1, 10, 0))
        shoot(2, "b.jpg", LocalDateTime.of(2022, 3, 2, 10, 0))
        shoot(3, "c.mp4", LocalDateTime.of(2022, 3, 3, 10, 0), mime = "video/mp4")
        signIn()
        assertEquals(Result.success(), runWorker())
        assertEquals(listOf("Upload/2022/Март/a.jpg", "Upload/2022/Март/b.jpg"), uploaded())
        assertEquals(setOf("i:1", "i:2"), prefs.uploadedIds())
        val firstReport = prefs.lastSync
        assertEquals(Result.success(), runWorker())
        assertEquals(2, uploaded().size)
        assertFalse(firstReport == prefs.lastSync)
        prefs.uploadVideos = true
        assertEquals(Result.success(), runWorker())
        assertEquals(setOf("i:1", "i:2", "v:3"), prefs.uploadedIds())
        assertTrue(userFile("Upload/2022/Март/c.mp4").exists())
        runBlocking { ApiClient.get(rule.activity).delete("Upload/2022/Март/a.jpg") }
        assertEquals(Result.success(), runWorker())
        assertTrue(userFile("Upload/2022/Март/a.jpg").exists())
        assertEquals(setOf("i:1", "i:2", "v:3"), prefs.uploadedIds())
    }

    @Test
    fun workerStopsEarlyWithoutAccessSessionOrWhenPaused() {
        shoot(1, "a.jpg", LocalDateTime.of(2022, 3, 1, 10, 0))
        signIn()
        assertEquals(Result.success(), runWorker())
        assertTrue(uploaded().isEmpty())
        grantMedia()
        prefs.syncPaused = true
        assertEquals(Result.success(), runWorker())
        prefs.syncPaused = false
        val token = prefs.token
        prefs.token = null
        assertEquals(Result.success(), runWorker())
        assertTrue(uploaded().isEmpty())
        prefs.token = token
        assertEquals(Result.success(), runWorker())
        assertEquals(1, uploaded().size)
    }

    @Test
    fun workerMapsServerAnswers() {
        grantMedia()
        shoot(1, "a.jpg", LocalDateTime.of(2022, 3, 1, 10, 0))
        signIn()
        var code = 200
        val answering = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                ex.requestBody.readBytes()
                val (status, body) = if (ex.requestURI.path.endsWith("sync-state")) 200 to """{"revision":1}""" else code to """{"detail":"x"}"""
                ex.sendResponseHeaders(status, body.length.toLong())
                ex.responseBody.use { it.write(body.toByteArray()) }
            }
            start()
        }
        try {
            prefs.serverUrl = "http://127.0.0.1:${answering.address.port}"
            val expected = mapOf(
                401 to Result.failure(), 413 to Result.retry(), 507 to Result.retry(), 408 to Result.retry(),
                429 to Result.retry(), 500 to Result.retry(),
            )
            for ((status, result) in expected) {
                code = status
                assertEquals("HTTP $status", result, runWorker())
            }
            assertTrue(prefs.uploadedIds().isEmpty())
            code = 409
            assertEquals(Result.failure(), runWorker())
            assertEquals(setOf("i:1"), prefs.uploadedIds())
        } finally {
            answering.stop(0)
        }
        assertEquals(Result.retry(), runWorker())
        shoot(2, "b.jpg", LocalDateTime.of(2022, 3, 2, 10, 0))
        prefs.serverUrl = server.url
        assertEquals(Result.success(), runWorker())
        assertEquals(listOf("Upload/2022/Март/b.jpg"), uploaded())
    }
}
