/*
 * Tests TasksActivity and its helpers against app.backend and the local task table: tab counts,
 * offline caching, read marks, completion with and without photos online and offline, and
 * TaskSyncWorker outcomes. serverTask reads a task's JSON straight from the backend, so assertions
 * see what the server stored rather than what the screen shows. Several tests replace
 * WorkManager's executors or run workers directly, so background work happens only when the test
 * drives it.
 */
package com.example.tag_app

import android.content.ClipData
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.work.Configuration
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import androidx.work.testing.TestListenableWorkerBuilder
import android.graphics.Bitmap
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBitmapFactory
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class TasksTest {
    @get:Rule(order = 0) val compose = appComposeRule()
    @get:Rule(order = 1) val app = AppRule()

    /**
     * A getter, so each use fetches the DAO from the current database.
     */
    private val dao get() = AppDatabase.getDatabase(app.context).taskDao()
    /**
     * first throws if no server task has that id.
     */
    private fun serverTask(id: Int) = app.backend.tasks.first { it.getInt("id") == id }
    /**
     * The tab label is matched as a substring because its count varies.
     */
    private fun openTasks() = compose.launch(TasksActivity::class.java).activity().also { compose.waitForText("Не выполненные", substring = true) }

    @Test fun listSplitsTabsAndShowsOfflineCompletionAsDone() {
        app.login()
        // This is saved before the screen opens, so task 103 must already show as done and
        // pending.
        runBlocking { OfflineTaskManager(app.context).saveTaskCompletionOffline(103, "офлайн") }
        openTasks()
        compose.waitForText("Не выполненные (2)")
        compose.onNodeWithText("Выполненные (1)").tap()
        compose.waitForText("Проверить ограждение")
        compose.waitForText("⏳ Ожидает отправки")
        compose.onNodeWithText("Комментарий: офлайн").assertExists()
    }

    @Test fun offlineListComesFromCacheElseEmptyForKnownWorkerElseError() {
        app.login()
        app.online(false)
        openTasks()
        // Logged in with no cache and no network, the list shows as empty rather than as an error.
        compose.waitForText("Нет невыполненных задач")

        app.online(true)
        // One online fetch fills the cache that the next offline opening reads.
        runBlocking { ApiClient.getMyTasks("demo-token", app.context).getOrThrow() }
        app.online(false)
        openTasks()
        compose.waitForText("Не выполненные (3)")

        // After clearSession and a saveSession with only a token and name, the offline opening
        // must show the error text instead of tasks.
        SessionManager(app.context).run { clearSession(); saveSession("demo-token", "Иван Петров") }
        openTasks()
        compose.waitForText("Ошибка: No cached tasks and no network connection")
    }

    @Test fun viewingMarksTaskReadAndDoneTaskShowsItsPhotos() = runBlocking<Unit> {
        app.login()
        // Task 103 is completed on the server with one photo before the screen opens.
        val photo = ApiClient.uploadPhoto("demo-token", imageFile("p.png"), app.context, taskId = 103).getOrThrow().photo_id
        ApiClient.completeTask("demo-token", 103, app.context, "готово", listOf(photo)).getOrThrow()
        openTasks()
        compose.waitForText("Снять показания счётчика")
        // Opening the list must set read_at on the server for task 101.
        compose.await { !serverTask(101).isNull("read_at") }
        // The first cached task must also carry a non-null read_at, so the cache is updated as
        // well as the server.
        compose.await { JSONObject(SessionManager(app.context).getCachedTasks()!!).getJSONArray("tasks").getJSONObject(0).has("read_at") &&
            !JSONObject(SessionManager(app.context).getCachedTasks()!!).getJSONArray("tasks").getJSONObject(0).isNull("read_at") }
        compose.onNodeWithText("Выполненные (1)").tap()
        // The done card must load and show the completion photo.
        compose.await { compose.onAllNodesWithContentDescription("Фото выполнения 1").fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * Taps the first card's photo button, answers the picker with shot.png, waits for the given
     * upload message, then confirms completion with the comment.
     */
    private fun pickPhotoAndComplete(activity: TasksActivity, comment: String, uploaded: String) {
        compose.onAllNodesWithText("Загрузить фото")[0].tap()
        activity.answerLastRequest(Intent().apply { data = Uri.fromFile(imageFile("shot.png")) })
        compose.waitForText(uploaded)
        compose.onAllNodesWithText("Завершение задачи")[0].tap()
        compose.waitForText("Завершить задачу?")
        compose.onNodeWithText("Комментарий").performTextInput(comment)
        compose.onNodeWithText("Да").tap()
    }

    @Test fun completingOnlineSendsCommentAndPhotosAndMovesCard() = runBlocking<Unit> {
        app.login()
        val activity = openTasks()
        compose.waitForText("Снять показания счётчика")
        pickPhotoAndComplete(activity, "сделано", "Фото загружены на сервер")
        compose.waitForText("Не выполненные (2)")
        compose.await { serverTask(101).getBoolean("done") }
        val photos = app.backend.photos.values.filter { it.taskId == 101 }
        assertEquals(1, photos.size)
        // The local copy kept for the upload is named after the task id.
        assertTrue(File(app.context.filesDir, "offline_photos").listFiles()!!.single().name.startsWith("task_photo_101_"))
        assertEquals("сделано", serverTask(101).getString("comment"))
        assertEquals(photos.single().id, serverTask(101).getJSONArray("photo_ids").getInt(0))
        // The local completion record must be removed once the server accepts the task.
        compose.await { runBlocking { dao.getTaskByTaskId(101) } == null }
        compose.onNodeWithText("Выполненные (1)").assertExists()

        // The next task takes the card's place and shows its own photo, not the completed task's
        compose.onAllNodesWithText("Загрузить", substring = true)[0].tap()
        activity.answerLastRequest(Intent().apply { data = Uri.fromFile(imageFile("tall.png", 40, 120)) })
        compose.await { compose.onAllNodesWithContentDescription("Фото 1").fetchSemanticsNodes().isNotEmpty() }
        assertEquals(120, compose.onNodeWithContentDescription("Фото 1").fetchSemanticsNode().size.height)  // the preview is as tall as its image
    }

    @Test fun photosNotYetUploadedGoWithTheOnlineCompletion() {
        val work = LinkedBlockingQueue<Runnable>()  // WorkManager runs only when the test lets it
        // All WorkManager work lands in the queue, so nothing runs until the test drains it.
        WorkManagerTestInitHelper.initializeTestWorkManager(app.context, Configuration.Builder().setExecutor { work.add(it) }
            .setTaskExecutor { work.add(it) }.build(), WorkManagerTestInitHelper.ExecutorsMode.PRESERVE_EXECUTORS)
        app.login()
        val activity = openTasks()
        compose.waitForText("Снять показания счётчика")
        compose.onAllNodesWithText("Загрузить фото")[0].tap()
        activity.answerLastRequest(Intent().apply { data = Uri.fromFile(imageFile("sent.png")) })
        compose.waitForText("Фото загружены на сервер")
        app.backend.failing = true  // the second photo's upload fails
        // The backend waits on this latch, so the uploading message can be seen before the failure
        // returns.
        val hold = CountDownLatch(1).also { app.backend.hold = it }
        compose.onNodeWithText("Загрузить ещё фото").tap()
        activity.answerLastRequest(Intent().apply { data = Uri.fromFile(imageFile("kept.png")) })
        compose.waitForText("Загрузка фото на сервер...")
        hold.countDown()
        // The failed upload must end before the backend is set to succeed again.
        compose.await { compose.onAllNodesWithText("Загрузка фото на сервер...").fetchSemanticsNodes().isEmpty() }
        app.backend.failing = false

        compose.onAllNodesWithText("Завершение задачи")[0].tap()
        compose.waitForText("Завершить задачу?")
        compose.onNodeWithText("Да").tap()
        compose.await { ShadowToast.getTextOfLatestToast() == "Задача выполнена. Сохранена в выполненные." }
        repeat(10) { compose.advance(16); Thread.sleep(20) }  // the card's own steps end before the worker it queued starts
        // Queued work is drained on every check, since one task may queue more, until both photos
        // are on the server and the local record is gone.
        compose.await { generateSequence { work.poll() }.forEach { it.run() }
            serverTask(101).getJSONArray("photo_ids").length() == 2 && runBlocking { dao.getTaskByTaskId(101) } == null }
        val photos = app.backend.photos.values.filter { it.taskId == 101 }
        // Two different contents show the failed photo was sent, not the first one twice.
        assertEquals(2, photos.map { it.bytes.toList() }.toSet().size)
        // The task's photo ids must follow upload order.
        assertEquals(JSONArray(photos.map { it.id }).toString(), serverTask(101).getJSONArray("photo_ids").toString())
    }

    @Test fun photoHelpersSkipBytesThatAreNoImageAndKeepUploadedPathsOutWhenCancelled() = runBlocking<Unit> {
        app.login()
        ShadowBitmapFactory.setAllowInvalidImageData(false)  // bytes that are no image decode to null, as on a device
        val noImage = File(app.context.cacheDir, "x.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val id = ApiClient.uploadPhoto("demo-token", noImage, app.context, taskId = 101).getOrThrow().photo_id
        val bitmaps = mutableStateOf<List<Bitmap>>(emptyList())
        val loaded = mutableStateOf<Set<Int>>(emptySet())
        // The photo's bytes are not an image, so nothing may be added to bitmaps or to loaded.
        loadTaskPhotos(mutableStateOf(false), setOf(id), loaded, "demo-token", app.context, bitmaps)

        val (a, b) = listOf(imageFile("a.png"), imageFile("b.png"))
        val paths = mutableStateOf(listOf(a.path, b.path))
        val ids = mutableStateOf<List<Int>>(emptyList())
        val task = ApiClient.getMyTasks("demo-token", app.context).getOrThrow().tasks.first()
        var returned = false
        // returned becomes true only if uploadTaskPhotos runs to its end.
        val upload = launch { uploadTaskPhotos(paths, "demo-token", app.context, task, mutableStateOf(true), ids); returned = true }
        // Polls until the first photo's id is recorded.
        while (ids.value.isEmpty()) delay(5)
        upload.cancelAndJoin()  // cancelled while the second photo is on its way
        compose.advance(0)  // Compose hears of the state writes on the main looper
        assertTrue(bitmaps.value.isEmpty() && loaded.value.isEmpty())
        // The finished first path is removed, and the cancelled second one stays.
        assertEquals(listOf(b.path), paths.value)
        // The call must not return normally once cancelled.
        assertFalse(returned)
    }

    @Test fun completingOfflineQueuesThenWorkerUploadsPhotosCompletesAndCleansUp() = runBlocking<Unit> {
        app.login()
        ApiClient.getMyTasks("demo-token", app.context).getOrThrow()
        app.online(false)
        val activity = openTasks()
        compose.waitForText("Снять показания счётчика")
        pickPhotoAndComplete(activity, "без сети", "Фото будут загружены на сервер при появлении интернета")
        compose.waitForText("Выполненные (1)")
        compose.onNodeWithText("Выполненные (1)").tap()
        compose.waitForText("⏳ Ожидает отправки")
        // The offline completion is stored as PENDING, and nothing is sent yet.
        assertEquals("PENDING", dao.getTaskByTaskId(101)!!.syncStatus)
        assertTrue(app.backend.photos.isEmpty())

        app.online(true)
        // The worker, run directly, must succeed in one pass.
        assertEquals(ListenableWorker.Result.success(), TestListenableWorkerBuilder<TaskSyncWorker>(app.context).build().doWork())
        val photo = app.backend.photos.values.single()
        assertEquals(101, photo.taskId)
        assertTrue(serverTask(101).getBoolean("done"))
        assertEquals("без сети", serverTask(101).getString("comment"))
        assertEquals(JSONArray(listOf(photo.id)).toString(), serverTask(101).getJSONArray("photo_ids").toString())
        // After sync the offline table must be empty.
        assertTrue(dao.getAllOfflineTasks().isEmpty())
    }

    @Test fun serverRefusalMarksCompletionFailedAndCardShowsReason() = runBlocking<Unit> {
        app.login()
        OfflineTaskManager(app.context).saveTaskCompletionOffline(101, "x")
        app.backend.failing = true
        TestListenableWorkerBuilder<TaskSyncWorker>(app.context).build().doWork()
        val stored = dao.getTaskByTaskId(101)!!
        assertEquals("FAILED", stored.syncStatus)
        // With failing set, the stored reason must mention 500.
        assertTrue(stored.failureReason!!.contains("500"))
        app.backend.failing = false
        openTasks()
        compose.waitForText("Выполненные (1)")
        compose.onNodeWithText("Выполненные (1)").tap()
        compose.waitForText("✗ Ошибка отправки")
        // The card must show the failure badge and the stored reason.
        compose.onNodeWithText(stored.failureReason!!).assertExists()
    }

    @Test fun offlineCompletionWithoutPhotosReachesServerWhenNetworkReturns() = runBlocking<Unit> {
        app.login()
        ApiClient.getMyTasks("demo-token", app.context).getOrThrow()
        app.online(false)
        openTasks()
        compose.waitForText("Снять показания счётчика")
        compose.onAllNodesWithText("Завершение задачи")[0].tap()
        compose.waitForText("Завершить задачу?")
        compose.onNodeWithText("Да").tap()
        compose.waitForText("Выполненные (1)")
        val work = WorkManager.getInstance(app.context)  // what may run offline has run before the network returns
        compose.await { work.getWorkInfosByTag(TaskSyncWorker::class.java.name).get().none { it.state == WorkInfo.State.RUNNING } }

        app.online(true)  // the network comes back: WorkManager runs the work as the app queued it
        // Only work queued under the unique name task_sync_immediate is released, by marking its
        // constraints met.
        for (info in work.getWorkInfosForUniqueWork("task_sync_immediate").get())
            WorkManagerTestInitHelper.getTestDriver(app.context)!!.setAllConstraintsMet(info.id)
        compose.await { serverTask(101).getBoolean("done") }
    }

    @Test fun taskRequiringPhotoCompletesOnlyWithPhotosEachSentOnce() {
        app.login()
        val activity = openTasks()
        compose.waitForText("Сфотографировать площадку")
        // Index 1 is the card of the task that needs a photo; without photos it shows a toast and
        // no dialog opens.
        compose.onAllNodesWithText("Завершение задачи")[1].tap()
        assertEquals("Необходимо выбрать фото для выполнения этой задачи", ShadowToast.getTextOfLatestToast())
        compose.advance(100)
        assertEquals(0, compose.onAllNodesWithText("Завершить задачу?").fetchSemanticsNodes().size)

        compose.onAllNodesWithText("Загрузить фото")[1].tap()
        val (a, b, c) = listOf("a.png", "b.png", "c.png").map { Uri.fromFile(imageFile(it)) }
        // Two uris in ClipData stand for a multiple selection.
        activity.answerLastRequest(Intent().apply { clipData = ClipData.newRawUri("", a).apply { addItem(ClipData.Item(b)) } })
        // Counts server photos and also requires the uploading message to be gone.
        fun uploaded(count: Int) = app.backend.photos.size == count && compose.onAllNodesWithText("Загрузка фото на сервер...").fetchSemanticsNodes().isEmpty()
        compose.await { uploaded(2) }
        compose.onNodeWithText("Загрузить ещё фото").tap()
        activity.answerLastRequest(Intent().apply { data = c })
        compose.await { uploaded(3) }
        compose.onAllNodesWithText("Завершение задачи")[1].tap()
        compose.waitForText("Завершить задачу?")
        compose.onNodeWithText("Да").tap()
        compose.await { serverTask(102).getBoolean("done") }
        val photos = app.backend.photos.values.filter { it.taskId == 102 }
        // Three distinct contents, with three ids in upload order, show each photo was sent
        // exactly once.
        assertEquals(3, photos.map { it.bytes.toList() }.toSet().size)
        assertEquals(JSONArray(photos.map { it.id }).toString(), serverTask(102).getJSONArray("photo_ids").toString())
    }
}
