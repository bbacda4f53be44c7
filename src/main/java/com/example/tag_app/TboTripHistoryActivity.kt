/*
 * Shows the saved trips from TripHistoryViewModel in two tabs, not yet uploaded and uploaded, as
 * cards that can start a sync or delete a local trip. TboTripHistoryActivity gets a single view
 * model from a factory built with the application context and AppDatabase, then hosts
 * TripHistoryScreen. TripHistoryScreen reads its state from that model, asks it for fresh sync
 * progress every 1500 ms, and chooses a loading, error, empty or list view. Each TripHistoryItem
 * receives progress only when the model's progress trip id equals its own id. Deleting a card
 * first awaits OfflineTboTripManager.deleteTrip and only then calls back into the model's
 * deleteTrip.
 */
package com.example.tag_app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.example.tag_app.ui.theme.TagAppTheme
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Основной экран со списком всех вариантов рейсов
 */
@Composable
fun TripHistoryScreen(
    modifier: Modifier = Modifier,
    viewModel: TripHistoryViewModel
) {
    val trips = viewModel.trips
    val errorMessage = viewModel.errorMessage
    val isLoading = viewModel.isLoading
    // The progress id names the one trip that the progress value and the syncing flag belong to,
    // so at most one card shows a bar and a busy button at a time.
    val progressTripId = viewModel.syncProgressTripId
    val progressValue = viewModel.syncProgressValue
    val isSyncing = viewModel.isSyncing

    // Plain remember keeps the tab through recompositions but not through a configuration change.
    // Index 0 is the first title in tabs and selects pendingTrips; any other index selects
    // completedTrips.
    var selectedTabIndex by remember { mutableStateOf(0) }
    val tabs = listOf("Не выгруженные", "Выгруженные")

    // Фильтруем рейсы по вкладкам
    val pendingTrips = trips.filter { !it.isFromServer && it.syncStatus != "SYNCED" }
    // The two filters are exact complements, so every trip appears in exactly one tab. A local
    // trip with syncStatus "FAILED" or "PENDING" is pending; a server trip is completed even if
    // its status is "PENDING".
    val completedTrips = trips.filter { it.isFromServer || it.syncStatus == "SYNCED" }
    val filteredTrips = if (selectedTabIndex == 0) pendingTrips else completedTrips

    // Периодическое обновление прогресса синхронизации
    LaunchedEffect(Unit) {
        // Keyed on Unit, the effect starts once and is not restarted on recomposition. Its loop
        // ends only when the screen leaves composition and Compose cancels the coroutine at the
        // delay.
        while (true) {
            viewModel.refreshSyncProgress()
            delay(1500)
        }
    }

    when {
        // Branch order sets priority: loading hides an error, and an error hides the empty
        // message.
        isLoading -> {
            Column(
                modifier = modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                CircularProgressIndicator()
                Spacer(modifier = Modifier.height(16.dp))
                Text(
                    text = "Загрузка истории рейсов...",
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center
                )
            }
        }

        errorMessage != null -> {
            Column(
                modifier = modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = errorMessage,
                    color = Color.Red,
                    style = MaterialTheme.typography.headlineSmall,
                    textAlign = TextAlign.Center
                )
                Spacer(modifier = Modifier.height(16.dp))
                Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
                    // Both actions are offered side by side, one calling refreshTrips and the
                    // other loadTrips on the model.
                    Button(
                        onClick = { viewModel.refreshTrips() }
                    ) {
                        Text("Обновить")
                    }
                    Spacer(modifier = Modifier.width(8.dp))
                    Button(
                        onClick = { viewModel.loadTrips() }
                    ) {
                        Text("Повторить")
                    }
                }
            }
        }

        // Emptiness is tested on all trips, not on the current tab, so a list whose selected tab
        // has no matches still shows the tabs with an empty list.
        trips.isEmpty() -> {
            Column(
                modifier = modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = "История рейсов пуста",
                    style = MaterialTheme.typography.headlineSmall,
                    textAlign = TextAlign.Center
                )
                Spacer(modifier = Modifier.height(16.dp))
                Text(
                    text = "Создайте свой первый рейс",
                    style = MaterialTheme.typography.bodyMedium,
                    color = Color.Gray,
                    textAlign = TextAlign.Center
                )
            }
        }

        else -> {
            Column(
                modifier = modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Вкладки
                TabRow(selectedTabIndex = selectedTabIndex) {
                    tabs.forEachIndexed { index, title ->
                        Tab(
                            selected = selectedTabIndex == index,
                            onClick = { selectedTabIndex = index },
                            text = { Text(title) }
                        )
                    }
                }

                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // For trip 7 while progressTripId is 5, the card gets null progress and
                    // isSyncing false, so its own sync button stays enabled while trip 5 uploads.
                    items(filteredTrips) { trip ->
                        TripHistoryItem(
                            trip = trip,
                            syncProgress = if (progressTripId == trip.id) progressValue else null,
                            isSyncing = isSyncing && progressTripId == trip.id,
                            onSyncRequested = { viewModel.syncTrip(trip) },
                            onTripDeleted = { viewModel.deleteTrip(trip) }
                        )
                    }
                }
            }
        }
    }
}

