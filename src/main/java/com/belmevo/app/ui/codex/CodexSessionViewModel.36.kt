package com.belmevo.app.ui.codex

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.accessory.AccessoryAgentSource
import com.belmevo.app.accessory.AccessoryAgentState
import com.belmevo.app.accessory.QuanemexAccessoryManager
import com.belmevo.app.data.crypto.E2ECodec
import com.belmevo.app.data.model.CCEntry
import com.belmevo.app.data.model.CCFrame
import com.belmevo.app.data.model.CCTranscriptSlice
import com.belmevo.app.data.remote.CCBridgeOfflineException
import com.belmevo.app.data.remote.CodexSendReceiptDecision
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.util.L10n
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

class CodexSessionViewModel : ViewModel() {
    private var continuationRecoveryId: String? = null
    private var continuationRecoveryJob: Job? = null
    private var interruptAccountId: String? = null
    private var isWorkingTurn = false
    private var observationAttached = false
    private var runnerPresumedDead = false
    private var turnEndedExternally = false
    internal val api: QuanemexCloudAPI
    internal val e2eCodec: E2ECodec
    private val accessoryManager: QuanemexAccessoryManager
    internal val engine: String
    internal val entries: MutableList<CCEntry>
    private val _shouldShowWorking: MutableStateFlow<Boolean>
    internal val _observation: MutableStateFlow<CodexObservationLifecycle>
    internal val interruptStoreGeneration: String
    private val pending: MutableList<PendingBubble>
    private val _activity: MutableStateFlow<CodexActivityState?>
    private val _queue: MutableStateFlow<List<CodexQueuedMessage>>
    private val _transientError: MutableStateFlow<String?>
    private val _pendingTermPrompt: MutableStateFlow<CCFrame.TermPrompt?>
    internal lateinit var sessionId: String
    internal lateinit var cwd: String

    private companion object {
        val atomicCreatePreferencesLock = Any()
    }

    /** Loads a page of a subagent transcript; fails with `account_changed` when the
     * signed-in account or the interrupt store generation no longer matches. */
    suspend fun loadSubagentTranscript(childId: String, fromIndex: Int?, limit: Int): CCTranscriptSlice {
        // The same check runs before and after the fetch because the account or store generation
        // can change while the request is suspended, and a slice fetched under the old account
        // must not be decrypted or returned.
        check(
            interruptAccountId == api.currentUserIdForStorage() &&
                interruptStoreGeneration == CodexInterruptStore.generation,
        ) { "account_changed" }
        val slice =
            api.getCCTranscriptSlice(
                childId,
                fromIndex ?: 0,
                engine,
                if (fromIndex == null) 80 else null,
                limit = limit,
                sessionId = sessionId,
            )
        check(
            interruptAccountId == api.currentUserIdForStorage() &&
                interruptStoreGeneration == CodexInterruptStore.generation,
        ) { "account_changed" }
        // Only entries that carry text are decrypted, using the child id rather than this
        // session's id; entries without text pass through unchanged.
        return slice.copy(
            entries =
                slice.entries.map { entry ->
                    entry.text?.let { text ->
                        entry.copy(text = e2eCodec.decryptEntryText(childId, text))
                    } ?: entry
                },
        )
    }

    /**
     * Bubbles in the FailedRetryable state do not block a new submission, but anything queued or
     * still in flight does.
     */
    private fun hasPendingTurnSubmission() = _queue.value.isNotEmpty() || pending.any { it.deliveryStatus.state != CodexDeliveryState.FailedRetryable }

    /**
     * Returns false when there is no storage key or the write throws. commit() is synchronous, so
     * a true result means the write completed. A null intent removes the stored record.
     */
    private fun persistContinuation(intent: CodexContinuationIntent?): Boolean {
        val storageKey = interruptStorageKey() ?: return false
        val continueKey = "$storageKey:continue"
        return runCatching {
            getInterruptPreferences().edit().apply {
                if (intent == null) {
                    remove(continueKey)
                } else {
                    putString(
                        continueKey,
                        JSONObject()
                            .put("requestId", intent.requestId)
                            .put("turnId", intent.turnId)
                            .put("createdAt", intent.createdAt)
                            .put("state", intent.state)
                            .toString(),
                    )
                }
            }.commit()
        }.getOrDefault(false)
    }

