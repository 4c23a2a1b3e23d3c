package com.belmevo.app.ui.grok

import android.view.ViewGroup
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.belmevo.app.MainActivity
import com.belmevo.app.ui.chat.AgentViews
import com.belmevo.app.util.L10n
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** G2 and G3 on the screen, entered from the mode picker, against the stand-in computer. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GrokScreenJobTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private val app = AgentViews(compose)

    @Before
    fun setUp() = app.signIn()

    @After
    fun tearDown() = app.close()

    private fun say(text: String) {
        app.type(text, L10n.grokComposer)
        app.tap(L10n.send)
    }

    /**
     * A new session asks before running once its permission mode is "ask", its effort is the one
     * chosen, the composer's status line (with the keyboard up) names them, and the transcript
     * follows the newest reply.
     */
    @Test
    fun aNewSessionAsksItsChosenModeShowsItsStatusAndFollowsTheNewestReply() {
        app.pick("cloud", "Grok Build")
        app.waitUntil { app.has("always-approve") }
        app.tap("always-approve")
        app.tap("ask")
        app.tap("medium")
        app.tap("high")
        app.waitUntil { app.has("ask") && app.has("high") && !app.has("medium") }
        app.tap(L10n.grokNewSession)
        app.tap("Browse other folders")
        app.waitUntil { app.has("New session in ", substring = true) }
        app.tap("New session in ", substring = true)
        say("run: ls")
        app.waitUntil { app.has("Run ls") }
        app.tap(L10n.grokAllow)
        app.waitUntil { app.has("Ran: ls") }
        // The keyboard comes up: the status line shows the session's model, effort and mode.
        val content = app.activity().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
        ViewCompat.dispatchApplyWindowInsets(content, WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 200)).setVisible(WindowInsetsCompat.Type.ime(), true).build())
        app.waitUntil { app.has("(high) · ask", substring = true) }
        // Replies longer than the window: the newest stays in view.
        val words = (1..40).joinToString(" ") { "word$it" }
        say(words)
        app.waitUntil { app.has("(40 words).", substring = true) }
        say("$words more")
        app.waitUntil { app.has("(41 words).", substring = true) }
    }
    /** G1: the picker shows Grok's weekly usage, as the computer reports it. */
    @Test
    fun thePickerShowsGroksUsage() {
        app.pick("cloud", "Grok Build")
        app.waitUntil { app.has("always-approve") }
        app.tap("Grok")
        app.waitUntil { app.has("Weekly SuperGrok") && app.has("0% used", substring = true) }
    }

    /** G2, G3: after earlier sessions, a new session still watches its own turn: its command asks, then runs. */
    @Test
    fun aNewSessionAfterEarlierOnesAsksAndAnswers() {
        app.pick("cloud", "Grok Build")
        app.waitUntil { app.has("always-approve") }
        fun newSession() {
            app.tap(L10n.grokNewSession)
            app.tap("Browse other folders")
            app.waitUntil { app.has("New session in ", substring = true) }
            app.tap("New session in ", substring = true)
        }
        for (prompt in listOf("hello grok", "hello again")) {
            newSession()
            say(prompt)
            app.waitUntil { app.has("You said: \"$prompt\" (2 words).") }
            app.pause(1000)
            if (app.has("Maybe later")) app.tap("Maybe later")
        }
        newSession()
        app.tap("always-approve")
        app.tap("ask")
        say("run: ls")
        app.waitUntil { app.has("Run ls") }
        app.tap(L10n.grokAllow)
        app.waitUntil { app.has("Ran: ls") }
    }
}
