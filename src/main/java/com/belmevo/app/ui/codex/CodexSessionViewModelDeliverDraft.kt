/*
 * Sends a draft's text either into an already adopted Codex session or as an atomic
 * create-and-send turn, after checking that the draft token is still current. Both paths start
 * sync, watchdog and keepalive, persist the send intent locally before any network call, and keep
 * one intent id per bubble so that repeated attempts reuse it. The create path then branches on
 * the server's receipt decision. A delivered receipt with a canonical id adopts the new session
 * and clears the pending create. Uncertain outcomes hand off to atomic-create recovery, and
 * retryable failures drop the bubble's intent id and throw CCSendUndeliveredException.
 */
package com.belmevo.app.ui.codex

import com.belmevo.app.data.remote.CodexSendReceiptDecision
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.ui.cc.AgentDisplayMode
import com.belmevo.app.util.isCanonicalSessionUuid
import java.util.UUID

internal suspend fun CodexSessionViewModel.deliverDraft(
    context: AgentDisplayMode.CodexDraftDeliveryContext,
    expectedDraftToken: String,
    text: String,
    bubbleId: String,
    prev: String?,
) {
    // A context whose token differs from the expected one is rejected as retryable before any
    // state or network work happens.
    if (context.token != expectedDraftToken) {
        throw QuanemexCloudAPI.CCSendUndeliveredException("draft_not_current", true)
    }
    pendingDraftDeliveryContext = context
    startSync()
    startWatchdog()
    startKeepalive()
    // Only a canonical UUID counts as an adopted session; a null or non-canonical id falls through
    // to the run block, which creates a new session.
    context.adoptedSessionId?.takeIf { isCanonicalSessionUuid(it) }?.let { sid ->
        attached = true
        pendingRealSessionId = sid
        adoptCreatedSessionInPlace(sid)
        val outboundText = strictOutboundPayload(text, sid)
        // getOrPut keeps a bubble's intent id stable, so a repeated delivery of the same bubble
        // sends the same id.
        val clientMsgId = sendIntentIds.getOrPut(bubbleId) { UUID.randomUUID().toString() }
        // The intent is persisted before ccSend, so a persistence failure throws and nothing goes
        // out.
        if (!persistPendingSend(clientMsgId, bubbleId, sid, cwd, text)) throw QuanemexCloudAPI.CCSendUndeliveredException("local_intent_persistence_failed", true)
        val receipt = api.ccSend(sid, outboundText, engine = engine, cwd = cwd, intentId = clientMsgId)
        handleSendResult(bubbleId, clientMsgId, receipt) } ?: run {
        // Prefers the bubble's existing create id, then the one-shot draftAtomicIntentId, then a
        // fresh UUID, and records the choice under the bubble.
        val clientMsgId = createIntentIds[bubbleId] ?: (draftAtomicIntentId ?: UUID.randomUUID().toString()).also { createIntentIds[bubbleId] = it }
        // Clears draftAtomicIntentId once this bubble has claimed it, so it is used only once.
        if (draftAtomicIntentId == clientMsgId) draftAtomicIntentId = null
        // Provisional id, e.g. intent abc gives new:abc, used for key preparation and media
        // rebinding, and later rekeyed to the real id on delivery.
        val draftSessionId = "new:$clientMsgId"
        val e2e = if (e2eCodec.isEnabled()) e2eKeyStore.prepareAtomicCreate(api, engine, draftSessionId) else null
        val promptForDispatch = rebindDraftProtectedMedia(text, draftSessionId)
        val outboundText = strictOutboundPayload(promptForDispatch, draftSessionId)
        // On persistence failure the bubble's id is dropped, so the next attempt chooses an id
        // again.
        if (!persistPendingAtomicCreate(clientMsgId, bubbleId, cwd, outboundText)) {
            createIntentIds.remove(bubbleId)
            throw QuanemexCloudAPI.CCSendUndeliveredException("local_intent_persistence_failed", true)
        }
        val created = api.codexCreateTurn(
            intentId = clientMsgId,
            cwd = cwd,
            content = outboundText,
            previousSessionId = prev,
            approvalMode = newSessionConfig.codexApproval(),
            effort = newSessionConfig.codexEffort(),
            model = newSessionConfig.codexModel(),
            serviceTier = codexDraftServiceTier(),
            preferredMachineId = e2e?.machineId,
            e2eBootstrapVersion = e2e?.let { 1 },
            keyEpoch = e2e?.keyEpoch,
            wrappedCek = e2e?.wrappedCek,
            sourceDeviceId = sourceDeviceId,
        )
        // attached is set for every receipt decision, including the branches that throw.
        attached = true
        val sid = created.createdSessionId
        when (created.receiptDecision) {
        // A Delivered receipt without a canonical session id is handled like an uncertain outcome
        // and goes to recovery.
        CodexSendReceiptDecision.Delivered -> if (sid != null && isCanonicalSessionUuid(sid)) {
            markDeliveredBubble(bubbleId)
            createIntentIds.remove(bubbleId)
            removePersistedPendingSend(bubbleId)
            clearPendingAtomicCreate(clientMsgId); e2eKeyStore.rekeySession(draftSessionId, sid)
            clearDraftProtectedMedia(draftSessionId)
            pendingRealSessionId = sid
            adoptCreatedSessionInPlace(sid, true)
        } else {
            settleUncertainDelivery(bubbleId)
            startAtomicCreateRecovery()
        }
        CodexSendReceiptDecision.AcceptedLegacy -> {
            settleUncertainDelivery(bubbleId)
            startAtomicCreateRecovery()
        }
        is CodexSendReceiptDecision.BridgeQueued -> Unit
        is CodexSendReceiptDecision.CloudQueued -> {
            // CloudQueued counts as undelivered and retryable, and the bubble's id is dropped
            // first so it is not reused.
            createIntentIds.remove(bubbleId)
            throw QuanemexCloudAPI.CCSendUndeliveredException("bridge_offline", true)
        }
        is CodexSendReceiptDecision.Confirming -> {
            markConfirmingBubble(bubbleId)
            startAtomicCreateRecovery()
        }
        is CodexSendReceiptDecision.Rejected -> {
            // A retryable rejection drops the intent id and throws with the server's reason.
            if (created.receiptDecision.safeToRetry) {
                createIntentIds.remove(bubbleId)
                throw QuanemexCloudAPI.CCSendUndeliveredException(created.receiptDecision.reason, true)
            }
            // A non-retryable rejection marks the bubble unconfirmed, and protected media is
            // cleared only when archivePendingAtomicCreate returns true.
            val outcome = CodexDeliveryStatus.unconfirmed(false)
            markUnconfirmedBubble(bubbleId, false)
            if (archivePendingAtomicCreate(outcome, expectedIntentId = clientMsgId)) {
                clearDraftProtectedMedia(draftSessionId)
            }
        }
        is CodexSendReceiptDecision.Unconfirmed -> {
            settleUncertainDelivery(bubbleId)
            startAtomicCreateRecovery()
        }
    }
    }
}
