/*
 * Checks whether a stored chat message can be resent in the current connection mode and, if so,
 * builds a HomeMessageRetryPlan for it. The checks run inside runCatching, so a refusal reaches
 * the caller as a failed Result whose message is context_unavailable or attachments_unavailable,
 * not as a thrown exception.
 */
package com.belmevo.app.ui.home

import com.belmevo.app.data.model.ChatMessage
import com.belmevo.app.ui.chat.AgentRailSendContext
import com.belmevo.app.websocket.MediaAttachmentRef
import org.json.JSONArray

object HomeMessageRetryPolicy {
    fun prepare(
        message: ChatMessage,
        account: String?,
        currentMode: String,
    ): Result<HomeMessageRetryPlan> = runCatching {
        // The account must be non-blank, the message must have been sent under currentMode, and it
        // needs a session key; a message stored under another mode is refused even when the
        // account is set.
        require(
            account.isNullOrBlank() == false &&
                message.connectionMode == currentMode &&
                message.sessionKey.isNotBlank(),
        ) { "context_unavailable" }
        // Only cloud mode restores a send context, and a null restore fails with the same context
        // error; other modes leave extra null.
        val context = if (currentMode == "cloud") {
            requireNotNull(
                AgentRailSendContext.restore(
                    message.sendContextJson,
                    account,
                    message.sessionKey,
                    currentMode,
                ),
            ) { "context_unavailable" }
        } else null
        // Any parse or validation error, such as a missing or blank url or mediaType or a
        // non-string filename, becomes attachments_unavailable; null or blank JSON gives an empty
        // list, and a blank filename passes.
        val attachments = try {
            message.attachmentsJson?.takeIf { it.isNotBlank() }?.let {
                val array = JSONArray(it)
                List(array.length()) { index ->
                    array.getJSONObject(index).let { attachment ->
                        val url = attachment.opt("url") as? String
                        require(!url.isNullOrBlank())
                        val mediaType = attachment.opt("mediaType") as? String
                        require(!mediaType.isNullOrBlank())
                        MediaAttachmentRef(
                            url,
                            mediaType,
                            requireNotNull(attachment.opt("filename") as? String),
                        )
                    }
                }
            } ?: emptyList()
        } catch (e: Exception) {
            throw IllegalArgumentException("attachments_unavailable")
        }
        // The mode stored is currentMode, which the first check made equal to the message's own
        // mode.
        HomeMessageRetryPlan(
            message.sessionKey,
            currentMode,
            context,
            attachments,
        )
    }
}
