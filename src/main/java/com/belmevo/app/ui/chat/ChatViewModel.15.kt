package com.belmevo.app.ui.chat

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.belmevo.app.BelmeVoApp
import com.belmevo.app.data.local.ChatMessageDao
import com.belmevo.app.data.model.ChatMessage
import com.belmevo.app.data.subscription.AccountSubscriptionState
import com.belmevo.app.websocket.ConnectionState
import com.belmevo.app.websocket.MediaAttachmentRef
import com.belmevo.app.websocket.MessageAttachment
import kotlinx.coroutines.Job
import org.json.JSONObject

class ChatViewModel(application: Application) : AndroidViewModel(application) {
    internal val app = application as BelmeVoApp
    private val wsManager = app.unifiedWSManager
    internal val chatMessageDao: ChatMessageDao = app.container.chatMessageDao
    private val connectionMode = wsManager.activeMode
    internal val subscriptions = app.container.subscriptionRepository
    internal val waitingSendIds = ObservedIdSet()
    internal val uploadingSends = mutableMapOf<String, Job>()
    private var recoveringSends = false
    private var recoverSendsAgain = false

    /** Queues the send while the agent is busy, otherwise sends it right away. */
    private fun dispatchSend(
        body: String,
        refs: List<MediaAttachmentRef>,
        sessionKey: String,
        msgId: String,
        obj: JSONObject?,
    ) {
        // Cleared before handing off, so the message is no longer marked as waiting once wsManager
        // owns it.
        waitingSendIds.remove(msgId)
        when {
            wsManager.isAIBusy(sessionKey) && refs.isEmpty() -> {
                wsManager.enqueueMessage(body, sessionKey, msgId, obj)
            }

            wsManager.isAIBusy(sessionKey) -> {
                wsManager.enqueueMediaMessage(
                    body.takeIf { it.isNotEmpty() }, refs, sessionKey, msgId, obj
                )
            }

            refs.isEmpty() -> {
                wsManager.sendText(body, sessionKey, msgId, obj)
            }

            else -> {
                wsManager.sendMediaMessage(
                    body.takeIf { it.isNotEmpty() }, refs, sessionKey, msgId, obj
                )
            }
        }
    }

    private fun attachmentRefs(message: ChatMessage): List<MediaAttachmentRef> =
        MessageAttachment.decodeList(message.attachmentsJson).map { attachment ->
            MediaAttachmentRef(
                attachment.url,
                attachment.mediaType,
                attachment.filename,
                attachment.width,
                attachment.height,
            )
        }

    /** Resume only on the user's current transport, and only once it is connected. */
    internal fun sendReady(mode: String): Boolean =
        wsManager.confirmedConnectionMode.value == mode &&
            wsManager.connectionState.value == ConnectionState.CONNECTED

    /**
     * Resend every persisted `sending` outgoing row once the selected live transport is connected.
     * Cloud rows require an AgentRail send context that still restores for the current user and
     * session. Runs never overlap; a call made during a run causes one more pass afterwards.
     */
    internal suspend fun recoverWaitingSends() {
        // A call that arrives while a pass is running only asks for one more pass, so two
        // recoveries never resend the same rows at once.
        if (recoveringSends) {
            recoverSendsAgain = true
            return
        }
        recoveringSends = true
        try {
            do {
                // Cleared before each pass so that only calls made during this pass cause another
                // loop.
                recoverSendsAgain = false
                recoverWaitingSendsOnce()
            } while (recoverSendsAgain)
        } finally {
            // Reset even when a pass throws or is cancelled; otherwise every later call would only
            // set recoverSendsAgain and recovery would never run again.
            recoveringSends = false
        }
    }

    private suspend fun recoverWaitingSendsOnce() {
        val account = (subscriptions.state.value as AccountSubscriptionState).account
        val userId = account.userId ?: return
        val mode = connectionMode.value
        if (mode !in setOf("cloud", "myopenclaw", "myhermes")) return
        chatMessageDao.getUserRowsWithStatus(mode, "sending").forEach { row ->
            val current = (subscriptions.state.value as AccountSubscriptionState).account
            // Checked again for every row because the suspending DAO calls can outlast a change of
            // user, mode or connection; any change ends the whole pass rather than sending on the
            // wrong transport.
            if (current != account || connectionMode.value != mode || !sendReady(mode)) return

            // The row is read again so deleted rows are skipped and the latest state decides
            // recovery.
            val durable = chatMessageDao.getMessage(mode, row.sessionKey, row.messageId) ?: return@forEach
            val recovery = QuanemexSendPolicy.recovery(
                durable,
                mode,
                System.currentTimeMillis(),
                wsManager.isTrackingSend(durable.messageId) || uploadingSends.containsKey(durable.messageId),
                waitingSendIds.contains(durable.messageId),
                wsManager.pluginConnected.value,
            )
            if (recovery == QuanemexSendRecovery.Skip) return@forEach
            if (recovery is QuanemexSendRecovery.Fail) {
                waitingSendIds.remove(durable.messageId)
                chatMessageDao.failUnsent(durable.messageId, recovery.reason.code)
                return@forEach
            }
            val sendContext = if (mode == "cloud") {
                AgentRailSendContext.restore(durable.sendContextJson, userId, durable.sessionKey, mode)
            } else null
            // A cloud row whose context no longer restores for this user and session is failed
            // rather than sent.
            if (mode == "cloud" && sendContext == null) {
                waitingSendIds.remove(durable.messageId)
                chatMessageDao.failUnsent(durable.messageId, QuanemexSendFailure.TARGET_CHANGED.code)
                return@forEach
            }
            startDelivery(durable, sendContext)
        }
    }
}
