/*
 * Tests sharing from the files list: links sent to the system chooser, the QR dialog, ZIP links
 * for folders, a failed share, the shares screen, and revoking in bulk from settings. share
 * presses ⤴ in a row and picks an option. A link leaves the app as EXTRA_TEXT inside an
 * ACTION_CHOOSER intent, read from Robolectric's queue of started activities. Each link is then
 * fetched with a plain OkHttpClient to check what the server serves, and sharedOnServer counts the
 * shares left through the API.
 */
package com.dalbelor.cloud

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.espresso.Espresso
import androidx.test.espresso.matcher.RootMatchers
import androidx.test.espresso.matcher.ViewMatchers.isRoot
import com.dalbelor.cloud.data.ApiClient
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.util.zip.ZipInputStream
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics mode makes view.draw produce real pixels, which the QR decoding in
 * qrDialogCodesTheLink relies on.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SharingTest : ServerTest() {
    private val http = OkHttpClient()

    /**
     * A blocking call; callers read the body or the status code.
     */
    private fun fetch(url: String) = http.newCall(Request.Builder().url(url).build()).execute()

    private fun share(name: String, choice: String) {
        rule.onNode(hasText("⤴") and hasAnyAncestor(hasText(name, substring = true))).performClick()
        waitFor("Поделиться: $name")
        click(choice)
    }

    /** The text that the last system chooser was opened with. */
    private fun chosenText(): String {
        // nextStartedActivity removes the intent from the queue, so each chooser is read once.
        val chooser = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser carries the actual send intent in EXTRA_INTENT, and that intent holds the
        // link as text.
        @Suppress("DEPRECATION")
        return (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!).getStringExtra(Intent.EXTRA_TEXT)!!
    }

    private fun awaitChooser(): String {
        // The share request completes after the click, so this waits up to 10 s for an intent to
        // be queued.
        rule.waitUntil(10_000) { shadowOf(rule.activity).peekNextStartedActivity() != null }
        return chosenText()
    }

    private fun sharedOnServer(): Int = runBlocking { ApiClient.get(rule.activity).listShares().size }

    /**
     * With inDialog, the third condition limits matches to nodes under a dialog; without it, the
     * condition repeats hasClickAction and changes nothing.
     */
    private fun emptyButtons(inDialog: Boolean = false) = rule.onAllNodes(
        hasClickAction() and hasText("") and (if (inDialog) hasAnyAncestor(isDialog()) else hasClickAction())
    )

    @Test
    fun linkOpensTheChooserAndServesTheFile() {
        put("Docs/report.txt", "quarterly numbers")
        signIn()
        click("📁 Docs")
        waitFor("report.txt")
        share("report.txt", "Ссылка")
        val link = awaitChooser()
        // Public links sit under the server's /s/ path, and fetching one returns the file's
        // content.
        assertTrue(link, link.startsWith(server.url + "/s/"))
        assertEquals("quarterly numbers", fetch(link).body!!.string())
    }

    @Test
    fun qrDialogCodesTheLink() {
        put("photo.txt", "qr me")
        signIn()
        waitFor("photo.txt")
        share("photo.txt", "QR")
        waitFor("QR-код")
        val link = rule.onAllNodesWithText(server.url + "/s/", substring = true).fetchSemanticsNodes().single()
            .config[SemanticsProperties.Text].single().text
        lateinit var shot: Bitmap
        // Draws the dialog's root view into an ARGB bitmap.
        Espresso.onView(isRoot()).inRoot(RootMatchers.isDialog()).check { view, _ ->
            shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        }
        val pixels = IntArray(shot.width * shot.height).also { shot.getPixels(it, 0, shot.width, 0, 0, shot.width, shot.height) }
        // ZXing reads the code from the bitmap's luminance, and the result must equal the link
        // shown as text.
        val decoded = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(shot.width, shot.height, pixels))))
        assertEquals(link, decoded.text)
        click("Открыть")
        // Открыть starts ACTION_VIEW with the link as its data.
        val view = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to link, view.action to view.dataString)
        click("Поделиться")
        assertEquals(link, chosenText())
        assertEquals("qr me", fetch(link).body!!.string())
    }

    @Test
    fun folderZipLinkServesTheWholeFolder() {
        put("Album/one.txt", "1")
        put("Album/sub/two.txt", "22")
        signIn()
        waitFor("📁 Album")
        share("Album", "ZIP")
        val link = awaitChooser()
        // Reads entries until nextEntry returns null and keeps only file names, which are relative
        // to Album, so the nested file is "sub/two.txt".
        val names = ZipInputStream(fetch(link).body!!.byteStream()).use { zip ->
            generateSequence { zip.nextEntry }.filter { !it.isDirectory }.map { it.name }.toSet()
        }
        assertEquals(setOf("one.txt", "sub/two.txt"), names)
    }

    @Test
    fun failedShareShowsTheErrorDialog() {
        put("gone.txt", "x")
        signIn()
        waitFor("gone.txt")
        // The file disappears after the list is shown, so the share fails, the error dialog
        // appears, and no share is created.
        userFile("gone.txt").delete()
        share("gone.txt", "Ссылка")
        waitFor("Понятно")
        assertEquals(0, sharedOnServer())
    }

    @Test
    fun sharesScreenListsCopiesAndRevokes() {
        put("a.txt", "aaa")
        put("Folder/b.txt", "b")
        signIn()
        waitFor("a.txt")
        share("a.txt", "Ссылка")
        val link = awaitChooser()
        click("Ссылки")
        waitFor("Выданные общие ссылки")
        waitFor("a.txt")
        // The test reaches the row's icon buttons by index: [1] copies the link to the clipboard,
        // and [2] opens a confirmation whose second button revokes the link.
        emptyButtons()[1].performClick()
        val clipboard = rule.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(link, clipboard.primaryClip!!.getItemAt(0).text.toString())
        emptyButtons()[2].performClick()
        rule.waitUntil(5_000) { emptyButtons(inDialog = true).fetchSemanticsNodes().size == 2 }
        emptyButtons(inDialog = true)[1].performClick()
        waitFor("Общих ссылок пока нет")
        // A revoked link answers 404.
        assertEquals(404, fetch(link).code)
    }

    @Test
    fun settingsRevokeFolderLinksThenAll() {
        put("Trip/x.txt", "x")
        put("y.txt", "y")
        signIn()
        waitFor("📁 Trip")
        share("Trip", "Ссылка")
        val folderLink = awaitChooser()
        share("y.txt", "Ссылка")
        val fileLink = awaitChooser()
        click("Настройки")
        // Refreshing loads a revoke entry for each shared folder.
        click("Обновить ссылки")
        waitFor("Отозвать ссылки папки: Trip")
        click("Отозвать ссылки папки: Trip")
        click("Отозвать")
        waitFor("Ссылки папки отозваны")
        assertEquals(404, fetch(folderLink).code)
        // Revoking Trip's links leaves the file link working.
        assertEquals(200, fetch(fileLink).code)
        click("Отозвать все ссылки")
        click("Отозвать всё")
        waitFor("Все ссылки отозваны")
        assertEquals(404, fetch(fileLink).code)
        assertEquals(0, sharedOnServer())
    }
}
