package com.example.tag_app

import android.Manifest
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import com.example.tag_app.ui.theme.TagAppTheme
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

class PhotoUploadActivity : ComponentActivity() {
    private var currentPhotoUri: Uri? = null
    private var currentPhotoFile: File? = null
    private var selectedTaskId: Int? = null

    /**
     * Launchers are registered as property initializers, before the activity starts, as
     * registerForActivityResult requires.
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
            // Runs only on a successful capture, when the camera has written into currentPhotoUri.
            PhotoStamp.stamp(this, currentPhotoUri)
            // The screen takes the URI as a plain parameter, so content is set again to show the
            // new photo.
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

    private val pickImageLauncher = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        if (uri != null) {
            // A picked image replaces any camera photo; its cached copy becomes the file to
            // upload.
            currentPhotoUri = uri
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
        // A missing extra gives null; -1 appears only if the extra exists but is not an Int.
        selectedTaskId = if (intent.hasExtra("taskId")) intent.getIntExtra("taskId", -1) else null
        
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

    // Copies the picked content into a cache file so it can be uploaded later
    private fun createFileFromUri(uri: Uri) {
        try {
            val inputStream = contentResolver.openInputStream(uri)
            val fileName = "photo_${System.currentTimeMillis()}.jpg"
            val file = File(cacheDir, fileName)
            
            // When openInputStream returns null nothing is copied, yet currentPhotoFile is still
            // set; uploadPhoto then rejects it because the file does not exist.
            inputStream?.use { input ->
                FileOutputStream(file).use { output ->
                    input.copyTo(output)
                }
            }
            
            currentPhotoFile = file
        } catch (e: Exception) {
            Toast.makeText(this, "Ошибка обработки выбранного фото", Toast.LENGTH_SHORT).show()
        }
    }

    private fun openCamera() {
        try {
            val photoFile = createImageFile()
            // Both file and URI are stored before launching, because the result callback only
            // reports success.
            currentPhotoFile = photoFile
            val photoUri = FileProvider.getUriForFile(
                this,
                "${packageName}.fileprovider",
                photoFile
            )
            currentPhotoUri = photoUri
            takePictureLauncher.launch(photoUri!!)
        } catch (e: Exception) {
            Toast.makeText(this, "Ошибка создания файла для фото", Toast.LENGTH_SHORT).show()
        }
    }

    private fun pickImage() {
        pickImageLauncher.launch("image/*")
    }

    private fun createImageFile(): File {
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val storageDir = File(cacheDir, "photos")
        if (!storageDir.exists()) storageDir.mkdirs()
        return File(storageDir, "JPEG_${timeStamp}_.jpg")
    }

    private fun uploadPhoto(taskId: Int) {
        val sessionManager = SessionManager(this)
        val token = sessionManager.getToken()

        if (token == null) {
            Toast.makeText(this, "Не авторизован", Toast.LENGTH_SHORT).show()
            return
        }

        val photoFile = currentPhotoFile
        // The camera may return without writing, and a null input stream leaves the cache file
        // uncreated, so existence is checked rather than just non-null.
        if (photoFile == null || !photoFile.exists()) {
            Toast.makeText(this, "Фото не выбрано", Toast.LENGTH_SHORT).show()
            return
        }

        // lifecycleScope cancels the request if the activity is destroyed.
        lifecycleScope.launch {
            uploadPhotoRequest(token, this@PhotoUploadActivity, taskId)
        }
    }
}
