package com.belmevo.app.ui.cc

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.ui.chat.PendingAttachment
import com.belmevo.app.util.L10n
import com.belmevo.app.util.PhoneNetworkReachability
import com.belmevo.app.util.isCanonicalSessionUuid
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class CCSessionViewModel : ViewModel() {

    /**
     * 带附件发送：先把本轮写入 outbox 并挂上待发送气泡，再拉起投递。
     * 无附件时交给 send；写入 outbox 失败时把附件经 _deletedSends 交还并提示上传失败。
     */
    fun sendMessage(text: String, attachments: List<PendingAttachment>) {
        reanchorToLatest()
        if (attachments.isEmpty()) {
            send(text)
            return
        }
        val trimmed = text.trim()
        retireFailedDraftAttempts()
        _turnWasInterrupted.value = false
        val bubbleId = ccNewPendingSendId()
        val displayTurnText = CCOutboxPayload.display(trimmed, attachments.map { it.filename })
        val accountId = api.currentUserIdForStorage()
        val persisted = if (accountId != null) {
            outbox.enqueue(
                accountId = accountId,
                sessionId = sessionId,
                workingDirectory = cwd,
                clientOpId = bubbleId,
                text = trimmed,
                displayTurnText = displayTurnText,
                attachments = attachments.map { Triple(it.filename, it.mediaType, it.bytes) },
                computerId = workDevices.state.value.computerId,
            )
        } else {
            null
        }
        // Null means there is no account id or the outbox write failed; the attachments are handed
        // back with their upload flags cleared.
        if (persisted == null) {
            _deletedSends.tryEmit(
                AgentDeletedSend(trimmed, attachments.map { it.copy(uploading = false, failed = false) }),
            )
            _transientError.value = L10n.ccUploadFailed
            return
        }
        pending.add(
            PendingBubble(
                id = bubbleId,
                text = trimmed,
                sending = false,
                outboxId = persisted.id,
                outboxSession = persisted.sessionId,
                attachments = persisted.attachments,
            ),
        )
        // Per-turn progress and token state is reset before the new turn starts.
        turnEndedExternally = false
        liveUsageTokens = 0
        officialTuiTokens = null
        officialTuiElapsed = false
        officialTuiVerb = null
        officialTuiTip = null
        markProgress()
        rebuild()
        startOutboxDelivery(bubbleId)
    }

    /**
     * 为一条排队气泡拉起 outbox 投递。每个气泡至多一个在途 job；job 结束（含失败、取消）后
     * 从 outboxJobs 移除。
     */
    private fun startOutboxDelivery(bubbleId: String) {
        // At most one delivery job runs per bubble, so a repeat call while the job is still active
        // does nothing.
        if (outboxJobs[bubbleId]?.isActive == true) return
        outboxJobs[bubbleId] = viewModelScope.launch {
            try {
                deliverOutbox(bubbleId)
            } finally {
                // Runs on success, failure and cancellation alike, so the bubble can be handed to
                // startOutboxDelivery again later.
                outboxJobs.remove(bubbleId)
            }
        }
    }

    // Phone connectivity, read from the app-scoped PhoneNetworkReachability flow.
    private val reachability: StateFlow<Boolean> by lazy(LazyThreadSafetyMode.NONE) {
        PhoneNetworkReachability.online(appContext)
    }

    private fun phoneOnline(): Boolean = reachability.value

    /**
     * 气泡转入"等网络恢复再发送"态：已有 outbox 记录的标记为 waiting，否则补写一条 outbox 记录。
     */
    private fun enterWaiting(bubbleId: String) {
        val bubble = pending.firstOrNull { it.id == bubbleId } ?: return
        // A bubble that has already landed has nothing left to wait for.
        if (bubble.receipt.landed) return
        val aid = api.currentUserIdForStorage()
        if (aid != null) {
            val oid = bubble.outboxId
            if (oid != null) {
                // The record is looked up under the session it was stored with, falling back to
                // the current sessionId.
                outbox.markWaiting(aid, bubble.outboxSession ?: sessionId, oid)
            } else {
                val stored = outbox.enqueue(
                    accountId = aid,
                    sessionId = sessionId,
                    workingDirectory = cwd,
                    clientOpId = bubble.id,
                    text = bubble.text,
                    displayTurnText = bubble.text,
                    attachments = emptyList(),
                    createdAt = now(),
                    computerId = workDevices.state.value.computerId,
                )
                // If this enqueue returns null the bubble still shows as waiting but has no
                // outboxId, and resumeWaiting will skip it.
                if (stored != null) {
                    bubble.outboxId = stored.id
                    bubble.outboxSession = stored.sessionId
                }
            }
        }
        bubble.sending = false
        bubble.queued = false
        bubble.waiting = true
        bubble.failed = false
        bubble.failureReason = null
        bubble.failureDetail = null
        rebuild()
    }

    /** 网络恢复后，把等待中且已有 outbox 记录的气泡重新投递。 */
    private fun resumeWaiting() {
        if (detached || !phoneOnline()) return
        // Only bubbles that have an outbox record can be delivered again.
        val resume = pending.filter { it.waiting && it.outboxId != null }
        for (bubble in resume) {
            bubble.waiting = false
            bubble.sending = true
            startOutboxDelivery(bubble.id)
        }
        rebuild()
    }

    /** 取得投递目标会话 id；新会话先启动终端以拿到真实会话 id。 */
    private suspend fun prepareOutboxSession(): String {
        if (sessionId != "new") {
            return sessionId
        }
        pendingRealSessionId?.let {
            // A real id from an earlier start is reused only while its terminal is still writable;
            // otherwise a new terminal is started.
            if (isCanonicalSessionUuid(it) && ccIsWritablePty(termId)) return it
        }
        startSync()
        startWatchdog()
        startKeepalive()
        val start = api.ccTermStart(
            sessionId = "new",
            cwd = cwd,
            defaultCwdWhenNull = true,
            engine = engine,
            mode = newSessionConfig.ccMode(),
            effort = newSessionConfig.ccEffort(),
            model = newSessionConfig.ccModel(),
        )
        termId = start.termId
        if (isCanonicalSessionUuid(start.sessionId)) {
            pendingRealSessionId = start.sessionId
        }
        startSync()
        // Throws when no canonical session UUID was obtained, which ends the delivery job for this
        // bubble.
        return pendingRealSessionId
            ?.takeIf(::isCanonicalSessionUuid)
            ?: throw IllegalStateException("term_session_missing")
    }
}
