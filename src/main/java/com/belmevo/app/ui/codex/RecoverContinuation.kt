/*
 * Polls the server for the outcome of a continuation request and records it through
 * finishContinuation, stopping once the outcome is definite or the observed continuation or
 * interrupt context has moved on.
 */
package com.belmevo.app.ui.codex

import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

internal suspend fun CodexSessionViewModel.recoverContinuation(intent: CodexContinuationIntent, id: String) {
        // Wait first, then keep polling until the intent is seven days old.
        delay(if (intent.state == "requesting") 30_000 else 3_000)
        while (true) {
            if (!interruptContextIsCurrent(id)) return
            val current = _observation.value.continuation
            // A null continuation or a different requestId means another request replaced this
            // one, so polling stops.
            if (current?.requestId != intent.requestId) return
            try {
                val status = api.codexIntentStatus(intent.requestId)
                if (!interruptContextIsCurrent(id) || status.threadId != id) return
                when {
                    status.state in setOf("acknowledged", "committed") -> {
                        finishContinuation(intent.requestId, "accepted"); return
                    }
                    // A failed, expired or cancelled state counts as failed only when safeToRetry
                    // is set; otherwise it stays unconfirmed and polling continues.
                    status.state in setOf("failed", "expired", "cancelled") && status.safeToRetry -> {
                        finishContinuation(intent.requestId, "failed"); return
                    }
                    else -> finishContinuation(intent.requestId, "unconfirmed")
                }
            } catch (e: CancellationException) { throw e }
            catch (_: Exception) {
                finishContinuation(intent.requestId, "unconfirmed")
            }
            if (now() - intent.createdAt > 604_800_000L) return
            delay(15_000)
        }
    }