    private fun restoreContinuation() {
        val storageKey = interruptStorageKey() ?: return
        val continueKey = "$storageKey:continue"
        val intent =
            runCatching {
                // Unparseable stored JSON is treated as having no record.
                getInterruptPreferences().getString(continueKey, null)?.let(::JSONObject)
            }.getOrNull() ?: return
        val restored =
            CodexContinuationIntent(
                requestId = intent.optString("requestId"),
                turnId = intent.optString("turnId"),
                createdAt = intent.optLong("createdAt"),
                state = intent.optString("state"),
            )
        // optString yields an empty string for a missing field, so a record without both ids is
        // ignored rather than restored.
        if (restored.requestId.isNotBlank() && restored.turnId.isNotBlank()) {
            publishObservation(_observation.value.copy(continuation = restored))
        }
    }

    internal fun finishContinuation(requestId: String, state: String) {
        if (!interruptContextIsCurrent(sessionId)) {
            return
        }
        // Once a request is accepted, later results for it are ignored, as are results for any
        // request that is no longer current.
        if (_observation.value.continuation?.requestId == requestId &&
            _observation.value.continuation?.state != "accepted"
        ) {
            publishObservation(_observation.value.finishContinuation(requestId, state))
            _transientError.value =
                when (state) {
                    "failed" -> L10n.codexNotDelivered
                    "unconfirmed" -> L10n.codexContinueUnconfirmed
                    else ->
                        _transientError.value.takeIf {
                            // Any other state clears only the "unconfirmed" message and leaves
                            // unrelated errors in place.
                            it != L10n.codexContinueUnconfirmed
                        }
                }
        }
    }

    private fun recoverContinuation() {
        val intent = _observation.value.continuation
        // Detaching, clearing the intent, or reaching "accepted" stops any running recovery and
        // drops its stale "unconfirmed" message.
        if ((!observationAttached) || intent == null || intent.state == "accepted") {
            continuationRecoveryJob?.cancel()
            continuationRecoveryJob = null
            continuationRecoveryId = null
            if (_transientError.value == L10n.codexContinueUnconfirmed) {
                _transientError.value = null
            }
            return
        }
        // The same request is already being polled, so a second loop is not started.
        if (continuationRecoveryId == intent.requestId) {
            return
        }
        continuationRecoveryJob?.cancel()
        continuationRecoveryId = intent.requestId
        val targetSessionId = sessionId
        continuationRecoveryJob =
            viewModelScope.launch {
                // The baseline prompt id is taken once, before polling begins, and only while the
                // send is still in flight, so the reconciliation can tell whether a newer prompt
                // landed.
                val queryBaseline =
                    if (intent.state == "sending") {
                        runCatching {
                            api.ccSessionSnapshot(targetSessionId)
                                .lastPromptId
                        }.getOrNull()
                    } else {
                        null
                    }
                while (currentCoroutineContext().isActive &&
                    observationAttached &&
                    _observation.value.continuation?.requestId == intent.requestId &&
                    _observation.value.continuation?.state != "accepted"
                ) {
                    val snapshot =
                        runCatching {
                            api.ccSessionSnapshot(targetSessionId)
                        }.getOrNull()
                    val reconciliation =
                        CodexContinuationReconciliation.reconcile(
                            state = _observation.value.continuation?.state,
                            queryBaseline = queryBaseline,
                            snapshot = snapshot,
                        )
                    if (reconciliation == "accepted") {
                        finishContinuation(intent.requestId, "accepted")
                        return@launch
                    }
                    if (reconciliation == "failed") {
                        finishContinuation(intent.requestId, "failed")
                        return@launch
                    }
                    if (reconciliation == "unconfirmed") {
                        finishContinuation(intent.requestId, "unconfirmed")
                        return@launch
                    }
                    // The snapshot is already on the continued turn, so polling stops without
                    // changing the continuation state.
                    if (snapshot?.currentTurnId == intent.turnId) {
                        return@launch
                    }
                    if (CodexInterruptStateMachine.shouldSendRuntimeEscape(snapshot) ==
                        SendOutcome.Sent
                    ) {
                        finishContinuation(intent.requestId, "unconfirmed")
                    }
                    // With no decision yet, polling repeats every 2 seconds until the loop
                    // condition fails.
                    delay(2_000)
                }
            }
    }

