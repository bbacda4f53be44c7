/*
 * Shared scaffolding for the trip tests. AppRule resets the backend, clears the database singleton
 * through reflection and installs a synchronous test WorkManager before each test; afterwards it
 * closes every scenario opened by launch, then the database. The ComposeTestRule extensions switch
 * off Compose's automatic clock and move it together with the main looper in 16 ms steps, so waits
 * such as waitForText poll by advancing time. The other helpers write small PNG files, answer
 * result requests and click through semantics actions.
 */
package com.example.tag_app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import java.io.File
import java.time.Duration
import android.os.Looper
import androidx.test.core.app.ActivityScenario
import android.net.ConnectivityManager
import android.net.NetworkInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import backend.BackendStandIn
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

/** Starts the backend stand-in, a fresh database and WorkManager before each test (what the app's host does). */
class AppRule : ExternalResource() {
    /**
     * Always the same shared instance; before() resets it rather than replacing it.
     */
    val backend: BackendStandIn get() = BackendStandIn.shared
    val context: Context get() = ApplicationProvider.getApplicationContext()

    /** The app's shared database; each test starts a new one. */
    private val databaseInstance = AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }

    override fun before() {
        backend.reset()
        // Clearing the static field makes the next getDatabase call build a fresh database.
        databaseInstance.set(null, null)
        // SynchronousExecutor runs enqueued work on the thread that enqueues it, so sync work
        // finishes before the call returns.
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        online(true)
    }

    /**
     * Runs inside the Compose rule, which is the outer rule, and closes the database only after no
     * screen can still use it.
     */
    override fun after() {
        // Screens go first; then the Compose rule's final idle wait may run the clock again
        launched.onEach { (compose, scenario) -> scenario.close(); compose.mainClock.autoAdvance = true }.clear()
        (databaseInstance.get(null) as AppDatabase?)?.close()
    }

    fun online(on: Boolean) {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Online installs a connected Wi-Fi network; offline sets the active network to null, so
        // the app sees no connection.
        shadowOf(cm).setActiveNetworkInfo(if (on) ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) else null)
    }

    /** Queues a trip as the app does offline, with an optional extra photo; gives its local id. */
    fun queueTrip(main: File, comment: String, extra: File? = null, extraComment: String? = null): Int = runBlocking {
        val manager = OfflineTboTripManager(context)
        // getOrThrow makes a failed save fail the test; the extra photo is added only when one is
        // given, and its comment may be null.
        val trip = manager.saveTboTripOffline(1_700_000_000_000, "CUSTOMER", main.path, main.name, comment = comment).getOrThrow()
        extra?.let { manager.addAdditionalPhoto(trip.id, it.path, it.name, extraComment) }
        trip.id
    }

    fun login(token: String = "demo-token") {
        // first() throws when the backend has no worker with this token; the worker id is stored
        // as a string.
        val worker = backend.workers.first { it.token == token }
        SessionManager(context).saveSession(token, worker.name, worker.id.toString())
    }
}

/** Launches an activity with the Compose clock under the test's hand (screens hold endless animations and polls). */
fun <A : Activity> ComposeTestRule.launch(activity: Class<A>, extras: Intent.() -> Unit = {}): ActivityScenario<A> {
    // Stays off for the rest of the test; AppRule.after turns it back on.
    mainClock.autoAdvance = false
    // Recorded in launched so AppRule.after can close the scenario.
    return ActivityScenario.launch<A>(Intent(ApplicationProvider.getApplicationContext(), activity).apply(extras)).also { launched += this to it }
}

/** Scenarios are closed after each test (by AppRule, inside the Compose rule) so no screen outlives its test. */
private val launched = mutableListOf<Pair<ComposeTestRule, ActivityScenario<*>>>()

/** Advances frames and runs the main looper until the condition holds. */
fun ComposeTestRule.await(timeout: Long = 10_000, condition: () -> Boolean) {
    // The timeout is measured in wall time while virtual time moves; each pass advances 16 ms and
    // sleeps 5 ms, so the default 10 000 ms allows at most about 2000 passes, roughly 32 s of
    // virtual time.
    val end = System.currentTimeMillis() + timeout
    while (!condition()) {
        if (System.currentTimeMillis() > end) throw AssertionError("condition not met in $timeout ms")
        advance(16)
        Thread.sleep(5)
    }
}

/** Moves both clocks on: Compose's frames and the main looper, where effects run their delays. */
fun ComposeTestRule.advance(millis: Long) {
    mainClock.advanceTimeBy(millis)
    // idleFor runs every main-looper task that falls due within the same span the Compose clock
    // moved.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
}

/**
 * Without substring, a node's text must equal text exactly.
 */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeout: Long = 10_000) =
    await(timeout) { onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }

/** A small real image file in the cache, its colour taken from the name, as a gallery or camera would hand it over. */
fun imageFile(name: String, width: Int = 40, height: Int = 30): File = File(ApplicationProvider.getApplicationContext<Context>().cacheDir, name).apply {
    // The alpha bits are forced on so the colour is always opaque; PNG is lossless, so the quality
    // argument has no effect.
    outputStream().use { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(name.hashCode() or 0xFF000000.toInt()) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
}

/**
 * Relies on onActivity having run its block before returning; otherwise a!! throws.
 */
fun <A : Activity> ActivityScenario<A>.activity(): A { var a: A? = null; onActivity { a = it }; return a!! }

/** Answers the activity's last request for a result (picker, camera) with RESULT_OK and the data. */
fun Activity.answerLastRequest(data: Intent?) {
    val request = shadowOf(this).nextStartedActivityForResult
    // Delivers data to the activity as the result of that same recorded request.
    shadowOf(this).receiveResult(request.intent, Activity.RESULT_OK, data)
}

/** Clicks through the node's click action, wherever it lies in a scrolled screen. */
fun SemanticsNodeInteraction.tap(): SemanticsNodeInteraction = performSemanticsAction(SemanticsActions.OnClick)

/** Effects run on the main looper, as on a device, rather than on whichever thread resumes them. */
@OptIn(ExperimentalTestApi::class)
fun appComposeRule() = createEmptyComposeRule(effectContext = Dispatchers.Main)
