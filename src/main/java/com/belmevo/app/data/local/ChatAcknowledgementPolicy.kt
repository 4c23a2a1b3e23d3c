/*
 * Builds the stored record for a locally sent chat message once the server acknowledges it,
 * preferring the server's canonical copy over the local one.
 */
package com.belmevo.app.data.local

import com.belmevo.app.data.model.ChatMessage
import com.belmevo.app.websocket.MessageAttachment

object ChatAcknowledgementPolicy {
    fun merge(
        local: ChatMessage?,
        canonical: ChatMessage?,
        serverId: String,
        mode: String,
        session: String,
    ): ChatMessage? {
        // Null means no merge: no local message, a blank server id, or a local row from another
        // mode or session.
        if (local == null || serverId.isBlank() || local.connectionMode != mode || local.sessionKey != session) {
            return null
        }

        // A canonical copy from a different mode or session also aborts rather than replacing the
        // local row.
        if (canonical != null && (canonical.connectionMode != mode || canonical.sessionKey != session)) {
            return null
        }

        // Without a canonical copy, the local row is reused under serverId. Null canonical fields
        // fall back to local ones, and local file references are stripped from attachments.
        val message = canonical ?: local.copy(messageId = serverId)
        return message.copy(
            sendStatus = null,
            attachmentsJson = canonical?.attachmentsJson
                ?: MessageAttachment.withoutLocalFiles(local.attachmentsJson),
            toolCallsJson = canonical?.toolCallsJson ?: local.toolCallsJson,
            sendContextJson = canonical?.sendContextJson ?: local.sendContextJson,
            turnStatus = canonical?.turnStatus ?: local.turnStatus,
            sendFailureReason = null,
        )
    }
}