/**
 * Элемент списка истории рейсов
 */
@Composable
fun TripHistoryItem(
    trip: TripHistoryItem,
    syncProgress: Int? = null,
    isSyncing: Boolean = false,
    onSyncRequested: () -> Unit = {},
    onTripDeleted: () -> Unit = {}
) {
    val context = LocalContext.current
    // Each card keeps its own manager for as long as that card stays in composition; it is used
    // only by the delete button.
    val offlineTboTripManager = remember { OfflineTboTripManager(context) }
    val coroutineScope = rememberCoroutineScope()
    
    // Получаем дату в читаемом формате
    val dateFormat = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault())
    val dateString = dateFormat.format(Date(trip.tripDate))
    
    // Получаем цвет в зависимости от статуса синхронизации
    val statusColor = when (trip.syncStatus) {
        "SYNCED" -> Color(0xFF4CAF50) // Зеленый
        "PENDING" -> Color(0xFFFF9800) // Оранжевый
        "FAILED" -> Color(0xFFF44336) // Красный
        else -> Color.Gray
    }
    
    // Определяем статус для отображения
    val statusText = when {
        // The server flag is checked before syncStatus, so a server trip always reads "С сервера"
        // whatever its status. Any status outside the three known strings gets the generic label.
        trip.isFromServer -> "С сервера"
        trip.syncStatus == "SYNCED" -> "Синхронизирован"
        trip.syncStatus == "PENDING" -> "Ожидает синхронизации"
        trip.syncStatus == "FAILED" -> "Ошибка синхронизации"
        else -> "Неизвестный статус"
    }
    // Known type codes are translated; any other code is shown as stored.
    val typeString = when (trip.tripType) {
        "CONTRACTOR" -> "Подрядчик"
        "CUSTOMER" -> "Заказчик"
        else -> trip.tripType
    }

    // Card content stacks vertically, so everything after the inner padded Column sits below it
    // inside the card but without its 16 dp padding.
    Card(
        modifier = Modifier.fillMaxWidth(),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
    ) {
        Column(
            modifier = Modifier
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = dateString,
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = FontWeight.Bold
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The check icon is drawn only for trips that came from the server and sits
                    // before the status text.
                    if (trip.isFromServer) {
                        Icon(
                            imageVector = Icons.Default.CheckCircle,
                            contentDescription = "С сервера",
                            modifier = Modifier.size(16.dp),
                            tint = Color(0xFF4CAF50)
                        )
                        Spacer(modifier = Modifier.width(4.dp))
                    }
                    Text(
                        text = statusText,
                        style = MaterialTheme.typography.bodySmall,
                        color = statusColor,
                        fontWeight = FontWeight.Medium
                    )
                }
            }
            // Кнопка синхронизации для локальных невыгруженных рейсов с интернетом
            if (!trip.isFromServer && trip.syncStatus != "SYNCED" && NetworkUtils.isNetworkAvailable(context)) {
                // The block needs a local unsynced trip and a network available at composition
                // time; the network check is repeated only when the card recomposes. While this
                // trip is syncing, the button is disabled and its label changes.
                Spacer(modifier = Modifier.height(6.dp))
                Button(
                    onClick = { onSyncRequested() },
                    modifier = Modifier.height(36.dp),
                    enabled = !isSyncing
                ) {
                    Text(if (isSyncing) "Синхронизация..." else "Синхронизировать")
                }
            }
        }
        Spacer(modifier = Modifier.height(8.dp))
        // launchDate is optional and uses the same pattern as the header date.
        if (trip.launchDate != null) {
            Text(
                text = "Дата рейса: ${dateFormat.format(Date(trip.launchDate))}",
                style = MaterialTheme.typography.bodySmall,
                color = Color.Gray
            )
            Spacer(modifier = Modifier.height(4.dp))
        }
        
        Text(
            text = "Тип: $typeString",
            style = MaterialTheme.typography.bodyMedium
        )
        // isNullOrBlank skips a null, empty or whitespace-only comment.
        if (!trip.comment.isNullOrBlank()) {
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = "Комментарий: ${trip.comment}",
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.Medium
            )
        }
        if (trip.serverTripNumber != null) {
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = "Номер рейса: ${trip.serverTripNumber}",
                style = MaterialTheme.typography.bodyMedium,
                color = Color.Gray
            )
        }
        // Any non-null failure reason is shown in red, whatever the sync status.
        if (trip.failureReason != null) {
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = "Ошибка: ${trip.failureReason}",
                style = MaterialTheme.typography.bodySmall,
                color = Color.Red
            )
        }
        // Показываем прогресс синхронизации, если есть
        if (!trip.isFromServer && trip.syncStatus != "SYNCED" && syncProgress != null) {
            Spacer(modifier = Modifier.height(8.dp))
            // The bar clamps the value to 0..100 and scales it to 0..1, so 42 gives 0.42 and 150
            // gives 1.0. The label below prints the unclamped value, e.g. "150%".
            LinearProgressIndicator(
                progress = { syncProgress.coerceIn(0, 100) / 100f },
                modifier = Modifier.fillMaxWidth(),
                color = Color(0xFF2196F3)
            )
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = "Загрузка: $syncProgress%",
                style = MaterialTheme.typography.bodySmall,
                color = Color(0xFF1976D2),
                fontWeight = FontWeight.Medium
            )
        }
        // Кнопка удаления для локальных невыгруженных рейсов
        if (!trip.isFromServer && trip.syncStatus != "SYNCED") {
            Spacer(modifier = Modifier.height(8.dp))
            // The callback runs only after deleteTrip returns normally; if it throws,
            // onTripDeleted is skipped. The coroutine runs in this card's composition scope, so it
            // is cancelled if the card leaves composition first.
            Button(
                onClick = { coroutineScope.launch { offlineTboTripManager.deleteTrip(trip.id); onTripDeleted() } },
                modifier = Modifier.height(36.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFD32F2F))
            ) {
                Text("Удалить")
            }
        }
    }
}

/**
 * Предварительный просмотр элемента истории рейсов
 */
@Preview(showBackground = true)
@Composable
fun TripHistoryItemPreview() {
    TagAppTheme {
    }
}

class TboTripHistoryActivity : ComponentActivity() {
    // Одна модель на всё время жизни активности
    private val viewModel: TripHistoryViewModel by viewModels {
        // The viewModels delegate creates the model on first access through this factory. It
        // passes applicationContext rather than the activity, so the retained model holds no
        // reference to an activity that is recreated.
        viewModelFactory { initializer { TripHistoryViewModel(applicationContext, AppDatabase.getDatabase(applicationContext)) } }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The screen gets the activity-scoped model explicitly, so recreating the activity rebinds
        // the UI to the same retained state.
        setContent { TagAppTheme { TripHistoryScreen(viewModel = viewModel) } }
    }
}
