/*
 * Builds the trip history list that the UI reads as Compose state. When there is no token or no
 * network it shows only trips from the local database. Otherwise it first pushes any pending
 * trips, then fetches trips from the server and merges them with the local ones, keeping the
 * server entry when both share a key. Sync requests run the offline manager's immediate sync and
 * then refresh the list. They also read the progress of the running "tbo_trip_sync_immediate"
 * WorkManager job into two state fields. Most failures fall back to showing local trips only.
 */
package com.example.tag_app

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * ViewModel для истории ТБО рейсов
 */
class TripHistoryViewModel(
    private val context: Context,
    private val database: AppDatabase
) : ViewModel() {

    /**
     * The list is always replaced as a whole, never changed in place, so each change is seen by
     * Compose; every loading path sorts it by createdAt, newest first.
     */
    var trips by mutableStateOf<List<TripHistoryItem>>(emptyList())
        private set

    var isLoading by mutableStateOf(false)
        private set

    var errorMessage by mutableStateOf<String?>(null)
        private set
    /**
     * Set only by refreshSyncProgress from the running job's progress data; both values are null
     * when no job is running or the keys are missing.
     */
    var syncProgressTripId by mutableStateOf<Int?>(null)
        private set
    var syncProgressValue by mutableStateOf<Int?>(null)
        private set
    /**
     * True only while syncNow runs, inside loadTrips or requestImmediateSync, and reset in a
     * finally block even if the sync throws.
     */
    var isSyncing by mutableStateOf(false)
        private set

    init {
        // Loading starts on construction, so trips fills in without the UI calling anything.
        loadTrips()
    }

    /**
     * Загрузить историю рейсов с сервера и локально
     */
    fun loadTrips() {
        // Set before the coroutine launches so the UI shows loading at once; the finally block
        // clears it on every path, including the early returns.
        isLoading = true
        errorMessage = null

        viewModelScope.launch {
            try {
                val sessionManager = SessionManager(context)
                val token = sessionManager.getToken()

                if (token == null) {
                    // Если нет токена, загружаем только локальные
                    loadLocalTripsOnly()
                    return@launch
                }

                // Проверяем доступность сети
                val isOnline = NetworkUtils.isNetworkAvailable(context)
                
                if (!isOnline) {
                    // Если нет сети, загружаем только локальные рейсы
                    loadLocalTripsOnly()
                    return@launch
                }

                // Сначала отправляем все ожидающие рейсы на сервер
                val offlineManager = OfflineTboTripManager(context)
                // Pending trips are sent before the server list is fetched, so trips that upload
                // here appear in that list. If syncNow throws, the outer catch shows local trips
                // instead.
                val pendingTrips = database.tboTripDao().getPendingTrips()
                if (pendingTrips.isNotEmpty()) {
                    offlineManager.scheduleImmediateSync()
                    isSyncing = true
                    try {
                        offlineManager.syncNow()
                    } finally {
                        isSyncing = false
                    }
                }

                // Загружаем рейсы с сервера
                val result = ApiClient.getMyTboTrips(token, context, includePhotos = false)
                
                if (result.isSuccess) {
                    val response = result.getOrNull()
                    // A null response body gives an empty server list, so only local trips appear.
                    val serverTrips = response?.trips ?: emptyList()
                    
                    // Преобразуем серверные рейсы в TripHistoryItem
                    val serverTripItems = serverTrips.map { trip ->
                        // Парсим даты
                        val createdAt = try {
                            // The pattern has no zone, so the time is read in the device's zone.
                            // If parsing fails the current time is used, which puts that trip near
                            // the top of the newest-first list.
                            val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
                            sdf.parse(trip.createdAt)?.time ?: System.currentTimeMillis()
                        } catch (e: Exception) {
                            System.currentTimeMillis()
                        }
                        
                        val tripDate = try {
                            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                            // A trip date that can't be parsed falls back to the already-computed
                            // createdAt.
                            sdf.parse(trip.tripDate)?.time ?: createdAt
                        } catch (e: Exception) {
                            createdAt
                        }
                        
                        // The item id is the server id here, so a server item and a local item can
                        // have the same id; the merge keys below use prefixes to keep them apart.
                        TripHistoryItem(
                            trip.id, // Используем серверный ID
                            tripDate,
                            trip.tripType,
                            serverTripId = trip.id,
                            serverTripNumber = trip.tripNumber,
                            syncStatus = "SYNCED", // Рейсы с сервера всегда синхронизированы
                            isFromServer = true,
                            createdAt = createdAt,
                            comment = trip.comment
                        )
                    }

                    // Также загружаем локальные рейсы (которые еще не синхронизированы или добавлены офлайн)
                    val localTrips = database.tboTripDao().getAllTripsSync()
                    val localTripItems = localTrips.map { trip ->
                        TripHistoryItem(
                            trip.id,
                            trip.tripDate,
                            trip.tripType,
                            serverTripId = trip.serverTripId,
                            serverTripNumber = trip.serverTripNumber,
                            syncStatus = trip.syncStatus,
                            failureReason = trip.failureReason,
                            isFromServer = false,
                            createdAt = trip.createdAt,
                            comment = trip.comment
                        )
                    }

                    // Объединяем и убираем дубликаты
                    // Ключ: serverTripId для синхронизированных рейсов, id для локальных
                    // Приоритет: серверные рейсы (isFromServer=true) имеют приоритет
                    val allTrips = mutableMapOf<String, TripHistoryItem>()
                    
                    // Сначала добавляем серверные рейсы (они имеют приоритет)
                    serverTripItems.forEach { trip ->
                        val key = "server-${trip.id}"
                        // For example, server trip 42 gets key "server-42". A local SYNCED trip
                        // whose serverTripId is 42 gets the same key and is dropped. A local
                        // pending trip whose id is 42 gets "local-42" and is kept.
                        allTrips[key] = trip
                    }
                    
                    // Затем добавляем локальные рейсы (только если их нет на сервере)
                    localTripItems.forEach { localTrip ->
                        // Если рейс синхронизирован, используем serverTripId
                        // Если не синхронизирован, используем id как временный ключ
                        val key = if (localTrip.syncStatus == "SYNCED" && localTrip.serverTripId != null) {
                            "server-${localTrip.serverTripId}"
                        } else {
                            "local-${localTrip.id}"
                        }
                        
                        // Добавляем локальный рейс только если такого ключа еще нет
                        if (!allTrips.containsKey(key)) {
                            // The first entry for a key wins, and server items went in first. A
                            // local trip marked SYNCED but with a null serverTripId falls to the
                            // "local-" key and is always kept.
                            allTrips[key] = localTrip
                        }
                    }

                    // Сортируем по дате создания (новые сверху)
                    trips = allTrips.values.sortedByDescending { it.createdAt }
                } else {
                    // Если ошибка загрузки, загружаем локальные рейсы
                    loadLocalTripsOnly()
                    // The message is set after the fallback, so the local list and the notice
                    // appear together.
                    errorMessage = "Не удалось загрузить данные с сервера. Показаны локальные данные."
                }
            } catch (e: Exception) {
                // При ошибке загружаем локальные рейсы
                loadLocalTripsOnly()
                errorMessage = "Ошибка загрузки истории рейсов: ${e.message}"
            } finally {
                isLoading = false
                // Progress is re-read after every load, whether it succeeded or failed.
                refreshSyncProgress()
            }
        }
    }

    /**
     * Any database error leaves an empty list and is not rethrown, so calling this from the catch
     * block above can't throw again.
     */
    private suspend fun loadLocalTripsOnly() {
        try {
            val localTrips = database.tboTripDao().getAllTripsSync()
            trips = localTrips.map { trip ->
                TripHistoryItem(
                    id = trip.id,
                    tripDate = trip.tripDate,
                    tripType = trip.tripType,
                    serverTripId = trip.serverTripId,
                    serverTripNumber = trip.serverTripNumber,
                    syncStatus = trip.syncStatus,
                    failureReason = trip.failureReason,
                    isFromServer = false,
                    createdAt = trip.createdAt,
                    comment = trip.comment
                )
            }.sortedByDescending { it.createdAt }
        } catch (e: Exception) {
            trips = emptyList()
        }
    }

    /**
     * Обновить список рейсов
     */
    fun refreshTrips() {
        // loadTrips returns as soon as its coroutine starts, so this progress read may run before
        // the load has finished.
        loadTrips()
        refreshSyncProgress()
    }

    fun requestImmediateSync() {
        // Runs on the IO dispatcher, so syncNow and the state writes below happen off the main
        // thread.
        viewModelScope.launch(Dispatchers.IO) {
            val manager = OfflineTboTripManager(context)
            manager.scheduleImmediateSync()
            isSyncing = true
            try {
                manager.syncNow()
            } finally {
                isSyncing = false
            }
            // After a 300 ms pause it re-reads progress and reloads. loadTrips calls syncNow again
            // if pending trips are still left.
            delay(300)
            refreshSyncProgress()
            loadTrips()
        }
    }

    /**
     * Отправить ожидающие рейсы сейчас и перезагрузить список
     */
    fun syncTrip(trip: TripHistoryItem) {
        requestImmediateSync()
    }

    /**
     * Убрать из списка рейс, который карточка уже удалила из базы
     */
    fun deleteTrip(trip: TripHistoryItem) {
        // Removes only local items with that id; a server item with the same numeric id stays,
        // because server items carry server ids.
        trips = trips.filterNot { it.id == trip.id && !it.isFromServer }
    }

    fun refreshSyncProgress() {
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                val workManager = WorkManager.getInstance(context)
                // get() blocks until WorkManager answers, which is why this runs on IO; only the
                // first RUNNING entry is used.
                val workInfos = workManager.getWorkInfosForUniqueWork("tbo_trip_sync_immediate").get()
                val runningInfo = workInfos.firstOrNull { it.state == WorkInfo.State.RUNNING }
                val progress = runningInfo?.progress
                // A missing key reads as -1. tripId is kept only if above 0 and progress only if 0
                // or more, otherwise null.
                syncProgressTripId = progress?.getInt("tripId", -1)?.takeIf { it > 0 }
                syncProgressValue = progress?.getInt("progress", -1)?.takeIf { it >= 0 }
            }.onFailure {
                // При ошибке сбрасываем прогресс синхронизации
                syncProgressTripId = null
                // Any failure, including a failed WorkManager lookup, clears both progress values.
                syncProgressValue = null
            }
        }
    }
}
