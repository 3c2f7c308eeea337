/*
 * Tests the recovery screen: the free disk space line, search by name, the trash list, restoring
 * to the root or over an existing file, purging one entry or all of them, and showing failures.
 * Paths are moved to the trash through ApiClient rather than the UI before the screen opens.
 * trashed counts the entries in alice's trash folder on disk. textOf needs exactly one node
 * containing the prefix, holding exactly one text, so a prefix that shows twice fails it.
 */
package com.dalbelor.cloud

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import com.dalbelor.cloud.data.ApiClient
import java.io.File
import java.time.LocalDate
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RecoveryTest : ServerTest() {
    /**
     * Deletes the paths in order, blocking the test thread; an exception from any call ends the
     * loop.
     */
    private fun delete(vararg paths: String) = runBlocking { paths.forEach { ApiClient.get(rule.activity).delete(it) } }

    /**
     * Counts top-level entries only; the !! fails if the trash folder does not exist.
     */
    private fun trashed() = File(server.dataDir, "trash/alice").list()!!.size

    private fun textOf(prefix: String) = rule.onAllNodesWithText(prefix, substring = true).fetchSemanticsNodes()
        .single().config[SemanticsProperties.Text].single().text

    /** Signs in, moves these paths to the trash and opens the recovery screen. */
    private fun openRecovery(vararg trash: String) {
        signIn()
        // Runs after signIn, so the deletes happen while signed in.
        delete(*trash)
        click("Восстановление")
        waitFor("Поиск и корзина")
    }

    /**
     * Unlike the substring match in FilesTest, the text must match exactly; waits up to 10 s.
     */
    private fun gone(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    @Test
    fun diskSpaceAndSearch() {
        put("Docs/report.txt"); put("reply.md"); put("other.txt")
        openRecovery()
        waitFor("Свободно на сервере:")
        // For example, "Свободно на сервере: 5120 МБ (42%)" gives mb 5120 and percent 42.
        val (mb, percent) = Regex("Свободно на сервере: (\\d+) МБ \\((\\d+)%\\)").find(textOf("Свободно на сервере:"))!!.destructured
        val store = server.dataDir
        // Free space can shift during the run, so MB may differ by less than 100 and the percent
        // by at most 1. For example, 50 GB free of 200 GB gives 25.
        assertTrue(abs(mb.toLong() - store.usableSpace / 1024 / 1024) < 100)
        assertTrue(abs(percent.toInt() - (100 * store.usableSpace / store.totalSpace).toInt()) <= 1)
        // "REP" finds report.txt in a subfolder and reply.md whatever their case, and leaves out
        // other.txt.
        field("Поиск по имени", "REP")
        click("Искать")
        waitFor("Docs/report.txt")
        waitFor("reply.md")
        assertFalse(rule.onAllNodesWithText("other.txt").fetchSemanticsNodes().isNotEmpty())
    }

    @Test
    fun trashListsItemsAndRestoresToRootOrOverwrites() {
        put("Docs/a.txt", "first a")
        put("b.txt", "old b")
        openRecovery("Docs/a.txt")
        waitFor("Docs/a.txt")
        // The deletion line starts with today's date in LocalDate's yyyy-MM-dd form.
        assertTrue(textOf("Удален: ").startsWith("Удален: ${LocalDate.now()} "))
        waitFor("До окончательного удаления: 30 дн.")
        // Restoring to the root puts Docs/a.txt at a.txt, not back in Docs.
        click("Восст. в корень")
        gone("Docs/a.txt")
        assertEquals("first a", userFile("a.txt").readText())
        click("Файлы")
        waitFor("a.txt")
        // b.txt is trashed and then written again with new text; overwriting restores the trashed
        // copy over it, so "old b" wins and the trash empties.
        delete("b.txt")
        put("b.txt", "new b")
        click("Восстановление")
        click("Перезаписать")
        gone("b.txt")
        assertEquals("old b", userFile("b.txt").readText())
        assertEquals(0, trashed())
    }

    @Test
    fun purgeOneThenAllAndShowFailures() {
        put("x.txt"); put("y.txt"); put("Folder/z.txt")
        openRecovery("x.txt", "y.txt", "Folder")
        waitFor("x.txt")
        // The first Удалить purges Folder, the first row shown, which leaves 2 entries.
        rule.onAllNodesWithText("Удалить")[0].performClick()
        gone("Folder")
        assertEquals(2, trashed())
        rule.onAllNodesWithText("Восст. в корень")[0].performClick()
        gone("y.txt")
        // A live x.txt now blocks the restore, and the conflict shows as "HTTP 409".
        put("x.txt", "again")
        click("Восст. в корень")
        waitFor("HTTP 409")
        // Emptying the trash removes the trashed x.txt, while the live one keeps "again".
        click("Очистить всю корзину")
        gone("x.txt")
        assertEquals(0, trashed())
        assertEquals("again", userFile("x.txt").readText())
    }
}
