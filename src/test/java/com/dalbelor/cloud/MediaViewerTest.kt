/*
 * Exercises the media viewer opened from the files list: loading photos from stream addresses,
 * stepping and swiping, ignoring a late stream address, saving rotation, playing and releasing
 * video, closing with back, and showing errors. openAlbum writes two real images, a video and a
 * text file, so the viewer's counter runs over three media items and skips notes.txt. Photos are
 * found by content description, and the ExoPlayer is taken through Espresso from the PlayerView
 * inside the viewer dialog. Saved orientations are read directly through ApiClient, apart from the
 * UI.
 */
package com.dalbelor.cloud

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.test.espresso.Espresso
import androidx.test.espresso.matcher.RootMatchers.isDialog
import androidx.test.espresso.matcher.ViewMatchers.isAssignableFrom
import coil.imageLoader
import com.dalbelor.cloud.data.ApiClient
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class MediaViewerTest : ServerTest() {
    /**
     * Encodes a black width×40 RGB image in the given ImageIO format, so the photos are real
     * decodable images of different widths.
     */
    private fun image(format: String, width: Int) = ByteArrayOutputStream().also {
        ImageIO.write(BufferedImage(width, 40, BufferedImage.TYPE_INT_RGB), format, it)
    }.toByteArray()

    /** A folder with two photos and a video; signs in and opens it. */
    private fun openAlbum(folder: String = "") {
        // trimStart turns "/a.jpg" into "a.jpg" when folder is empty, putting the files at the
        // root.
        put("$folder/a.jpg".trimStart('/'), image("jpg", 64))
        put("$folder/b.png".trimStart('/'), image("png", 48))
        // 4096 bytes that count 0..255 sixteen times.
        put("$folder/c.mp4".trimStart('/'), ByteArray(4096) { it.toByte() })
        put("$folder/notes.txt".trimStart('/'), "not media".toByteArray())
        signIn()
        // The root is already shown after sign-in, so only a named folder needs opening.
        if (folder.isNotEmpty()) {
            waitFor("📁 $folder")
            click("📁 $folder")
        }
        waitFor("c.mp4")
    }

    /**
     * Returns the interaction only after a node with this description has existed, waiting up to
     * 10 s.
     */
    private fun photo(name: String) = rule.onNodeWithContentDescription(name).also {
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription(name).fetchSemanticsNodes().isNotEmpty() }
    }

    /** The viewer's video player, or null while none is shown. */
    private fun player(): ExoPlayer? = runCatching {
        var player: ExoPlayer? = null
        Espresso.onView(isAssignableFrom(PlayerView::class.java)).inRoot(isDialog()).check { view, _ -> player = (view as PlayerView).player as ExoPlayer }
        player
    }.getOrNull()

    /**
     * The file name at the end of the playing URI, for example "c.mp4" for a URI ending in
     * /stream/c.mp4.
     */
    private fun playing() = player()?.currentMediaItem?.localConfiguration?.uri?.lastPathSegment

    /**
     * Blocks on the API call and returns the saved rotation in degrees.
     */
    private fun orientation(path: String) = runBlocking { ApiClient.get(rule.activity).photoOrientation(path).degrees }

    @Test
    fun photoOpensFromItsServerAddress() {
        openAlbum()
        click("a.jpg")
        // a.jpg is first of the three media items; notes.txt is not counted.
        waitFor("1 / 3")
        val loader = rule.activity.imageLoader
        // Some key in the image cache must start with server.url + "/stream/", which shows the
        // photo was fetched from its stream address.
        rule.waitUntil(15_000) { loader.memoryCache!!.keys.any { it.key.startsWith(server.url + "/stream/") } }
        photo("a.jpg").assertExists()
    }

    @Test
    fun nextAndPreviousStayInTheList() {
        openAlbum()
        click("b.png")
        waitFor("2 / 3")
        click("←")
        waitFor("1 / 3")
        // ← is disabled on the first item and → on the last; a left swipe moves forward and a
        // right swipe moves back.
        rule.onNodeWithText("←").assertIsNotEnabled()
        photo("a.jpg").performTouchInput { swipeLeft() }
        waitFor("2 / 3")
        photo("b.png").performTouchInput { swipeRight() }
        waitFor("1 / 3")
        click("→")
        click("→")
        waitFor("3 / 3")
        rule.onNodeWithText("→").assertIsNotEnabled()
    }

    @Test
    fun aLateAddressOfAnItemLeftBehindIsDropped() {
        // d.mp4 at the root makes four media items and is shown fourth.
        put("d.mp4", ByteArray(4096))
        openAlbum()
        val release = CountDownLatch(1)
        // A second HTTP server on a free loopback port answers every request with a JSON url of
        // /stream/<name>. It holds back the answer for d.mp4 until the latch opens or 10 s pass.
        val answering = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            executor = Executors.newCachedThreadPool()
            createContext("/") { ex ->
                val name = ex.requestURI.query.orEmpty().substringAfter("path=")
                if (name == "d.mp4") release.await(10, TimeUnit.SECONDS) // d.mp4's address comes late
                val body = """{"url":"/stream/$name"}""".toByteArray()
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            start()
        }
        try {
            // The viewer's address requests now go to this server.
            prefs.serverUrl = "http://127.0.0.1:${answering.address.port}"
            // d.mp4 is opened while its address is held, then the viewer steps back to c.mp4, item
            // 3 of 4.
            click("d.mp4")
            click("←")
            waitFor("3 / 4")
            rule.waitUntil(10_000) { playing() == "c.mp4" }
            // d.mp4's address is let through only after c.mp4 is already playing.
            release.countDown()
            // The late address gets 3 s to take over. The timeout is swallowed, because it is
            // expected never to take over.
            runCatching { rule.waitUntil(3_000) { playing() == "d.mp4" } }
            assertEquals("c.mp4", playing())
        } finally {
            // stop(0) sits in finally, so a failed assertion still frees the port.
            answering.stop(0)
        }
    }

    @Test
    fun rotationIsSavedAndReadBack() {
        openAlbum()
        click("a.jpg")
        waitFor("1 / 3")
        click("⟳")
        // ⟳ turns the photo by 90 degrees, which the server stores; the test polls for up to 10 s.
        rule.waitUntil(10_000) { orientation("a.jpg") == 90 }
        click("Закрыть")
        click("a.jpg")
        waitFor("1 / 3")
        Thread.sleep(500) // the saved angle is read when the photo opens; ⟲ then turns it back to 0
        rule.waitForIdle()
        // ⟲ returns 0 only if the photo reopened at the saved 90 degrees.
        click("⟲")
        rule.waitUntil(10_000) { orientation("a.jpg") == 0 }
    }

    @Test
    fun videoPlaysFromItsStreamAndIsReleased() {
        openAlbum()
        click("c.mp4")
        waitFor("3 / 3")
        // The player appears some time after the viewer opens.
        rule.waitUntil(10_000) { player() != null }
        val player = player()!!
        val uri = player.currentMediaItem!!.localConfiguration!!.uri.toString()
        assertTrue(uri, uri.startsWith(server.url + "/stream/"))
        // The rotate button is not offered for video.
        assertFalse(rule.onAllNodesWithText("⟳").fetchSemanticsNodes().isNotEmpty())
        click("Закрыть")
        rule.waitForIdle()
        // The reference taken before closing still reports whether closing released the player.
        assertTrue(player.isReleased)
    }

    @Test
    fun backClosesTheViewerAndErrorsShowAsText() {
        openAlbum("Trip")
        click("b.png")
        waitFor("2 / 3")
        // Back closes only the viewer: the counter is gone and exactly one "/Trip" header remains,
        // so the folder stays open.
        Espresso.pressBack()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("2 / 3").fetchSemanticsNodes().isEmpty() }
        assertEquals(1, rule.onAllNodesWithText("/Trip").fetchSemanticsNodes().size)
        // The file vanishes behind the app's back, and opening it shows the server's 404 as text.
        userFile("Trip/a.jpg").delete()
        click("a.jpg")
        waitFor("404")
    }
}
