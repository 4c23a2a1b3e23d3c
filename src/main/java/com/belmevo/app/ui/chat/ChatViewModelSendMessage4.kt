/*
 * Finishes a message send by storing the outbox attachments on the IO dispatcher and re-encoding
 * them into the message. It then writes the message to history, guarded by a check that the
 * sending account is still the current subscription account. If that write is not committed, the
 * just-stored files with a local path are removed from the outbox. Every write id in outboxItems
 * is released from viewModel.outboxWrites at the end, whatever the outcome.
 */
package com.belmevo.app.ui.chat

import com.belmevo.app.data.subscription.SubscriptionAccount
import com.belmevo.app.data.model.ChatMessage
import com.belmevo.app.websocket.MessageAttachment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * sendMessage 第 4 段续句。
 * 保存 IO 结果、仅在发送账号仍为当前账号时写入历史并发起投递，以及 finally 释放本次 writeId。
 */
internal class ChatViewModelSendMessage4(
    private val msg: ChatMessage,
    private val viewModel: ChatViewModel,
    private val accountId: String,
    private val sendingAccount: SubscriptionAccount,
    private val agentExtra: JSONObject,
    private val outboxItems: List<Pair<PendingAttachment, String>>,
) {
    suspend operator fun invoke() {
        try {
            val storedAttachments = withContext(Dispatchers.IO) { storeAttachments(accountId, viewModel, outboxItems) }
            val stored = msg.copy(attachmentsJson = MessageAttachment.encodeList(storedAttachments))
            val committed = viewModel.chatMessageDao.insertHistoryIfCurrent(listOf(stored)) {
                isSendingAccountCurrent(viewModel, sendingAccount)
            }
            if (!committed) {
                viewModel.outbox.delete(accountId, storedAttachments.mapNotNull { it.localPath })
                return
            }
            // The account is read again after the insert, so delivery starts only if the sending
            // account is still current at this point.
            val accountStillCurrent = viewModel.subscriptions.state.value.account == sendingAccount
            if (accountStillCurrent) viewModel.startDelivery(stored, agentExtra)
        } finally {
            // This runs on return, on exception and on cancellation, so write ids are released
            // even when storing or inserting fails.
            outboxItems.forEach { (_, writeId) -> viewModel.outboxWrites.remove(writeId) }
        }
    }

    private fun isSendingAccountCurrent(owner: ChatViewModel, sendingAccount: SubscriptionAccount): Boolean =
        owner.subscriptions.state.value.account == sendingAccount
}
