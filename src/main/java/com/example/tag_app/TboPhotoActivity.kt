/*
 * Builds a photo-collection screen for a single trip and hosts it in an Activity that reads the
 * trip date and type from its launch intent. Every photo request sets a shared pendingTarget,
 * which says whether the photo goes to one of eight fixed categories or to an extra list capped at
 * 10. A source dialog then routes the request to a gallery picker or to the camera, with a
 * permission request first if needed. Each launcher's result callback writes into
 * requiredCategories or photosList and then clears pendingTarget, after which two LaunchedEffects
 * decode missing bitmaps. The finish button hands all state holders to SessionManager.createTrip
 * inside a coroutine.
 */
package com.example.tag_app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import android.Manifest
import android.content.ContentValues
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.compose.runtime.rememberCoroutineScope
import com.example.tag_app.ui.theme.TagAppTheme
import kotlinx.coroutines.launch
import android.content.Context
import android.graphics.Bitmap
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Returns a new File under filesDir/offline_tbo, creating that folder on first use, and named
 * prefix, underscore, current millis, suffix. Only the path is built; no file is created on disk.
 */
fun createPersistentTboFile(context: Context, prefix: String, suffix: String): File {
    val directory = File(context.filesDir, "offline_tbo")
    if (!directory.exists()) {
        directory.mkdirs()
    }

    // A suffix without a leading dot is replaced outright, not prefixed: "png" becomes ".jpg",
    // while ".png" is kept as given.
    val safeSuffix = if (suffix.startsWith(".")) suffix else ".jpg"
    // With prefix "tbo", suffix ".jpg" and a clock reading of 12345 ms, the result is
    // offline_tbo/tbo_12345.jpg. Two calls in the same millisecond with the same prefix give the
    // same name.
    return File(directory, "${prefix}_${System.currentTimeMillis()}$safeSuffix")
}

/**
 * All screen state lives in remember blocks of this composable, so it survives recomposition but
 * not the composable leaving the composition.
 */
