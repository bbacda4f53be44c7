/*
 * Exercises PhotoUploadActivity for task 102: gallery pick and upload, camera capture with
 * permission, stamping and screen recreation, offline queueing with PhotoSyncWorker, and the
 * checks done before upload. open and pick are shared steps, and each test reads its results from
 * app.backend.photos or the photo table.
 */
package com.example.tag_app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.core.content.FileProvider
import androidx.work.testing.TestListenableWorkerBuilder
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PhotoUploadTest {
    @get:Rule(order = 0) val compose = appComposeRule()
    @get:Rule(order = 1) val app = AppRule()

    /**
     * A getter, so the database is looked up on each use rather than once.
     */
    private val photoDao get() = AppDatabase.getDatabase(app.context).photoDao()

    private fun open(): PhotoUploadActivity =
        compose.launch(PhotoUploadActivity::class.java) { putExtra("taskId", 102) }.activity().also { compose.waitForText("Загрузить") }

    private fun pick(activity: PhotoUploadActivity) {
        compose.onNodeWithText("Выбрать из галереи").tap()
        // The pending picker request is answered with a file uri as its data, then the test waits
        // for the preview.
        activity.answerLastRequest(Intent().apply { data = Uri.fromFile(imageFile("pick.png")) })
        compose.await { compose.onAllNodesWithContentDescription("Выбранное фото").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun galleryPhotoIsShownAndUploadedForTheTask() {
        app.login()
        pick(open())
        compose.onNodeWithText("Загрузить").tap()
        compose.await { app.backend.photos.isNotEmpty() }
        assertEquals(102, app.backend.photos.values.single().taskId)
    }

    @Test fun cameraAsksPermissionThenStampsShowsAndUploadsThePhotoAfterTheScreenIsRecreated() {
        // A FileProvider is registered under the app's authority so the camera output uri can be
        // built and resolved.
        Robolectric.buildContentProvider(FileProvider::class.java).create(android.content.pm.ProviderInfo().apply {
            authority = "com.example.tag_app.fileprovider"; grantUriPermissions = true
        })
        app.login()
        val scenario = compose.launch(PhotoUploadActivity::class.java) { putExtra("taskId", 102) }
        val activity = scenario.activity().also { compose.waitForText("Загрузить") }
        compose.onNodeWithText("Сделать фото").tap()
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions.single())
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        // The permission grant is delivered by hand, as the system dialog would deliver it.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))

        val request = shadowOf(activity).nextStartedActivityForResult
        val output = request.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The output uri's last segment names a file under cacheDir/photos, and copying raw.png
        // there plays the camera's part.
        val shot = File(File(app.context.cacheDir, "photos"), output.lastPathSegment!!)
        imageFile("raw.png").copyTo(shot, overwrite = true)
        // These bytes are kept to prove the file changes once the stamp is drawn.
        val before = shot.readBytes()
        scenario.recreate()  // as when the system recreates the screen while the camera app is open
        // The result reaches the recreated activity's registry by request code, so the handler
        // must still work after recreation.
        scenario.activity().activityResultRegistry.dispatchResult(request.requestCode, Activity.RESULT_OK, null)
        compose.await { compose.onAllNodesWithContentDescription("Выбранное фото").fetchSemanticsNodes().isNotEmpty() }
        // Different bytes show the stamp was written back into the same file.
        assertFalse(before.contentEquals(shot.readBytes()))
        compose.onNodeWithText("Загрузить").tap()
        compose.await { app.backend.photos.isNotEmpty() }
        // The server must receive exactly the stamped bytes.
        assertTrue(shot.readBytes().contentEquals(app.backend.photos.values.single().bytes))
    }

    @Test fun offlinePhotoIsQueuedAndSyncWorkerUploadsItOrFailsAMissingFile() = runBlocking<Unit> {
        app.login()
        app.online(false)
        pick(open())
        compose.onNodeWithText("Загрузить").tap()
        compose.await { ShadowToast.getTextOfLatestToast() == "Фото сохранено для загрузки при следующем подключении к интернету" }
        // The gallery photo must be the only pending row.
        val queued = photoDao.getPendingPhotos().single()
        val gone = imageFile("gone.png")
        // A second row for task 101 whose file is deleted right after, so the worker meets a
        // missing file.
        val lost = OfflinePhotoManager(app.context).savePhotoOffline(gone.path, gone.name, 101).getOrThrow()
        gone.delete()

        app.online(true)
        // The worker runs once and synchronously, with no WorkManager scheduling.
        TestListenableWorkerBuilder<PhotoSyncWorker>(app.context).build().doWork()
        val sent = photoDao.getPhotoById(queued.id)!!
        assertEquals("SYNCED", sent.syncStatus)
        assertEquals(102, app.backend.photos.getValue(sent.serverPhotoId!!).taskId)
        val failed = photoDao.getPhotoById(lost.id)!!
        assertEquals("FAILED", failed.syncStatus)
        // The failure reason must include the missing path.
        assertEquals("Файл не найден: ${gone.path}", failed.failureReason)
    }

    @Test fun uploadNeedsAPhotoAndASession() {
        open()
        compose.onNodeWithText("Загрузить").tap()
        // The session check comes before the photo check.
        assertEquals("Не авторизован", ShadowToast.getTextOfLatestToast())
        app.login()
        compose.onNodeWithText("Загрузить").tap()
        assertEquals("Фото не выбрано", ShadowToast.getTextOfLatestToast())
    }
}
