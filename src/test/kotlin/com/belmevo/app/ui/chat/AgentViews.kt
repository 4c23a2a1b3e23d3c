package com.belmevo.app.ui.chat

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.longClick
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.belmevo.app.MainActivity
import com.belmevo.app.data.crypto.TestAndroidKeyStore
import com.belmevo.app.data.remote.ServerOverride
import com.belmevo.app.util.L10n
import com.belmevo.stubs.server.StandInServer
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.robolectric.Shadows.shadowOf

/**
 * The app's own activity signed in to the stand-in server (through the chat view model, as the
 * sign-in screen does), on its chat layer that the agents' views hang from; view models come from
 * the app's Hilt graph. The agent is entered through the mode picker, as a user does.
 */
class AgentViews(private val compose: AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>) {
    // Before the compose rule first runs the main looper, where the application builds its stores.
    init { TestAndroidKeyStore.install() }

    lateinit var server: StandInServer

    inline fun <reified T : ViewModel> model(): T = ViewModelProvider(activity())[T::class.java]

    fun activity(): MainActivity = compose.activity

    fun signIn() {
        L10n.setLanguage("en")
        server = StandInServer.start().also { System.setProperty(ServerOverride.PROPERTY, it.baseUrl) }
        server.addAccount(EMAIL, "secret12")
        var signedIn: Result<String>? = null
        model<ChatViewModel>().login(EMAIL, "secret12") { signedIn = it }
        waitUntil { signedIn != null }
        signedIn!!.getOrThrow()
        // The activity's own screens: past the splash to the chat, the agents' views hanging from it.
        waitUntil { has("cloud") }
    }

    /** Opens the mode picker from the caption [caption] and taps the row [row]. */
    fun pick(caption: String, row: String) {
        tap(caption)
        waitUntil { has(row) }
        // The sheet slides in first.
        pause(1000)
        tap(row)
    }

    fun close() {
        // Not blocking the main thread: the app's own pending writes run on its looper first.
        val job = CoroutineScope(Dispatchers.Main).launch { activity().prefs.clear() }
        waitUntil { job.isCompleted }
        System.clearProperty(ServerOverride.PROPERTY)
        server.stop()
    }

    /** Lets [millis] of the app's time pass (animations, debounces). */
    fun pause(millis: Long) {
        val end = System.currentTimeMillis() + millis
        waitUntil { System.currentTimeMillis() >= end }
    }

    fun waitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out; on screen: ${texts()}" }
            compose.mainClock.advanceTimeBy(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
    }

    private fun texts() = compose.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true).fetchSemanticsNodes()
        .flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    fun has(text: String, substring: Boolean = false) =
        compose.onAllNodes(hasText(text, substring = substring) or hasContentDescription(text)).fetchSemanticsNodes().isNotEmpty()

    /** Clicks what shows [text] (by its click action when it has one, so rows below the window's edge too), as the start console does. */
    fun tap(text: String, substring: Boolean = false) {
        val named = hasText(text, substring = substring) or hasContentDescription(text)
        // As a finger: once it shows, and where it takes taps, once it is enabled.
        waitUntil {
            compose.onAllNodes(named and hasClickAction() and isEnabled()).fetchSemanticsNodes().isNotEmpty() ||
                compose.onAllNodes(named and hasClickAction()).fetchSemanticsNodes().isEmpty() && compose.onAllNodes(named).fetchSemanticsNodes().isNotEmpty()
        }
        val clickable = compose.onAllNodes(named and hasClickAction() and isEnabled())
        if (clickable.fetchSemanticsNodes().isNotEmpty()) clickable[0].performSemanticsAction(SemanticsActions.OnClick)
        else compose.onAllNodes(named)[0].performClick()
        pause(300)
    }

    /** A long press on the (last) row that shows [text]. */
    fun press(text: String) {
        val rows = compose.onAllNodes(hasText(text, substring = true) and hasClickAction())
        rows[rows.fetchSemanticsNodes().size - 1].performTouchInput { longClick() }
        pause(300)
    }

    /** Touches the field that shows [placeholder] (as a finger does, so a field with no width can't be reached) and types [text]. */
    fun type(text: String, placeholder: String) {
        compose.onAllNodes(hasText(placeholder, substring = true))[0].performClick()
        pause(300)
        compose.onNode(hasSetTextAction() and isFocused()).performTextInput(text)
    }

    companion object {
        const val EMAIL = "ana@mail.example"
    }
}
