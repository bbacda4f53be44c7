/*
 * Lets a user attach a photo to a task by taking one with the camera or picking one from the
 * gallery, then keeps it as a cache file and hands that file to ApiClient for upload.
 * PhotoUploadActivity owns the state and three result launchers: currentPhotoUri for the preview,
 * currentPhotoFile for the upload, and selectedTaskId from the intent. Each launcher result
 * updates that state and calls setContent again, so PhotoUploadScreen redraws with the new URI.
 * PhotoUploadScreen keeps only its decoded preview and reports clicks back through callbacks. The
 * URI and file path survive recreation through the saved instance state bundle.
 */
package com.example.tag_app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import com.example.tag_app.ui.theme.TagAppTheme
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * currentPhotoUri drives the preview and currentPhotoFile is what gets uploaded; openCamera and
 * the pick callback set both, and uploadPhoto looks only at the file.
 */
class PhotoUploadActivity : ComponentActivity() {
    private var currentPhotoUri: Uri? = null
    private var currentPhotoFile: File? = null
    private var selectedTaskId: Int? = null

    /**
     * Launchers are registered as field initializers, since they must exist before the activity
     * starts; on grant the camera opens at once, so the user need not press the button again.
     */
    private val requestCameraPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            openCamera()
        } else {
            Toast.makeText(this, "Разрешение на камеру необходимо для съемки фото", Toast.LENGTH_SHORT).show()
        }
    }

    private val takePictureLauncher = registerForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { success ->
        if (success) {
            PhotoStamp.stamp(this, currentPhotoUri)
            // photoUri is passed as a plain value, not Compose state, so setContent is called
            // again to make the screen show the new picture.
            setContent {
                TagAppTheme {
                    PhotoUploadScreen(
                        onBack = { finish() },
                        onUpload = { taskId ->
                            uploadPhoto(taskId)
                        },
                        photoUri = currentPhotoUri,
                        taskId = selectedTaskId,
                        onTakePhoto = { openCamera() },
                        onPickImage = { pickImage() },
                        onRequestCameraPermission = {
                            requestCameraPermissionLauncher.launch(Manifest.permission.CAMERA)
                        }
                    )
                }
            }
        }
    }

    /**
     * GetContent delivers null when the user backs out, and then state and screen stay as they
     * were.
     */
    private val pickImageLauncher = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        if (uri != null) {
            currentPhotoUri = uri
            // Upload needs a File while GetContent yields only a content URI, so the bytes are
            // copied into the cache directory; the preview keeps using the original URI.
            createFileFromUri(uri)
            setContent {
                TagAppTheme {
                    PhotoUploadScreen(
                        onBack = { finish() },
                        onUpload = { taskId ->
                            uploadPhoto(taskId)
                        },
                        photoUri = currentPhotoUri,
                        taskId = selectedTaskId,
                        onTakePhoto = { openCamera() },
                        onPickImage = { pickImage() },
                        onRequestCameraPermission = {
                            requestCameraPermissionLauncher.launch(Manifest.permission.CAMERA)
                        }
                    )
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // The -1 default applies only if the extra exists with another type; with no extra the id
        // is null, which disables the Upload button.
        selectedTaskId = if (intent.hasExtra("taskId")) intent.getIntExtra("taskId", -1) else null
        // The screen may be recreated while the camera app is open; the chosen photo comes back
        // from the saved state.
        currentPhotoUri = savedInstanceState?.getString("photo_uri")?.let { Uri.parse(it) }
        // Both keys hold null when nothing was chosen, so the restored fields stay null.
        currentPhotoFile = savedInstanceState?.getString("photo_path")?.let { File(it) }
        
        setContent {
            TagAppTheme {
                PhotoUploadScreen(
                    onBack = { finish() },
                    onUpload = { taskId ->
                        uploadPhoto(taskId)
                    },
                    photoUri = currentPhotoUri,
                    taskId = selectedTaskId,
                    onTakePhoto = { openCamera() },
                    onPickImage = { pickImage() },
                    onRequestCameraPermission = { 
                        requestCameraPermissionLauncher.launch(Manifest.permission.CAMERA)
                    }
                )
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("photo_uri", currentPhotoUri?.toString())
        outState.putString("photo_path", currentPhotoFile?.path)
    }

    // Copies the picked content into a cache file so it can be uploaded later
    private fun createFileFromUri(uri: Uri) {
        try {
            // If openInputStream returns null, nothing is copied and the file is never created, so
            // uploadPhoto later finds it missing and shows the no-photo toast.
            val inputStream = contentResolver.openInputStream(uri)
            // Each pick gets a fresh name from the current time in milliseconds.
            val fileName = "photo_${System.currentTimeMillis()}.jpg"
            val file = File(cacheDir, fileName)
            
            inputStream?.use { input ->
                FileOutputStream(file).use { output ->
                    input.copyTo(output)
                }
            }
            
            currentPhotoFile = file
        } catch (e: Exception) {
            // An earlier photo's file is not kept for the upload
            currentPhotoFile = null
            Toast.makeText(this, "Ошибка обработки выбранного фото", Toast.LENGTH_SHORT).show()
        }
    }

    private fun openCamera() {
        try {
            val photoFile = createImageFile()
            currentPhotoFile = photoFile
            // getUriForFile throws when no FileProvider with this authority covers the file; that
            // error and any file error end in the toast, and the camera is not launched.
            val photoUri = FileProvider.getUriForFile(
                this,
                "${packageName}.fileprovider",
                photoFile
            )
            // The URI is stored before launch because the result callback gets only a boolean and
            // must know which image to stamp and show.
            currentPhotoUri = photoUri
            takePictureLauncher.launch(photoUri)
        } catch (e: Exception) {
            Toast.makeText(this, "Ошибка создания файла для фото", Toast.LENGTH_SHORT).show()
        }
    }

    private fun pickImage() {
        pickImageLauncher.launch("image/*")
    }

    private fun createImageFile(): File {
        // The name has second precision, so two calls within the same second yield the same path,
        // and the later photo replaces the earlier one.
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val storageDir = File(cacheDir, "photos")
        if (!storageDir.exists()) storageDir.mkdirs()
        return File(storageDir, "JPEG_${timeStamp}_.jpg")
    }

    /**
     * Checks run before any coroutine starts: a missing token stops with a toast, and so does a
     * file that is null, was never written or was deleted.
     */
    private fun uploadPhoto(taskId: Int) {
        val sessionManager = SessionManager(this)
        val token = sessionManager.getToken()

        if (token == null) {
            Toast.makeText(this, "Не авторизован", Toast.LENGTH_SHORT).show()
            return
        }

        val photoFile = currentPhotoFile
        if (photoFile == null || !photoFile.exists()) {
            Toast.makeText(this, "Фото не выбрано", Toast.LENGTH_SHORT).show()
            return
        }

        // lifecycleScope ties the upload to the activity, so leaving the screen cancels the
        // coroutine and the result toast may not appear.
        lifecycleScope.launch {
            uploadPhotoRequest(token, this@PhotoUploadActivity, taskId)
        }
    }

    // Онлайн загружает фото к задаче, офлайн сохраняет его для PhotoSyncWorker
    private suspend fun uploadPhotoRequest(token: String, context: Context, taskId: Int) {
        // The field is read again here, and the call ends without any message if it is null.
        val photoFile = currentPhotoFile ?: return
        // Both outcomes show a long toast: on success the message from the result value, on
        // failure the exception's message.
        ApiClient.uploadPhotoWithOfflineSupport(token, photoFile, context, taskId)
            .onSuccess { Toast.makeText(context, it.message, Toast.LENGTH_LONG).show() }
            .onFailure { Toast.makeText(context, "Ошибка загрузки фото: ${it.message}", Toast.LENGTH_LONG).show() }
    }
}

/**
 * Only the preview decoding happens here; the permission request, the camera, the picker and the
 * upload are all reached through callbacks.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PhotoUploadScreen(
    onBack: () -> Unit,
    onUpload: (Int) -> Unit,
    photoUri: Uri?,
    taskId: Int?,
    onTakePhoto: () -> Unit,
    onPickImage: () -> Unit,
    onRequestCameraPermission: () -> Unit
) {
    val context = LocalContext.current
    // Keyed on photoUri, the decode runs again only when the URI changes; runCatching turns a
    // failed open or decode into null, and the bitmap is decoded at full size.
    val bitmap = remember(photoUri) {
        photoUri?.let { uri -> runCatching { context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } }.getOrNull() }
    }
    Column(modifier = Modifier.fillMaxSize()) {
        TopAppBar(
            title = { Text("Загрузка фото") },
            navigationIcon = {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
                }
            }
        )
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            if (bitmap != null) {
                Image(
                    bitmap = bitmap.asImageBitmap(),
                    contentDescription = "Выбранное фото",
                    modifier = Modifier.fillMaxWidth().height(300.dp),
                    contentScale = ContentScale.Fit
                )
            } else {
                // A URI whose bitmap could not be decoded still counts as chosen, so the text
                // tells that case apart from having no URI at all.
                Text(if (photoUri != null) "Фото выбрано" else "Фото не выбрано")
            }
            Button(
                onClick = {
                    val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                    if (granted) onTakePhoto() else onRequestCameraPermission()
                },
                modifier = Modifier.fillMaxWidth()
            ) { Text("Сделать фото") }
            Button(onClick = onPickImage, modifier = Modifier.fillMaxWidth()) { Text("Выбрать из галереи") }
            Button(
                onClick = { taskId?.let(onUpload) },
                enabled = taskId != null,
                modifier = Modifier.fillMaxWidth()
            ) { Text("Загрузить") }
        }
    }
}