@Composable
fun TboPhotoScreen(
    modifier: Modifier = Modifier,
    tripDate: Long = 0L,
    tripType: String = ""
) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // Unlike the offline manager below, this object is built again on every recomposition. The
    // instance created in the recomposition where the finish button is tapped is the one whose
    // createTrip runs.
    val sessionManager = SessionManager(context)
    val offlineTboTripManager = remember { OfflineTboTripManager(context) }

    // These holders are passed as MutableState objects, not values, into createTrip at the finish
    // button, so that call can read and write them directly.
    val photosList = remember { mutableStateOf<List<PhotoWithComment>>(emptyList()) }
    val isUploading = remember { mutableStateOf(false) }
    val generatedTripNumber = remember { mutableStateOf<String?>(null) }
    val isTripCreated = remember { mutableStateOf(false) }
    val isOffline = remember { mutableStateOf(false) }
    val uploadStarted = remember { mutableStateOf(false) }

    // Category order is the contract for every update below, because photo picks, camera results
    // and comment edits all address a category by its position in this list.
    val requiredCategories = remember {
        mutableStateOf(
            listOf(
                RequiredPhotoCategory("scales_loaded", displayName = "Весы с грузом"),
                RequiredPhotoCategory("vehicle_loaded", displayName = "ТС с грузом"),
                RequiredPhotoCategory("scales_empty", displayName = "Весы без груза"),
                RequiredPhotoCategory("vehicle_empty", displayName = "ТС без груза"),
                RequiredPhotoCategory("ttn", displayName = "ТТН"),
                RequiredPhotoCategory("vehicle_front", displayName = "ТС спереди"),
                RequiredPhotoCategory("ttn2", displayName = "ТТН 2"),
                RequiredPhotoCategory("ttn3", displayName = "ТТН 3")
            )
        )
    }

    // PhotoTarget для отслеживания что куда добавляется
    data class PhotoTarget(val categoryIndex: Int?, val isAdditional: Boolean = false)
    // pendingTarget carries the destination across the asynchronous hop to a picker, the camera or
    // the permission prompt. The categoryIndex is null only for the extra-photo list.
    var pendingTarget by remember { mutableStateOf<PhotoTarget?>(null) }
    // TakePicture reports only a Boolean, so the URI handed to the camera is kept here for its
    // result callback to read back.
    var pendingCameraUri by remember { mutableStateOf<Uri?>(null) }
    var showSourceDialog by remember { mutableStateOf(false) }
    val scrollState = rememberScrollState()

    // Copies the photo at sourceUri into the shared image collection as a new JPEG. Any exception
    // inside becomes a short toast instead of propagating into the camera callback.
    fun saveCapturedPhotoToGallery(context: Context, sourceUri: Uri) {
        try {
            val resolver = context.contentResolver
            val fileName = "TBO_${System.currentTimeMillis()}.jpg"

            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
                put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                // On API 29 and above, the entry goes under Pictures/TagApp and is marked pending,
                // which keeps other apps from seeing it while bytes are still being written.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/TagApp")
                    put(MediaStore.Images.Media.IS_PENDING, 1)
                }
            }

            // If the resolver cannot create an entry, the method returns quietly, with no toast
            // and no copy.
            val targetUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return

            // When either stream cannot be opened, the safe calls skip the copy without throwing.
            resolver.openInputStream(sourceUri)?.use { input ->
                resolver.openOutputStream(targetUri)?.use { output ->
                    input.copyTo(output)
                }
            }

            // Clearing IS_PENDING publishes the entry. On older API levels the flag was never set,
            // so this step is skipped there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val valuesDone = ContentValues().apply {
                    put(MediaStore.Images.Media.IS_PENDING, 0)
                }
                resolver.update(targetUri, valuesDone, null, null)
            }
        } catch (throwable: Throwable) {
            Toast.makeText(context, "Не удалось сохранить фото в галерею", Toast.LENGTH_SHORT).show()
        }
    }

    // Launcher для выбора несколько фото из галереи (дополнительные)
    val multiPhotoPickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetMultipleContents(),
        onResult = { uris: List<Uri> ->
            if (uris.isNotEmpty()) {
                // URIs are appended only up to 10 photos in the list, as the button and the camera
                // allow.
                val newPhotos = uris.take(10 - photosList.value.size).map { uri ->
                    PhotoWithComment(
                        uri = uri,
                        bitmap = null,
                        comment = ""
                    )
                }
                // Example: with 7 photos in the list and 5 picked, take(3) keeps the first three
                // and the list reaches exactly 10. The new entries have no bitmap yet, and the
                // LaunchedEffect keyed on this list decodes them.
                photosList.value = photosList.value + newPhotos
            }
            pendingTarget = null
        }
    )

    // Launcher для выбора одного фото из галереи (для требуемых категорий)
    val singlePhotoPickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent(),
        onResult = { uri: Uri? ->
            uri?.let {
                // The result is dropped when the target has no category index, so a request for
                // the extra list can never write into a category.
                val target = pendingTarget
                if (target != null && target.categoryIndex != null) {
                    val index = target.categoryIndex
                    val newCategory = PhotoWithComment(
                        uri = uri,
                        bitmap = null,
                        comment = ""
                    )
                    val updatedList = requiredCategories.value.toMutableList()
                    // copy keeps the category's own comment and only replaces its photo. The
                    // bitmap is left null, so the category LaunchedEffect decodes it.
                    updatedList[index] = updatedList[index].copy(photo = newCategory)
                    requiredCategories.value = updatedList
                }
            }
            pendingTarget = null
        }
    )

    // Launcher для камеры (с водяным знаком)
    val takePhotoLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.TakePicture(),
        onResult = { success: Boolean ->
            val uri = pendingCameraUri
            val target = pendingTarget
            if (success && uri != null && target != null) {
                // Водяной знак на фото перед сохранением
                PhotoStamp.stamp(context, uri)

                // Сохранение фото в галерею устройства
                saveCapturedPhotoToGallery(context, uri)

                // Stamping runs before the gallery copy, so the gallery receives whatever
                // PhotoStamp.stamp left in the captured file. The in-app list keeps the cache URI,
                // not the gallery one.
                if (target.isAdditional) {
                    // Добавление в дополнительные фото
                    if (photosList.value.size < 10) {
                        // If the list is already at 10, the photo is still stamped and copied to
                        // the gallery but is not added here.
                        photosList.value = photosList.value + PhotoWithComment(
                            uri = uri,
                            bitmap = null,
                            comment = ""
                        )
                    }
                } else {
                    // Добавление в требуемую категорию
                    val index = target.categoryIndex
                    // A non-additional target always carries an index when built by the category
                    // callbacks. A null index here simply discards the result.
                    if (index != null) {
                        val newCategory = PhotoWithComment(
                            uri = uri,
                            bitmap = null,
                            comment = ""
                        )
                        val updatedList = requiredCategories.value.toMutableList()
                        updatedList[index] = updatedList[index].copy(photo = newCategory)
                        requiredCategories.value = updatedList
                    }
                }
            }
            pendingCameraUri = null
            pendingTarget = null
        }
    )

    // Does nothing unless a target is pending, which means a dialog choice or a granted permission
    // must come first. The capture goes to a fresh temp file in cacheDir.
    val launchCamera: () -> Unit = {
        val currentTarget = pendingTarget
        if (currentTarget != null) {
            runCatching {
                File.createTempFile(
                    "tbo_photo_camera_",
                    ".jpg",
                    context.cacheDir
                )
            }.onSuccess { photoFile ->
                val outputUri = FileProvider.getUriForFile(
                    context,
                    "${context.packageName}.fileprovider",
                    photoFile
                )
                // The URI is stored before launch so the TakePicture callback can find the file it
                // should read.
                pendingCameraUri = outputUri
                // The authority must match a FileProvider declared for packageName.fileprovider.
                // The surrounding runCatching covers only createTempFile, so its onFailure branch
                // fires only when the temp file cannot be created.
                takePhotoLauncher.launch(outputUri)
            }.onFailure {
                // Обработка ошибок создания файла
                pendingCameraUri = null
                pendingTarget = null
                Toast.makeText(context, "Ошибка сети. Рейс будет синхронизирован в фоне.", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // pendingTarget is kept while the permission prompt is open. That lets launchCamera, after a
    // grant, still see where the photo should go, and a denial clears it.
    val cameraPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
        onResult = { granted: Boolean ->
            if (granted) {
                launchCamera()
            } else {
                pendingTarget = null
                Toast.makeText(context, "Нет доступа к камере", Toast.LENGTH_SHORT).show()
            }
        }
    )

    if (showSourceDialog) {
        // Closing the dialog without a choice drops the target, so a later callback cannot deliver
        // into a stale slot.
        AlertDialog(
            onDismissRequest = {
                showSourceDialog = false
                pendingTarget = null
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        showSourceDialog = false
                        val target = pendingTarget
                        if (target != null) {
                            // Extra photos may be picked several at once, and a category takes one
                            // image. The target itself is not cleared here, because the chosen
                            // picker's callback clears it.
                            if (target.isAdditional) {
                                multiPhotoPickerLauncher.launch("image/*")
                            } else {
                                singlePhotoPickerLauncher.launch("image/*")
                            }
                        }
                    }
                ) { Text("Галерея") }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        showSourceDialog = false
                        val target = pendingTarget
                        if (target != null) {
                            // When permission is already granted the camera opens directly.
                            // Otherwise the request goes through cameraPermissionLauncher, whose
                            // callback continues the same flow.
                            val hasCameraPermission = ContextCompat.checkSelfPermission(
                                context,
                                Manifest.permission.CAMERA
                            ) == PackageManager.PERMISSION_GRANTED

                            if (hasCameraPermission) {
                                launchCamera()
                            } else {
                                cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
                            }
                        }
                    }
                ) { Text("Камера") }
            },
            title = { Text("Фото") },
            text = { Text("Выберите источник") }
        )
    }

    // Загрузка bitmap'ов для дополнительных фото
    LaunchedEffect(photosList.value) {
        // Decodes every entry that still lacks a bitmap. Writing the mapped list back changes the
        // key and restarts this effect once. On that pass each entry maps to itself, so the list
        // is equal, the key stays unchanged and the loop ends.
        photosList.value = photosList.value.map { photoWithComment ->
            if (photoWithComment.bitmap == null) {
                try {
                    val inputStream = context.contentResolver.openInputStream(photoWithComment.uri)
                    val loadedBitmap = inputStream?.use { BitmapFactory.decodeStream(it) }
                    photoWithComment.copy(bitmap = loadedBitmap)
                } catch (e: Exception) {
                    Toast.makeText(context, "Ошибка загрузки фото", Toast.LENGTH_SHORT).show()
                    photoWithComment
                }
            } else {
                photoWithComment
            }
        }
    }

    // Загрузка bitmap'ов для требуемых категорий
    LaunchedEffect(requiredCategories.value) {
        // Works like the extra-photo effect, but only for categories that have a photo without a
        // bitmap. A failed open leaves the category unchanged and toasts its display name.
        requiredCategories.value = requiredCategories.value.map { category ->
            if (category.photo != null && category.photo.bitmap == null) {
                try {
                    val inputStream = context.contentResolver.openInputStream(category.photo.uri)
                    val loadedBitmap = inputStream?.use { BitmapFactory.decodeStream(it) }
                    category.copy(photo = category.photo.copy(bitmap = loadedBitmap))
                } catch (e: Exception) {
                    Toast.makeText(context, "Ошибка загрузки фото для ${category.displayName}", Toast.LENGTH_SHORT).show()
                    category
                }
            } else {
                category
            }
        }
    }

    // Форматирование даты
    val dateFormat = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())
    // With the default tripDate of 0, this shows the epoch date in the device's time zone.
    val displayDate = dateFormat.format(Date(tripDate))
    // Only the exact string "CONTRACTOR" selects the contractor label. Any other value, including
    // the empty default, gets the other label.
    val displayType = if (tripType == "CONTRACTOR") "Подрядчик" else "Заказчик"

    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(24.dp)
            .verticalScroll(scrollState),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Информация о рейсе
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 16.dp),
            colors = CardDefaults.cardColors(containerColor = Color(0xFFF5F5F5))
        ) {
            Column(
                modifier = Modifier.padding(16.dp)
            ) {
                // The header shows a trip number only once generatedTripNumber is set. Nothing in
                // this file sets it, apart from passing the holder to createTrip.
                Text(
                    text = if (generatedTripNumber.value != null) "Рейс №${generatedTripNumber.value}" else "Создание рейса",
                    fontWeight = FontWeight.Bold
                )
                Text(text = "Дата: $displayDate")
                Text(text = "Тип: $displayType")
            }
        }

        // Требуемые фото
        Text(
            text = "Рекомендуемые фото:",
            modifier = Modifier.padding(bottom = 12.dp),
            fontWeight = FontWeight.Bold,
            fontSize = 16.sp
        )

        // Each row's callbacks capture its index, so the add and comment actions write back to the
        // same position in requiredCategories.
        requiredCategories.value.forEachIndexed { index, category ->
            RequiredPhotoCategoryItem(
                category = category,
                onAddPhoto = {
                    pendingTarget = PhotoTarget(index, false)
                    showSourceDialog = true
                },
                onCommentChange = { newComment ->
                    val updatedList = requiredCategories.value.toMutableList()
                    updatedList[index] = updatedList[index].copy(comment = newComment)
                    requiredCategories.value = updatedList
                },
                modifier = Modifier.padding(bottom = 8.dp)
            )
        }

        Spacer(modifier = Modifier.height(16.dp))

        // Кнопка добавления дополнительных фото
        Button(
            onClick = {
                if (photosList.value.size < 10) {
                    // The size check repeats the button's enabled rule, so a tap that arrives
                    // before recomposition still cannot go past 10.
                    pendingTarget = PhotoTarget(null, isAdditional = true)
                    showSourceDialog = true
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp)
                .padding(bottom = 16.dp),
            enabled = photosList.value.size < 10
        ) {
            Text("Добавить фото")
        }

        // Счетчик дополнительных фото
        if (photosList.value.isNotEmpty()) {
            Text(
                text = "Добавлено дополнительных фото: ${photosList.value.size}",
                modifier = Modifier.padding(bottom = 8.dp),
                color = Color.Gray,
                fontSize = 13.sp
            )

            // Список загруженных дополнительных фото
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start
            ) {
                photosList.value.forEachIndexed { index, photoWithComment ->
                    PhotoItemCard(
                        index = index,
                        photo = photoWithComment,
                        onCommentChange = { comment ->
                            photosList.value = photosList.value.mapIndexed { i, item ->
                                if (i == index) item.copy(comment = comment) else item
                            }
                        },
                        onRemove = {
                            photosList.value = photosList.value.filterIndexed { i, _ -> i != index }
                        }
                    )
                }
            }
        }

        Spacer(modifier = Modifier.height(16.dp))

        // Кнопка завершения
        Button(
            onClick = {
                if (!isUploading.value && !isTripCreated.value && !uploadStarted.value) {
                    // Проверка наличия хотя бы одного фото
                    val hasRequiredPhotos = requiredCategories.value.any { it.photo != null }
                    // Any single photo is enough, either one category photo or one extra photo.
                    val hasAdditionalPhotos = photosList.value.isNotEmpty()

                    // return@Button leaves only the onClick lambda, so no flags are set and no
                    // upload starts.
                    if (!hasRequiredPhotos && !hasAdditionalPhotos) {
                        Toast.makeText(context, "Добавьте минимум одно фото", Toast.LENGTH_SHORT).show()
                        return@Button
                    }

                    // Both flags are set before the coroutine launches, so a second tap finds the
                    // guard closed. Nothing in this file resets uploadStarted, so the button stays
                    // disabled afterwards for this screen's life.
                    isUploading.value = true
                    uploadStarted.value = true

                    // The coroutine runs in the composition's scope, so it is cancelled if
                    // TboPhotoScreen leaves the composition.
                    coroutineScope.launch {
                        sessionManager.createTrip(
                            context = context,
                            requiredCategories = requiredCategories,
                            photosList = photosList,
                            tripDate = tripDate,
                            tripType = tripType,
                            isOffline = isOffline,
                            offlineTboTripManager = offlineTboTripManager,
                            isTripCreated = isTripCreated,
                            generatedTripNumber = generatedTripNumber,
                            isUploading = isUploading
                        )
                    }
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp),
            enabled = !isUploading.value && !isTripCreated.value && !uploadStarted.value &&
                (requiredCategories.value.any { it.photo != null } || photosList.value.isNotEmpty()),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF4CAF50))
        ) {
            // isUploading is checked first, so the progress label wins even if isTripCreated is
            // also true.
            when {
                isUploading.value -> {
                    CircularProgressIndicator(
                        modifier = Modifier
                            .size(20.dp)
                            .padding(end = 8.dp),
                        strokeWidth = 2.dp
                    )
                    // Example: 3 extra photos and 2 filled categories give a total of 5. Empty
                    // categories are not counted.
                    val totalPhotos = photosList.value.size + requiredCategories.value.count { it.photo != null }
                    Text("Загрузка ($totalPhotos фото)...")
                }
                // This fixed label is shown once isTripCreated becomes true and no upload is in
                // progress.
                isTripCreated.value -> {
                    Text("\u0420\u0435\u0439\u0441 \u0441\u043e\u0437\u0434\u0430\u043d", fontSize = 16.sp)
                }
                else -> {
                    Text("Завершить", fontSize = 16.sp)
                }
            }
        }
    }
}

