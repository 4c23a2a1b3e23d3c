/*
 * After the delay, reopens the continuation automatically only if the stream generation is
 * unchanged and a desktop app thread is selected.
 */
package com.belmevo.app.ui.cursor

import kotlinx.coroutines.delay

internal suspend fun CursorConnectionViewModel.keepCheckingContinuation(delayMs: Long, generation: Long) {
    delay(delayMs)
    if (generation != streamGeneration) return
    val session = _selected.value
    if (session != null && session.isDesktopAppThread) {
        openContinuation(automatic = true)
    }

}
