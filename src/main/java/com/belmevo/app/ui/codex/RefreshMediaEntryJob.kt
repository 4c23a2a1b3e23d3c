package com.belmevo.app.ui.codex

import java.util.concurrent.CancellationException
import kotlinx.coroutines.withTimeout

internal suspend fun CodexSessionViewModel.refreshMediaEntryJob(
        generation: Long,
        absoluteIndex: Int,
        targetSession: String,
        targetAccount: String,
    ) {
        try {
            withTimeout(20_000) {
                refreshMediaEntryReconcile(generation, absoluteIndex, targetSession, targetAccount)
            }
        } catch (e: CancellationException) {
            // The 20 s timeout also lands here because it is a CancellationException, yet the
            // finally block still runs.
            throw e
        } catch (_: Exception) {
        } finally {
            // A refresh requested while this one was in flight runs again once it finishes.
            if (generation == mediaRefreshGeneration) {
                // Only the current generation clears its slot, so a stale job never removes a
                // newer job.
                mediaRefreshJobs.remove(absoluteIndex)
                if (pendingMediaRefreshes.remove(absoluteIndex) &&
                    isCurrent(generation, targetSession, targetAccount)
                ) {
                    refreshMediaEntry(absoluteIndex)
                } else if (isCurrent(generation, targetSession, targetAccount) &&
                    mediaRecoveryExhausted(absoluteIndex)
                ) {
                    // Recovery gave up; rebuild so the entry shows its final state.
                    rebuild()
                }
            }
        }
    }
