/*
 * Checks that the first screen shows the sign-in title, server-address label and both buttons,
 * then renders the window to a PNG.
 */
package com.dalbelor.cloud

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import java.io.File
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

/** The app's start; also saves a picture of its first screen to target/start-screen.png. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest : ServerTest() {
    @Test
    fun startShowsSignInForm() {
        rule.onNodeWithText("Вход в облако").assertIsDisplayed()
        rule.onNodeWithText("Адрес сервера").assertIsDisplayed()
        rule.onNodeWithText("Войти").assertIsDisplayed()
        rule.onNodeWithText("Запросить аккаунт").assertIsDisplayed()
        rule.activityRule.scenario.onActivity { activity ->
            val view = activity.window.decorView
            // The bitmap is sized to the laid-out decor view; native graphics mode is what lets
            // Robolectric draw real pixels into it.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // The path is relative to the working directory, and its folder must already exist;
            // PNG ignores the quality value.
            File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
