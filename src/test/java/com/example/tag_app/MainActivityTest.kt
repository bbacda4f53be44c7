/*
 * Checks what MainActivity shows at start: the splash icon with no login button until the clock
 * passes 2500 ms, then the login form without a session or the greeting with one.
 */
package com.example.tag_app

import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule(order = 1) val app = AppRule()
    @get:Rule(order = 0) val compose = appComposeRule()

    @Test fun startShowsSplashThenLogin() {
        compose.launch(MainActivity::class.java)
        // The test waits for the splash icon while the login button must still be absent.
        compose.await { compose.onAllNodesWithContentDescription("Иконка добычи нефти").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Войти").assertDoesNotExist()
        compose.advance(2500)
        compose.waitForText("Сервис Экология")
        compose.onNodeWithText("Пароль").assertIsDisplayed()
        compose.onNodeWithText("Войти").assertIsDisplayed()
    }

    @Test fun startWithSessionShowsMenu() {
        // A saved session skips the login form.
        app.login()
        compose.launch(MainActivity::class.java)
        compose.advance(2500)
        compose.waitForText("Добрый день, Иван Петров!")
    }
}
