/*
 * Exercises the trip flow end to end under Robolectric: the creation form, the photo screen with
 * gallery and camera input, creating a trip online or offline, and the retry queue drained by
 * TboTripSyncWorker and syncNow. Every screen is opened through compose.launch and driven by taps
 * and by explicit answers to the activity's result requests, with the clocks moved by hand.
 * Assertions read the backend's trips and photos through app.backend and the local retry records
 * through the DAO.
 */
package com.example.tag_app

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class TboTripTest {
    /**
     * Order 0 makes the Compose rule the outer rule, so AppRule.after closes the launched
     * scenarios while the Compose rule is still active.
     */
    @get:Rule(order = 0) val compose = appComposeRule()
    @get:Rule(order = 1) val app = AppRule()

    /**
     * A getter rather than a stored value, because AppRule.before clears the database singleton
     * and every access must reach the current instance.
     */
    private val dao get() = AppDatabase.getDatabase(app.context).tboTripDao()
    /**
     * Uses the default locale and the same pattern the screens show, so a timestamp can be matched
     * as on-screen text.
     */
    private fun day(millis: Long) = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(Date(millis))

    /**
     * Robolectric only records the intent that the create button starts, so the form is then
     * launched separately.
     */
    @Test fun formStartsTodayValidatesTypeAndOpensPhotoScreen() {
        val tbo = compose.launch(TboActivity::class.java).activity()
        compose.onNodeWithContentDescription("Создать рейс").tap()
        assertEquals(TboTripCreationActivity::class.java.name, shadowOf(tbo).nextStartedActivity.component?.className)

        val form = compose.launch(TboTripCreationActivity::class.java).activity()
        // The form's initial date is today's.
        compose.waitForText(day(System.currentTimeMillis()))
        compose.onNodeWithText("Продолжить").tap()
        // Continuing without a type shows a toast and starts nothing.
        assertEquals("Выберите тип рейса", ShadowToast.getTextOfLatestToast())
        compose.onNodeWithText("Выбрать").tap()
        compose.waitForText("ОК")
        // Picks a day of the current month other than today: day 2 when today is the 1st,
        // otherwise day 1, so the chosen date always differs from the initial one.
        val otherDay = if (day(System.currentTimeMillis()).startsWith("01")) "2" else "1"
        val target = java.util.Calendar.getInstance().apply { set(java.util.Calendar.DAY_OF_MONTH, otherDay.toInt()) }.time
        // Date picker cells are labelled "MMMM d, yyyy"; substring matching and onFirst cover a
        // label that is part of longer text or appears on several nodes.
        compose.onAllNodesWithText(SimpleDateFormat("MMMM d, yyyy", Locale.getDefault()).format(target), substring = true).onFirst().tap()
        compose.onNodeWithText("ОК").tap()
        // Because otherDay is 1 or 2, the shown date starts with "01." or "02.".
        compose.waitForText("0$otherDay.", substring = true)

        compose.onNodeWithText("Подрядчик").tap()
        compose.onNodeWithText("Продолжить").tap()
        // nextStartedActivity takes the recorded intent off Robolectric's queue, so it is read
        // once, right after the tap.
        val intent = shadowOf(form).nextStartedActivity
        assertEquals(TboPhotoActivity::class.java.name, intent.component?.className)
        assertEquals("CONTRACTOR", intent.getStringExtra("trip_type"))
        val tripDate = intent.getLongExtra("trip_date", 0)
        // trip_date carries the picked day, not today.
        assertTrue(day(tripDate).startsWith("0$otherDay."))

        // Relaunches the photo screen with the same extras to check that it shows the date and
        // type it received.
        compose.launch(TboPhotoActivity::class.java) { putExtra("trip_date", tripDate); putExtra("trip_type", "CONTRACTOR") }
        compose.waitForText("Дата: ${day(tripDate)}")
        compose.onNodeWithText("Тип: Подрядчик").assertExists()
    }

    /**
     * Opens the photo screen for a CUSTOMER trip dated now; the finish button appearing marks the
     * screen as composed.
     */
    private fun openPhotoScreen() = compose.launch(TboPhotoActivity::class.java) {
        putExtra("trip_date", System.currentTimeMillis()); putExtra("trip_type", "CUSTOMER")
    }.activity().also { compose.waitForText("Завершить") }

    /**
     * Taps the first node labelled button, chooses the gallery and answers the pending result
     * request. The first file goes in data and any further files go in clipData, so one file gives
     * no clipData and three files a, b, c give data = a and clipData = [b, c].
     */
    private fun pickFromGallery(activity: TboPhotoActivity, button: String, vararg files: File) {
        compose.onAllNodesWithText(button).onFirst().tap()
        compose.waitForText("Галерея")
        compose.onNodeWithText("Галерея").tap()
        activity.answerLastRequest(Intent().apply {
            data = Uri.fromFile(files.first())
            // newRawUri starts the clip with files[1], so only the files after the first two are
            // added as items.
            if (files.size > 1) clipData = android.content.ClipData.newRawUri("", Uri.fromFile(files[1])).apply {
                files.drop(2).forEach { addItem(android.content.ClipData.Item(Uri.fromFile(it))) }
            }
        })
    }

    /**
     * Registers FileProvider under the app's authority so the camera path can build its output
     * Uri.
     */
    @Test fun photosFromGalleryAndCameraUpToTenAdditional() {
        Robolectric.buildContentProvider(FileProvider::class.java).create(android.content.pm.ProviderInfo().apply {
            authority = "com.example.tag_app.fileprovider"; grantUriPermissions = true
        })
        val activity = openPhotoScreen()
        // Finishing stays disabled until a photo is added.
        compose.onNodeWithText("Завершить").assertIsNotEnabled()

        pickFromGallery(activity, "Добавить", imageFile("scales.png"))
        compose.waitForText("Фото добавлено")

        // With the permission granted, the chooser launches the camera intent at once.
        shadowOf(app.context as android.app.Application).grantPermissions(Manifest.permission.CAMERA)
        compose.onAllNodesWithText("Добавить").onFirst().tap()
        compose.waitForText("Камера")
        compose.onNodeWithText("Камера").tap()
        val request = shadowOf(activity).nextStartedActivityForResult
        // The test acts as the camera: it writes its image into the cache file named by the last
        // segment of the output Uri the app handed over.
        val output = request.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        val shot = File(app.context.cacheDir, output.lastPathSegment!!)
        imageFile("raw.png").copyTo(shot, overwrite = true)
        // Kept so the next assertions can show the app rewrote the captured file after the result
        // arrived.
        val before = shot.readBytes()
        shadowOf(activity).receiveResult(request.intent, android.app.Activity.RESULT_OK, null)
        compose.await { compose.onAllNodesWithText("Фото добавлено").fetchSemanticsNodes().size == 2 }
        assertFalse(before.contentEquals(shot.readBytes()))
        // The captured shot is also inserted into MediaStore's external images.
        assertTrue(shadowOf(app.context.contentResolver).insertStatements.any { it.uri == MediaStore.Images.Media.EXTERNAL_CONTENT_URI })

        // Twelve files are picked, but the counter stops at 10 and the add button is then
        // disabled.
        pickFromGallery(activity, "Добавить фото", *Array(12) { imageFile("extra$it.png") })
        compose.waitForText("Добавлено дополнительных фото: 10")
        compose.onNodeWithText("Добавить фото").assertIsNotEnabled()
        compose.onAllNodesWithText("X").onFirst().tap()
        // One extra frame lets the removal recompose before the wait.
        compose.mainClock.advanceTimeByFrame()
        compose.waitForText("Добавлено дополнительных фото: 9")
    }

    /**
     * Two main photos (only the first with a comment) and two extras; the server trip takes the
     * first comment, and its extra photo comments come out as null, the extra's comment and null,
     * so the second main photo and both extras are attached.
     */
    @Test fun creatingOnlineSendsMainPhotoAndAddsTheOthersToTheTrip() {
        app.login()
        val activity = openPhotoScreen()
        pickFromGallery(activity, "Добавить", imageFile("scales.png"))
        compose.waitForText("Фото добавлено")
        compose.onAllNodesWithText("Комментарий").onFirst().performTextInput("весы")
        pickFromGallery(activity, "Добавить", imageFile("truck.png"))
        compose.await { compose.onAllNodesWithText("Фото добавлено").fetchSemanticsNodes().size == 2 }
        pickFromGallery(activity, "Добавить фото", imageFile("a.png"), imageFile("b.png"))
        compose.waitForText("Добавлено дополнительных фото: 2")
        // The ninth comment field is the one whose text the final assertion expects on the
        // server's second extra photo.
        compose.onAllNodesWithText("Комментарий")[8].performTextInput("первое доп.")

        compose.onNodeWithText("Завершить").tap()
        compose.waitForText("Рейс создан")
        // single() also asserts that exactly one trip reached the backend.
        val trip = app.backend.trips.values.single()
        compose.onNodeWithText("Рейс №${trip.number}").assertExists()
        assertEquals("весы", trip.comment)
        assertEquals("CUSTOMER", trip.type)
        assertEquals(listOf(null, "первое доп.", null), trip.extraPhotoIds.map { app.backend.photos.getValue(it).comment })
        // The retry record of the trip keeps no photo that has reached the server
        runBlocking {
            // A retry record exists even online; it is linked by serverTripId and holds no
            // additional photos.
            val retry = dao.getAllTripsSync().single()
            assertEquals(trip.id, retry.serverTripId)
            assertTrue(dao.getAdditionalPhotosForTrip(retry.id).isEmpty())
        }
    }

    /**
     * Offline, three extras and no main photo are given; the queued record keeps two of them as
     * additional photos and the backend receives nothing.
     */
    @Test fun creatingOfflineQueuesTheTripAndEveryOtherPhoto() {
        app.login()
        app.online(false)
        val activity = openPhotoScreen()
        pickFromGallery(activity, "Добавить фото", imageFile("a.png"), imageFile("b.png"), imageFile("c.png"))
        compose.waitForText("Добавлено дополнительных фото: 3")
        compose.onNodeWithText("Завершить").tap()
        compose.waitForText("Рейс создан")
        runBlocking {
            val trip = dao.getAllTripsSync().single()
            assertEquals("PENDING", trip.syncStatus)
            // An offline trip is shown under a label built from its local record id instead of a
            // server number.
            compose.onNodeWithText("Рейс №Офлайн рейс #${trip.id}").assertExists()
            assertEquals(2, dao.getAdditionalPhotosForTrip(trip.id).size)
        }
        assertTrue(app.backend.trips.isEmpty())
    }

    /**
     * When the backend fails, createTboTrip still succeeds: isOffline is set and tripId is the
     * local record id; once the backend works, tripId is the server's key.
     */
    @Test fun createTboTripQueuesWhenServerFailsAndSaysSo() = runBlocking<Unit> {
        app.backend.failing = true
        val result = ApiClient.createTboTrip("demo-token", 0L, "CONTRACTOR", imageFile("m.png"), app.context).getOrThrow()
        assertTrue(result.isOffline)
        assertEquals(result.tripId, dao.getAllTripsSync().single().id)
        app.backend.failing = false
        val online = ApiClient.createTboTrip("demo-token", 0L, "CONTRACTOR", imageFile("n.png"), app.context).getOrThrow()
        assertFalse(online.isOffline)
        assertEquals(app.backend.trips.keys.single(), online.tripId)
    }

    /**
     * The worker reports success even though one of the two queued trips fails; the sent trip gets
     * the server id and number, its local files are deleted and its additional photo rows removed.
     */
    @Test fun syncWorkerSendsQueuedTripsAndFailsOneWithoutMainPhoto() = runBlocking<Unit> {
        app.login()
        val main = imageFile("main.png"); val extra = imageFile("extra.png")
        val sent = app.queueTrip(main, "рейс", extra, "доп")
        // Only a path: no file is written, so this trip fails with the missing-photo reason.
        val broken = app.queueTrip(File(app.context.cacheDir, "gone.png"), "рейс")
        val worker = TestListenableWorkerBuilder<TboTripSyncWorker>(app.context).build()
        assertEquals(ListenableWorker.Result.success(), worker.doWork())

        val serverTrip = app.backend.trips.values.single()
        assertEquals("рейс", serverTrip.comment)
        assertEquals("доп", app.backend.photos.getValue(serverTrip.extraPhotoIds.single()).comment)
        val synced = dao.getTripById(sent)!!
        assertEquals("SYNCED", synced.syncStatus)
        assertEquals(serverTrip.id, synced.serverTripId)
        assertEquals(serverTrip.number, synced.serverTripNumber)
        assertFalse(main.exists() || extra.exists())
        assertTrue(dao.getAdditionalPhotosForTrip(sent).isEmpty())
        assertEquals("FAILED", dao.getTripById(broken)!!.syncStatus)
        assertEquals("Main photo file not found", dao.getTripById(broken)!!.failureReason)
    }

    /**
     * syncNow returns true once the queued trip and its one extra photo are on the server.
     */
    @Test fun syncNowSendsQueuedTripAndItsPhotos() = runBlocking<Unit> {
        app.login()
        val id = app.queueTrip(imageFile("main.png"), "рейс", imageFile("extra.png"), "доп")
        assertTrue(OfflineTboTripManager(app.context).syncNow())
        val trip = dao.getTripById(id)!!
        assertEquals("SYNCED", trip.syncStatus)
        assertEquals(1, app.backend.trips.getValue(trip.serverTripId!!).extraPhotoIds.size)
        assertNotEquals(null, trip.serverTripNumber)
    }
}
