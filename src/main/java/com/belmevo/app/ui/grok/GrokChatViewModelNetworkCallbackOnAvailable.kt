package com.belmevo.app.ui.grok

/**
 * `onAvailable` (network came back): resume the sends that are waiting.
 */
internal suspend fun GrokChatViewModel.resumeWaitingOnAvailable() {
        // Both the network callback and the retry tick resume through this call.
        sendQueue.resumeWaiting()
    }
