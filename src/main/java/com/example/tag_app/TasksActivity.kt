/*
 * Shows the signed-in user's tasks in two tabs, not done and done, loading them from the server
 * and laying completions stored on the device over them. TasksScreen keeps the task list as
 * Compose state and derives both tabs from it. It gives each TaskCard the stored offline record
 * for its task and a callback that marks that task done in the shared list. TaskCard picks,
 * uploads and shows photos, shows the sync badge and completes the task. Completing a task stores
 * a PENDING record through OfflineTaskManager before the server call, and WorkManager runs
 * TaskSyncWorker for pending records.
 */
package com.example.tag_app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.example.tag_app.ui.theme.TagAppTheme
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.launch
import org.json.JSONArray

/**
 * Screen for the task list. One LaunchedEffect loads tasks once, then a LazyColumn shows the tab's
 * filtered list as TaskCards. All state lives here and is shared with the cards only through
 * updateTaskLocally and the offline record looked up per task id. onBackClick is the only way out
 * of the screen; by default it does nothing.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TasksScreen(
    modifier: Modifier = Modifier,
    onBackClick: () -> Unit = {}
) {
    // The SessionManager is built again on every recomposition, and the token is read again each
    // time. A null token is turned into the "token not found" error by the load effect below.
    val context = LocalContext.current
    val sessionManager = SessionManager(context)
    val token = sessionManager.getToken()

    // Starts true so the spinner shows from the first frame. Every branch of the load effect sets
    // it false, including failure and the outer catch.
    var isLoading by remember { mutableStateOf(true) }
    // The single source of both tabs. Replacing this list, for example through updateTaskLocally,
    // moves a task between tabs on the next recomposition.
    var tasks by remember { mutableStateOf<List<TaskItem>>(emptyList()) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    var selectedTabIndex by remember { mutableStateOf(0) } // 0 - не выполненные, 1 - выполненные
    // Filled with associateBy, so if two stored records share a taskId the later one in the list
    // wins. It stays empty when there is no manager or when reading the records throws before the
    // assignment.
    var offlineTasksMap by remember { mutableStateOf<Map<Int, OfflineTaskEntity>>(emptyMap()) } // Для быстрого доступа к offline задачам
    
    // Используем remember для OfflineTaskManager с безопасной инициализацией
    val offlineTaskManager = remember {
        // If the manager cannot be built it becomes null. The screen then shows only server data,
        // and the cards cannot save completions on the device.
        try {
            OfflineTaskManager(context)
        } catch (e: Exception) {
            null
        }
    }
    // Coroutines launched here belong to this composition and are cancelled when the screen leaves
    // it, including the merge and the per-card work launched below.
    val scope = rememberCoroutineScope()

    // Функция для обновления конкретной задачи локально
    val updateTaskLocally = { taskId: Int, completed: Boolean, comment: String? ->
        tasks = tasks.map { task ->
            if (task.id == taskId) {
                // Only the task with the matching id is copied. A null comment keeps the existing
                // one. For example, invoking (5, true, null) on task 5 with comment "ok" gives
                // done = true and comment "ok". Every other task object is reused as is.
                task.copy(
                    done = completed,
                    comment = comment ?: task.comment
                )
            } else {
                task
            }
        }
    }

    // Повторная загрузка задач с сервера с учётом оффлайн данных
    fun refreshTasks() {
        if (token != null) {
            scope.launch {
                val result = ApiClient.getMyTasks(token, context)
                result.onSuccess { tasksResponse ->
                    var serverTasks = tasksResponse.tasks
                    if (offlineTaskManager != null) {
                        try {
                            val offlineTasks = offlineTaskManager.getAllOfflineCompletedTasks()
                            offlineTasksMap = offlineTasks.associateBy { it.taskId }
                            
                            if (offlineTasks.isNotEmpty()) {
                                // Объединяем серверные задачи с оффлайн данными
                                serverTasks = serverTasks.map { taskItem ->
                                    val offlineTask = offlineTasks.find { it.taskId == taskItem.id }
                                    if (offlineTask != null) {
                                        // Парсим photoIds из JSON
                                        val photoIds = try {
                                            offlineTask.photoIdsJson?.let {
                                                val jsonArray = JSONArray(it)
                                                (0 until jsonArray.length()).map { i -> jsonArray.getInt(i) }
                                            } ?: emptyList()
                                        } catch (e: Exception) {
                                            emptyList()
                                        }
                                        
                                        taskItem.copy(
                                            done = true, // Оффлайн задачи всегда выполнены
                                            photoIds = photoIds.ifEmpty { taskItem.photoIds },
                                            comment = offlineTask.comment ?: taskItem.comment
                                        )
                                    } else {
                                        taskItem
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            // Оставляем серверные задачи без изменений
                        }
                    } else {
                        offlineTasksMap = emptyMap()
                    }
                    tasks = serverTasks
                    
                    // Запускаем WorkManager для синхронизации в фоне, если есть сеть и ожидающие задачи
                    if (offlineTaskManager != null) {
                        try {
                            if (NetworkUtils.isNetworkAvailable(context)) {
                                val pendingTasks = offlineTaskManager.getPendingTasks()
                                if (pendingTasks.isNotEmpty()) {
                                    val syncWork = OneTimeWorkRequestBuilder<TaskSyncWorker>()
                                        .setConstraints(
                                            Constraints.Builder()
                                                .setRequiredNetworkType(NetworkType.CONNECTED)
                                                .build()
                                        )
                                        .build()
                                    WorkManager.getInstance(context).enqueue(syncWork)
                                }
                            }
                        } catch (e: Exception) {
                            // Не удалось проверить ожидающие задачи
                        }
                    }
                }.onFailure { e ->
                    errorMessage = e.message ?: "Ошибка загрузки задач"
                }
            }
        }
    }

    // Keyed on Unit, so it runs once when the screen enters composition and not on later
    // recompositions. A new load needs the screen to be composed again.
    LaunchedEffect(Unit) {
        // Any exception thrown directly in this block ends up as a "critical error" message and a
        // toast, so the spinner never stays forever. Exceptions inside the separately launched
        // coroutines are not caught here.
        try {
            // Сначала пытаемся синхронизировать оффлайн задачи, если есть сеть
            if (offlineTaskManager != null) {
                // Launched on its own so the task fetch below does not wait for it. The two run
                // side by side, and nothing here orders them.
                scope.launch {
                    syncOfflineTasks(offlineTaskManager)
                }
            }
            
            // Without a token no request is made. The error text replaces the list, and the effect
            // ends early.
            if (token == null) {
                errorMessage = "Токен не найден"
                isLoading = false
                return@LaunchedEffect
            }

            // Suspends until the server answers. The Result is split into onSuccess and onFailure
            // below, so a failed fetch does not throw here.
            val result = ApiClient.getMyTasks(token, context)
            result.onSuccess { tasksResponse ->
                var serverTasks = tasksResponse.tasks
                // Сначала пытаемся получить оффлайн задачи, чтобы использовать их данные, если сервер недоступен
                if (offlineTaskManager != null) {
                    // The merge runs in a further coroutine. isLoading stays true until the merge
                    // assigns tasks, so the list never shows server data without its offline
                    // overlay.
                    scope.launch {
                        try {
                            // Reads every stored completion. The same list feeds both
                            // offlineTasksMap, which the cards use for their photos and badge, and
                            // the overlay below.
                            val offlineTasks = offlineTaskManager.getAllOfflineCompletedTasks()
                            offlineTasksMap = offlineTasks.associateBy { it.taskId }
                            
                            // Объединяем серверные задачи с оффлайн данными
                            serverTasks = serverTasks.map { taskItem ->
                                val offlineTask = offlineTasks.find { it.taskId == taskItem.id }
                                if (offlineTask != null) {
                                    // Парсим photoIds из JSON
                                    val photoIds = try {
                                        // For example, photoIdsJson "[3,8]" gives [3, 8]. Null,
                                        // malformed JSON or a non-integer element gives an empty
                                        // list.
                                        offlineTask.photoIdsJson?.let {
                                            val jsonArray = JSONArray(it)
                                            (0 until jsonArray.length()).map { i -> jsonArray.getInt(i) }
                                        } ?: emptyList()
                                    } catch (e: Exception) {
                                        emptyList()
                                    }
                                    
                                    // A stored record marks the task done even if the server says
                                    // otherwise. Its photo ids replace the server's only when
                                    // non-empty, and its comment only when non-null. For example,
                                    // a record with ids [] and comment "fixed" over server ids [2]
                                    // gives done = true, photoIds [2], comment "fixed".
                                    taskItem.copy(
                                        done = true, // Оффлайн задачи всегда выполнены
                                        photoIds = photoIds.ifEmpty { taskItem.photoIds },
                                        comment = offlineTask.comment ?: taskItem.comment
                                    )
                                } else {
                                    taskItem
                                }
                            }
                        } catch (e: Exception) {
                            // Если не удалось получить оффлайн задачи, используем серверные
                        }
                        // This sits after the catch, so if reading the records failed the plain
                        // server list is still shown and loading ends.
                        tasks = serverTasks
                        isLoading = false
                        
                        // Запускаем WorkManager для синхронизации в фоне, если есть сеть
                        try {
                            // A sync request is queued only when the device reports a network
                            // right now and at least one pending record exists. The CONNECTED
                            // constraint still makes WorkManager wait if the connection drops
                            // before it runs.
                            if (NetworkUtils.isNetworkAvailable(context)) {
                                val pendingTasks = offlineTaskManager.getPendingTasks()
                                if (pendingTasks.isNotEmpty()) {
                                    val syncWork = OneTimeWorkRequestBuilder<TaskSyncWorker>()
                                        .setConstraints(
                                            Constraints.Builder()
                                                .setRequiredNetworkType(NetworkType.CONNECTED)
                                                .build()
                                        )
                                        .build()
                                    // Each load that finds pending records enqueues a new one-time
                                    // request. It is not unique work, so repeated loads can queue
                                    // several runs.
                                    WorkManager.getInstance(context).enqueue(syncWork)
                                }
                            }
                        } catch (e: Exception) {
                            // Не удалось проверить ожидающие задачи
                        }
                    }
                } else {
                    // Если OfflineTaskManager недоступен, просто используем серверные задачи
                    offlineTasksMap = emptyMap()
                    // Without a manager the server list is used as is, and loading ends in the
                    // same pass.
                    tasks = serverTasks
                    isLoading = false
                }
            }.onFailure { e ->
                errorMessage = e.message ?: "Ошибка загрузки задач"
                // The error text replaces the list. The same message is also shown once as a
                // toast, falling back to a fixed text when the exception has no message.
                isLoading = false
                Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            // Covers exceptions thrown while starting the work above, for example from the fetch
            // call itself.
            errorMessage = "Критическая ошибка: ${e.message}"
            isLoading = false
            Toast.makeText(context, "Произошла ошибка при загрузке задач", Toast.LENGTH_SHORT).show()
        }
    }

    // Разделяем задачи на выполненные и не выполненные
    val incompleteTasks = tasks.filter { !it.done }
    // Both lists are recomputed from tasks on every recomposition. The done flag puts each task in
    // exactly one of them, and their sizes feed the tab titles.
    val completedTasks = tasks.filter { it.done }

    // Top bar, tab row, then exactly one of: spinner, error, empty message or list.
    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The back arrow calls onBackClick. TasksActivity passes finish() for it.
        CenterAlignedTopAppBar(
            title = { Text("Мои задачи") },
            navigationIcon = {
                IconButton(onClick = onBackClick) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
                }
            }
        )
        
        // Табы для переключения между выполненными и не выполненными задачами
        TabRow(
            selectedTabIndex = selectedTabIndex
        ) {
            // The counts come from the filtered lists, so they change as soon as updateTaskLocally
            // moves a task.
            Tab(
                selected = selectedTabIndex == 0,
                onClick = { selectedTabIndex = 0 },
                text = { Text("Не выполненные (${incompleteTasks.size})") }
            )
            Tab(
                selected = selectedTabIndex == 1,
                onClick = { selectedTabIndex = 1 },
                text = { Text("Выполненные (${completedTasks.size})") }
            )
        }

        // Loading is checked before the error. An error is shown even when tasks from an earlier
        // load exist, and the empty text appears only for the tab that is selected.
        if (isLoading) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(16.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                CircularProgressIndicator()
                Spacer(modifier = Modifier.height(16.dp))
                Text("Загрузка задач...")
            }
        } else if (errorMessage != null) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(16.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = "Ошибка: $errorMessage",
                    color = androidx.compose.ui.graphics.Color.Red,
                    textAlign = TextAlign.Center
                )
            }
        } else if (selectedTabIndex == 0 && incompleteTasks.isEmpty()) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(16.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = "Нет невыполненных задач",
                    fontSize = 18.sp,
                    textAlign = TextAlign.Center
                )
            }
        } else if (selectedTabIndex == 1 && completedTasks.isEmpty()) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(16.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = "Нет выполненных задач",
                    fontSize = 18.sp,
                    textAlign = TextAlign.Center
                )
            }
        } else {
            // Only the selected tab's list is composed. Items have no key, so card state follows
            // list position unless keyed inside TaskCard.
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Both tabs pass the shared callback and the stored record for the task, and only
                // the completed tab sets isCompleted. A task with no stored record gets null.
                if (selectedTabIndex == 0) {
                    // Показываем невыполненные задачи
                    items(incompleteTasks) { task ->
                        TaskCard(
                            task = task,
                            token = token,
                            offlineTaskManager = offlineTaskManager,
                            updateTaskLocally = updateTaskLocally,
                            offlineTask = offlineTasksMap[task.id]
                        )
                    }
                } else {
                    // Показываем выполненные задачи
                    items(completedTasks) { task ->
                        TaskCard(
                            task = task, 
                            isCompleted = true, 
                            token = token,
                            offlineTaskManager = offlineTaskManager,
                            updateTaskLocally = updateTaskLocally,
                            offlineTask = offlineTasksMap[task.id]
                        )
                    }
                }
            }
        }
    }
}

/**
 * Card for one task. For an open task it shows the description, lets the user pick photos that are
 * copied into app storage and uploaded when online, and completes the task after a confirm dialog.
 * For a done task it shows the photos and the comment. Effects load the sync badge, the server and
 * local photos, and mark the task read. Completion reports back through updateTaskLocally, which
 * moves the task to the other tab.
 */
