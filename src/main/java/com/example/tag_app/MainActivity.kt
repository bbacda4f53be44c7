/*
 * Sets up the app's entry screen: an activity that shows a splash, then either a login screen or
 * the main menu, plus the menu composable and its polling helper. The menu reads the token and
 * worker name from SessionManager, then a loop started by LaunchedEffect wakes every 3 seconds. On
 * each pass it checks the network, refreshes the worker's name through ApiClient.workerLogin at
 * most every 30 seconds, and refreshes the count of unfinished tasks at most every 7 seconds. The
 * count is fetched on an IO coroutine and written into a MutableState shared with the task
 * button's label. Logout is passed in by the caller, which clears the session and switches back to
 * login.
 */
package com.example.tag_app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.tag_app.ui.theme.TagAppTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Main menu with an online/offline banner, a greeting, task, trip and trip-history buttons, and a
 * logout button; its labels are driven by three state holders that the polling loop below updates.
 */
@Composable
fun MainMenu(modifier: Modifier = Modifier, onLogout: () -> Unit = {}) {
    val context = LocalContext.current
    // A new SessionManager is built and the token is read on every recomposition, but the
    // LaunchedEffect keyed on Unit keeps the token from the first composition.
    val sessionManager = SessionManager(context)
    val token = sessionManager.getToken()
    
    // Получаем имя сотрудника из сессии
    val workerName = remember { mutableStateOf(sessionManager.getWorkerName()) }
    
    // Состояние сети
    val isOnline = remember { mutableStateOf(true) }
    
    // Состояние для количества активных задач
    val pendingTasksCount = remember { mutableStateOf(0) }
    
    // Формируем текст приветствия
    val greetingText = if (workerName.value.isNullOrBlank() || workerName.value == "null") {
        "Добрый день!"
    } else {
        "Добрый день, ${workerName.value}!"
    }
    
    // Загружаем задачи и имя при запуске и периодически проверяем сеть и обновляем данные
    LaunchedEffect(Unit) {
        // With no token nothing is polled: the banner keeps its initial Online state and the task
        // count stays 0.
        if (token != null) {
            // Both timestamps start at 0, so the first pass through the loop sends both requests
            // whenever the network is up.
            var lastApiCallTime = 0L
            var lastTasksUpdate = 0L
            
            // При запуске сразу обновляем счетчик задач
            updatePendingTasksCount(token, context, pendingTasksCount)
            
            // Периодически проверяем сеть и обновляем данные
            while (true) {
                // Быстрая проверка сети каждые 3 секунды
                val networkAvailable = NetworkUtils.isNetworkAvailable(context)
                // Set on every pass, whether or not a request follows; it switches the banner
                // colours and text.
                isOnline.value = networkAvailable
                
                // One timestamp serves both checks, so their intervals round up to whole passes;
                // with fast requests, task refreshes land at about 0, 9, 18 and 27 seconds (9 is
                // the first multiple of 3 that is at least 7).
                val currentTime = System.currentTimeMillis()
                
                // Запрос данных о себе каждые 30 секунд только если есть сеть
                if (networkAvailable && (currentTime - lastApiCallTime >= 30_000L || lastApiCallTime == 0L)) {
                    // The stored token is reused to refresh the worker's profile; this call is
                    // awaited inside the loop, so its duration lengthens the pass.
                    val result = ApiClient.workerLogin(token, context)
                    result.onSuccess { response ->
                        workerName.value = response.name
                        // On success the name is written both to UI state and back into the
                        // session, so it survives a restart; on failure neither changes.
                        sessionManager.saveSession(token, response.name, response.id)
                    }
                    // Set even when the request failed, so a failed refresh is retried only after
                    // another 30 seconds.
                    lastApiCallTime = currentTime
                }
                
                // Обновляем счетчик задач каждые 7 секунд только если есть сеть
                if (networkAvailable && (currentTime - lastTasksUpdate >= 7_000L || lastTasksUpdate == 0L)) {
                    // Returns at once because the helper launches its own coroutine, so the
                    // timestamp below marks when the request started, not when it finished.
                    updatePendingTasksCount(token, context, pendingTasksCount)
                    lastTasksUpdate = currentTime
                }
                
                // Ждем 3 секунды перед следующей итерацией
                kotlinx.coroutines.delay(3_000L)
            }
        }
    }
    
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()) // Добавляем прокрутку
            .padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Приветствие с индикатором онлайн/оффлайн
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 16.dp)
                .background(
                    color = if (isOnline.value) androidx.compose.ui.graphics.Color(0xFFC8E6C9) else androidx.compose.ui.graphics.Color(0xFFFFCDD2),
                    shape = MaterialTheme.shapes.small
                )
                .padding(12.dp),
            contentAlignment = Alignment.Center
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Яркая цветная точка
                Box(
                    modifier = Modifier
                        .height(12.dp)
                        .padding(end = 8.dp)
                        .background(
                            color = if (isOnline.value) androidx.compose.ui.graphics.Color(0xFF4CAF50) else androidx.compose.ui.graphics.Color(0xFFF44336),
                            shape = MaterialTheme.shapes.small
                        )
                        .padding(horizontal = 3.dp, vertical = 2.dp)
                )
                Text(
                    text = if (isOnline.value) "Онлайн" else "Оффлайн",
                    color = if (isOnline.value) androidx.compose.ui.graphics.Color(0xFF2E7D32) else androidx.compose.ui.graphics.Color(0xFFC62828),
                    fontSize = 14.sp
                )
            }
        }
        
        Text(
            text = greetingText,
            modifier = Modifier.padding(bottom = 48.dp),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.headlineMedium
        )
        // The count on this button refreshes only through the polling loop, not when the user
        // returns from the tasks screen.
        Button(
            onClick = {
                val intent = Intent(context, TasksActivity::class.java)
                context.startActivity(intent)
            },
            modifier = Modifier.fillMaxWidth().height(60.dp)
        ) {
            // Example: 5 tasks with 2 done give a count of 3, shown as "Мои задачи (3)" with "(3)"
            // in yellow; a count of 0 shows the plain label.
            if (pendingTasksCount.value > 0) {
                Text(
                    text = buildAnnotatedString {
                        append("Мои задачи ")
                        withStyle(SpanStyle(color = androidx.compose.ui.graphics.Color.Yellow)) {
                            append("(")
                            append(pendingTasksCount.value.toString())
                            append(")")
                        }
                    },
                    fontSize = 18.sp
                )
            } else {
                Text("Мои задачи", fontSize = 18.sp)
            }
        }
        Spacer(modifier = Modifier.height(30.dp))
        Button(
            onClick = {
                val intent = Intent(context, TboActivity::class.java)
                context.startActivity(intent)
            },
            modifier = Modifier.fillMaxWidth().height(60.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = androidx.compose.ui.graphics.Color(0xFF2196F3)
            )
        ) {
            Text("Текущий ТБО рейс", fontSize = 18.sp)
        }
        Spacer(modifier = Modifier.height(30.dp))
        Button(
            onClick = {
                val intent = Intent(context, TboTripHistoryActivity::class.java)
                context.startActivity(intent)
            },
            modifier = Modifier.fillMaxWidth().height(60.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = androidx.compose.ui.graphics.Color(0xFF2196F3)
            )
        ) {
            Text("История рейсов ТБО", fontSize = 18.sp)
        }
        Spacer(modifier = Modifier.weight(1f)) // заполняет все пустое пространство
        // The caller decides what logout does; in MainActivity it clears the session and flips
        // loggedIn, which removes this menu and cancels its LaunchedEffect loop.
        Button(
            onClick = onLogout,
            modifier = Modifier.fillMaxWidth().height(60.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = androidx.compose.ui.graphics.Color.Red
            )
        ) {
            Text("Выход", fontSize = 18.sp)
        }
    }
}

