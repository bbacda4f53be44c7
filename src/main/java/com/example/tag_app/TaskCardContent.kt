/*
 * Renders the body of one task card in Compose: the deposit line, the task text, a photo strip or
 * a loading placeholder, a sync badge for completed tasks, and, for open tasks that have a token,
 * a photo picker button and a submit button. Callers own every MutableState passed to the
 * constructor. The card reads them during composition, so any change to them recomposes the card.
 * The only state the card writes is showConfirmDialog, and the only other side effects are
 * launching the picker, requesting an immediate sync and showing a Toast. Both buttons decide
 * whether a photo exists from the same four sources: uploaded ids, item.photo_id, item.photoIds
 * and local paths.
 */
package com.example.tag_app

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Содержимое карточки задачи для TasksActivity:
 * месторождение, название задачи, фото, плашка синхронизации, кнопки фото и отправки.
 */
internal class TaskCardContent(
    private val item: TaskItem,
    private val photoBitmaps: MutableState<List<android.graphics.Bitmap>>,
    private val isLoadingPhoto: MutableState<Boolean>,
    private val isCompleted: Boolean,
    private val syncStatus: MutableState<String?>,
    private val context: Context,
    private val offlineTaskManager: OfflineTaskManager?,
    private val failureReason: MutableState<String?>,
    private val token: String?,
    private val photoPickerLauncher: ManagedActivityResultLauncher<String, List<Uri>>,
    private val isUploadingPhoto: MutableState<Boolean>,
    private val isCompleting: MutableState<Boolean>,
    private val uploadedPhotoIds: MutableState<List<Int>>,
    private val localPhotoPaths: MutableState<List<String>>,
    private val showConfirmDialog: MutableState<Boolean>
) {

    /**
     * Because this is an operator function, an instance can be called like a function from inside
     * a composable column. All content goes into its own full-width column with 16dp padding.
     */
    @Composable
    operator fun invoke(card: ColumnScope) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Месторождение сверху
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // When deposit_name is null, the label falls back to the raw deposit_id, so the
                // line reads "Месторождение: ID: " followed by that id.
                Text(
                    text = "Месторождение: ${item.deposit_name ?: "ID: ${item.deposit_id}"}",
                    color = Color.Gray,
                    fontSize = 12.sp
                )
            }

            // Основной контент задачи
            Text(
                text = item.task,
                modifier = Modifier.padding(top = 8.dp),
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium
            )

            // Фото (если есть) - показываем все фото
            if (photoBitmaps.value.isNotEmpty()) {
                Spacer(modifier = Modifier.height(8.dp))
                // Bitmaps take precedence over the loading flag. Once any bitmap is present, the
                // strip is shown even if isLoadingPhoto is still true. If the list is empty and
                // nothing is loading, no photo area is drawn at all.
                androidx.compose.foundation.lazy.LazyRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // The index is ignored. Each bitmap is converted with asImageBitmap and
                    // cropped into a 200dp square with 8dp rounded corners.
                    itemsIndexed(photoBitmaps.value) { _, bitmap ->
                        Image(
                            bitmap = bitmap.asImageBitmap(),
                            contentDescription = "Фото",
                            modifier = Modifier
                                .size(200.dp)
                                .clip(RoundedCornerShape(8.dp)),
                            contentScale = ContentScale.Crop
                        )
                    }
                }
            } else if (isLoadingPhoto.value) {
                // Показываем индикатор только если фото еще загружается
                Spacer(modifier = Modifier.height(8.dp))
                // The placeholder is 200dp tall, the same height as a photo tile, so the card
                // keeps its height when the bitmaps replace it.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(200.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(Color.LightGray),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator()
                }
            }

            // Плашка статуса синхронизации (для завершенных задач)
            if (isCompleted) {
                // isCompleted is a plain Boolean, not state, so the badge appears or disappears
                // only when a new instance is built with a different value.
                Spacer(modifier = Modifier.height(8.dp))
                
                // Стили в зависимости от статуса
                val (backgroundColor, icon, text) = when (syncStatus.value) {
                    "SYNCED" -> Triple(Color.Green, Icons.Filled.Check, "Синхронизировано")
                    "PENDING" -> Triple(Color(0xFFFFA500), Icons.Filled.DateRange, "Ожидание синхронизации")
                    "FAILED" -> Triple(Color.Red, Icons.Filled.Close, "Ошибка синхронизации")
                    // A null status is drawn exactly like "SYNCED", with a green check. Any other
                    // unrecognised string falls to the gray "Неизвестно" branch. The first element
                    // of the triple is used as the tint for both the icon and the text, not as a
                    // background.
                    null -> Triple(Color.Green, Icons.Filled.Check, "Синхронизировано")
                    else -> Triple(Color.Gray, Icons.Filled.DateRange, "Неизвестно")
                }
                
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // The icon's content description reuses the status text, so accessibility
                    // services read the same label that is shown.
                    Icon(
                        imageVector = icon,
                        contentDescription = text,
                        modifier = Modifier.size(16.dp),
                        tint = backgroundColor
                    )
                    Spacer(modifier = Modifier.width(6.dp))
                    Text(
                        text = text,
                        color = backgroundColor,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
                
                // Кнопка повторной синхронизации, если задача еще не синхронизирована
                if (syncStatus.value != null && syncStatus.value != "SYNCED" && NetworkUtils.isNetworkAvailable(context)) {
                    // The retry button appears for "PENDING", "FAILED" or any unknown string, but
                    // never for null or "SYNCED". The network check runs during composition and is
                    // not observed state, so a change in connectivity shows only after the next
                    // recomposition.
                    Spacer(modifier = Modifier.height(6.dp))
                    // When offlineTaskManager is null, the click does nothing. The click also
                    // never changes syncStatus itself.
                    Button(
                        onClick = {
                            offlineTaskManager?.scheduleImmediateSync()
                        },
                        modifier = Modifier.height(32.dp)
                    ) {
                        Text("Попробовать снова", fontSize = 12.sp)
                    }
                }
                
                // Показываем причину ошибки, если есть
                if (failureReason.value != null) {
                    // The failure reason is shown whenever it is non-null, whatever syncStatus
                    // holds, and it is clipped to three lines.
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(
                        text = "Ошибка: ${failureReason.value}",
                        color = Color.Red,
                        fontSize = 11.sp,
                        maxLines = 3
                    )
                }
            }

            // Кнопки действий
            if (!isCompleted && token != null) {
                // This block needs !isCompleted while the badge needs isCompleted, so the two
                // never appear on the same card. Without a token, an open task shows no buttons.
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // Кнопка выбора фото
                    Button(
                        onClick = { photoPickerLauncher.launch("image/*") },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !isUploadingPhoto.value
                    ) {
                        // Заголовок для кнопки фотографий
                        val photoIds = if (item.requires_photo) {
                            // Uploaded ids win when the list is non-empty. Otherwise item.photo_id
                            // becomes a one-element list, and failing that item.photoIds is used.
                            // For tasks without requires_photo the list is always empty.
                            uploadedPhotoIds.value.ifEmpty {
                                // Проверяем оба варианта получения photo_id
                                val photoIdFromField = item.photo_id
                                // Reading the item fields into local vals lets the null checks
                                // below smart-cast.
                                val photoIdsList = item.photoIds
                                if (photoIdFromField != null) {
                                    listOf(photoIdFromField)
                                } else if (photoIdsList != null && photoIdsList.isNotEmpty()) {
                                    photoIdsList
                                } else {
                                    emptyList()
                                }
                            }
                        } else {
                            emptyList()
                        }
                        val hasPhotos = photoIds.isNotEmpty()
                        // hasPhotos looks only at ids, while the count adds local paths. With 2
                        // uploaded ids and 1 local path the button reads "Изменить фото (3)". With
                        // no ids and 2 local paths it still reads "Выбрать фото" and shows no
                        // count.
                        val photoCount = photoIds.size + localPhotoPaths.value.size
                        when {
                            // An upload in progress overrides both labels. The same flag also
                            // disables this button.
                            isUploadingPhoto.value -> {
                                CircularProgressIndicator(modifier = Modifier.size(18.dp))
                                Spacer(modifier = Modifier.width(8.dp))
                                Text("Добавление фото...")
                            }
                            hasPhotos -> {
                                Text("Изменить фото ($photoCount)")
                            }
                            else -> {
                                Text("Выбрать фото")
                            }
                        }
                    }

                    // Кнопка отправки результата
                    Button(
                        onClick = {
                            // Проверяем, нужно ли фото для выполнения задачи
                            val hasPhoto = if (item.requires_photo) {
                                // Проверяем uploadedPhotoIds или item.photo_id или item.photoIds
                                val photoIdFromField = item.photo_id
                                val photoIdsList = item.photoIds
                                // This is the same check the enabled expression uses: any uploaded
                                // id, a non-null photo_id, a non-empty photoIds list, or a local
                                // path.
                                val hasPhotoId = uploadedPhotoIds.value.isNotEmpty() || 
                                    photoIdFromField != null ||
                                    (photoIdsList != null && photoIdsList.isNotEmpty())
                                hasPhotoId || localPhotoPaths.value.isNotEmpty()
                            } else true

                            if (!item.requires_photo || hasPhoto) {
                                // Only the confirmation flag is raised here. The dialog and the
                                // actual sending are left to whoever observes showConfirmDialog.
                                showConfirmDialog.value = true
                            } else {
                                // This short Toast is the only feedback when a photo-required task
                                // has no photo from any of the four sources.
                                Toast.makeText(
                                    context,
                                    "Необходимо выбрать фото для выполнения этой задачи",
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = when {
                            // The submit button is disabled while a completion is running,
                            // whatever photos exist. For photo-required tasks it is enabled only
                            // if at least one source is non-empty. For example, photo_id null,
                            // photoIds empty, and no uploads or local paths leaves it disabled.
                            isCompleting.value -> false
                            item.requires_photo -> {
                                val photoIdFromField = item.photo_id
                                val photoIdsList = item.photoIds
                                uploadedPhotoIds.value.isNotEmpty() ||
                                    photoIdFromField != null ||
                                    (photoIdsList != null && photoIdsList.isNotEmpty()) ||
                                    localPhotoPaths.value.isNotEmpty()
                            }
                            else -> true
                        }
                    ) {
                        when {
                            // While completing, a white 18dp spinner and "Отправка..." replace the
                            // normal label inside the disabled button.
                            isCompleting.value -> {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(18.dp),
                                    color = Color.White
                                )
                                Spacer(modifier = Modifier.width(8.dp))
                                Text("Отправка...")
                            }
                            else -> {
                                Text("Отправить результат")
                            }
                        }
                    }
                }
            }
        }
    }
}
