/*
 * Renders the splash screen with its Compose clock paused, then moves the clock by hand: at 2.0 s
 * onFinished has not run, and by 3.0 s it has run exactly once.
 */
package com.belmevo.app.ui.splash

import org.junit.Assert.assertEquals
import com.belmevo.app.ui.login.composeRules
import com.belmevo.app.ui.login.newComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A1: the launch logo draws, holds, and hands over (to the sign-in) after about 2.7 s. */
@RunWith(RobolectricTestRunner::class)
class QuanemexSplashScreenTest {
    private val compose = newComposeRule()

    @get:Rule
    val rules = composeRules(compose)

    @Test
    fun splashFinishesOnceAfterItsAnimation() {
        var finished = 0
        // With auto-advance off, the animation only moves when advanceTimeBy moves the clock, so
        // each check sees a known elapsed time.
        compose.mainClock.autoAdvance = false
        compose.setContent { QuanemexSplashScreen(onFinished = { finished++ }) }
        compose.mainClock.advanceTimeBy(2_000)
        assertEquals(0, finished)
        compose.mainClock.advanceTimeBy(1_000)
        assertEquals(1, finished)
    }
}
