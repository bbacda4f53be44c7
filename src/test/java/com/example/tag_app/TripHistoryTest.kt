/*
 * Drives the trip history screen over the sources it merges: trips on the backend, local records
 * queued for sync, and WorkManager progress. Tests seed data through ApiClient.createTboTrip and
 * AppRule.queueTrip, switch connectivity and backend failure, then read the cards by their text to
 * check tabs, counts, syncing and deletion. The last test swaps in a single-thread WorkManager and
 * holds the backend with a latch so an upload can be seen in progress.
 */
package com.example.tag_app

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TripHistoryTest {
    @get:Rule(order = 0) val compose = appComposeRule()
    @get:Rule(order = 1) val app = AppRule()

    private val dao get() = AppDatabase.getDatabase(app.context).tboTripDao()

    /**
     * Counts nodes that contain text anywhere, not just as their whole text.
     */
    private fun count(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size

    /**
     * Online, the screen sends pending trips first: the queued trip reaches the backend, giving
     * two server trips, and is listed once, while the record whose main photo never existed stays
     * failed with its reason.
     */
    @Test fun onlineSendsPendingFirstThenShowsServerAndLocalTripsOnce() {
        app.login()
        runBlocking { ApiClient.createTboTrip("demo-token", 1_700_000_000_000, "CONTRACTOR", imageFile("s.png"), app.context, comment = "с сервера") }
        app.queueTrip(imageFile("m.png"), "локальный")
        app.queueTrip(File(app.context.cacheDir, "gone.png"), "без фото")
        compose.launch(TboTripHistoryActivity::class.java)
        compose.waitForText("Комментарий: без фото")
        compose.onNodeWithText("Ошибка: Main photo file not found").assertExists()
        val tripDay = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(Date(1_700_000_000_000))
        // The full date and time of the timestamp appears on a card, while exactly two cards show
        // the day at 00:00.
        compose.onNodeWithText(SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(Date(1_700_000_000_000))).assertExists()
        compose.onNodeWithText("Выгруженные").tap()
        compose.waitForText("Комментарий: локальный")
        assertEquals(2, app.backend.trips.size)
        // The match is case-sensitive, so "с сервера" in a comment line is not counted; only the
        // two server-trip labels are.
        assertEquals(2, count("С сервера"))
        assertEquals(1, count("Комментарий: локальный"))
        for (trip in app.backend.trips.values) compose.onNodeWithText("Номер рейса: ${trip.number}").assertExists()
        assertEquals(2, compose.onAllNodesWithText("$tripDay 00:00").fetchSemanticsNodes().size)  // each card is headed by its trip date
        compose.onNodeWithText("Тип: Подрядчик").assertExists()
    }

    @Test fun syncButtonSendsPendingTripAndDeleteRemovesOne() = runBlocking<Unit> {
        app.login()
        app.online(false)
        val keep = app.queueTrip(imageFile("a.png"), "первый")
        // Keeps the two records' times apart; the first Delete button then belongs to the later
        // trip, as the following wait shows.
        Thread.sleep(5)
        val drop = app.queueTrip(imageFile("b.png"), "второй", extra = imageFile("c.png"))
        val screen = compose.launch(TboTripHistoryActivity::class.java)
        compose.waitForText("Комментарий: второй")
        compose.onAllNodesWithText("Удалить")[0].tap()
        compose.await { count("Комментарий: второй") == 0 }
        assertNull(dao.getTripById(drop))
        // Deleting a trip also removes its additional photo rows.
        assertTrue(dao.getAdditionalPhotosForTrip(drop).isEmpty())

        app.online(true)
        screen.recreate()  // the same model, a screen composed anew (as after a rotation) sees the network
        compose.waitForText("Синхронизировать")
        compose.onNodeWithText("Синхронизировать").tap()
        // The synced card leaves the pending list and the uploaded tab appears.
        compose.await { count("Комментарий: первый") == 0 && count("Выгруженные") == 1 }
        compose.onNodeWithText("Выгруженные").tap()
        compose.waitForText("Комментарий: первый")
        assertEquals("SYNCED", dao.getTripById(keep)!!.syncStatus)
        assertEquals(1, app.backend.trips.size)

        app.online(false)  // offline the card is the local record, which carries no failure reason once synced
        screen.close()
        compose.launch(TboTripHistoryActivity::class.java)
        compose.waitForText("Выгруженные")
        compose.onNodeWithText("Выгруженные").tap()
        compose.waitForText("Комментарий: первый")
        assertEquals(0, count("Ошибка:"))
    }

    /**
     * An empty history first; offline only the local trip shows; a backend failure shows a message
     * with a retry that, once the backend recovers, loads the tabs.
     */
    @Test fun offlineShowsLocalOnlyAndServerFailureOffersRetry() {
        app.login()
        compose.launch(TboTripHistoryActivity::class.java)
        compose.waitForText("История рейсов пуста")
        runBlocking { ApiClient.createTboTrip("demo-token", 1_700_000_000_000, "CONTRACTOR", imageFile("s.png"), app.context, comment = "с сервера") }
        app.queueTrip(imageFile("m.png"), "локальный")

        app.online(false)
        compose.launch(TboTripHistoryActivity::class.java)
        compose.waitForText("Комментарий: локальный")
        assertEquals(0, count("С сервера"))

        app.online(true)
        app.backend.failing = true
        compose.launch(TboTripHistoryActivity::class.java)
        compose.waitForText("Не удалось загрузить данные с сервера. Показаны локальные данные.")
        app.backend.failing = false
        compose.onNodeWithText("Повторить").tap()
        compose.waitForText("Выгруженные")
    }

    @Test fun workerProgressShowsOnTheTripCard() {
        // A background thread lets the worker run while the test keeps polling the screen; the
        // synchronous executor from AppRule would run it to completion inside the enqueue call.
        WorkManagerTestInitHelper.initializeTestWorkManager(app.context, Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build())
        app.login()
        app.online(false)
        app.queueTrip(imageFile("m.png"), "в пути")
        compose.launch(TboTripHistoryActivity::class.java)
        compose.waitForText("Комментарий: в пути")

        app.online(true)
        // The latch keeps the backend's upload waiting so the progress stays on screen; counting
        // down at the end releases it.
        val hold = CountDownLatch(1).also { app.backend.hold = it }
        OfflineTboTripManager(app.context).scheduleImmediateSync()
        for (work in WorkManager.getInstance(app.context).getWorkInfosForUniqueWork("tbo_trip_sync_immediate").get())
            // The test driver runs each work of the unique queue only once its constraints are
            // marked as met.
            WorkManagerTestInitHelper.getTestDriver(app.context)!!.setAllConstraintsMet(work.id)
        compose.waitForText("Загрузка: 5%")
        hold.countDown()
    }
}
