package com.belmevo.app.ui.chat

import com.belmevo.app.data.model.ChatMessage
import com.belmevo.app.websocket.MessageAckEvent
import com.belmevo.app.websocket.MessageAttachment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

// Applies a server acknowledgement to the pending local row, but only while the account and
// confirmed connection mode that produced the send are still current.
internal class AckEventCollector(
    private val viewModel: ChatViewModel
) : FlowCollector<MessageAckEvent> {
    override suspend fun emit(value: MessageAckEvent) {
        val mode = viewModel.connectionMode.value
        val account =
            viewModel.subscriptions.state.value.account
        val ackUserId = account.userId ?: return
        // Acks are dropped when the confirmed mode has moved off the current mode or the account's
        // user is no longer the signed-in user.
        if (viewModel.wsManager.confirmedConnectionMode.value != mode || ackUserId != viewModel.auth.currentUserId) return
        val localId = value.localId
        // An ack with no local id can only mark target delivery, and only in cloud mode with a
        // session key.
        if (localId == null) {
            val targetSessionKey = value.targetSessionKey
            if (value.targetDelivered && mode == "cloud" && targetSessionKey != null) {
                viewModel.chatMessageDao.markTargetDelivered(value.serverId, mode, targetSessionKey)
            }
            return
        }
        val pending =
            viewModel.chatMessageDao.getMessageById(mode, localId) ?: run {
                // A spoken message is sent under its recording's id and has no chat row yet: the
                // user's turn is stored under the server's id and the recording linked to it.
                val voice = viewModel.voiceCapture.voiceDao.getById(localId)?.takeIf { it.connectionMode == mode } ?: return
                viewModel.chatMessageDao.insert(
                    ChatMessage(
                        messageId = value.serverId,
                        role = "user",
                        content = voice.transcript,
                        timestamp = voice.timestamp,
                        sessionKey = voice.targetSessionKey ?: return,
                        connectionMode = mode,
                        turnStatus = if (value.targetDelivered) ChatMessage.TARGET_DELIVERED else null,
                    )
                )
                viewModel.voiceCapture.voiceDao.updateSend(localId, "sent", value.serverId)
                return
            }
        val acknowledged =
            viewModel.chatMessageDao.acknowledgeIfCurrent(
                localId = localId,
                serverId = value.serverId,
                mode = mode,
                session = pending.sessionKey,
                targetDelivered = value.targetDelivered,
                isCurrent = {
                    viewModel.subscriptions.state.value
                        .account == account &&
                        viewModel.wsManager
                            .confirmedConnectionMode
                            .value ==
                        mode
                }
            )
        if (!acknowledged) {
            return
        }
        // Reached only after a committed acknowledgement, so a rejected ack keeps the send id
        // waiting.
        viewModel.waitingSendIds.remove(localId)
        // Clean up the staged local attachment files once the acknowledgement has been committed.
        val staged =
            MessageAttachment
                .decodeList(pending.attachmentsJson)
                .mapNotNull { it.localPath }
        if (staged.isNotEmpty()) {
            // File deletion runs on the IO dispatcher, off the collecting coroutine's context.
            withContext(Dispatchers.IO) {
                OutboxDeleteAction(viewModel, ackUserId, staged)()
            }
        }
    }
}
