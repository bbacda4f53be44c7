// Stand-in for the app's backend (the real server can't be had here): a small in-memory server
// on 127.0.0.1 that serves every call the app makes, from the data file stubs/backend-data.json.
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.Executors
import okhttp3.MultipartReader
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

class BackendStandIn(private val dataFile: File = File("stubs/backend-data.json")) {
    class Worker(val token: String, val id: Int, val name: String)
    class Photo(val id: Int, val workerId: Int, val bytes: ByteArray, val taskId: Int?, val comment: String? = null, val signature: String? = null)
    class Trip(val id: Int, val workerId: Int, val number: String, val date: String, val type: String, val photoId: Int,
               val createdAt: String, val comment: String?, val signature: String?, val extraPhotoIds: MutableList<Int> = mutableListOf())

    val workers = mutableListOf<Worker>()
    val tasks = mutableListOf<JSONObject>()
    val photos = mutableMapOf<Int, Photo>()
    val trips = mutableMapOf<Int, Trip>()
    /** While true every call answers 500, as a server that is down. */
    @Volatile var failing = false
    /** While set, every call waits for it (up to 10 s), as a slow server does. */
    @Volatile var hold: java.util.concurrent.CountDownLatch? = null
    private var nextId = 1
    private lateinit var server: HttpServer
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    @Synchronized fun reset() {
        val data = JSONObject(dataFile.readText())
        workers.clear(); tasks.clear(); photos.clear(); trips.clear(); failing = false; hold = null; nextId = 1
        val ws = data.getJSONArray("workers")
        for (i in 0 until ws.length()) ws.getJSONObject(i).let { workers += Worker(it.getString("token"), it.getInt("id"), it.getString("name")) }
        val ts = data.getJSONArray("tasks")
        for (i in 0 until ts.length()) tasks += JSONObject(ts.getJSONObject(i).toString()).apply {
            put("done", optBoolean("done", false)); put("photo_id", opt("photo_id") ?: JSONObject.NULL)
            put("photo_ids", opt("photo_ids") ?: JSONArray()); put("read_at", JSONObject.NULL); put("comment", JSONObject.NULL)
        }
    }

