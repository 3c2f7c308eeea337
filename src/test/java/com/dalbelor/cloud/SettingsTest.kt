/*
 * Tests the settings screen: the account line and storage use with and without a quota, two-factor
 * setup, sign-in with a recovery code, new recovery codes and turning two-factor off. Codes come
 * from StubServer.totp applied to the secret read off the screen. loginStatus checks sign-in
 * through the API, apart from the UI. texts gathers every on-screen text that matches a whole
 * regex, which is how the secret and the recovery codes are read.
 */
package com.dalbelor.cloud

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import com.dalbelor.cloud.stub.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SettingsTest : ServerTest() {
    private val codeField = "Код из приложения или резервный код"

    /** The texts on screen that match the pattern. */
    private fun texts(pattern: Regex) = rule.onAllNodesWithText("", substring = true, useUnmergedTree = true)
        .fetchSemanticsNodes().flatMap { it.config.getOrElseNullable(SemanticsProperties.Text) { null } ?: emptyList() }
        .map { it.text }.filter { pattern.matches(it) }

    private fun signOut() {
        click("Выйти из аккаунта")
        waitFor("Вход в облако")
    }

    @Test
    fun accountLineAndStorageUse() {
        // The server restarts on the same data folder with a 1 MiB quota; server.dataDir is read
        // before server is replaced.
        server.stop()
        server = StubServer(server.dataDir, quota = 1024 * 1024).addUser("alice", "secret123456").start()
        // 1536 bytes is shown as 1.5 KB of 1.0 MB.
        userFile("data.bin").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(1536)) }
        signIn()
        click("Настройки")
        waitFor("alice · ${server.url}")
        waitFor("Занято 1.5 КБ из 1.0 МБ")
        // The bar's value is 1536 / 1048576, about 0.0015, in the range 0..1.
        rule.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo(1536f / (1024 * 1024), 0f..1f))).assertExists()
    }

    @Test
    fun storageWithoutQuota() {
        signIn()
        click("Настройки")
        waitFor("Занято 0 Б (без ограничений)")
    }

    @Test
    fun twoFactorSetupThenRecoveryCodeSignsInOnce() {
        signIn()
        click("Настройки")
        waitFor("Выключена")
        click("Начать настройку")
        waitFor("Добавьте этот секрет")
        rule.onNodeWithContentDescription("QR-код настройки 2FA").assertExists()
        // The secret is the only 32-character base32 text on screen.
        val secret = texts(Regex("[A-Z2-7]{32}")).single()
        // Five digits keep the confirm button disabled.
        field(codeField, "12345")
        rule.onNodeWithText("Подтвердить и включить").assertIsNotEnabled()
        // Shifting the valid code by 500000 modulo one million, padded to six digits, gives a
        // well-formed wrong code: 123456 becomes 623456, and 700001 becomes 200001.
        val wrong = ((StubServer.totp(secret).toInt() + 500_000) % 1_000_000).toString().padStart(6, '0')
        field(codeField, wrong)
        click("Подтвердить и включить")
        waitFor("Неверный код")
        field(codeField, StubServer.totp(secret))
        click("Подтвердить и включить")
        waitFor("Двухфакторная защита включена")
        // Ten codes of ten lowercase letters or digits arrive as one text joined by newlines.
        val codes = texts(Regex("[a-z0-9]{10}(\n[a-z0-9]{10})+")).single().split("\n")
        assertEquals(10, codes.size)
        signOut()
        // With two-factor on, the password alone gets 401.
        assertEquals(401, loginStatus("alice", "secret123456"))
        fillSignIn("alice", "secret123456", otp = codes[0])
        click("Войти")
        waitFor("Мои файлы")
        // The recovery code used for the UI sign-in is refused a second time.
        assertEquals(401, loginStatus("alice", "secret123456", codes[0]))
    }

    @Test
    fun newRecoveryCodesThenTurnOff() {
        // Two-factor is turned on through the API and the token is cleared, so the app still
        // starts at the sign-in form.
        val (secret, oldCodes) = enableTwoFactor()
        fillSignIn("alice", "secret123456", otp = StubServer.totp(secret))
        click("Войти")
        waitFor("Мои файлы")
        click("Настройки")
        waitFor("Включена")
        // New recovery codes need both the password and a current code.
        field("Пароль от аккаунта", "secret123456")
        field(codeField, StubServer.totp(secret))
        click("Обновить резервные коды")
        waitFor("Резервные коды обновлены")
        val newCodes = texts(Regex("[a-z0-9]{10}(\n[a-z0-9]{10})+")).single().split("\n")
        assertNotEquals(oldCodes, newCodes)
        // The old codes stop working and the new ones work; checking newCodes[1] uses it up.
        assertEquals(401, loginStatus("alice", "secret123456", oldCodes[1]))
        assertEquals(200, loginStatus("alice", "secret123456", newCodes[1]))
        field(codeField, StubServer.totp(secret))
        rule.onNodeWithText("Выключить 2FA").assertIsEnabled()
        click("Выключить 2FA")
        waitFor("Двухфакторная защита выключена.")
        assertTrue(rule.onAllNodesWithText("Выключена").fetchSemanticsNodes().isNotEmpty())
        // Once two-factor is off, the password alone signs in again.
        assertEquals(200, loginStatus("alice", "secret123456"))
    }
}