@Composable
fun TaskCard(
    task: TaskItem,
    isCompleted: Boolean = false,
    token: String? = null,
    offlineTaskManager: OfflineTaskManager? = null,
    updateTaskLocally: ((Int, Boolean, String?) -> Unit)? = null,
    offlineTask: OfflineTaskEntity? = null
) {
    // Context is used for toasts, content access, file storage, network checks and WorkManager.
    val context = LocalContext.current
    // Upload, photo loading and completion run here, so they are cancelled if the card leaves
    // composition.
    val scope = rememberCoroutineScope()
    // Set by the complete button once the photo rule passes, and cleared by confirm, dismiss or
    // cancel.
    var showConfirmDialog by remember { mutableStateOf(false) }
    // True from confirm until the send finishes. While true, both buttons are disabled and the
    // complete button shows a spinner.
    var isCompleting by remember { mutableStateOf(false) }
    var syncStatus by remember { mutableStateOf<String?>(null) } // Статус синхронизации для оффлайн задач
    var failureReason by remember { mutableStateOf<String?>(null) } // Причина неудачи отправки
    // Bound to the dialog field. Dismissing keeps the text, while confirming clears it.
    var commentText by remember { mutableStateOf("") }
    // The photo state below is keyed by task.id: the list reuses a card's slot for the next task
    // when one leaves the tab, and that task starts with its own photos.
    var localPhotoPaths by remember(task.id) { 
        // Read from offlineTask only on the first composition for this task. A different
        // offlineTask passed in later does not reset it. Malformed JSON gives an empty list.
        mutableStateOf<List<String>>(
            offlineTask?.localPhotoPathsJson?.let {
                try {
                    val jsonArray = JSONArray(it)
                    (0 until jsonArray.length()).map { i -> jsonArray.getString(i) }
                } catch (e: Exception) {
                    emptyList()
                }
            } ?: emptyList()
        )
    }
    // Set by the photo picker only when the network is available, and cleared by the upload
    // effect's finally block. Both buttons are disabled while it is set.
    var isUploadingPhoto by remember { mutableStateOf(false) } // Флаг загрузки фото
    // Holds each path that got a server id. The upload effect skips these paths, and completion
    // sends only the other paths as local paths.
    var uploadedLocalPaths by remember(task.id) { mutableStateOf<Set<String>>(emptySet()) } // Пути уже загруженных на сервер фото
    // Инициализируем uploadedPhotoIds из данных задачи и из оффлайн задачи
    var uploadedPhotoIds by remember(task.id) { 
        // Union of the task's photo_id, its photoIds and the stored record's ids, without
        // duplicates. For example, photo_id 2, photoIds [2, 5] and stored "[5,9]" give [2, 5, 9].
        // If the stored JSON cannot be read, the fallback is [photo_id] when set, otherwise
        // photoIds or empty, so stored ids are dropped.
        mutableStateOf<List<Int>>(
            try {
                // Собираем все photo_id из разных источников
                val allPhotoIds = mutableSetOf<Int>()
                
                // Из задачи
                task.photo_id?.let { allPhotoIds.add(it) }
                task.photoIds?.let { allPhotoIds.addAll(it) }
                
                // Из оффлайн задачи
                offlineTask?.photoIdsJson?.let {
                    val jsonArray = JSONArray(it)
                    for (i in 0 until jsonArray.length()) {
                        allPhotoIds.add(jsonArray.getInt(i))
                    }
                }
                
                allPhotoIds.toList()
            } catch (e: Exception) {
                task.photo_id?.let { listOf(it) } ?: task.photoIds ?: emptyList()
            }
        )
    }
    
    // Фото задачи для отображения (загружаются всегда, если есть photo_id/photoIds)
    var photoBitmaps by remember(task.id) { mutableStateOf<List<Bitmap?>>(emptyList()) }
    // Holds ids already requested in this card, whether the request worked or not, so the same id
    // is not fetched twice.
    var loadedPhotoIds by remember(task.id) { mutableStateOf<Set<Int>>(emptySet()) } // Отслеживаем, какие фото уже загружены
    // Local paths already decoded in this card, so a path is decoded at most once.
    var loadedLocalPaths by remember(task.id) { mutableStateOf<Set<String>>(emptySet()) } // Отслеживаем, какие пути уже загружены
    // Set by both loading coroutines in the effect below. Whichever finishes first clears it.
    var isLoadingPhoto by remember { mutableStateOf(false) }
    
    // Лаунчер для выбора фото (одно или несколько)
    val photoPickerLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetMultipleContents()
    ) { uris: List<Uri> ->
        if (uris.isNotEmpty()) {
            // Runs when the picker returns. An empty result, as when the user cancels, does
            // nothing. Paths and bitmaps are collected first and added to state in one assignment
            // each.
            val newPaths = mutableListOf<String>()
            val newBitmaps = mutableListOf<Bitmap?>()
            
            // The index is part of the file name, so several photos picked at once get distinct
            // files even with the same timestamp.
            uris.forEachIndexed { index, uri ->
                try {
                    // Сохраняем фото локально (индекс различает фото, выбранные в одну миллисекунду)
                    val localFile = File(context.filesDir, "offline_photos/task_photo_${task.id}_${System.currentTimeMillis()}_$index.jpg")
                    // Creates the offline_photos folder under filesDir if it is missing. A failure
                    // here shows up as an exception on write and is caught below.
                    localFile.parentFile?.mkdirs()
                    
                    // The stream is opened twice, once to copy and once to decode, because copying
                    // reads the first stream to its end.
                    context.contentResolver.openInputStream(uri)?.use { input ->
                        FileOutputStream(localFile).use { output ->
                            input.copyTo(output)
                        }
                    }
                    
                    // Absolute paths are stored, and these same strings are later written to the
                    // stored record and decoded by path.
                    newPaths.add(localFile.absolutePath)
                    
                    // Загружаем Bitmap для отображения
                    context.contentResolver.openInputStream(uri)?.use { input ->
                        val bitmap = BitmapFactory.decodeStream(input)
                        // A photo that cannot be decoded adds no bitmap, so this list can hold
                        // fewer entries than newPaths.
                        if (bitmap != null) {
                            newBitmaps.add(bitmap)
                        }
                    }
                } catch (e: Exception) {
                    // A failure on one photo shows a toast and the loop goes on with the rest.
                    Toast.makeText(context, "Ошибка сохранения фото", Toast.LENGTH_SHORT).show()
                }
            }
            
            // Appends to the existing selection. The new list is also a key of the upload effect,
            // so assigning it restarts that effect.
            if (newPaths.isNotEmpty()) {
                localPhotoPaths = localPhotoPaths + newPaths
            }
            // The picked bitmaps are appended after any bitmaps already shown, loaded from the
            // server or from disk.
            if (newBitmaps.isNotEmpty()) {
                photoBitmaps = photoBitmaps + newBitmaps
            }
            
            // После сохранения фото локально, загружаем их на сервер, если есть сеть
            // ВАЖНО: Фото сохраняются локально в любом случае, но на сервер загружаются только при наличии сети
            if (NetworkUtils.isNetworkAvailable(context)) {
                // The upload effect is keyed on this flag and on localPhotoPaths, so setting it
                // starts the upload of every path not yet on the server.
                isUploadingPhoto = true // Триггерим загрузку
            } else {
                // Если нет сети, просто уведомляем, что фото сохранены локально
                Toast.makeText(context, "Фото сохранены локально. Будут загружены при появлении интернета.", Toast.LENGTH_SHORT).show()
            }
        }
    }
    
    // LaunchedEffect для загрузки фото на сервер
    LaunchedEffect(localPhotoPaths, isUploadingPhoto) {
        // All three conditions must hold, so a change to localPhotoPaths alone, while offline,
        // starts nothing. The work is launched in the card scope, so a restart of this effect does
        // not cancel an upload already running.
        if (token != null && isUploadingPhoto && localPhotoPaths.isNotEmpty()) {
            scope.launch {
                try {
                    val newPhotoIds = mutableListOf<Int>()
                    // Paths are uploaded one at a time, each waiting for the previous one. A
                    // failed upload adds no id and leaves the path out of uploadedLocalPaths.
                    localPhotoPaths.filter { it !in uploadedLocalPaths }.forEach { path ->
                        ApiClient.uploadPhoto(token, File(path), context, taskId = task.id).onSuccess { response ->
                            newPhotoIds.add(response.photo_id)
                            // Recorded only on success, together with the returned photo_id.
                            uploadedLocalPaths = uploadedLocalPaths + path
                        }
                    }
                    // Only paths not yet on the server are sent; a failed one is tried again with
                    // the next pick, without notice. New ids are merged and de-duplicated, for
                    // example [4] plus [7,4] gives [4,7].
                    if (newPhotoIds.isNotEmpty()) {
                        uploadedPhotoIds = (uploadedPhotoIds + newPhotoIds).distinct()
                    }
                } finally {
                    // Cleared even if an upload throws. That re-enables the buttons and restarts
                    // this effect, which then does nothing because the flag is false.
                    isUploadingPhoto = false
                }
            }
        }
    }
    
    // Пытаемся синхронизировать оффлайн задачу, если она еще не синхронизирована
    LaunchedEffect(task.id) {
        // Runs once per task id. It loads the sync badge, then server photos, then local photos,
        // and marks the task read. Each part except the last runs in its own coroutine in the card
        // scope.
        if (offlineTaskManager != null) {
            scope.launch {
                try {
                    // Reads all stored completions and keeps the one for this task. With no record
                    // both values are null, and no badge is shown.
                    val offlineTaskData = offlineTaskManager.getAllOfflineCompletedTasks()
                        .find { it.taskId == task.id }
                    syncStatus = offlineTaskData?.syncStatus
                    failureReason = offlineTaskData?.failureReason
                } catch (e: Exception) {
                    // A read failure hides the badge. failureReason keeps whatever it held before.
                    syncStatus = null
                }
            }
        }
        
        // Загружаем фото при инициализации
        val photoIdsToLoad = mutableSetOf<Int>()
        // A set, so an id that is both uploaded and on the task is fetched once.
        photoIdsToLoad.addAll(uploadedPhotoIds)
        task.photo_id?.let { photoIdsToLoad.add(it) }
        task.photoIds?.let { photoIdsToLoad.addAll(it) }
        
        // Fetching needs the token, so without it server photos are never shown.
        if (photoIdsToLoad.isNotEmpty() && token != null) {
            scope.launch {
                // Shows the spinner in place of the photos on a completed card until this loop or
                // the local one ends.
                isLoadingPhoto = true
                try {
                    // Each id is fetched in turn. A successful response is decoded into a bitmap
                    // and appended. A decode that returns null is appended as a null entry, which
                    // the completed view skips.
                    photoIdsToLoad.filter { it !in loadedPhotoIds }.forEach { photoId ->
                        ApiClient.getPhoto(token, photoId, context).onSuccess { bytes ->
                            photoBitmaps = photoBitmaps + BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                        }
                        // Marked even when the request fails, so a failed photo is not retried
                        // while this card stays composed.
                        loadedPhotoIds = loadedPhotoIds + photoId
                    }
                } finally {
                    isLoadingPhoto = false
                }
            }
        }
        
        // Загружаем локальные фото, если есть
        if (localPhotoPaths.isNotEmpty()) {
            // Decodes from the stored paths, for example those restored from the stored record.
            // The order in which these and the server photos are appended depends on which
            // coroutine runs first.
            scope.launch {
                isLoadingPhoto = true
                try {
                    // Paths that cannot be decoded are still marked as loaded and add no bitmap.
                    localPhotoPaths.filter { it !in loadedLocalPaths }.forEach { path ->
                        val bitmap = BitmapFactory.decodeFile(path)
                        if (bitmap != null) {
                            photoBitmaps = photoBitmaps + bitmap
                        }
                        loadedLocalPaths = loadedLocalPaths + path
                    }
                } finally {
                    isLoadingPhoto = false
                }
            }
        }
        
        // Обновляем read_at при просмотре, если он не был установлен
        if (token != null) {
            // Only tasks with no read_at are marked. The result is not checked, and the local task
            // keeps read_at null.
            if (task.read_at == null) {
                scope.launch {
                    ApiClient.markTaskAsRead(token, task.id, context)
                }
            }
        }
    }

    // Done tasks use the tertiary container color, open tasks the surface variant.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        colors = CardDefaults.cardColors(
            containerColor = if (isCompleted) 
                MaterialTheme.colorScheme.tertiaryContainer
            else 
                MaterialTheme.colorScheme.surfaceVariant
        )
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // The title takes all width left over, so the badge sits at the right end of the row.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = task.title,
                    fontWeight = FontWeight.Bold,
                    fontSize = 18.sp,
                    modifier = Modifier.weight(1f)
                )
                // Показываем статус синхронизации для оффлайн задач
                if (syncStatus != null) {
                    // The badge color and text follow the stored status string. For example,
                    // "PENDING" gives the secondary color and the waiting text, and an unknown
                    // status gives an empty label.
                    Surface(
                        color = when (syncStatus) {
                            "SYNCED" -> MaterialTheme.colorScheme.primary
                            "PENDING" -> MaterialTheme.colorScheme.secondary
                            "FAILED" -> MaterialTheme.colorScheme.error
                            else -> MaterialTheme.colorScheme.surfaceVariant
                        },
                        shape = MaterialTheme.shapes.small,
                        modifier = Modifier.padding(start = 8.dp)
                    ) {
                        Text(
                            text = when (syncStatus) {
                                "SYNCED" -> "✓ Отправлено"
                                "PENDING" -> "⏳ Ожидает отправки"
                                "FAILED" -> "✗ Ошибка отправки"
                                else -> ""
                            },
                            fontSize = 12.sp,
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)
                        )
                    }
                }
            }
            
            // Показываем причину неудачной отправки, если она есть
            if (syncStatus == "FAILED" && failureReason != null) {
                // The stored reason appears under the title only for a FAILED record that has a
                // reason.
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = failureReason!!,
                    fontSize = 11.sp,
                    color = MaterialTheme.colorScheme.onErrorContainer
                )
            }
            
            // Для выполненных задач показываем фото и комментарий в одном месте
            if (isCompleted) {
                // Отображение фотографии(ий) (максимальная ширина, адаптация по высоте)
                if (photoBitmaps.isNotEmpty() || localPhotoPaths.isNotEmpty() || task.photo_id != null || task.photoIds != null) {
                    // The section appears when any photo source exists, even if nothing was
                    // decoded. In that case only this spacer is added.
                    Spacer(modifier = Modifier.height(8.dp))
                    // A loading spinner replaces all photos until loading is cleared, even if some
                    // bitmaps are already decoded.
                    if (isLoadingPhoto) {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(200.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            CircularProgressIndicator()
                        }
                    } else if (photoBitmaps.isNotEmpty()) {
                        // Показываем все фото одно за другим
                        Column(
                            modifier = Modifier.fillMaxWidth(),
                            verticalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            // Null entries are skipped, but the gap spacer still follows them.
                            // Photos are drawn at 70% opacity, fit to the width and capped at
                            // 300dp high.
                            photoBitmaps.forEachIndexed { index, bitmap ->
                                if (bitmap != null) {
                                    Image(
                                        bitmap = bitmap.asImageBitmap(),
                                        contentDescription = "Фото выполнения ${index + 1}",
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .heightIn(max = 300.dp)
                                            .alpha(0.7f),
                                        contentScale = ContentScale.Fit
                                    )
                                }
                                // Adds the gap after every photo but the last.
                                if (index < photoBitmaps.size - 1) {
                                    Spacer(modifier = Modifier.height(4.dp))
                                }
                            }
                        }
                    }
                }
                // Показываем комментарий под фото
                if (task.comment != null && task.comment.isNotBlank()) {
                    // Shown only for a non-blank comment, which comes from the task or from the
                    // stored record's overlay.
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        text = "Комментарий: ${task.comment}",
                        fontSize = 14.sp
                    )
                }
            } else {
                // Для невыполненных задач показываем описание, если оно есть
                if (task.description.isNotBlank()) {
                    // A blank description leaves no row at all.
                    Text(
                        text = task.description,
                        fontSize = 14.sp
                    )
                }
                
                // Показываем локальные фото (если они есть)
                if (localPhotoPaths.isNotEmpty()) {
                    // Shown only for photos picked or restored in this card. Server photos of an
                    // open task are loaded but not listed here.
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        text = "Выбранные фотографии:",
                        fontWeight = FontWeight.Bold,
                        fontSize = 12.sp
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    // Показываем все фото
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Each path is drawn with the bitmap at the same index. When the bitmap
                        // list holds fewer entries than there are paths, the missing ones show a
                        // small spinner.
                        localPhotoPaths.forEachIndexed { index, path ->
                            val bitmap = photoBitmaps.getOrNull(index)
                            if (bitmap != null) {
                                Image(
                                    bitmap = bitmap.asImageBitmap(),
                                    contentDescription = "Фото ${index + 1}",
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .heightIn(max = 200.dp),
                                    contentScale = ContentScale.Fit
                                )
                            } else {
                                // Показываем плейсхолдер, если Bitmap еще не загружен
                                CircularProgressIndicator(
                                    modifier = Modifier
                                        .height(50.dp)
                                        .padding(vertical = 8.dp)
                                )
                            }
                            if (index < localPhotoPaths.size - 1) {
                                Spacer(modifier = Modifier.height(4.dp))
                            }
                        }
                    }
                    Spacer(modifier = Modifier.height(4.dp))
                    // Checked in order: uploading now; offline with no uploaded ids; at least one
                    // uploaded id. Online with no ids and no upload running shows no status line.
                    if (isUploadingPhoto) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            CircularProgressIndicator(
                                modifier = Modifier.height(16.dp).padding(end = 8.dp),
                                strokeWidth = 2.dp
                            )
                            Text(
                                text = "Загрузка фото на сервер...",
                                fontSize = 11.sp,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    } else if (!NetworkUtils.isNetworkAvailable(context) && uploadedPhotoIds.isEmpty()) {
                        // The network is checked on each recomposition, so this line follows
                        // connectivity only when the card redraws.
                        Text(
                            text = "Фото будут загружены на сервер при появлении интернета",
                            fontSize = 11.sp,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    } else if (uploadedPhotoIds.isNotEmpty()) {
                        // Shown once any id is known, even if some picked photos are still only
                        // local.
                        Text(
                            text = "Фото загружены на сервер",
                            fontSize = 11.sp,
                            color = MaterialTheme.colorScheme.primary
                        )
                    }
                }
                
                // Кнопка для загрузки фото (если задача не выполнена и есть токен)
                if (!isCompleted && token != null) {
                    Spacer(modifier = Modifier.height(8.dp))
                    Button(
                        onClick = {
                            photoPickerLauncher.launch("image/*")
                        },
                        enabled = !isUploadingPhoto && !isCompleting,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        // The label changes once at least one photo is selected.
                        Text(if (localPhotoPaths.isEmpty()) "Загрузить фото" else "Загрузить ещё фото")
                    }
                }
                
                // Кнопка завершения задачи (только для невыполненных задач)
                if (!isCompleted) {
                    // Shown for every open task. The rule in onClick decides whether the dialog
                    // opens.
                    Spacer(modifier = Modifier.height(12.dp))
                    // Disabled while completing so the confirm dialog cannot start a second
                    // completion, and while photos upload so none is left out of it.
                    Button(
                        onClick = { 
                            // Задача с обязательным фото не завершается без фото (как в TaskCardContent)
                            if (task.requires_photo && uploadedPhotoIds.isEmpty() && task.photo_id == null &&
                                task.photoIds.isNullOrEmpty() && localPhotoPaths.isEmpty()) {
                                // Blocks only tasks that need a photo and have none from any
                                // source. For example, one picked local path is enough even if it
                                // never uploaded.
                                Toast.makeText(context, "Необходимо выбрать фото для выполнения этой задачи", Toast.LENGTH_SHORT).show()
                            } else {
                                // Opens the dialog. Nothing is sent until the user confirms.
                                showConfirmDialog = true
                            }
                        },
                        enabled = !isCompleting && !isUploadingPhoto,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        if (isCompleting) {
                            CircularProgressIndicator(
                                modifier = Modifier.height(16.dp),
                                strokeWidth = 2.dp
                            )
                        } else {
                            Text("Завершение задачи")
                        }
                    }
                }
            }
        }
    }
    
    // Диалог подтверждения завершения задачи
    if (showConfirmDialog) {
        // Tapping outside or pressing back closes the dialog, keeps the comment and changes
        // nothing else.
        AlertDialog(
            onDismissRequest = { showConfirmDialog = false },
            title = { Text("Завершить задачу?") },
            text = {
                Column {
                    // The comment field is optional. A blank value is sent and stored as null.
                    Text("Вы уверены, что хотите отметить эту задачу как выполненную?")
                    Spacer(modifier = Modifier.height(16.dp))
                    TextField(
                        value = commentText,
                        onValueChange = { commentText = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Комментарий") }
                    )
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        showConfirmDialog = false
                        isCompleting = true
                        
                        // The comment is read now: the field is cleared below, before the launched work runs
                        val completionComment = commentText.ifBlank { null }
                        // Отправка запроса на сервер или сохранение оффлайн
                        if (token != null) {
                            // The whole send runs in the card scope. Every exit path below resets
                            // isCompleting, and every path but the no-manager offline case marks
                            // the task done through updateTaskLocally.
                            scope.launch {
                                // Uploaded ids are sent as ids, and every photo not yet on the
                                // server goes as a local path, so a mix of uploaded and
                                // not-yet-uploaded photos keeps both.
                                try {
                                    // Используем все фото: из локальных и загруженных
                                    // Если фото еще загружаются, используем локальные пути как fallback
                                    val photoIdsToSend = uploadedPhotoIds.toList()
                                    
                                    // Если фото еще загружаются или не загружены, используем локальные пути:
                                    // локальные пути фото, которые ещё не загружены на сервер.
                                    // Example: uploadedPhotoIds [4] from path a, with local paths
                                    // [a, b], sends ids [4] and paths [b]. uploadedPhotoIds empty
                                    // with local paths [a, b] sends no ids and paths [a, b]. Empty
                                    // lists are turned into null, so the record and the request
                                    // carry null rather than [].
                                    val photoIdsList = photoIdsToSend.ifEmpty { null }
                                    val localPathsList = localPhotoPaths.filter { it !in uploadedLocalPaths }.ifEmpty { null }
                                    
                                    // ВАЖНО: Проверяем наличие сети перед отправкой
                                    if (!NetworkUtils.isNetworkAvailable(context)) {
                                        // Если нет сети, сразу сохраняем оффлайн
                                        Toast.makeText(context, "Нет интернета. Сохраняю оффлайн...", Toast.LENGTH_SHORT).show()
                                        // Offline: with a manager, the completion is stored, the
                                        // task is marked done and a sync is scheduled. Without
                                        // one, nothing is saved and the task stays open.
                                        if (offlineTaskManager != null) {
                                            // PENDING marks a completion that has not yet reached
                                            // the server. The same fields are built again in the
                                            // online branch below.
                                            val offlineTask = OfflineTaskEntity(
                                                taskId = task.id,
                                                comment = completionComment,
                                                photoIdsJson = photoIdsList?.let { JSONArray(it).toString() },
                                                localPhotoPathsJson = localPathsList?.let { JSONArray(it).toString() },
                                                syncStatus = "PENDING"
                                            )
                                            // This is awaited before the task is marked done, so
                                            // the record exists before the card moves tabs.
                                            offlineTaskManager.saveOfflineTask(offlineTask)
                                            
                                            // Мгновенно обновляем задачу локально
                                            updateTaskLocally?.invoke(task.id, true, completionComment)
                                            
                                            // Resetting here also clears the picked photos, while
                                            // the files stay in app storage for the record's
                                            // paths.
                                            isCompleting = false
                                            // Очищаем состояние
                                            uploadedPhotoIds = emptyList()
                                            // Clearing the paths changes a key of the upload
                                            // effect, which then does nothing because the list is
                                            // empty.
                                            localPhotoPaths = emptyList()
                                            
                                            // Like the requests queued from TasksScreen, it waits for the network.
                                            offlineTaskManager.scheduleImmediateSync()
                                        } else {
                                            // The task is not marked done, so it stays in the open
                                            // tab and can be completed again.
                                            isCompleting = false
                                            Toast.makeText(context, "Не удалось сохранить задачу", Toast.LENGTH_SHORT).show()
                                        }
                                        // Ends the coroutine, so no server request is made while
                                        // offline.
                                        return@launch
                                    }
                                    
                                    // ВАЖНО: Всегда сохраняем задачу оффлайн перед попыткой онлайн-отправки
                                    // Это гарантирует сохранение всех изменений на случай проблемы с сетью после отправки
                                    if (offlineTaskManager != null) {
                                        // Online: the record is stored and the task marked done
                                        // before the request. A failure or crash during the
                                        // request still leaves a pending completion.
                                        val offlineTask = OfflineTaskEntity(
                                            taskId = task.id,
                                            comment = completionComment,
                                            photoIdsJson = photoIdsList?.let { JSONArray(it).toString() }, // Сохраняем ID загруженных фото (если они есть)
                                            localPhotoPathsJson = localPathsList?.let { JSONArray(it).toString() }, // Сохраняем локальные пути к фото (если они есть)
                                            syncStatus = "PENDING" // Помечаем как PENDING, будет удалено после успешной отправки
                                        )
                                        // Without a manager no record is stored, and the outcome
                                        // depends only on the request below.
                                        offlineTaskManager.saveOfflineTask(offlineTask)
                                        
                                        // Мгновенно обновляем задачу локально
                                        updateTaskLocally?.invoke(task.id, true, completionComment)
                                    }
                                    
                                    // Теперь пытаемся отправить онлайн
                                    // ВАЖНО: Отправляем photoIdsList, даже если оно null или пустой список
                                    val result = ApiClient.completeTask(
                                        token = token, 
                                        taskId = task.id, 
                                        comment = completionComment, 
                                        photoIds = photoIdsList,
                                        context = context
                                    )
                                    
                                    // On success the pending record is deleted only if the network
                                    // is still reported as available at that moment and it holds no
                                    // photo still to upload. Otherwise it stays for a worker run.
                                    // The request below is queued as well, so a lost connection here
                                    // queues two worker runs.
                                    result.onSuccess { message ->
                                        Toast.makeText(context, "Задача выполнена. Сохранена в выполненные.", Toast.LENGTH_SHORT).show()
                                        // Clears the spinner and the picked photos. The task was
                                        // already marked done before the request.
                                        isCompleting = false
                                        // Очищаем состояние после успешного завершения
                                        uploadedPhotoIds = emptyList()
                                        // Clears the card's selection. The record written above
                                        // still holds the paths that were not uploaded.
                                        localPhotoPaths = emptyList()
                                        
                                        // ВАЖНО: Проверяем, не прервалось ли соединение после отправки
                                        // Если нет сети, НЕ удаляем оффлайн задачу - она останется для проверки при возобновлении сети
                                        if (offlineTaskManager != null) {
                                            // A further coroutine checks the network after the
                                            // success toast. The rest of this block does not wait
                                            // for it.
                                            scope.launch {
                                                // Проверяем, есть ли еще сеть после успешной отправки
                                                val hasNetwork = NetworkUtils.isNetworkAvailable(context)
                                                
                                                // With a network and no pending local paths, the
                                                // stored record is deleted. If there were local
                                                // paths, it stays for TaskSyncWorker to upload them.
                                                if (hasNetwork) {
                                                    // Сеть есть - можно удалять оффлайн задачу, если в ней нет
                                                    // неотправленных фото: их загрузит TaskSyncWorker ниже
                                                    if (localPathsList == null) offlineTaskManager.deleteOfflineTask(task.id)
                                                } else {
                                                    // Сеть прервалась после отправки - НЕ удаляем оффлайн задачу
                                                    // Она будет проверена при возобновлении сети через TaskSyncWorker
                                                    android.util.Log.i("TasksActivity", "Сеть прервалась после отправки задачи ${task.id}. Оффлайн задача сохранена для проверки при возобновлении сети.")
                                                    // Запускаем проверку при возобновлении сети
                                                    val syncWork = OneTimeWorkRequestBuilder<TaskSyncWorker>().build()
                                                    // This request has no network constraint, so
                                                    // WorkManager may start it right away.
                                                    WorkManager.getInstance(context).enqueue(syncWork)
                                                }
                                            }
                                        }
                                        
                                        // Запускаем синхронизацию для проверки, что задача попала на сервер
                                        if (offlineTaskManager != null) {
                                            // Queued on every success when a manager exists, also
                                            // without a network constraint.
                                            val syncWork = OneTimeWorkRequestBuilder<TaskSyncWorker>().build()
                                            WorkManager.getInstance(context).enqueue(syncWork)
                                        }
                                        // Локальное состояние уже обновлено выше через updateTaskLocally
                                    }.onFailure { error ->
                                        // Если отправка не удалась, А задача уже сохранена оффлайн выше
                                        // Она будет синхронизирована автоматически через WorkManager при появлении сети
                                        android.util.Log.w("TasksActivity", "Не удалось отправить задачу онлайн: ${error.message}. Задача сохранена оффлайн и будет синхронизирована при появлении сети.")
                                        
                                        // Мгновенно обновляем задачу локально (она уже помечена как выполненная оффлайн)
                                        updateTaskLocally?.invoke(task.id, true, completionComment)
                                        
                                        // The same reset as on success. The record stored above
                                        // stays PENDING for the worker.
                                        isCompleting = false
                                        // Очищаем состояние
                                        uploadedPhotoIds = emptyList()
                                        // The picked paths now live only in the stored record, so
                                        // the card cannot retry the upload itself.
                                        localPhotoPaths = emptyList()
                                        
                                        // The user is told the task is saved, because the record
                                        // exists whenever a manager does.
                                        Toast.makeText(context, "Задача сохранена. Будет отправлена при появлении сети.", Toast.LENGTH_SHORT).show()
                                        
                                        // Запускаем синхронизацию при появлении сети
                                        offlineTaskManager?.scheduleImmediateSync()
                                    }
                                } catch (e: Exception) {
                                    // КРИТИЧЕСКАЯ ОШИБКА: Задача уже сохранена оффлайн выше (если OfflineTaskManager доступен)
                                    // Она будет синхронизирована автоматически через WorkManager при появлении сети
                                    android.util.Log.e("TasksActivity", "Критическая ошибка при завершении задачи: ${e.message}. Задача уже сохранена оффлайн.", e)
                                    
                                    // Мгновенно обновляем задачу локально
                                    updateTaskLocally?.invoke(task.id, true, completionComment)
                                    
                                    // Reached only for exceptions thrown inside this block. The
                                    // task is still marked done locally even if the exception came
                                    // before the record was saved.
                                    isCompleting = false
                                    // Очищаем состояние
                                    uploadedPhotoIds = emptyList()
                                    // The picked photos are cleared here as on the other paths, so
                                    // the card shows none after the error.
                                    localPhotoPaths = emptyList()
                                    
                                    // The same reset as on failure, with a different toast.
                                    Toast.makeText(context, "Произошла ошибка при отправке. Задача сохранена и будет синхронизирована при появлении сети.", Toast.LENGTH_SHORT).show()
                                    
                                    // Запускаем синхронизацию при появлении сети
                                    offlineTaskManager?.scheduleImmediateSync()
                                }
                            }
                        } else {
                            // Without a token nothing is sent or stored. The dialog closes and the
                            // comment is cleared below.
                            Toast.makeText(context, "Токен не найден", Toast.LENGTH_SHORT).show()
                            // Resets the flag set just above, so the buttons enable again.
                            isCompleting = false
                        }
                        
                        showConfirmDialog = false
                        commentText = ""
                    }
                ) {
                    // Confirms the completion with the comment typed so far.
                    Text("Да")
                }
            },
            dismissButton = {
                Button(onClick = { showConfirmDialog = false }) {
                    // Closes the dialog only. The typed comment is kept for the next time it
                    // opens.
                    Text("Отмена")
                }
            }
        )
    }
}

/**
 * Activity that only hosts TasksScreen inside the app theme.
 */
class TasksActivity : ComponentActivity() {
    /**
     * No saved state is restored. The screen loads its tasks afresh on each creation.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Must run before setContent, as required for every ComponentActivity.
        super.onCreate(savedInstanceState)
        // Back in the top bar finishes this activity and returns to whatever started it.
        setContent { TagAppTheme { TasksScreen(onBackClick = { finish() }) } }
    }
}
