package com.belmevo.app.console

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.belmevo.app.data.crypto.TestAndroidKeyStore
import com.belmevo.stubs.server.StandInServer
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start console: runs the app with Robolectric as its host, against the stand-in server, and
 * takes one command a line from standard input, printing the visible texts after each:
 *
 *     tap TEXT              click what shows TEXT (or is described or tagged so)
 *     type TEXT into FIELD  type into the field that shows or is tagged FIELD (tags print as {tag});
 *                           `type TEXT` types into the focused one
 *     back                  press back
 *     shot FILE             save a PNG of the window
 *     texts                 print the visible texts
 *     wait SECONDS          let time pass (the splash, answers from the server)
 *     quit
 *
 * Run by JUnitCore (README), not by the test suite, which would give it no standard input.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppConsole {
    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var activity: Activity

    // Robolectric has no AndroidKeyStore, which the app's encrypted preferences need; installed
    // before the compose rule first runs the main looper, where the application builds its stores.
    init { TestAndroidKeyStore.install() }

    @Test
    fun run() {
        val server = StandInServer.start(port = 0)
        System.setProperty("belmevo.server", server.baseUrl)
        // A ready account to sign in with; signing up in the app works too (the server prints the code).
        server.addAccount("demo@example.com", "demo12345")
        println("[console] stand-in server at ${server.baseUrl}; account demo@example.com, password demo12345")
        // The launcher activity the manifest names.
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        ActivityScenario.launch<Activity>(launch).onActivity { activity = it }
        compose.mainClock.autoAdvance = false
        settle(1_000)
        printTexts()
        val input = System.`in`.bufferedReader()
        while (true) {
            print("> ")
            val line = input.readLine()?.trim() ?: break
            if (line.isEmpty()) continue
            val (command, rest) = line.split(' ', limit = 2).let { it[0] to it.getOrElse(1) { "" }.trim() }
            try {
                when (command) {
                    "quit" -> break
                    "tap" -> {
                        // What can be clicked first, then anything else that matches.
                        val named = hasText(rest) or hasContentDescription(rest) or hasTestTag(rest)
                        val clickable = compose.onAllNodes(named and hasClickAction())
                        // By the click action, so what lies below the window's edge can be tapped too.
                        if (clickable.fetchSemanticsNodes().isEmpty()) compose.onAllNodes(named)[0].performClick()
                        else clickable[0].performSemanticsAction(SemanticsActions.OnClick)
                    }
                    "type" -> {
                        val at = rest.lastIndexOf(" into ")
                        val field = if (at < 0) isFocused() else rest.substring(at + 6).let { hasText(it, substring = true) or hasTestTag(it) }
                        compose.onAllNodes(hasSetTextAction() and field)[0]
                            .performTextInput(if (at < 0) rest else rest.substring(0, at))
                    }
                    "back" -> activity.onBackPressed()
                    "shot" -> shot(File(rest))
                    "texts" -> Unit
                    "wait" -> settle((rest.toDoubleOrNull() ?: 1.0).times(1000).toLong())
                    else -> println("unknown command: $command")
                }
                settle(500)
            } catch (e: Throwable) {
                println("failed: ${e.message?.lineSequence()?.firstOrNull() ?: e}")
            }
            printTexts()
        }
        server.stop()
    }

    // Moves the app's clocks on, in steps, giving the server's answers time to arrive between them.
    private fun settle(millis: Long) {
        var left = millis
        while (left > 0) {
            val step = minOf(left, 100)
            compose.mainClock.advanceTimeBy(step)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            Thread.sleep(10)
            left -= step
        }
    }

    private fun printTexts() {
        val nodes = compose.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true).fetchSemanticsNodes()
        val texts = nodes.filter(::visible).flatMap { node ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                listOfNotNull(
                    node.config.getOrNull(SemanticsProperties.EditableText)?.text,
                    node.config.getOrNull(SemanticsProperties.TestTag)?.let { "{$it}" },
                )
        }.filter { it.isNotBlank() }
        println("[" + texts.joinToString(" | ") + "]")
    }

    // Shown: placed on screen with some area, and not hidden from accessibility.
    private fun visible(node: SemanticsNode): Boolean {
        val bounds = node.boundsInWindow
        return node.layoutInfo.isPlaced && bounds.width > 0 && bounds.height > 0 && bounds.right > 0 &&
            bounds.bottom > 0 && bounds.left < activity.window.decorView.width &&
            bounds.top < activity.window.decorView.height
    }

    private fun shot(file: File) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.absoluteFile.parentFile?.mkdirs()
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved ${file.path}")
    }
}
