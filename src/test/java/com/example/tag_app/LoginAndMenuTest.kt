/*
 * Drives the start screen through the Compose test rule: login with good, empty, wrong and offline
 * tokens, then the menu's task count, network label, navigation buttons and logout. The login
 * tests share openLogin and submit, while the menu test starts from a saved session instead.
 */
package com.example.tag_app

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginAndMenuTest {
    @get:Rule(order = 1) val app = AppRule()
    /**
     * JUnit applies lower orders further out, so the compose rule wraps AppRule and AppRule's
     * setup runs inside it.
     */
    @get:Rule(order = 0) val compose = appComposeRule()

    private fun openLogin() {
        compose.launch(MainActivity::class.java)
        // The clock moves past the splash before the login button is looked for.
        compose.advance(2500)
        compose.waitForText("Войти")
    }

    private fun submit(token: String) {
        // An empty token types nothing, so the tap submits an empty field.
        if (token.isNotEmpty()) compose.onNodeWithText("Пароль").performTextInput(token)
        compose.onNodeWithText("Войти").tap()
    }

    @Test fun loginWithDataFileTokenSavesSessionAndGreets() {
        openLogin()
        submit("demo-token")
        compose.waitForText("Добрый день, Иван Петров!")
        compose.waitForText("Мои задачи (3)")  // the menu's count arrives before the test ends, not during the next one
        val session = SessionManager(app.context)
        assertEquals("demo-token", session.getToken())
        // The worker id is stored as the string "1".
        assertEquals("1", session.getWorkerId())
        assertEquals("Иван Петров", session.getWorkerName())
    }

    @Test fun emptyOrWrongTokenIsRefused() {
        openLogin()
        submit("")
        compose.await { ShadowToast.getTextOfLatestToast() == "Пожалуйста, введите пароль" }
        submit("wrong")
        compose.await { ShadowToast.getTextOfLatestToast() == "Неверный токен" }
        // Neither refused attempt may save a token, and the login screen must remain.
        assertNull(SessionManager(app.context).getToken())
        compose.onNodeWithText("Сервис Экология").assertExists()
    }

    @Test fun offlineLoginUsesProfileCachedByEarlierLogin() {
        // An online login comes first, so the later offline attempt has a profile to find.
        runBlocking { ApiClient.workerLogin("demo-token", app.context) }
        app.online(false)
        openLogin()
        submit("demo-token")
        compose.waitForText("Добрый день, Иван Петров!")
    }

    @Test fun menuCountsUndoneTasksFollowsNetworkOpensScreensAndLogsOut() {
        app.login()
        compose.launch(MainActivity::class.java)
        compose.advance(2500)
        compose.waitForText("Мои задачи (3)")
        compose.onNodeWithText("Онлайн").assertExists()
        app.online(false)
        // The clock must move on before the label switches to offline.
        compose.advance(3500)
        compose.waitForText("Оффлайн")

        val shadowApp = shadowOf(app.context as android.app.Application)
        // Each tap must start its activity, and nextStartedActivity returns the started activities
        // one per call, in order.
        for ((label, activity) in listOf("Мои задачи (3)" to TasksActivity::class, "Текущий ТБО рейс" to TboActivity::class,
                "История рейсов ТБО" to TboTripHistoryActivity::class)) {
            compose.onNodeWithText(label).tap()
            assertEquals(activity.java.name, shadowApp.nextStartedActivity.component?.className)
        }
        compose.onNodeWithText("Выход").tap()
        compose.waitForText("Сервис Экология")
        assertNull(SessionManager(app.context).getToken())
    }
}
