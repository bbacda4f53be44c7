/*
 * Calls ApiClient directly with AppRule's context under Robolectric. The first test checks
 * heartbeat, upload and photo-id listing per token, and that calls fail once the network is off.
 * The second checks that clearAllLocalData empties cached tasks, offline rows and photo folders
 * while the saved token survives.
 */
package com.example.tag_app

import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    @get:Rule val app = AppRule()

    @Test fun heartbeatAndPhotoIdsAnswerFromServerAndRefuseBadToken() = runBlocking<Unit> {
        assertTrue(ApiClient.heartbeat("demo-token", app.context).getOrThrow().success)
        assertTrue(ApiClient.heartbeat("bad", app.context).isFailure)
        val photo = File(app.context.cacheDir, "p.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val uploaded = ApiClient.uploadPhoto("demo-token", photo, app.context, taskId = 101).getOrThrow()
        // Only the photo just uploaded is listed for this token, while another accepted token sees
        // an empty list.
        assertEquals(listOf(uploaded.photo_id), ApiClient.getMyPhotoIds("demo-token", app.context).getOrThrow())
        assertEquals(emptyList<Int>(), ApiClient.getMyPhotoIds("other-token", app.context).getOrThrow())
        assertTrue(ApiClient.getMyPhotoIds("bad", app.context).isFailure)
        // From here every call must fail, even with a valid token.
        app.online(false)
        assertTrue(ApiClient.heartbeat("demo-token", app.context).isFailure)
        assertTrue(ApiClient.markTaskAsRead("demo-token", 101, app.context).isFailure)
    }

    @Test fun clearAllLocalDataEmptiesCacheTablesAndFoldersButKeepsLogin() = runBlocking<Unit> {
        app.login()
        val session = SessionManager(app.context)
        ApiClient.getMyTasks("demo-token", app.context).getOrThrow()
        OfflineTaskManager(app.context).saveTaskCompletionOffline(101, "c")
        val photoDir = File(app.context.filesDir, "offline_photos").apply { mkdirs() }
        File(photoDir, "a.jpg").writeText("x")
        File(app.context.filesDir, "offline_tbo").apply { mkdirs() }.resolve("b.jpg").writeText("y")

        session.clearAllLocalData(app.context)

        assertNull(session.getCachedTasks())
        assertEquals(0, AppDatabase.getDatabase(app.context).taskDao().getAllOfflineTasks().size)
        // The folder itself remains and only its files go, and the offline_tbo file must be gone
        // too.
        assertEquals(0, photoDir.listFiles()!!.size)
        assertFalse(File(app.context.filesDir, "offline_tbo/b.jpg").exists())
        assertEquals("demo-token", session.getToken())
    }
}
