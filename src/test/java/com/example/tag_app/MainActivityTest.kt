package com.example.tag_app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule(order = 1) val app = AppRule()
    @get:Rule(order = 0) val compose = createEmptyComposeRule()

    @Test fun startShowsSplashThenLogin() {
        compose.launch(MainActivity::class.java)
        compose.onNodeWithContentDescription("Иконка добычи нефти").assertIsDisplayed()
        compose.mainClock.advanceTimeBy(2500)
        compose.onNodeWithText("Сервис Экология").assertIsDisplayed()
        compose.onNodeWithText("Пароль").assertIsDisplayed()
        compose.onNodeWithText("Войти").assertIsDisplayed()
    }

    @Test fun startWithSessionShowsMenu() {
        app.login()
        compose.launch(MainActivity::class.java)
        compose.mainClock.advanceTimeBy(2500)
        compose.waitForText("Добрый день, Иван Петров!")
    }
}
