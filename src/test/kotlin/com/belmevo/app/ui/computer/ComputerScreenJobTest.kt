package com.belmevo.app.ui.computer

import androidx.compose.ui.test.junit4.createAndroidComposeRule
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

/** CO1 on the screen: the picker's "Mac" chip, an approval answered on the paper, a delegated task's running time. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ComputerScreenJobTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private val app = AgentViews(compose)

    @Before
    fun setUp() = app.signIn()

    @After
    fun tearDown() = app.close()

    private fun say(text: String) {
        app.type(text, L10n.messagePlaceholder)
        app.tap(L10n.send)
    }

    @Test
    fun theComputerAsksLeaveOnThePaperAndRunsOnceAllowed() {
        app.tap("cloud")
        // The picker asks the chosen computer, so its "Mac" chip reads online.
        app.waitUntil { app.model<ComputerViewModel>().online.value }
        app.pause(1000)
        app.tap(L10n.computerHarnessChip)
        say("run: ls")
        app.waitUntil { app.has("Allow once") }
        app.tap("Allow once")
        app.waitUntil { app.has("Ran: ls") }
        say("delegate: tidy the logs")
        app.waitUntil { app.has("Running 0:", substring = true) }
    }
}
