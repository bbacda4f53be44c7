/*
 * A Compose confirm button that records a task's completion locally first and then reports it to
 * the server through ApiClient. When the server accepts it, the local record is flagged as synced.
 * When the server call fails with an exception, the task is still shown as done and the local
 * record is left for later sync. The caller owns the MutableState fields, and the click handler
 * writes them back to reset the in-progress flag and close the confirm dialog.
 */
package com.example.tag_app

import android.content.Context
import android.widget.Toast
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Every MutableState here is owned by the calling composable, and the click handler's writes to
 * them drive its UI.
 */
class TaskCardButton(
    private val token: String?,
    private val offlineTaskManager: OfflineTaskManager?,
    private val scope: CoroutineScope,
    private val task: TaskItem,
    private val context: Context,
    private val updateTaskLocally: ((Int, Boolean, String?) -> Unit)?,
    private val isCompleting: MutableState<Boolean>,
    private val commentText: MutableState<String>,
    private val uploadedPhotoIds: MutableState<List<Int>>,
    private val localPhotoPaths: MutableState<List<String>>,
    private val showConfirmDialog: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        Button(
            onClick = {
                if (token != null && offlineTaskManager != null && !isCompleting.value) {
                    isCompleting.value = true

                    scope.launch {
                        try {
                            // Сначала сохраняем локально
                            val completionComment = if (commentText.value.isBlank()) null else commentText.value
                            // The local save runs before any network call, and only a successful
                            // save lets the server call happen at all.
                            val saveResult = offlineTaskManager.saveTaskCompletionOffline(
                                taskId = task.id,
                                comment = completionComment,
                                photoIds = uploadedPhotoIds.value,
                                localPhotoPaths = localPhotoPaths.value,
                                requiresPhoto = task.requires_photo
                            )

                            if (saveResult.isSuccess) {
                                // Формируем completed_at
                                val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                                // The timestamp uses a fixed Asia/Yekaterinburg zone (UTC+5)
                                // instead of the device zone, so an instant at 10:00 UTC gives a
                                // time part of 15:00:00.
                                sdf.timeZone = TimeZone.getTimeZone("Asia/Yekaterinburg")
                                val completedAt = sdf.format(Date())

                                val apiResult = ApiClient.completeTaskOffline(
                                    token = token,
                                    taskId = task.id,
                                    completedAtFormatted = completedAt,
                                    context = context,
                                    comment = if (commentText.value.isBlank()) null else commentText.value,
                                    photoIds = uploadedPhotoIds.value
                                )

                                if (apiResult.isSuccess) {
                                    // The server has accepted the completion, so the row saved
                                    // above is flagged as synced through the manager's DAO.
                                    offlineTaskManager.taskDao.markTaskAsSynced(task.id)

                                    // Clearing isCompleting enables the button again, and clearing
                                    // showConfirmDialog closes the dialog.
                                    isCompleting.value = false
                                    showConfirmDialog.value = false

                                    Toast.makeText(context, "Задача выполнена", Toast.LENGTH_SHORT).show()
                                    updateTaskLocally?.invoke(task.id, true, if (commentText.value.isBlank()) null else commentText.value)
                                } else {
                                    val error = apiResult.exceptionOrNull()
                                    // A failure that carries an exception is treated as having no
                                    // connection: the UI marks the task done, while the local
                                    // record stays unsynced.
                                    if (error != null) {
                                        // Обновляем UI всё равно как выполнена
                                        isCompleting.value = false
                                        showConfirmDialog.value = false

                                        Toast.makeText(
                                            context,
                                            "Задача отмечена как выполненная. Будет синхронизирована при появлении интернета.",
                                            Toast.LENGTH_LONG
                                        ).show()
                                        updateTaskLocally?.invoke(task.id, true, if (commentText.value.isBlank()) null else commentText.value)
                                    }
                                }
                            } else {
                                // The local save failed, so the server is not called and the toast
                                // shows that failure's message.
                                isCompleting.value = false
                                showConfirmDialog.value = false
                                Toast.makeText(context, "Ошибка сохранения: ${saveResult.exceptionOrNull()?.message}", Toast.LENGTH_SHORT).show()
                            }
                        } catch (e: Exception) {
                            // This catch covers exceptions from both the local save and the server
                            // call, and it resets the shared state so the user can try again.
                            isCompleting.value = false
                            showConfirmDialog.value = false
                            Toast.makeText(context, "Ошибка выполнения задачи: ${e.message}", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        ) {
            Text("Подтвердить")
        }
    }
}