    fun continueAfterInterrupt() {
        // Nothing is sent for an unsaved ("new") session, while another submission is pending, or
        // after the account context has changed.
        if (sessionId.isBlank() || sessionId == "new" || hasPendingTurnSubmission() ||
            !interruptContextIsCurrent(sessionId)
        ) {
            return
        }
        val requestId = UUID.randomUUID().toString().lowercase(Locale.ROOT)
        val started =
            _observation.value.beginContinuation(
                requestId,
                now(),
            ) ?: return
        // If the started state cannot be published, it is immediately marked failed so that no
        // started continuation is left behind.
        if (!publishObservation(started)) {
            publishObservation(started.finishContinuation(requestId, "failed"))
            _transientError.value = L10n.codexNotDelivered
            return
        }
        if (_transientError.value == L10n.codexNotDelivered) {
            _transientError.value = null
        }
        // The session id is captured so the send and its result target this session even if
        // sessionId changes later.
        val target = sessionId
        val projectDirectory = cwd.ifBlank { null }
        viewModelScope.launch {
            try {
                // An empty message body is what requests the continuation.
                val result = api.ccSend(target, "", "codex", projectDirectory, requestId)
                finishContinuation(
                    requestId,
                    when (result.receiptDecision) {
                        // A receipt that was only queued in the cloud counts as failed, not
                        // accepted.
                        CodexSendReceiptDecision.Delivered -> "accepted"
                        is CodexSendReceiptDecision.CloudQueued -> "failed"
                        else -> "unconfirmed"
                    },
                )
            } catch (error: CancellationException) {
                // Cancellation is rethrown so that a cancelled scope does not record the send as
                // "unconfirmed".
                throw error
            } catch (error: QuanemexCloudAPI.CCSendUndeliveredException) {
                // When the error says a retry is safe, the send is reported as failed; otherwise
                // its delivery is unknown.
                finishContinuation(requestId, if (error.safeToRetry) "failed" else "unconfirmed")
            } catch (error: CCBridgeOfflineException) {
                finishContinuation(requestId, "failed")
            } catch (error: Exception) {
                finishContinuation(requestId, "unconfirmed")
            }
        }
    }

    private fun refreshWorkingVisibility() {
        val observation = _observation.value
        // When a snapshot exists, its animating flag alone decides whether the working row is
        // shown.
        if (observation.snapshot != null) {
            _shouldShowWorking.value = observation.animating
            return
        }
        val activityActive = _activity.value?.isActive == true
        val rawShow =
            CodexWorkingRowPolicy.shouldShow(
                activityActive,
                isWorkingTurn && !turnEndedExternally,
                false,
                false,
            )
        _shouldShowWorking.value = CodexWorkingStatusLifecycle.shouldShow(activityActive, rawShow)
    }

    private fun publishAccessoryStatus() {
        // Branch order sets precedence: a pending prompt outranks an error, which outranks
        // activity and then an active turn.
        val state =
            when {
                _pendingTermPrompt.value != null -> AccessoryAgentState.NEEDS_INPUT
                runnerPresumedDead -> AccessoryAgentState.ERROR
                _activity.value != null -> AccessoryAgentState.THINKING
                isWorkingTurn && !turnEndedExternally -> AccessoryAgentState.WORKING
                else -> AccessoryAgentState.IDLE
            }
        // The last argument is null for a blank or "new" session id.
        accessoryManager.publishAgentStatus(
            AccessoryAgentSource.CODEX,
            sessionId,
            state,
            sessionId.takeIf { it.isNotBlank() && it != "new" },
        )
    }

    internal fun strictOutboundPayload(text: String, targetSessionId: String): String {
        return text
    }

    internal class ArchivedQuestion(
        val found: Boolean,
        val block: CodexBlock?,
    )
}
