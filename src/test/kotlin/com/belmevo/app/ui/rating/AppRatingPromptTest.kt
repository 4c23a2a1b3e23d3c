/*
 * Checks the rating prompt's state machine and its sheet. AppRatingPromptPolicy.evaluate takes the
 * stored state and the current signals. It returns what to persist and whether to present now, and
 * the tests follow a user from first sight to being armed, due, shown and consumed. The sheet test
 * clicks five stars and the store button. It expects a store-listing intent to be started and
 * onDismissed to be called once.
 */
package com.belmevo.app.ui.rating

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.belmevo.app.util.L10n
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import com.belmevo.app.ui.login.composeRules
import com.belmevo.app.ui.login.newComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** ST13: the rating prompt comes once, at a quiet moment after a delivered new session. */
@RunWith(RobolectricTestRunner::class)
class AppRatingPromptTest {
    private val compose = newComposeRule()

    @get:Rule
    val rules = composeRules(compose)

    /**
     * Defaults describe a signed-in user "u1" who has never used the app before, has no adoption
     * signal and is not at a quiet moment, at time 10_000.
     */
    private fun eval(stored: AppRatingStored?, adopted: Boolean = false, dueSince: Long? = null, quiet: Boolean = false,
                     now: Long = 10_000, usedBefore: Boolean = false) =
        AppRatingPromptPolicy.evaluate(AppRatingInput("u1", stored, usedBefore, adopted, dueSince, quiet, now))

    @Test
    fun promptIsArmedThenDueAfterASessionAndShownOnceWhenQuiet() {
        // A first evaluation with nothing stored arms the prompt.
        assertEquals(AppRatingStored.ARMED, eval(null).persist)
        // A user who had used the app before is consumed at once and never prompted.
        assertEquals(AppRatingStored.CONSUMED, eval(null, usedBefore = true).persist)
        // An adopted session moves ARMED to DUE without presenting in the same evaluation, even at
        // a quiet moment.
        val due = eval(AppRatingStored.ARMED, adopted = true, quiet = true)
        assertEquals(AppRatingStored.DUE, due.persist)
        assertFalse(due.present)
        // Due since 10_000, at 12_000 and quiet, the prompt is presented and consumed in the same
        // step.
        val shown = eval(AppRatingStored.DUE, dueSince = 10_000, quiet = true, now = 12_000)
        assertTrue(shown.present)
        assertEquals(AppRatingStored.CONSUMED, shown.persist)
        // Once consumed, the prompt never presents again.
        assertFalse(eval(AppRatingStored.CONSUMED, quiet = true).present)
        // Never shown within a week: consumed silently.
        val expired = eval(AppRatingStored.DUE, dueSince = 0, quiet = true, now = AppRatingPromptPolicy.dueTtlMs + 1)
        assertFalse(expired.present)
        assertEquals(AppRatingStored.CONSUMED, expired.persist)
        // Without a user id, evaluate leaves the stored state untouched by returning persist null.
        assertEquals(null, AppRatingPromptPolicy.evaluate(AppRatingInput(null, null, false, true, null, true, 0)).persist)
    }

    @Test
    fun sheetSendsFiveStarsToThePlayStoreOrIsPutOff() {
        L10n.setLanguage("en")
        var dismissed = 0
        // The dismissal count shows that leaving for the store also closes the sheet.
        compose.setContent { AppRatingPromptSheet(onDismissed = { dismissed++ }) }
        compose.onNodeWithText(L10n.appRatingTitle).assertExists()
        compose.onNodeWithContentDescription(L10n.appRatingStarLabel(5)).performClick()
        compose.onNodeWithText(L10n.appRatingSelectedPrompt).assertExists()
        compose.onNodeWithText(L10n.appRatingGoStore).performClick()
        // The Robolectric shadow records started activities, so the intent can be read back.
        val app = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
        assertEquals(
            "https://play.google.com/store/apps/details?id=com.belmevo.app",
            app.nextStartedActivity.data.toString(),
        )
        // Exactly one dismissal after going to the store.
        assertEquals(1, dismissed)
    }
}
