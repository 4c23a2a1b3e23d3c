package com.belmevo.app.ui.chat

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.data.local.ChatMessageDao
import com.belmevo.app.data.model.ChatMessage
import com.belmevo.app.data.subscription.SubscriptionAccount
import com.belmevo.app.data.subscription.SubscriptionRepository
import com.belmevo.app.util.L10n
import com.belmevo.app.websocket.MessageAttachment
import com.belmevo.app.websocket.UnifiedWSManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Chat screen state: composer draft, pending attachments and errors, plus send retry and cancel
 * for the "cloud" mode and the socket mode, with outbox files scoped to the signed-in user.
 */
class ChatViewModel(
    application: Application,
    private val agentRepository: AgentRepository,
    private val remoteTransport: QuanemexCloudAgentRemoteTransport
) : AndroidViewModel(application) {
    private val wsManager = UnifiedWSManager.getInstance(application)
    private val chatMessageDao: ChatMessageDao = BelmeVoDatabase.getDatabase(application).chatMessageDao()
    private val subscriptions = SubscriptionRepository.getInstance(application)
    val connectionMode: StateFlow<String> = wsManager.connectionMode
    private val _pendingAttachments = MutableStateFlow<List<PendingAttachment>>(emptyList())
    private val _composerError = MutableStateFlow<String?>(null)
    private val outbox = QuanemexOutboxStore.getInstance(application)
    private val inputDraft = MutableStateFlow("")
    /**
     * Paths in this set are skipped by sweepOutbox.
     */
    private val outboxWrites = mutableSetOf<String>()

    // Removes outbox files that no stored message references, skipping files still being written.
    private suspend fun sweepOutbox() {
        val owner = subscriptions.state.value.account
        val ownerUserId = owner.userId ?: return
        val referencedPaths = chatMessageDao.attachmentsWithLocalFiles()
            .flatMap { MessageAttachment.decodeList(it).mapNotNull { attachment -> attachment.localPath } }
            .toSet()
        // The signed-in account may have changed while the query ran.
        if (subscriptions.state.value.account != owner) return
        // Files whose path is in outboxWrites are left alone even when no stored message
        // references them.
        withContext(Dispatchers.IO) { outbox.sweep(ownerUserId, referencedPaths) { it in outboxWrites } }
    }

    private suspend fun restoreComposerDraft(row: ChatMessage, owner: SubscriptionAccount) {
        val content = QuanemexCloudPromptPolicy.storedUserContent(
            row.role,
            row.content,
            !row.attachmentsJson.isNullOrEmpty()
        )
        // The restored text goes through composerAfterRestore together with the current draft, not
        // straight into the composer.
        setInputDraft(QuanemexSendPolicy.composerAfterRestore(content, inputDraft.value))
        val ownerUserId = owner.userId ?: return
        val restorable = MessageAttachment.decodeList(row.attachmentsJson).filter { it.localPath != null }
        if (restorable.isEmpty()) return
        val restored = withContext(Dispatchers.IO) { restoreDraftFiles(restorable, owner, ownerUserId) }
        // The account may have changed during the file restore, so nothing is added or deleted for
        // a stale owner.
        if (owner != subscriptions.state.value.account) return
        _pendingAttachments.value = _pendingAttachments.value + restored
        restored.forEach { uploadPendingAttachment(it.id) }
        // Outbox files are deleted only after the restored attachments are pending and their
        // uploads have started.
        withContext(Dispatchers.IO) { outbox.delete(ownerUserId, restorable.mapNotNull { it.localPath }) }
    }

    fun cancelQueuedSend(msgId: String) {
        val queued = wsManager.messageQueueFlow.value.firstOrNull { it.msgId == msgId } ?: return
        val removed = wsManager.removeQueuedMessage(queued.id) ?: return
        // Account and mode are read before launching, so the cancel uses the state at the moment
        // of removal.
        val account = subscriptions.state.value.account
        val mode = connectionMode.value
        viewModelScope.launch {
            if (mode == "cloud") {
                try {
                    remoteTransport.cancel(account, msgId, removed.sessionKey)
                } catch (_: Exception) {
                    if (removed.sessionKey.isNotEmpty()) {
                        chatMessageDao.updateUploadState(removed.sessionKey, msgId, "failed")
                    }
                } finally {
                    // Runs whether or not the cancel succeeded, and does nothing without a user
                    // id.
                    withContext(Dispatchers.IO) {
                        outbox.delete(account.userId ?: return@withContext, removed.attachments.mapNotNull { it.localPath })
                    }
                }
            } else if (removed.sessionKey.isNotEmpty()) {
                chatMessageDao.updateUploadState(removed.sessionKey, msgId, "failed")
                withContext(Dispatchers.IO) {
                    outbox.delete(account.userId ?: return@withContext, removed.attachments.mapNotNull { it.localPath })
                }
            }
        }
    }

    fun retrySend(message: ChatMessage) {
        val account = subscriptions.state.value.account
        val userId = account.userId ?: return
        val mode = connectionMode.value
        // A retry is ignored when the connection mode differs from the one the message was sent
        // with.
        if (message.connectionMode != mode) return
        val restoredSendContext = if (mode == "cloud") {
            // Cloud retries need the original send context. Without it the row is marked failed,
            // its outbox files are deleted and an error shows for 5 seconds.
            AgentRailSendContext.restore(message.sendContextJson, userId, message.sessionKey, mode)
                ?: run {
                    val error = if (L10n.isZh()) "无法确认原消息的电脑选择，请删除后重新发送。" else "The original computer choice is unavailable. Delete this message and send it again."
                    _composerError.value = error
                    // Cleared only if still the same text, so a newer error is not wiped.
                    viewModelScope.launch { delay(5000); if (_composerError.value == error) _composerError.value = null }
                    viewModelScope.launch {
                        try {
                            chatMessageDao.updateUploadState(message.sessionKey, message.msgId, "failed")
                        } finally {
                            withContext(Dispatchers.IO) { outbox.delete(userId, message.attachments.mapNotNull { it.localPath }) }
                        }
                    }
                    return
                }
        } else {
            null
        }
        viewModelScope.launch {
            chatMessageDao.updateUploadState(message.sessionKey, message.msgId, "uploading")
            // Every attachment is uploaded again. A missing local file counts as an upload error.
            val attachments = message.attachments.map { attachment ->
                val file = attachment.localPath?.let { java.io.File(it) }
                if (file?.exists() == true) {
                    withContext(Dispatchers.IO) {
                        try {
                            agentRepository.uploadAttachment(account = account, file = file, mimeType = attachment.mimeType, confirmedConnectionMode = mode)
                        } catch (_: Exception) {
                            attachment.copy(uploadError = true)
                        }
                    }
                } else {
                    attachment.copy(uploadError = true)
                }
            }
            // A single failed attachment fails the whole message. The outbox files are kept in
            // that case.
            if (attachments.any { it.uploadError || it.uploadedId == null || it.url == null }) {
                chatMessageDao.updateAttachmentsAndUploadState(message.sessionKey, message.msgId, MessageAttachment.encodeList(attachments), "failed")
                return@launch
            }
            val uploadedIds = attachments.mapNotNull { it.uploadedId }
            chatMessageDao.updateAttachmentsAndUploadState(message.sessionKey, message.msgId, MessageAttachment.encodeList(attachments), "uploaded")
            val submitted = if (mode == "cloud") {
                try {
                    remoteTransport.submit(account, AgentRailSubmitRequest(sessionKey = message.sessionKey, msgId = message.msgId, entryId = message.msgId, text = message.content, attachmentFileIds = uploadedIds, conversation = message.sessionKey), sendContext = restoredSendContext ?: return@launch, expectedMode = mode)
                    true
                } catch (_: Exception) { false }
            } else {
                wsManager.sendAttachmentMessage(text = message.content, msgId = message.msgId, attachments = attachments, sessionKey = message.sessionKey, target = WSSendTarget(sessionKey = message.sessionKey), stampMessageId = message.clientRequestId.ifBlank { null })
            }
            // Only an accepted submit confirms the attachments. Otherwise the row is marked failed
            // and its outbox files are deleted.
            if (submitted) confirmUploadedAttachments(account, message.sessionKey, message.msgId, mode, attachments)
            else {
                chatMessageDao.updateUploadState(message.sessionKey, message.msgId, "failed")
                withContext(Dispatchers.IO) { outbox.delete(userId, message.attachments.mapNotNull { it.localPath }) }
            }
        }
    }

    companion object
}
