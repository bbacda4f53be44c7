/*
 * Walks the Compose semantics tree to print every description, text and field value on screen. It
 * prints once with the clock frozen on the splash and once after 2500 ms, so both screens appear
 * in the output.
 */
package com.example.tag_app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import backend.BackendStandIn
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The README's start (not a test): starts the backend stand-in, then MainActivity under
 * Robolectric, its host here, and prints what its screens show.
 */
@RunWith(RobolectricTestRunner::class)
class LaunchApp {
    @get:Rule val compose = createEmptyComposeRule()

    private fun printScreen(title: String) {
        val texts = mutableListOf<String>()
        // Descriptions print in brackets, text runs joined by spaces and editable contents in «»,
        // in tree order with parents before children.
        fun walk(node: androidx.compose.ui.semantics.SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.let { texts += "[${it.joinToString()}]" }
            node.config.getOrNull(SemanticsProperties.Text)?.let { t -> texts += t.joinToString(" ") }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { texts += "«$it»" }
            node.children.forEach(::walk)
        }
        // The walk starts from the first root node, so only the first window's tree is printed.
        walk(compose.onAllNodes(isRoot()).onFirst().fetchSemanticsNode())
        println("== $title ==\n" + texts.joinToString("\n"))
    }

    @Test fun launch() {
        val backend = BackendStandIn.shared
        println("Backend stand-in: ${backend.url}; log in with token ${backend.workers.first().token}")
        // What the device does at app start: androidx.startup initialises WorkManager
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.example.tag_app.androidx-startup")
        // The clock is paused so the splash is captured before any delay can move the app on.
        compose.mainClock.autoAdvance = false
        ActivityScenario.launch(MainActivity::class.java)
        printScreen("Splash")
        // 2500 ms is the same delay the other tests wait out before the first real screen.
        compose.mainClock.advanceTimeBy(2500)
        printScreen("First screen")
    }
}