/**
 * Stateless row for one category. It renders from the given category and reports clicks and edits
 * through callbacks, leaving list updates to the caller.
 */
@Composable
fun RequiredPhotoCategoryItem(
    category: RequiredPhotoCategory,
    onAddPhoto: () -> Unit,
    onCommentChange: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    Card(
        modifier = modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = Color(0xFFF5F5F5)
        )
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = category.displayName,
                    modifier = Modifier.weight(1f),
                    fontWeight = FontWeight.Medium,
                    fontSize = 14.sp
                )

                // The button colour and label switch on whether the category already has a photo.
                // Either way it calls onAddPhoto, and a new pick replaces the old photo.
                Button(
                    onClick = onAddPhoto,
                    modifier = Modifier.height(32.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (category.photo != null) Color(0xFF4CAF50) else Color(0xFF2196F3)
                    )
                ) {
                    Text(if (category.photo != null) "Заменить" else "Добавить")
                }
            }

            // This status reflects only whether a photo was assigned, not whether its bitmap has
            // been decoded.
            if (category.photo != null) {
                Text(
                    text = "Фото добавлено",
                    modifier = Modifier.padding(top = 4.dp, bottom = 8.dp),
                    color = Color(0xFF4CAF50),
                    fontSize = 12.sp
                )
            } else {
                Text(
                    text = "Фото не добавлено",
                    modifier = Modifier.padding(top = 4.dp, bottom = 8.dp),
                    color = Color.Gray,
                    fontSize = 12.sp
                )
            }

            // Edits go to the category's comment, which is separate from the comment field of the
            // photo inside it.
            OutlinedTextField(
                value = category.comment,
                onValueChange = onCommentChange,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Комментарий") },
                maxLines = 2,
                minLines = 1
            )
        }
    }
}

