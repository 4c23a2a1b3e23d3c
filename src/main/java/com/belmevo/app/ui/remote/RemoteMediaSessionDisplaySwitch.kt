package com.belmevo.app.ui.remote

import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Waits for the display switch to be confirmed, first marking it delayed and then
// either failing the session or committing the switch when the grace period runs out.
suspend fun RemoteMediaSession.awaitDisplaySwitch(context: String) {
    delay(8000L)
    // The session or display context may change during the delay, so stale waits stop here.
    if (!current() || presentation.presentationContext != context || !presentation.needsMarker) return
    if (presentation.displaySwitchNeedsRebuild) {
        fail("display_switch_timeout")
        return
    }
    displaySwitchDelayed = true
    publish()
    // Total wait is 8s plus 30s (38s) while awaiting a picture, otherwise 8s plus 12s (20s).
    val grace = if (presentation.awaitingDisplayPicture) {
        30000L
    } else {
        12000L
    }
    delay(grace)
    if (!current() || presentation.presentationContext != context || !presentation.needsMarker) return
    if (presentation.expireDisplaySwitch()) {
        fail("display_switch_timeout")
        return
    }
    displaySwitchDelayed = false
    displaySwitchUnconfirmed = true
    // Queued input and any pending flush are dropped, and the flush job joined, before the
    // unconfirmed switch is published.
    input.clear(true)
    flush?.cancelAndJoin()
    flush = null
    cursorEcho.reset()
    publish()
    displayNotice = scope.launch {
        delay(4000L)
        if (!current()) return@launch
        displaySwitchUnconfirmed = false
        publish()
    }
}
