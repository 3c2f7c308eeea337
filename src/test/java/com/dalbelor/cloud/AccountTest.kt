package com.dalbelor.cloud

import com.dalbelor.cloud.stub.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AccountTest : ServerTest() {
    override fun seed(server: StubServer) {
        server.addUser("alice", "secret123456").addUser("bob", "changeme", temporary = true)
    }

    @Test
    fun signInOpensFilesAndKeepsSession() {
        signIn()
        assertEquals("alice", prefs.username)
        assertTrue(prefs.token!!.isNotEmpty())
        assertEquals(server.url, prefs.serverUrl)
    }

    @Test
    fun formChecksSendNothing() {
        field("Адрес сервера", "http://bad host")
        field("Логин", "alice")
        field("Пароль", "secret123456")
        click("Войти")
        waitFor("Некорректный адрес сервера")
        fillSignIn("alice", "")
        click("Войти")
        waitFor("Введите логин и пароль")
        assertEquals("", prefs.serverUrl)
    }

    @Test
    fun twoFactorSignInNeedsTheCode() {
        val secret = enableTwoFactor().first
        fillSignIn("alice", "secret123456")
        click("Войти")
        waitFor("Требуется одноразовый код")
        val wrong = ((StubServer.totp(secret).toInt() + 500_000) % 1_000_000).toString().padStart(6, '0')
        field("Одноразовый код (если включена 2FA)", wrong)
        click("Войти")
        waitFor("Неверный одноразовый код")
        field("Одноразовый код (если включена 2FA)", StubServer.totp(secret))
        click("Войти")
        waitFor("Мои файлы")
    }

    @Test
    fun requestedAccountWaitsForApproval() {
        fillSignIn("carol", "carolpassword1")
        click("Запросить аккаунт")
        waitFor("Заявка принята")
        click("Войти")
        waitFor("ожидает подтверждения")
        assertNull(prefs.token)
    }

    @Test
    fun temporaryPasswordMustBeReplaced() {
        fillSignIn("bob", "changeme")
        click("Войти")
        waitFor("Смените временный пароль")
        field("Временный пароль", "changeme")
        field("Новый пароль (не менее 12 символов)", "short")
        click("Сменить пароль")
        waitFor("должен содержать не менее 12 символов")
        field("Новый пароль (не менее 12 символов)", "bob-new-password")
        click("Сменить пароль")
        waitFor("Мои файлы")
        assertEquals(401, loginStatus("bob", "changeme"))
        assertEquals(200, loginStatus("bob", "bob-new-password"))
    }

    @Test
    fun signOutReturnsToTheForm() {
        signIn()
        prefs.lastSync = "last run report"
        click("Настройки")
        click("Выйти из аккаунта")
        waitFor("Вход в облако")
        assertNull(prefs.token)
        assertEquals("", prefs.lastSync)
        assertEquals(server.url, prefs.serverUrl)
    }

    @Test
    fun expiredSessionSignsOut() {
        signIn()
        prefs.token = "expired"
        click("Настройки")
        click("Файлы")
        waitFor("Сессия истекла — войдите снова")
        assertNull(prefs.token)
    }
}
