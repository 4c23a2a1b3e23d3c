package com.belmevo.app

import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.robolectric.Shadows.shadowOf

/** Lets the app's frames and main looper run until [done], for at most 20 s. */
fun ComposeTestRule.waitForApp(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        mainClock.advanceTimeBy(50)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(5)
    }
}

/** Runs [block] in a main-thread scope without blocking the main thread (the app's own pending writes run on its looper first), and waits for it. */
fun ComposeTestRule.offMain(block: suspend () -> Unit) {
    val job = CoroutineScope(Dispatchers.Main).launch { block() }
    waitForApp { job.isCompleted }
}
