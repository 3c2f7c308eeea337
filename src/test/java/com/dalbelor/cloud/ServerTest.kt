package com.dalbelor.cloud

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.dalbelor.cloud.data.ApiClient
import com.dalbelor.cloud.data.LoginRequest
import com.dalbelor.cloud.data.Prefs
import com.dalbelor.cloud.data.TwoFactorCode
import com.dalbelor.cloud.stub.StubServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException

/** MainActivity against the stand-in server, started in-process on a free port for each test. */
@RunWith(RobolectricTestRunner::class)
abstract class ServerTest {
    @get:Rule(order = 0)
    val tmp = TemporaryFolder()

    /**
     * The view model factory keeps the first Application it was given in a static field; each test
     * has a new Application, so the field is cleared before the activity starts.
     */
    @get:Rule(order = 1)
    val freshFactory = object : ExternalResource() {
        override fun before() {
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
                .apply { isAccessible = true }.set(null, null)
        }
    }

    @get:Rule(order = 2)
    val rule = createAndroidComposeRule<MainActivity>()

    lateinit var server: StubServer
    val prefs get() = Prefs(rule.activity)

    open fun seed(server: StubServer) {
        server.addUser("alice", "secret123456")
    }

    @Before
    fun startServer() {
        server = StubServer(tmp.newFolder("server")).also { seed(it) }.start()
    }

    @After
    fun stopServer() = server.stop()

    /** The HTTP status of a sign-in through the API (200 when it succeeds). */
    fun loginStatus(user: String, password: String, otp: String? = null): Int = runBlocking {
        try {
            ApiClient.get(rule.activity).login(LoginRequest(user, password, otp)); 200
        } catch (e: HttpException) {
            e.code()
        }
    }

    /** Turns two-factor on for alice through the API; returns the secret and the recovery codes. */
    fun enableTwoFactor(): Pair<String, List<String>> {
        prefs.serverUrl = server.url
        return runBlocking {
            val api = ApiClient.get(rule.activity)
            prefs.token = api.login(LoginRequest("alice", "secret123456", null)).accessToken
            val secret = api.twoFactorSetup().secret
            secret to api.twoFactorEnable(TwoFactorCode(StubServer.totp(secret))).recovery_codes
        }.also { prefs.token = null }
    }

    fun userFile(path: String, user: String = "alice") = File(server.dataDir, "files/$user/$path")

    /** Writes a file into alice's folder on the server, parent folders included. */
    fun put(path: String, text: String = path) = put(path, text.toByteArray())

    fun put(path: String, bytes: ByteArray) = userFile(path).apply { parentFile!!.mkdirs(); writeBytes(bytes) }

    fun field(label: String, value: String) {
        rule.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(value)
    }

    /**
     * Waits for the text, then clicks it (not the middle of the row or button that holds it), scrolled
     * into view first when it lies in a scrolling column.
     */
    fun click(text: String) {
        waitFor(text)
        val node = rule.onNodeWithText(text, useUnmergedTree = true)
        if (rule.onAllNodes(hasText(text) and hasAnyAncestor(hasScrollAction())).fetchSemanticsNodes().isNotEmpty()) {
            node.performScrollTo()
        }
        node.performClick()
    }

    fun waitFor(text: String, timeout: Long = 15_000) {
        try {
            rule.waitUntil(timeout) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
        } catch (e: ComposeTimeoutException) {
            val shown = rule.onAllNodes(hasText("", substring = true), useUnmergedTree = true).fetchSemanticsNodes()
                .flatMap { it.config.getOrElseNullable(SemanticsProperties.Text) { null } ?: emptyList() }
            throw AssertionError("\"$text\" did not show; shown: $shown", e)
        }
    }

    fun fillSignIn(user: String, password: String, otp: String = "") {
        field("Адрес сервера", server.url)
        field("Логин", user)
        field("Пароль", password)
        field("Одноразовый код (если включена 2FA)", otp)
    }

    /** Signs in from the form and waits for the files screen. */
    fun signIn(user: String = "alice", password: String = "secret123456") {
        fillSignIn(user, password)
        click("Войти")
        waitFor("Мои файлы")
    }
}
