/*
 * Sends one chat turn from the computer screen to the cloud API and folds the reply into the view
 * model's state. sendComputer checks the signed-in user and selection generation before the call,
 * and after it also the session, so a late reply for an earlier context changes nothing. Depending
 * on the reply it adopts a new session, records a capability limit, withdraws a failed image send
 * through withdrawSubmittedRequest, or appends assistant text. The finally block clears the
 * sending flag only while the selection generation still matches.
 */
package com.belmevo.app.ui.computer

import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.util.L10n
import org.json.JSONObject
import java.util.UUID

internal suspend fun ComputerViewModel.sendComputer(
    userID: String,
    selection: Int,
    originalSession: String,
    trimmed: String,
    targetMachine: String,
    preferenceSnapshot: JSONObject,
    images: List<ComputerOutgoingImage>,
    clientRequestId: String,
    v2: Boolean,
    localId: String,
    onMediaRejected: (String) -> Unit
) {
    try {
        // Bail out before any network work if the user or selection changed; the session is not
        // compared here, only after the reply.
        if (userID != auth.currentUserId || selection != selectionGeneration) {
            return
        }
        // A blank session is passed as null rather than as an empty string.
        val r = api.sendComputer(
            originalSession.takeIf { it.isNotBlank() },
            trimmed,
            targetMachine,
            preferenceSnapshot,
            images,
            clientRequestId,
        )
        if (userID != auth.currentUserId || selection != selectionGeneration || originalSession != sessionId.value) {
            // The request may complete after the user, the selection or the session changed;
            // its result is then dropped here.
            return
        }
        // A reply from this engine is treated as a disconnect, and an image send is taken back.
        if (r.engine == "fastclaw") {
            com.belmevo.app.ui.computer.withdrawSubmittedRequest(images, this, localId, onMediaRejected, trimmed)
            error.value = L10n.computerDisconnected
            return
        }
        val sid = r.sessionId
        // Only a non-blank id is adopted; otherwise the current session, title and saved
        // navigation stay as they are.
        if (!sid.isNullOrBlank()) {
            explicitDraft = false
            renderedSessionId = sid
            sessionId.value = sid
            // The title is set only once, from the first 48 characters of the message, e.g. a
            // 60-character message keeps its first 48.
            if (title.value.isBlank()) title.value = trimmed.take(48).ifEmpty { L10n.chatStickyAttachment }
            prefs.setComputerLastSession(sid)
            saveNavigation()
        }
        // Enum names are capitalized; fall back to the lowercase wire values.
        val protocolLimit = r.capabilityLimit?.let { raw ->
            runCatching { ComputerCapabilityLimit.valueOf(raw.replaceFirstChar { it.titlecase() }) }.getOrNull()
                ?: when (raw) {
                    "approval" -> ComputerCapabilityLimit.Approval
                    "steer" -> ComputerCapabilityLimit.Steer
                    "question" -> ComputerCapabilityLimit.Question
                    else -> null
                }
        }
        // A recognized limit wins over every error branch below, even when r.ok is false.
        if (protocolLimit != null) {
            capabilityLimit.value = protocolLimit
            // A pending approval keeps its own prompt; no error is shown for it.
            if (protocolLimit != ComputerCapabilityLimit.Approval || _pendingApproval.value == null) {
                error.value = ComputerV2RelayPolicy.capabilityLimitCopy(protocolLimit, L10n.isZh())
            }
        } else if (!r.ok && images.isNotEmpty() && ComputerSendMediaPolicy.isMediaError(r.error)) {
            com.belmevo.app.ui.computer.withdrawSubmittedRequest(images, this, localId, onMediaRejected, trimmed)
            error.value = ComputerSendMediaPolicy.copy(r.error, L10n.isZh())
        } else if (!r.ok || r.errorInfo != null) {
            // For a send without images, withdrawSubmittedRequest does nothing, so the user's text
            // row stays.
            com.belmevo.app.ui.computer.withdrawSubmittedRequest(images, this, localId, onMediaRejected, trimmed)
            errorInfo.value = r.errorInfo
            // Message precedence: errorInfo's display text built on r.error, then r.text, then the
            // disconnect copy; without errorInfo the same fallback chain is used directly.
            error.value = r.errorInfo?.let { info ->
                info.displayText(r.error ?: r.text ?: L10n.computerDisconnected, L10n.isZh())
            } ?: (r.error ?: r.text ?: L10n.computerDisconnected)
        } else {
            // By elimination, this branch runs only with r.ok true and errorInfo null.
            if (r.queued > 0) queued.value = r.queued
            // An accepted v2 send appends no assistant row here.
            if (v2 && r.accepted) {
                if (r.ok) markSynced()
                error.value = null
            } else {
                val text = r.text
                if (!text.isNullOrBlank()) {
                    rowIndex.append(ComputerChatMessage(id = "a-${UUID.randomUUID()}", role = "assistant", text = text))
                }
                if (r.ok) markSynced()
                error.value = if (!r.ok) r.error ?: L10n.computerDisconnected else null
            }
        }
    } catch (rejected: QuanemexCloudAPI.ComputerMediaRejected) {
        // Same three-way check as after a normal reply, so a stale rejection leaves the current
        // screen alone.
        if (userID != auth.currentUserId || selection != selectionGeneration || originalSession != sessionId.value) {
            return
        }
        com.belmevo.app.ui.computer.withdrawSubmittedRequest(images, this, localId, onMediaRejected, trimmed)
        error.value = ComputerSendMediaPolicy.copy(rejected.code, L10n.isZh())
    } catch (e: Exception) {
        if (userID != auth.currentUserId || selection != selectionGeneration || originalSession != sessionId.value) {
            return
        }
        com.belmevo.app.ui.computer.withdrawSubmittedRequest(images, this, localId, onMediaRejected, trimmed)
        error.value = L10n.computerDisconnected
    } finally {
        // A newer selection owns the flag, so a stale send must not clear it.
        if (selection == selectionGeneration) sending.value = false
    }
}

/** Takes back a rejected send with images so the text can be restored for editing; plain text rows stay. */
internal fun withdrawSubmittedRequest(
    images: List<ComputerOutgoingImage>,
    viewModel: ComputerViewModel,
    localId: String,
    onMediaRejected: (String) -> Unit,
    message: String,
): Boolean {
    // Without images nothing is withdrawn and the callback is not called.
    if (images.isEmpty()) return false
    // The local row is removed by its localId before the message text is handed back to the
    // caller.
    viewModel.rowIndex.withdraw(localId)
    onMediaRejected(message)
    return true
}