// Вспомогательная функция для обновления счетчика активных задач
private fun updatePendingTasksCount(token: String?, context: android.content.Context, pendingTasksCount: androidx.compose.runtime.MutableState<Int>) {
    // A null token does nothing, leaving the counter as it was.
    if (token != null) {
        // Runs the request on the IO dispatcher in a fresh scope, so the caller never waits for
        // the result.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Запрашиваем задачи через API
                val result = ApiClient.getMyTasks(token, context)
                // A failed Result and a thrown exception both leave the counter unchanged.
                result.onSuccess { response ->
                    // Считаем активные задачи (невыполненные)
                    val activeTasksCount = response.tasks.count { !it.done }
                    // Only tasks whose done flag is false are counted; an empty task list sets the
                    // counter to 0.
                    pendingTasksCount.value = activeTasksCount
                }
            } catch (e: Exception) {
                // Ошибки игнорируются, счетчик остается прежним
            }
        }
    }
}

/**
 * Renders the menu with the default modifier and a no-op logout.
 */
@Preview(showBackground = true)
@Composable
fun MainMenuPreview() {
    TagAppTheme {
        MainMenu()
    }
}

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // One SessionManager is shared by the login and logout callbacks below.
        val sessionManager = SessionManager(this)
        setContent {
            TagAppTheme {
                // Заставка, затем вход без сохранённой сессии, иначе главное меню
                var showSplash by remember { mutableStateOf(true) }
                // Read from the stored session once; remember keeps the value across
                // recompositions, and only the callbacks below change it afterwards.
                var loggedIn by remember { mutableStateOf(sessionManager.isLoggedIn()) }
                when {
                    // The splash always shows first; once it calls onNavigate, the when falls
                    // through to the login check.
                    showSplash -> SplashScreen(onNavigate = { showSplash = false })
                    // The session is saved before loggedIn flips, so the MainMenu composed next
                    // already finds the token and name in SessionManager.
                    !loggedIn -> LoginScreen(onLoginSuccess = { token, workerId, workerName ->
                        sessionManager.saveSession(token, workerName, workerId)
                        loggedIn = true
                    })
                    else -> MainMenu(onLogout = {
                        sessionManager.clearSession()
                        loggedIn = false
                    })
                }
            }
        }
    }
}