/**
 * Card for one extra photo. The given index is its position in photosList, and the callbacks apply
 * edits or removal at that position.
 */
@Composable
fun PhotoItemCard(
    index: Int,
    photo: PhotoWithComment,
    onCommentChange: (String) -> Unit,
    onRemove: () -> Unit
) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 12.dp),
        colors = CardDefaults.cardColors(
            containerColor = Color(0xFFF9F9F9)
        )
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The title counts from 1 for display, while contentDescription below uses the raw
                // index starting at 0.
                Text(
                    text = "Фото ${index + 1}",
                    modifier = Modifier.weight(1f),
                    fontWeight = FontWeight.Bold,
                    fontSize = 14.sp
                )

                Button(
                    onClick = onRemove,
                    modifier = Modifier.height(32.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFFFF6B6B)
                    )
                ) {
                    Text("X")
                }
            }

            // The image appears only after the LaunchedEffect has decoded the bitmap. An entry
            // whose decode failed shows only its title and comment.
            if (photo.bitmap != null) {
                Image(
                    bitmap = photo.bitmap.asImageBitmap(),
                    contentDescription = "Фото $index",
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(150.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .padding(bottom = 8.dp),
                    contentScale = ContentScale.Crop
                )
            }

            OutlinedTextField(
                value = photo.comment,
                onValueChange = onCommentChange,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 8.dp),
                label = { Text("Комментарий") },
                maxLines = 2,
                minLines = 1
            )
        }
    }
}

/**
 * Renders the screen with default arguments: trip date 0, an empty type and no trip number.
 */
@Preview(showBackground = true)
@Composable
fun TboPhotoScreenPreview() {
    TagAppTheme {
        TboPhotoScreen()
    }
}

/**
 * Entry point that turns intent extras into arguments for TboPhotoScreen. All trip state is held
 * in the composable, not in the Activity.
 */
class TboPhotoActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing trip_date becomes 0, and a missing trip_type becomes the empty string, which
        // the screen shows with the non-contractor label.
        val tripDate = intent.getLongExtra("trip_date", 0L)
        val tripType = intent.getStringExtra("trip_type") ?: ""
        setContent { TagAppTheme { TboPhotoScreen(tripDate = tripDate, tripType = tripType) } }
    }
}