    fun start(port: Int = 0): BackendStandIn {
        reset()
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.executor = Executors.newCachedThreadPool { r -> Thread(r, "backend-stand-in").apply { isDaemon = true } }
        server.createContext("/") { ex -> ex.use { handle(it) } }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        hold?.await(10, java.util.concurrent.TimeUnit.SECONDS)
        val path = ex.requestURI.path
        val body = ex.requestBody.readBytes()
        val answer: Pair<Int, Any> = if (failing) 500 to json("success" to false, "message" to "Сервер недоступен") else try {
            synchronized(this) {
                if (path == "/worker_login") login(body) else {
                    val worker = workers.firstOrNull { "Bearer ${it.token}" == ex.requestHeaders.getFirst("Authorization") }
                    if (worker == null) 401 to json("success" to false, "message" to "Не авторизован")
                    else route(ex, path, body, worker)
                }
            }
        } catch (e: Exception) {
            400 to json("success" to false, "message" to "Неверный запрос: ${e.message}")
        }
        val (code, payload) = answer
        val bytes = if (payload is ByteArray) payload else payload.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", if (payload is ByteArray) "image/jpeg" else "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun login(body: ByteArray): Pair<Int, Any> {
        val token = JSONObject(String(body)).optString("token")
        val worker = workers.firstOrNull { it.token == token } ?: return 401 to json("success" to false, "message" to "Неверный токен")
        return 200 to json("worker_id" to worker.id, "worker_name" to worker.name)
    }

    private fun route(ex: HttpExchange, path: String, body: ByteArray, worker: Worker): Pair<Int, Any> {
        fun ok(vararg extra: Pair<String, Any?>) = 200 to json("success" to true, "message" to "OK", *extra)
        val notFound = 404 to json("success" to false, "message" to "Не найдено")
        fun ownTask(id: Int) = tasks.firstOrNull { it.getInt("id") == id && it.getInt("user_id") == worker.id }
        return when {
            path == "/heartbeat" -> ok()
            path == "/get_my_tasks" -> 200 to json("tasks" to JSONArray(tasks.filter { it.getInt("user_id") == worker.id }), "worker_id" to worker.id)
            path == "/read_task" -> ownTask(JSONObject(String(body)).getInt("task_id"))
                ?.let { it.put("read_at", now("yyyy-MM-dd'T'HH:mm:ss")); ok() } ?: notFound
            path == "/complete_task" -> {
                val req = JSONObject(String(body))
                ownTask(req.getInt("task_id"))?.let { task ->
                    task.put("done", true).put("completed_at", req.getString("completed_at"))
                    task.put("comment", req.opt("comment") ?: JSONObject.NULL)
                    req.optJSONArray("photo_ids")?.let { task.put("photo_ids", it) }
                    ok()
                } ?: notFound
            }
            path == "/upload_photo" -> {
                val form = multipart(ex, body)
                val photo = Photo(nextId++, worker.id, form.getValue("file").second, form["task_id"]?.let { String(it.second).toInt() })
                photos[photo.id] = photo
                ok("photo_id" to photo.id)
            }
            path.startsWith("/get_photo/") -> photos[path.substringAfterLast('/').toIntOrNull()]?.let { 200 to it.bytes } ?: notFound
            path == "/get_my_photo_ids" -> ok("photo_ids" to JSONArray(photos.values.filter { it.workerId == worker.id }.map { it.id }))
            path == "/create_tbo_trip" -> {
                val form = multipart(ex, body)
                fun text(name: String) = form[name]?.let { String(it.second) }?.takeIf { it.isNotEmpty() }
                val photo = Photo(nextId++, worker.id, form.getValue("file").second, null)
                photos[photo.id] = photo
                val createdAt = text("created_at")?.let { utc().parse(it) } ?: Date()
                val id = nextId++
                val trip = Trip(id, worker.id, "ТБО-%04d".format(id), format("yyyy-MM-dd", Date(text("trip_date")!!.toLong())),
                    text("trip_type")!!, photo.id, format("yyyy-MM-dd'T'HH:mm:ss", createdAt), text("comment"), text("signature"))
                trips[id] = trip
                ok("trip_id" to id, "photo_id" to photo.id, "trip_number" to trip.number)
            }
            path == "/add_tbo_trip_photo" -> {
                val form = multipart(ex, body)
                fun text(name: String) = form[name]?.let { String(it.second) }
                val trip = trips[text("trip_id")?.toIntOrNull()]?.takeIf { it.workerId == worker.id } ?: return notFound
                val photo = Photo(nextId++, worker.id, form.getValue("file").second, null, text("comment"), text("signature"))
                photos[photo.id] = photo
                trip.extraPhotoIds += photo.id
                ok("photo_id" to photo.id)
            }
            path == "/get_my_tbo_trips" -> {
                val withPhotos = ex.requestURI.query?.contains("include_photos=1") == true
                ok("trips" to JSONArray(trips.values.filter { it.workerId == worker.id }.map { trip ->
                    json("id" to trip.id, "user_id" to trip.workerId, "trip_number" to trip.number, "trip_date" to trip.date,
                        "trip_type" to trip.type, "photo_id" to trip.photoId, "created_at" to trip.createdAt, "sync_at" to trip.createdAt,
                        "comment" to trip.comment).apply {
                        if (withPhotos) {
                            put("photo", "/get_photo/${trip.photoId}")
                            put("additional_photos", JSONArray(trip.extraPhotoIds.map { photos.getValue(it) }.map {
                                json("photo" to "/get_photo/${it.id}", "comment" to it.comment, "signature" to it.signature)
                            }))
                        }
                    }
                }))
            }
            else -> notFound
        }
    }

    /** Form fields by name: (file name or null, bytes). */
    private fun multipart(ex: HttpExchange, body: ByteArray): Map<String, Pair<String?, ByteArray>> {
        val boundary = ex.requestHeaders.getFirst("Content-Type").substringAfter("boundary=").trim('"')
        val fields = mutableMapOf<String, Pair<String?, ByteArray>>()
        MultipartReader(Buffer().write(body), boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"].orEmpty()
                val name = Regex("name=\"([^\"]*)\"").find(disposition)!!.groupValues[1]
                fields[name] = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1) to part.body.readByteArray()
            }
        }
        return fields
    }

    private fun json(vararg pairs: Pair<String, Any?>) = JSONObject().apply { pairs.forEach { (k, v) -> put(k, v ?: JSONObject.NULL) } }
    private fun format(pattern: String, date: Date) = SimpleDateFormat(pattern, Locale.US).format(date)
    private fun now(pattern: String) = format(pattern, Date())
    private fun utc() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

    companion object {
        /** One stand-in per class loader, started on first use; the app's Config reads its address. */
        val shared: BackendStandIn by lazy { BackendStandIn().start().also { System.setProperty("tag_app.base_url", it.url) } }

        @JvmStatic fun main(args: Array<String>) {
            val backend = BackendStandIn().start(args.firstOrNull()?.toInt() ?: 8000)
            println("Backend stand-in on ${backend.url}")
            Thread.currentThread().join()
        }
    }
}
