/*
 * Renders a login form where a worker types a password, sends it to ApiClient.workerLogin and
 * reports the outcome. LoginScreen keeps the typed text and a loading flag in Compose state. A
 * button press starts verifyToken, which runs the request in a coroutine and calls one of two
 * callbacks. Both callbacks clear the loading flag. Success then forwards the typed token with the
 * worker id and name, and failure shows a Toast.
 */
package com.example.tag_app

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.example.tag_app.ui.theme.TagAppTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The no-op default for onLoginSuccess lets the preview call this with no arguments.
 */
@Composable
fun LoginScreen(
    modifier: Modifier = Modifier,
    onLoginSuccess: (token: String, workerId: String, workerName: String) -> Unit = { _, _, _ -> }
) {
    val context = LocalContext.current
    var tokenInput by remember { mutableStateOf("") }
    // While true, both the text field and the button are disabled, so no second request can start
    // until a callback resets it.
    var isLoading by remember { mutableStateOf(false) }

    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "Сервис Экология",
            modifier = Modifier.padding(bottom = 48.dp),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.headlineMedium
        )

        OutlinedTextField(
            value = tokenInput,
            onValueChange = { tokenInput = it },
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 24.dp),
            label = { Text("Пароль") },
            enabled = !isLoading
        )

        if (isLoading) {
            CircularProgressIndicator(
                modifier = Modifier.padding(bottom = 24.dp)
            )
        }

        Button(
            onClick = {
                when {
                    // Only emptiness is checked, so input made only of spaces is still sent.
                    tokenInput.isNotEmpty() -> {
                        isLoading = true
                        verifyToken(tokenInput, context,
                            onSuccess = { workerId, workerName ->
                                isLoading = false
                                onLoginSuccess(tokenInput, workerId, workerName)
                            },
                            onError = { error ->
                                isLoading = false
                                Toast.makeText(context, error, Toast.LENGTH_SHORT).show()
                            }
                        )
                    }
                    else -> {
                        Toast.makeText(context, "Пожалуйста, введите пароль", Toast.LENGTH_SHORT).show()
                    }
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(60.dp),
            enabled = !isLoading
        ) {
            Text("Войти")
        }
    }
}

/**
 * Adapts the result of ApiClient.workerLogin into plain success and error callbacks for the
 * composable.
 */
private fun verifyToken(
    token: String,
    context: Context,
    onSuccess: (workerId: String, workerName: String) -> Unit,
    onError: (String) -> Unit
) {
    // The Main dispatcher runs both callbacks on the main thread, where the Toast and the Compose
    // state writes happen.
    CoroutineScope(Dispatchers.Main).launch {
        val result = ApiClient.workerLogin(token, context)

        result.onSuccess { response ->
            onSuccess(response.id, response.name)
        }.onFailure { error ->
            onError(error.message ?: "Ошибка при подключении")
        }
    }
}

@Preview(showBackground = true)
@Composable
fun LoginScreenPreview() {
    TagAppTheme {
        // The preview uses the default modifier and the no-op callback, so pressing login has no
        // effect beyond the request.
        LoginScreen()
    }
}
