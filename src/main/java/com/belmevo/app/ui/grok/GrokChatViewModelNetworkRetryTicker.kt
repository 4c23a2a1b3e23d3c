package com.belmevo.app.ui.grok

/**
 * Retry ticker tick: re-walk the queue of waiting sends.
 */
internal suspend fun GrokChatViewModel.resumeWaitingOnRetryTick() {
        // Same call as onAvailable, so a tick and a reconnect resume identically.
        sendQueue.resumeWaiting()
    }
