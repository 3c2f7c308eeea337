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
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class MediaViewerTest : ServerTest() {
    private fun image(format: String, width: Int) = ByteArrayOutputStream().also {
        ImageIO.write(BufferedImage(width, 40, BufferedImage.TYPE_INT_RGB), format, it)
    }.toByteArray()

    /** A folder with two photos and a video; signs in and opens it. */
    private fun openAlbum(folder: String = "") {
        put("$folder/a.jpg".trimStart('/'), image("jpg", 64))
        put("$folder/b.png".trimStart('/'), image("png", 48))
        put("$folder/c.mp4".trimStart('/'), ByteArray(4096) { it.toByte() })
        put("$folder/notes.txt".trimStart('/'), "not media".toByteArray())
        signIn()
        if (folder.isNotEmpty()) {
            waitFor("📁 $folder")
            click("📁 $folder")
        }
        waitFor("c.mp4")
    }

    private fun photo(name: String) = rule.onNodeWithContentDescription(name).also {
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription(name).fetchSemanticsNodes().isNotEmpty() }
    }

    private fun orientation(path: String) = runBlocking { ApiClient.get(rule.activity).photoOrientation(path).degrees }

    @Test
    fun photoOpensFromItsServerAddress() {
        openAlbum()
        click("a.jpg")
        waitFor("1 / 3")
        val loader = rule.activity.imageLoader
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
    fun rotationIsSavedAndReadBack() {
        openAlbum()
        click("a.jpg")
        waitFor("1 / 3")
        click("⟳")
        rule.waitUntil(10_000) { orientation("a.jpg") == 90 }
        click("Закрыть")
        click("a.jpg")
        waitFor("1 / 3")
        Thread.sleep(500) // the saved angle is read when the photo opens; ⟲ then turns it back to 0
        rule.waitForIdle()
        click("⟲")
        rule.waitUntil(10_000) { orientation("a.jpg") == 0 }
    }

    @Test
    fun videoPlaysFromItsStreamAndIsReleased() {
        openAlbum()
        click("c.mp4")
        waitFor("3 / 3")
        lateinit var player: ExoPlayer
        rule.waitUntil(10_000) {
            runCatching {
                Espresso.onView(isAssignableFrom(PlayerView::class.java)).inRoot(isDialog()).check { view, _ -> player = (view as PlayerView).player as ExoPlayer }
            }.isSuccess
        }
        val uri = player.currentMediaItem!!.localConfiguration!!.uri.toString()
        assertTrue(uri, uri.startsWith(server.url + "/stream/"))
        assertFalse(rule.onAllNodesWithText("⟳").fetchSemanticsNodes().isNotEmpty())
        click("Закрыть")
        rule.waitForIdle()
        assertTrue(player.isReleased)
    }

    @Test
    fun backClosesTheViewerAndErrorsShowAsText() {
        openAlbum("Trip")
        click("b.png")
        waitFor("2 / 3")
        Espresso.pressBack()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("2 / 3").fetchSemanticsNodes().isEmpty() }
        assertEquals(1, rule.onAllNodesWithText("/Trip").fetchSemanticsNodes().size)
        userFile("Trip/a.jpg").delete()
        click("a.jpg")
        waitFor("404")
    }
}
