package com.belmevo.app.ui.cc

import androidx.lifecycle.ViewModel
import com.belmevo.app.data.media.PhoneMediaRefusalLedger
import com.belmevo.app.data.remote.CCBridgeOfflineException
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.util.isCanonicalSessionUuid
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow

class CCSessionViewModel : ViewModel() {

    private var termId: String? = null

    // Terminal shell warmed up for a new chat before its first message is sent.
    private var prewarmTermId: String? = null
    private var prewarmJob: Job? = null
    private var prewarmConsumed: Boolean = false
    private var pendingRealSessionId: String? = null

    private val _transientError = MutableStateFlow<String?>(null)

    private val mediaRefusals = PhoneMediaRefusalLedger()

    private val refusals = CCRefusalBinding()

    private suspend fun deliver(bubbleId: String, text: String, onHandoff: () -> Unit) {
        _transientError.value = null
        val sendRequestId = "ccsend-${UUID.randomUUID()}"
        // Bind the receipt to this request id before any suspension so the isCurrent checks below
        // can tell this send from a later one.
        pending.firstOrNull { it.id == bubbleId }?.receipt?.bind(sendRequestId)
        // Set once a request has been handed off; decides between waiting and failing below.
        var touchedNetwork = false
        try {
            if (sessionId == NEW) {
                startSync()
                startWatchdog()
                startKeepalive()
                // Concurrent first sends must wait for the warm-up before reading its ids.
                prewarmJob?.join()
                val hasRealSession = pendingRealSessionId?.let { isCanonicalSessionUuid(it) } == true
                // Prefer an existing term only when the shared predicate allows it; otherwise use
                // the warm-up terminal.
                val warmTerm = if (ccShouldReusePendingPty(sessionId, termId ?: prewarmTermId, hasRealSession)) {
                    termId ?: prewarmTermId
                } else {
                    prewarmTermId
                }
                val warmSession = pendingRealSessionId
                if (warmTerm != null && warmSession != null) {
                    // Set before the write, so the warm shell stays marked as used even if the
                    // write throws.
                    prewarmConsumed = true
                    api.ccTermInput(warmTerm, warmSession, "$text\r", engine, sendRequestId) {
                        touchedNetwork = true
                        onHandoff()
                    }
                    // Act only if the bubble is still pending and this send is still its current
                    // one; a later send rebinds the receipt, and this result is then ignored.
                    if (pending.any { it.id == bubbleId && it.receipt.isCurrent(sendRequestId) }) {
                        termId = warmTerm
                        maybeAdoptDraft(CCNewSessionAdoptProof.PtyWriteConfirmed)
                        armDeliveryTimeout(bubbleId)
                    }
                    return
                }
                // No usable warm shell: start a fresh terminal for the new chat and type into it.
                val started = api.ccTermStart(
                    NEW,
                    cwd,
                    true,
                    engine,
                    newSessionConfig.ccMode(),
                    newSessionConfig.ccEffort(),
                    newSessionConfig.ccModel(),
                )
                termId = started.termId
                if (isCanonicalSessionUuid(started.sessionId)) {
                    pendingRealSessionId = started.sessionId
                }
                // Without a canonical session id from this start or the warm-up, this throws and
                // the generic handler below fails the bubble.
                val realSession = pendingRealSessionId ?: error("term_session_missing")
                startSync()
                api.ccTermInput(started.termId, realSession, "$text\r", engine, sendRequestId) {
                    touchedNetwork = true
                    onHandoff()
                }
                if (pending.any { it.id == bubbleId && it.receipt.isCurrent(sendRequestId) }) {
                    maybeAdoptDraft(CCNewSessionAdoptProof.PtyWriteConfirmed)
                    armDeliveryTimeout(bubbleId)
                }
                return
            }
            var tid = termId
            if (tid == null && sessionId != NEW) {
                // Look the session up to learn whether its live terminal can take the input directly.
                val session = runCatching { api.getCCSessions(engine, true).first }
                    .getOrNull()
                    ?.firstOrNull { it.key == sessionId }
                // Only Inject reuses the session's terminal; the other actions leave tid null so a
                // terminal is started below.
                when (ccLiveSessionSendAction(session?.live == true, session?.controllable == true, session?.termId)) {
                    is CCLiveSessionSendAction.Inject -> {
                        tid = session?.termId
                        termId = tid
                    }
                    CCLiveSessionSendAction.RebindExisting,
                    CCLiveSessionSendAction.SpawnResume -> Unit
                }
            }
            if (ccMessageDispatch(sessionId, true, tid) == CCMessageDispatch.SessionInject) {
                val result = ccSendWithHandshakeRetry(sessionId, text, sendRequestId) {
                    touchedNetwork = true
                    onHandoff()
                }
                if (pending.any { it.id == bubbleId && it.receipt.isCurrent(sendRequestId) }) {
                    if (result.deliveryUnconfirmed) {
                        // A media refusal already handled for this request owns the bubble, so it
                        // is not failed here.
                        if (mediaRefusals.handled(sendRequestId)) return
                        pending.firstOrNull { it.id == bubbleId }?.retryAllowed = result.safeToRetry
                        failBubble(bubbleId, cause = null)
                        return
                    }
                    if (result.deliveryConfirmed) {
                        pending.firstOrNull { it.id == bubbleId }?.let {
                            it.sending = false
                            // Other bubbles that have not failed count as still outstanding for
                            // the queued caption.
                            val othersOutstanding = pending.count { other ->
                                other.id != bubbleId && !other.failed
                            }
                            it.queued = ccPaintsQueuedCaption(true, othersOutstanding, officialTurnOpen())
                        }
                        rebuild()
                    } else {
                        armDeliveryTimeout(bubbleId)
                    }
                }
                return
            }
            if (tid == null) {
                val started = api.ccTermStart(
                    sessionId,
                    cwd,
                    engine = engine,
                    mode = newSessionConfig.ccMode(),
                    effort = newSessionConfig.ccEffort(),
                    model = newSessionConfig.ccModel(),
                )
                tid = started.termId
                termId = tid
                // Only a canonical UUID replaces the pending session id; any other value leaves it
                // unchanged.
                if (sessionId == NEW && isCanonicalSessionUuid(started.sessionId)) {
                    pendingRealSessionId = started.sessionId
                    startSync()
                }
            }
            // A new chat is addressed by its real session id once known, and by NEW otherwise.
            val deliveredSessionId = if (sessionId == NEW) pendingRealSessionId ?: sessionId else sessionId
            api.ccTermInput(tid, deliveredSessionId, "$text\r", engine, sendRequestId) {
                touchedNetwork = true
                onHandoff()
            }
            if (pending.any { it.id == bubbleId && it.receipt.isCurrent(sendRequestId) }) {
                armDeliveryTimeout(bubbleId)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: CCBridgeOfflineException) {
            // The computer is unreachable: fail the bubble as offline and let the user retry.
            if (pending.none { it.id == bubbleId && it.receipt.isCurrent(sendRequestId) }) return
            pending.firstOrNull { it.id == bubbleId }?.retryAllowed = true
            failBubble(bubbleId, CCOutboxFailureReason.ComputerOffline)
        } catch (e: Exception) {
            // A send that is no longer current ends silently.
            if (pending.none { it.id == bubbleId && it.receipt.isCurrent(sendRequestId) }) return
            // A failure that still qualifies for waiting leaves the bubble waiting instead of
            // failing.
            if (CCOfflineWaitPolicy.shouldWait(
                    CCOfflineWaitPolicy.neverReachedCloud(e),
                    touchedNetwork,
                    phoneOnline(),
                )
            ) {
                enterWaiting(bubbleId)
                return
            }
            val undelivered = e as? QuanemexCloudAPI.CCSendUndeliveredException
            // A tui_* reason means the terminal refused the input; record the refusal detail.
            if (undelivered != null && undelivered.reason.startsWith("tui_")) {
                refusals.refused(bubbleId, sendRequestId)?.let { detail ->
                    pending.firstOrNull { it.id == bubbleId }?.failureDetail = detail
                }
            }
            if (ccIsComputerOffline(e)) {
                pending.firstOrNull { it.id == bubbleId }?.retryAllowed = true
                failBubble(bubbleId, CCOutboxFailureReason.ComputerOffline)
                return
            }
            // Matched on the exception message prefix, for example "HTTP 403: ...".
            val httpRefused = listOf(401, 403, 404).any { code ->
                e.message?.startsWith("HTTP $code:") == true
            }
            // When a media refusal takes over the bubble, it is not also failed here.
            if (applyMediaRefusal(undelivered?.reason, sendRequestId)) return
            if (mediaRefusals.handled(sendRequestId)) return
            // With no undelivered exception, the third argument is null.
            pending.firstOrNull { it.id == bubbleId }?.retryAllowed = ccPermitsRetryAfterFailure(
                touchedNetwork,
                httpRefused,
                undelivered?.let { it.serverSafeToRetry == true && it.safeToRetry },
            )
            failBubble(bubbleId, cause = null)
        }
    }

    private companion object {
        /**
         * Placeholder session id for a chat that has no real session yet.
         */
        const val NEW: String = "new"
    }

}
