/*
 * Clicks through the intro guide in English up to the agent pick page, then checks what onFinished
 * receives for each kind of agent. A computer agent first shows the Mac recommendation page and
 * reports only after the user confirms it is installed. A self-hosted agent reports at once. Every
 * callback value is collected into results, so the order and the number of reports are checked as
 * well as the values.
 */
package com.belmevo.app.ui.onboarding

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.belmevo.app.util.L10n
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import com.belmevo.app.ui.login.composeRules
import com.belmevo.app.ui.login.newComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A10: the intro guide's pages, then the agent pick and, for a computer agent, the Mac page. */
@RunWith(RobolectricTestRunner::class)
class OnboardingGuideScreenTest {
    private val compose = newComposeRule()

    @get:Rule
    val rules = composeRules(compose)

    /**
     * The values passed to onFinished, in order; null stands for finishing without a pick.
     */
    private val results = mutableListOf<OnboardingGuideAgent?>()

    /**
     * Three clicks (get started, continue, continue) move from the first page to the pick page,
     * and the assertion fails early if the page count changes.
     */
    private fun toPickPage() {
        L10n.setLanguage("en")
        compose.setContent { OnboardingGuideScreen(onFinished = { results += it }) }
        compose.onNodeWithText(L10n.guideGetStarted).performClick()
        compose.onNodeWithText(L10n.guideContinue).performClick()
        compose.onNodeWithText(L10n.guideContinue).performClick()
        compose.onNodeWithText(L10n.guidePickTitle).assertExists()
    }

    @Test
    fun aComputerAgentShowsTheMacPageBeforeFinishing() {
        toPickPage()
        compose.onNodeWithText("Claude Code").performScrollTo().performClick()
        compose.onNodeWithText(L10n.guideMacRecommendTitle).assertExists()
        // Picking a computer agent must not finish yet, because the recommendation page comes
        // first.
        assertTrue(results.isEmpty())
        compose.onNodeWithText(L10n.guideMacInstalled).performClick()
        assertEquals(listOf(OnboardingGuideAgent.CLAUDE_CODE), results)
    }

    @Test
    fun aSelfHostedAgentFinishesAtOnceAndSkippingPicksNothing() {
        toPickPage()
        compose.onNodeWithText(L10n.modeMyOpenClaw).performScrollTo().performClick()
        compose.onNodeWithText(L10n.onbSkipForNow).performClick()
        // Picking OPEN_CLAW reports it straight away, and skipping afterwards reports null as a
        // second call.
        assertEquals(listOf(OnboardingGuideAgent.OPEN_CLAW, null), results)
    }
}
