package com.belmevo.app.ui.codex

import android.util.Log
import androidx.lifecycle.ViewModel
import com.belmevo.app.data.remote.CCBridgeOfflineException
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.ui.cc.AgentDisplayMode
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class CodexSessionViewModel(
    internal val api: QuanemexCloudAPI,
    private val agentDisplayMode: AgentDisplayMode,
    internal val engine: String,
    initialSessionId: String,
    internal var cwd: String
) : ViewModel() {

    private companion object {
        val atomicCreatePreferencesLock = Any()
    }

    private var atomicCreateInFlight = false
    internal var attached = false
    private var canonicalCursorConfirmed = false
    private var openIn: String? = null
    private var ownedDraftToken: String? = null
    internal var total = 0
    private var turnEndedExternally = false
    private val pending = mutableListOf<PendingBubble>()
    private val _transientError = MutableStateFlow<String?>(null)
    private val _accountAdmissionNotice = MutableStateFlow<String?>(null)
    private val _authExpired = MutableStateFlow(false)
    internal var sessionId: String = initialSessionId
    internal val createIntentIds = mutableMapOf<String, String>()
    internal val sendIntentIds = mutableMapOf<String, String>()
    private val deliveryMutex = Mutex()

    // Sends one queued bubble. Deliveries are serialised behind deliveryMutex; a
    // "new" session (or one owned by the desktop app or terminal) goes through the
    // atomic create path, any other session is attached if needed and sent to.
    private suspend fun deliver(bubbleId: String, text: String) {
        deliveryMutex.withLock {
            turnEndedExternally = false
            markProgress()
            rebuild()
            _transientError.value = null
            _accountAdmissionNotice.value = null
            _authExpired.value = false
            // Captured once, so every later branch sees the session this send started on, even
            // after the switch to "new" below.
            val deliverySessionId = sessionId
            // The entry floor is set at most once per bubble and never for a "new" session.
            // Reconcile failures are ignored, and a floor is recorded only when the canonical
            // cursor is confirmed.
            pending.firstOrNull { it.id == bubbleId }
                ?.takeUnless { deliverySessionId == "new" || it.canonicalEntryFloor != null }
                ?.let { bubble ->
                    runCatching { reconcile() }
                    if (canonicalCursorConfirmed) {
                        bubble.canonicalEntryFloor = total
                    }
                }
            try {
                // Checked before any attach or create; this exception lands in the generic catch
                // below.
                if (!phoneOnline) throw CodexPhoneOfflineException()
                // Desktop-app and terminal sessions are not sent to directly: a new session is
                // created, and the old id is passed on as its origin locator.
                if (deliverySessionId == "new" || openIn == "desktop-app" || openIn == "terminal") {
                    val originSessionLocator = if (deliverySessionId != "new") deliverySessionId else null
                    if (deliverySessionId != "new") {
                        resetForNewSession()
                        setSessionId("new")
                        openIn = null
                        agentDisplayMode.setCurrentSession(engine, "new", cwd)
                        // The draft token is adopted only if the current ref is "new" with the
                        // same cwd. Otherwise it stays null and the send fails below as retryable
                        // "draft_not_current".
                        ownedDraftToken = agentDisplayMode.currentSessionRef(engine).value
                            ?.takeIf { it.key == "new" && it.cwd == cwd }
                            ?.draftToken
                    }
                    val draftToken = ownedDraftToken
                        ?: throw QuanemexCloudAPI.CCSendUndeliveredException("draft_not_current", true)
                    agentDisplayMode.withCodexDraftDelivery {
                        deliverAtomicCreate(draftToken, text, bubbleId, originSessionLocator)
                    }
                } else {
                    if (!attached) {
                        // attached is set only after a successful attach, so a failed attach is
                        // retried on the next delivery.
                        api.ccAttach(deliverySessionId, cwd, engine = engine)
                        attached = true
                    }
                    val payload = strictOutboundPayload(text, deliverySessionId)
                    // getOrPut reuses one intent id for every attempt of this bubble until a
                    // retryable failure removes it.
                    val sendIntentId = sendIntentIds.getOrPut(bubbleId) { UUID.randomUUID().toString() }
                    // The intent is stored before the network call. If storing fails, nothing was
                    // sent, so the bubble is marked retryable.
                    if (!persistPendingSend(sendIntentId, bubbleId, deliverySessionId, cwd, text)) {
                        throw QuanemexCloudAPI.CCSendUndeliveredException("local_intent_persistence_failed", true)
                    }
                    val result = api.ccSend(deliverySessionId, payload, engine, cwd, sendIntentId)
                    handleSendResult(bubbleId, sendIntentId, result)
                }
            } catch (e: CCBridgeOfflineException) {
                adoptAfterFailedNewSend(deliverySessionId)
                markFailedRetryableBubble(bubbleId, "bridge_offline")
                // If this bubble owns the stored atomic create, that intent is archived; otherwise
                // the send intent is dropped so a retry mints a fresh one.
                val intentId = atomicCreateSnapshot()?.takeIf { it.bubbleId == bubbleId }?.intentId
                if (intentId != null) {
                    createIntentIds.remove(bubbleId)
                    archivePendingAtomicCreate(CodexDeliveryStatus.FailedRetryable, intentId)
                } else {
                    sendIntentIds.remove(bubbleId)
                }
            } catch (e: QuanemexCloudAPI.CCSendUndeliveredException) {
                adoptAfterFailedNewSend(deliverySessionId)
                showAccountAdmissionNotice(e.reason)
                if (e.safeToRetry) {
                    markFailedRetryableBubble(bubbleId, e.reason)
                    val intentId = atomicCreateSnapshot()?.takeIf { it.bubbleId == bubbleId }?.intentId
                    if (intentId != null) {
                        createIntentIds.remove(bubbleId)
                        archivePendingAtomicCreate(CodexDeliveryStatus.FailedRetryable, intentId)
                    } else {
                        sendIntentIds.remove(bubbleId)
                    }
                } else {
                    // Not safe to retry means the cloud may already hold the message. The bubble
                    // is settled as uncertain and recovered by its intent rather than re-sent.
                    val sendIntentId = sendIntentIds[bubbleId]
                    settleUncertainDelivery(bubbleId)
                    if (sendIntentId != null) {
                        startSendIntentRecovery(bubbleId, sendIntentId)
                    }
                }
            } catch (e: Exception) {
                // Cancellation must propagate, not be treated as a failed send.
                if (e is CancellationException) throw e
                adoptAfterFailedNewSend(deliverySessionId)
                when (CodexWaitingSendPolicy.classify(e, phoneOnline)) {
                    CodexSendFailureKind.PhoneOffline ->
                        enterWaitingForConnection(bubbleId, text, CodexWaitingSendPolicy.mayHaveReachedCloud(e))
                    CodexSendFailureKind.ComputerOffline -> {
                        markFailedRetryableBubble(bubbleId, "bridge_offline")
                        val intentId = atomicCreateSnapshot()?.takeIf { it.bubbleId == bubbleId }?.intentId
                        if (intentId != null) {
                            createIntentIds.remove(bubbleId)
                            archivePendingAtomicCreate(CodexDeliveryStatus.FailedRetryable, intentId)
                        } else {
                            sendIntentIds.remove(bubbleId)
                        }
                    }
                    CodexSendFailureKind.Other -> {
                        val sendIntentId = sendIntentIds[bubbleId]
                        // Only a create the cloud provably rejected for this bubble is made
                        // retryable.
                        val rejectedCreate = atomicCreateSnapshot()?.takeIf {
                            it.bubbleId == bubbleId && CodexCreateRejectionPolicy.provesRejected(e)
                        }
                        if (rejectedCreate != null) {
                            Log.w("CodexSession", "codex create rejected by cloud: ${e.message?.take(160)}")
                            createIntentIds.remove(bubbleId)
                            markFailedRetryableBubble(bubbleId)
                            archivePendingAtomicCreate(CodexDeliveryStatus.FailedRetryable, rejectedCreate.intentId)
                        } else if (deliverySessionId == "new" && atomicCreateSnapshot()?.bubbleId == bubbleId) {
                            settleUncertainDelivery(bubbleId)
                            startAtomicCreateRecovery()
                        } else if (sendIntentId != null) {
                            settleUncertainDelivery(bubbleId)
                            startSendIntentRecovery(bubbleId, sendIntentId)
                        } else {
                            markFailedRetryableBubble(bubbleId)
                        }
                    }
                }
            } finally {
                // A create is no longer in flight once no create intent is stored
                // and no bubble still waits for a connection.
                if (sessionId == "new" && !atomicCreatePrefs.contains("intentId") &&
                    pending.none { it.deliveryStatus.isWaitingForConnection }
                ) {
                    atomicCreateInFlight = false
                }
            }
        }
    }
}
