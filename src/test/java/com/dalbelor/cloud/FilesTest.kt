/*
 * Drives the files screen of MainActivity against the server that ServerTest starts, covering
 * folder browsing, new folders, deleting to the trash, bulk selection, uploads, downloads,
 * filters, view modes and the media-by-time list. Each test writes files straight into alice's
 * server folder with put, signs in through the form, and then acts only through visible texts. It
 * checks both the screen and the files on disk. Picker and save dialogs are answered by answer,
 * which takes the activity's pending request for a result, so it must run after the click that
 * sends that request. gone and shown match substrings, so a name also matches any longer text that
 * contains it.
 */
package com.dalbelor.cloud

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.espresso.Espresso
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class FilesTest : ServerTest() {
    /**
     * modified is in seconds and setLastModified takes milliseconds, so 1_600_000_000 becomes
     * 1_600_000_000_000. The text defaults to the path, which is why a downloaded mid.png later
     * reads back as "mid.png".
     */
    private fun put(path: String, text: String = path, modified: Long) =
        put(path, text).apply { setLastModified(modified * 1000) }

    /**
     * The ancestor match ties the label to one row, so the ✕ or ↓ of another row is never hit.
     */
    private fun rowButton(name: String, label: String): SemanticsNodeInteraction =
        rule.onNode(hasText(label) and hasAnyAncestor(hasText(name, substring = true)))

    /**
     * Waits up to 15 s until no node contains the text, even as a substring; rule.waitUntil throws
     * a timeout exception if it still shows.
     */
    private fun gone(text: String) {
        rule.waitUntil(15_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty() }
    }

    /**
     * Looks once without waiting, so callers first wait for a related change on screen.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** Answers the activity's last request for a result, as the system picker or save dialog would. */
    private fun answer(data: Intent): Intent {
        val activity = rule.activity
        // nextStartedActivityForResult removes the request from the queue, so each call answers
        // one request.
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data)
        // The request's intent is returned so callers can check its action or extras.
        return request.intent
    }

    @Test
    fun browseOpensFoldersAndGoesUp() {
        // put creates the parent folders, so Docs and Docs/Inner both exist.
        put("Docs/Inner/deep.txt")
        put("top.txt")
        signIn()
        waitFor("top.txt")
        click("📁 Docs")
        waitFor("/Docs")
        click("📁 Inner")
        waitFor("deep.txt")
        // ← goes up one level to Docs, where Inner is listed again.
        click("←")
        waitFor("📁 Inner")
        // System back from Docs returns to the root listing.
        Espresso.pressBack()
        waitFor("Мои файлы")
        assertTrue(shown("top.txt"))
        // later.txt appears on the server behind the app's back; leaving for settings and
        // returning to files reloads the list.
        put("later.txt")
        click("Настройки")
        click("Файлы")
        waitFor("later.txt")
    }

    @Test
    fun newFolderDialogCreatesTheFolder() {
        signIn()
        waitFor("Здесь пусто")
        click("+")
        // Create stays disabled while the name field is empty.
        rule.onNodeWithText("Создать").assertIsNotEnabled()
        field("Имя папки", "Projects")
        rule.onNodeWithText("Создать").assertIsEnabled().performClick()
        waitFor("📁 Projects")
        assertTrue(userFile("Projects").isDirectory)
    }

    @Test
    fun deleteAsksThenMovesToTrash() {
        put("Old/inside.txt")
        put("keep.txt")
        signIn()
        waitFor("📁 Old")
        // The ✕ on a folder row shows the folder-specific warning before anything is deleted.
        rowButton("Old", "✕").performClick()
        waitFor("Папка будет удалена вместе со всем содержимым.")
        click("Удалить")
        gone("📁 Old")
        assertFalse(userFile("Old").exists())
        // The folder goes to alice's trash as a single entry instead of being erased.
        assertEquals(1, File(server.dataDir, "trash/alice").listFiles()!!.size)
        assertTrue(shown("keep.txt"))
    }

    @Test
    fun selectedItemsAreDeletedTogether() {
        put("a.txt"); put("b.txt"); put("c.txt"); put("p.jpg"); put("Sub/inner.txt")
        signIn()
        waitFor("c.txt")
        click("Выбрать")
        click("a.txt")
        click("b.txt")
        // The delete button shows the selection count, 2 after a.txt and b.txt.
        click("Удалить (2)")
        waitFor("Удалить выбранное?")
        click("Удалить")
        gone("a.txt")
        gone("b.txt")
        assertTrue(userFile("c.txt").exists())
        assertFalse(userFile("a.txt").exists())
        // Select all takes the shown files only: no folder, and nothing the filter hides.
        click("Выбрать")
        // Only c.txt and p.jpg remain as files, so select all gives "(2)".
        click("Выбрать все")
        waitFor("Удалить (2)")
        // With the photo filter on, select all leaves only p.jpg selected, and the count drops to
        // 1.
        click("Фото")
        click("Выбрать все")
        click("Удалить (1)")
        click("Удалить")
        gone("p.jpg")
        // The filtered-out file and the folder's contents both survive.
        assertTrue(userFile("c.txt").exists() && userFile("Sub/inner.txt").exists())
    }

    @Test
    fun selectedMediaAreDeletedFromTheTimeView() {
        // Times are in seconds. The nested photo is the older one.
        put("Trip/x.jpg", modified = 1_600_000_000)
        put("y.png", modified = 1_700_000_000)
        signIn()
        click("По времени")
        // The time view names each row by its full path from the root.
        waitFor("Trip/x.jpg")
        click("Выбрать")
        click("Выбрать все")
        // Select all in this view covers the media in every folder.
        click("Удалить (2)")
        click("Удалить")
        gone("Trip/x.jpg")
        assertFalse(userFile("Trip/x.jpg").exists() || userFile("y.png").exists())
    }

    @Test
    fun uploadedFilesLandInTheOpenFolder() {
        put("Inbox/readme.txt")
        // 70_000 bytes that repeat 0..250, so a cut short or reordered upload fails the byte
        // comparison.
        val one = File(tmp.root, "photo one.jpg").apply { writeBytes(ByteArray(70_000) { (it % 251).toByte() }) }
        val two = File(tmp.root, "notes.txt").apply { writeText("hello") }
        signIn()
        waitFor("📁 Inbox")
        click("📁 Inbox")
        waitFor("readme.txt")
        // ↑ sends the system picker request that answer takes.
        click("↑")
        val picked = Intent().apply {
            // Several picked files travel in ClipData, one item for each file.
            clipData = ClipData.newRawUri("", Uri.fromFile(one)).apply { addItem(ClipData.Item(Uri.fromFile(two))) }
        }
        // Both files land in Inbox, the folder that was open when ↑ was clicked, and keep their
        // names, spaces included.
        assertEquals(Intent.ACTION_GET_CONTENT, answer(picked).action)
        waitFor("Загружено файлов: 2")
        waitFor("photo one.jpg")
        waitFor("notes.txt")
        assertArrayEquals(one.readBytes(), userFile("Inbox/photo one.jpg").readBytes())
        assertEquals("hello", userFile("Inbox/notes.txt").readText())
    }

    @Test
    fun downloadWritesTheChosenDocument() {
        put("report.pdf", "%PDF bytes")
        signIn()
        waitFor("report.pdf")
        // ↓ sends a save-document request; answer returns a file Uri as the chosen target.
        rowButton("report.pdf", "↓").performClick()
        val target = File(tmp.root, "saved.pdf")
        val request = answer(Intent().setData(Uri.fromFile(target)))
        // The save request offers the file's own name as the title.
        assertEquals("report.pdf", request.getStringExtra(Intent.EXTRA_TITLE))
        waitFor("Сохранено: report.pdf")
        assertEquals("%PDF bytes", target.readText())
    }

    @Test
    fun filtersModesAndGalleryChangeTheList() {
        // The upper-case "pic.JPG" checks that the photo filter accepts the extension whatever its
        // case.
        put("Album/inner.jpg"); put("pic.JPG"); put("clip.mp4"); put("doc.txt")
        signIn()
        waitFor("doc.txt")
        click("Фото")
        gone("clip.mp4")
        // The photo filter keeps folders but hides videos and text files.
        assertTrue(shown("pic.JPG") && shown("📁 Album") && !shown("doc.txt"))
        click("Видео")
        waitFor("clip.mp4")
        assertFalse(shown("pic.JPG"))
        click("Все")
        // Gallery mode shows only the media of the current folder, photos and videos alike, and
        // its label gains ✓ while it is on.
        click("Показать галерею папки")
        waitFor("Галерея: текущая папка ✓")
        assertTrue(shown("clip.mp4") && shown("pic.JPG") && !shown("doc.txt"))
        click("Галерея: текущая папка ✓")
        waitFor("doc.txt")
        // Grid view drops the ↓ buttons but keeps the names and folder icons; cards bring ↓ back.
        click("Сетка")
        gone("↓")
        assertTrue(shown("doc.txt") && shown("📁"))
        click("Карточки")
        waitFor("↓")
    }

    @Test
    fun mediaByTimeListsAllMediaNewestFirst() {
        // The newest item is new.mp4 (1_720_000_000), then mid.png (1_650_000_000), then old.jpg
        // (1_550_000_000).
        put("2019/old.jpg", modified = 1_550_000_000)
        put("Trips/Sea/new.mp4", modified = 1_720_000_000)
        put("mid.png", modified = 1_650_000_000)
        put("notes.txt")
        signIn()
        // Trips is opened first to show that the time view ignores the open folder.
        click("📁 Trips")
        waitFor("/Trips")
        click("По времени")
        waitFor("Медиа по времени")
        waitFor("Trips/Sea/new.mp4")
        // If the rows' top edges are already sorted, the rows run newest to oldest from the top.
        val tops = listOf("Trips/Sea/new.mp4", "mid.png", "2019/old.jpg").map {
            rule.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.top
        }
        assertEquals(tops.sorted(), tops)
        assertFalse(shown("notes.txt"))
        // A row's name is its path from the root, whatever folder "Файлы" has open.
        rowButton("2019/old.jpg", "✕").performClick()
        click("Удалить")
        gone("2019/old.jpg")
        assertFalse(userFile("2019/old.jpg").exists())
        // ↓ in the time view downloads by the root path, and the saved content equals put's
        // default text, "mid.png".
        rowButton("mid.png", "↓").performClick()
        val target = File(tmp.root, "saved.png")
        answer(Intent().setData(Uri.fromFile(target)))
        waitFor("Сохранено: mid.png")
        assertEquals("mid.png", target.readText())
    }
}
