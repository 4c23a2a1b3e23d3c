/*
 * Resolves which agent session a voice transcript goes to and delivers the transcript there. If
 * the draft context already holds a canonical session UUID, that session is adopted and the text
 * is sent with ccSend. Otherwise codexCreateTurn creates the session with the transcript as its
 * first content, so no second send follows. When the e2e codec is enabled, key material is
 * prepared under a draft id before creation and rekeyed to the new session id afterwards.
 */
package com.belmevo.app.voice

import com.belmevo.app.data.model.CCSession
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.ui.cc.AgentDisplayMode
import com.belmevo.app.util.isCanonicalSessionUuid

/** Send transcribed text to an agent session. */
internal suspend fun VoiceCaptureManager.sendToAgentSession(
    expectedToken: String,
    target: CCSession,
    onTargetResolved: suspend (String) -> Unit,
    transcript: String,
    engine: String,
    beforeHandoff: () -> Unit,
    context: AgentDisplayMode.CodexDraftDeliveryContext,
): String {
    // A token mismatch means the context belongs to another capture, so this fails before any
    // network call.
    if (context.token != expectedToken) throw VoiceCaptureManager.AgentSendException.NoSession
    // An adopted id that is not a canonical UUID is ignored, and a new session is created instead.
    val existingId = context.adoptedSessionId?.takeIf { isCanonicalSessionUuid(it) }
    val targetSessionId = existingId ?: run {
        val cwd = target.cwd
        // Both ids derive from the context token, so repeated attempts for one context reuse the
        // same intent and draft ids.
        val clientId = "voice-${context.token}"
        val draftLocalId = "new:$clientId"
        val prepared = if (e2eCodec.isEnabled()) {
            e2eKeyStore.prepareAtomicCreate(cloudAPI, engine, draftLocalId)
        } else null

        val createResult = cloudAPI.codexCreateTurn(
            intentId = clientId,
            cwd = cwd,
            content = codexVoicePayload(transcript, draftLocalId),
            preferredMachineId = prepared?.machineId,
            e2eBootstrapVersion = prepared?.let { 1 },
            keyEpoch = prepared?.keyEpoch,
            wrappedCek = prepared?.wrappedCek,
            onHandoff = beforeHandoff
        )
        val createdSessionId = createResult.createdSessionId?.takeIf { isCanonicalSessionUuid(it) }
        if (!createResult.delivered || createdSessionId == null) {
            // A queued, pending or "unconfirmed" result means the session may exist. It is
            // reported as delivery_unconfirmed and never marked safe to retry. Other failures use
            // the server's safeToRetry.
            val ambiguous = createResult.cloudQueued || createResult.deliveryPending || createResult.state == "unconfirmed"
            throw QuanemexCloudAPI.CCSendUndeliveredException(
                reason = if (ambiguous) "delivery_unconfirmed" else "session_not_created",
                safeToRetry = !ambiguous && createResult.safeToRetry
            )
        }
        e2eKeyStore.rekeySession(draftLocalId, createdSessionId)
        createdSessionId
    }

    // Adoption must succeed before onTargetResolved is called. On the create path the turn is
    // already delivered when this check throws.
    if (!agentDisplayMode.recordCodexDraftAdoption(context, targetSessionId, target.cwd)) {
        throw VoiceCaptureManager.AgentSendException.NoSession
    }
    onTargetResolved(targetSessionId)

    // Only an existing session needs a separate send, because the create path already carried the
    // transcript.
    if (existingId != null) {
        // The payload is rebuilt with the real session id in place of the draft id.
        val finalPayload = codexVoicePayload(transcript, targetSessionId)
        val result = cloudAPI.ccSend(
            targetSessionId,
            finalPayload,
            engine,
            target.cwd,
            onHandoff = beforeHandoff
        )
        requireCodexVoiceSent(result)
    }
    return targetSessionId
}
