package com.belmevo.app.ui.codex

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.data.remote.QuanemexCloudAPI
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class CodexSessionViewModel(
    private val api: QuanemexCloudAPI,
) : ViewModel() {

    private var atomicCreateInFlight = false
    private var atomicCreateRecoveryJob: Job? = null
    private var draftAtomicIntentId: String? = null
    private var waitingResumeJob: Job? = null
    private val pending: MutableList<PendingBubble> = mutableListOf()
    private var sessionId: String = "new"
    private var cwd: String? = null
    private val createIntentIds: MutableMap<String, String> = mutableMapOf()
    private val sendIntentIds: MutableMap<String, String> = mutableMapOf()
    private val sendIntentRecoveryJobs: MutableMap<String, Job> = mutableMapOf()
    private val deliveryQueryGenerations: MutableMap<String, Long> = mutableMapOf()
    private val deliveryConfirmStartedAtMs: MutableMap<String, Long> = mutableMapOf()

    private companion object {
        val atomicCreatePreferencesLock = Any()
    }

    private fun enterWaitingForConnection(
        bubbleId: String,
        text: String,
        handOffUnknown: Boolean = false,
    ) {
        val bubble = pending.firstOrNull { it.id == bubbleId } ?: return
        val accountName = api.currentUserIdForStorage()
        // Drop any running recovery and confirm bookkeeping first, so a stale recovery pass cannot
        // move the bubble out of waiting after it re-enters that state.
        sendIntentRecoveryJobs.remove(bubbleId)?.cancel()
        deliveryQueryGenerations.remove(bubbleId)
        clearConfirmStartedAt(bubbleId)
        // An atomic create for this bubble is already persisted, so nothing is written again; only
        // its recovery job stops, and the create stays marked in flight.
        val createSnapshot = atomicCreateSnapshot()?.takeIf { it.bubbleId == bubbleId }
        if (createSnapshot != null) {
            atomicCreateRecoveryJob?.cancel()
            atomicCreateRecoveryJob = null
            atomicCreateInFlight = true
        } else {
            val isCreate = sessionId == "new"
            val resolved = if (isCreate) {
                // getOrPut keeps one intent id per bubble across repeated waits. The draft id is
                // used once and then cleared, so no other bubble picks it up.
                createIntentIds.getOrPut(bubbleId) {
                    draftAtomicIntentId?.also { draftAtomicIntentId = null }
                        ?: UUID.randomUUID().toString()
                }
            } else {
                sendIntentIds.getOrPut(bubbleId) { UUID.randomUUID().toString() }
            }
            persistPendingSend(
                intentId = resolved,
                bubbleId = bubbleId,
                targetSessionId = if (isCreate) "new" else sessionId,
                targetCwd = cwd,
                text = text,
                deliveryStatus = CodexDeliveryStatus.waitingForConnection,
            )
        }
        // 既有的 handOffUnknown（内存态或持久化）要显式带过，不能被重进
        // waitingForConnection 静默清零。
        var keepHandOffUnknown = handOffUnknown || bubble.deliveryStatus.handOffUnknown
        // Keep the first waiting timestamp; re-entering the waiting state does not restart it.
        if (accountName != null) {
            // A persisted handOffUnknown also counts. The two fields after waitingSinceMs are
            // reset to null each time the bubble re-enters waiting.
            deliveryMeta.update(accountName, bubbleId) { old ->
                keepHandOffUnknown = keepHandOffUnknown || old.handOffUnknown
                old.copy(old.waitingSinceMs ?: now(), null, null, keepHandOffUnknown)
            }
        }
        bubble.failureReason = null
        setDeliveryStatus(
            bubbleId,
            CodexDeliveryStatus.waitingForConnection.copy(handOffUnknown = keepHandOffUnknown),
        )
    }

    /** Resumes waiting-for-connection sends. Never runs concurrently — a busy pass
     *  is skipped, the next trigger catches up. */
    fun resumeWaitingSends() {
        val priorJob = waitingResumeJob
        if (priorJob?.isActive == true) return
        // fast path: no waiting bubbles → nothing to resume.
        if (pending.none { it.deliveryStatus.isWaitingForConnection }) return
        // Capture the active session at entry. If the user switches sessions mid-pass,
        // bail out and let the next trigger re-enter against the new session's own
        // bubble set.
        val entrySessionId = sessionId
        waitingResumeJob = viewModelScope.launch {
            // filter copies the list, so changes to pending during the loop do not disturb the
            // iteration.
            for (candidate in pending.filter { it.deliveryStatus.isWaitingForConnection }) {
                if (sessionId != entrySessionId) return@launch
                // Skip bubbles that are gone or no longer waiting.
                if (pending.none { it.id == candidate.id && it.deliveryStatus.isWaitingForConnection }) continue
                val accountName = api.currentUserIdForStorage() ?: return@launch
                val meta = deliveryMeta.get(accountName, candidate.id)
                // Preflight a known intent only while the phone is online; a missing
                // intent means it was never accepted.
                val atomicSnapshot = atomicCreateSnapshot()
                    ?.takeIf { it.bubbleId == candidate.id }
                // The atomic create intent is checked first, then the send intent, then the create
                // intent.
                val intentId = atomicSnapshot?.intentId
                    ?: sendIntentIds[candidate.id]
                    ?: createIntentIds[candidate.id]
                val phoneOnline = getPhoneOnline()
                // Three outcomes: true means the intent exists, false means the server reported it
                // missing, and null means unknown (offline, no intent, or any other error).
                val intentAccepted: Boolean? = if (intentId != null && phoneOnline) {
                    try {
                        api.codexIntentStatus(intentId)
                        true
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        if (CodexWaitingSendPolicy.intentMissing(e)) false else null
                    }
                } else {
                    null
                }
                // State may have changed during the status call, so the session and bubble checks
                // are repeated before acting.
                if (sessionId != entrySessionId) return@launch
                if (pending.none { it.id == candidate.id && it.deliveryStatus.isWaitingForConnection }) continue
                val resume = CodexWaitingSendPolicy.resume(
                    phoneOnline,
                    meta.waitingSinceMs,
                    now(),
                    intentId != null,
                    intentAccepted,
                )
                when (resume) {
                    CodexWaitingSendPolicy.Resume.KeepWaiting -> {}
                    CodexWaitingSendPolicy.Resume.Expire -> {
                        markFailedRetryableBubble(candidate.id, "waiting_expired")
                        if (atomicSnapshot != null) {
                            createIntentIds.remove(candidate.id)
                            archivePendingAtomicCreate(
                                CodexDeliveryStatus.failedRetryable,
                                atomicSnapshot.intentId,
                            )
                        } else {
                            sendIntentIds.remove(candidate.id)
                            createIntentIds.remove(candidate.id)
                        }
                        // Clear the in-flight flag only when no atomic create is still stored and
                        // no other bubble is waiting.
                        if (sessionId == "new" &&
                            atomicCreatePrefs.contains("intentId") == false &&
                            pending.none { it.deliveryStatus.isWaitingForConnection }
                        ) {
                            atomicCreateInFlight = false
                        }
                    }
                    CodexWaitingSendPolicy.Resume.RecoverAcceptedIntent -> {
                        beginWaitingDispatch(accountName, candidate.id)
                        markConfirmingBubble(candidate.id)
                        if (atomicSnapshot != null) {
                            startAtomicCreateRecovery()
                        } else {
                            // Without an intent id there is nothing to recover, so the bubble is
                            // skipped.
                            val stableIntentId = intentId ?: continue
                            // An existing send intent id for this bubble is kept, not replaced.
                            sendIntentIds.getOrPut(candidate.id) { stableIntentId }
                            startSendIntentRecovery(
                                candidate.id,
                                stableIntentId,
                            )
                            armDeliveryTimeout(candidate.id)
                        }
                    }
                    CodexWaitingSendPolicy.Resume.Deliver -> {
                        beginWaitingDispatch(accountName, candidate.id)
                        markConfirmingBubble(candidate.id)
                        deliver(candidate.id, candidate.text)
                    }
                }
            }
        }
    }

    /**
     * The confirm start time goes both into memory and into persisted meta, using a single
     * timestamp.
     */
    private fun beginWaitingDispatch(accountName: String, bubbleId: String) {
        val nowMs = now()
        deliveryConfirmStartedAtMs[bubbleId] = nowMs
        deliveryMeta.update(accountName, bubbleId) { old ->
            old.copy(confirmStartedAtMs = nowMs)
        }
    }

}
