package com.belmevo.app.ui.cc

import androidx.lifecycle.ViewModel
import com.belmevo.app.data.local.AgentWorkDeviceStore
import com.belmevo.app.data.model.CCMedia
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.util.L10n
import com.belmevo.app.util.isCanonicalSessionUuid
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow

class CCSessionViewModel(
    private val api: QuanemexCloudAPI,
) : ViewModel() {

    // ── Offline outbox ───────────────────────────────────────────
    private val workDevices = AgentWorkDeviceStore.get(api)
    /**
     * The one-slot buffer lets tryEmit succeed from non-suspending code while a collector is busy.
     * With no collector the event is dropped.
     */
    private val _deletedSends = MutableSharedFlow<AgentDeletedSend>(extraBufferCapacity = 1)

    internal val engine = CCEngineCatalog.defaultEngine

    /** Delivery jobs per outbox message, keyed by the bubble's id. Discarding cancels the delivery by it. */
    private val outboxJobs = mutableMapOf<String, Job>()

    private val pending = mutableListOf<PendingBubble>()
    /**
     * "new" stands for a session the server has not created yet.
     */
    var sessionId: String = "new"
    private var pendingRealSessionId: String? = null
    private var cwd: String? = null

    /**
     * Uploads the attachments of a queued outbox message, then sends it and
     * records the outcome in the outbox.
     */
    private suspend fun deliverOutbox(blockId: String) {
        val account = api.currentUserIdForStorage() ?: return
        val bubble = pending.firstOrNull { it.id == blockId } ?: return
        val outboxId = bubble.outboxId ?: return
        val record = outbox.record(account, bubble.outboxSession ?: sessionId, outboxId)
            ?: return
        if (record.dispatchedAtMs != null || record.failureReason != null) return
        if (!phoneOnline()) {
            enterWaiting(blockId)
            return
        }
        bubble.waiting = false

        // The files are indexed in the same order as record.attachments. Null means at least one
        // could not be read back.
        val files = outbox.attachmentBytes(account, record)
            if (files == null) {
                failOutbox(blockId, CCOutboxFailureReason.AttachmentMissing)
                return
            }
        // Attachments must upload to a real session. While sessionId is "new", uploading waits
        // until pendingRealSessionId is a canonical UUID.
        val uploadOutcome = uploadCCOutboxAttachments(
            attachmentCount = record.attachments.size,
            isCurrent = { isCurrentDelivery(account, blockId) },
            isOnline = ::phoneOnline,
            resolveSession = { prepareOutboxSession() },
            canUpload = { sessionId != "new" || pendingRealSessionId?.let(::isCanonicalSessionUuid) == true },
        ) { index, targetSession ->
            api.ccUpload(
                engine,
                targetSession,
                files[index].first,
                files[index].second,
                files[index].third,
            )
        }
        val assets = when (uploadOutcome) {
            is CCOutboxUploadOutcome.Uploaded -> uploadOutcome.items
            is CCOutboxUploadOutcome.Failed -> {
                failOutbox(blockId, uploadOutcome.reason)
                return
            }
            CCOutboxUploadOutcome.Waiting -> {
                enterWaiting(blockId)
                return
            }
            CCOutboxUploadOutcome.Abandoned -> return
        }
        // Uploads suspend, so the account or the bubble may have changed meanwhile. A switched
        // account, or a bubble that was discarded, failed or put back to waiting, stops the send
        // here.
        if (!isCurrentDelivery(account, blockId)) return

        val payload = CCOutboxPayload.compose(record.content, assets, record.id)

        // Marks the record dispatched once the message has been handed off.
        deliver(blockId, payload) {
            // Reads the bubble again because its outboxSession may have been reassigned during
            // delivery. It falls back to the record's own session if the bubble is gone.
            val current = pending.firstOrNull { it.id == blockId }
            outbox.markDispatched(
                account,
                current?.outboxSession ?: record.sessionId,
                outboxId,
            )
        }
        // A bubble discarded during delivery has no record left to update.
        val settled = pending.firstOrNull { it.id == blockId } ?: return
        // A waiting bubble leaves its record untouched, so a later resume can still deliver it.
        if (!settled.waiting) {
            if (settled.failed && settled.retryAllowed) {
                val reason = settled.failureCause ?: CCOutboxFailureReason.NotDelivered
                outbox.markFailed(
                    account,
                    settled.outboxSession ?: record.sessionId,
                    outboxId,
                    reason,
                )
                settled.failureReason = L10n.ccOutboxFailure(reason)
                rebuild()
            } else {
                outbox.markDispatched(
                    account,
                    settled.outboxSession ?: record.sessionId,
                    outboxId,
                )
            }
        }
    }

    /**
     * Delivery stays current only for the same storage account while the bubble is neither failed
     * nor waiting. Discarding, failing or waiting a bubble therefore halts any delivery already
     * running for it.
     */
    private fun isCurrentDelivery(account: String, blockId: String): Boolean {
        return api.currentUserIdForStorage() == account &&
            pending.any { it.id == blockId && !it.failed && !it.waiting }
    }

    private fun failOutbox(blockId: String, reason: CCOutboxFailureReason) {
        val bubble = pending.firstOrNull { it.id == blockId } ?: return
        bubble.outboxId?.let { outboxId ->
            api.currentUserIdForStorage()?.let { account ->
                outbox.markFailed(
                    account,
                    bubble.outboxSession ?: sessionId,
                    outboxId,
                    reason,
                )
            }
        }
        // The record is still marked failed, but a bubble whose receipt already landed keeps its
        // shown state.
        if (bubble.receipt.landed) return
        bubble.apply {
            failed = true
            waiting = false
            sending = false
            queued = false
            retryAllowed = reason.retryAllowed
            failureCause = reason
            failureReason = L10n.ccOutboxFailure(reason)
            failureDetail = null
        }
        rebuild()
    }

    /**
     * Restores the outbox records of [targetSession] as bubbles, then resumes
     * delivery of those still sending, or waiting while the phone is online.
     */
    private fun restoreOutbox(targetSession: String) {
        val account = api.currentUserIdForStorage() ?: return
        val ownerComputerId = workDevices.state.value.computerId
        var restored = false
        for (record in outbox.records(account, targetSession)) {
            if (pending.any { it.id == record.blockId }) continue
            // Records under "new" are drafts and are restored only for the matching cwd and work
            // computer.
            if (targetSession == "new" && !record.ownedByDraft(cwd, ownerComputerId)) continue
            val recordedFailureReason = CCOutboxFailureReason.fromRaw(record.failureReason)
            // This is true only when no reason was stored at all. An unrecognised stored reason
            // shows as NotDelivered but is not rewritten.
            val failureNotRecorded = recordedFailureReason == null && record.failureReason == null
            val bubble = PendingBubble(
                record.blockId,
                record.content,
                false,
                timestamp = record.createdAtMs,
                outboxId = record.id,
                outboxSession = record.sessionId,
                outboxAttachments = record.attachments,
            )
            when (
                CCOutboxRestorePolicy.restoredState(
                    record = record,
                    nowMs = now(),
                )
            ) {
                CCOutboxRestoredState.Failed -> {
                    val reason = recordedFailureReason
                        ?: CCOutboxFailureReason.NotDelivered
                    if (failureNotRecorded) {
                        outbox.markFailed(
                            account = account,
                            sessionId = record.sessionId,
                            blockId = record.id,
                            reason = reason,
                        )
                    }
                    bubble.failed = true
                    bubble.sending = false
                    bubble.retryAllowed = reason.retryAllowed
                    bubble.failureCause = reason
                    bubble.failureReason = L10n.ccOutboxFailure(reason)
                }
                // The outcome is unknown, so a retry could send twice. No retry is offered and no
                // reason text is set.
                CCOutboxRestoredState.Unconfirmed -> {
                    bubble.failed = true
                    bubble.sending = false
                    bubble.retryAllowed = false
                }
                CCOutboxRestoredState.Waiting -> {
                    bubble.waiting = true
                    bubble.sending = false
                }
                CCOutboxRestoredState.Resume -> Unit
            }
            pending.add(bubble)
            restored = true
        }
        if (restored) rebuild()
        // This covers every outbox bubble, not just the ones restored here. Waiting bubbles stay
        // waiting while the phone is offline.
        for (bubble in pending.filter { it.outboxId != null && !it.failed && (it.sending || it.waiting) }) {
            if (bubble.waiting) {
                if (phoneOnline()) {
                    bubble.waiting = false
                    bubble.sending = true
                    startOutboxDelivery(bubble.id)
                }
            } else {
                startOutboxDelivery(bubble.id)
            }
        }
        // The first rebuild shows restored bubbles. This one reflects bubbles moved from waiting
        // to sending.
        if (restored) rebuild()
    }

    /** Resolves a transcript media item of this session. */
    suspend fun resolveTranscriptMedia(media: CCMedia, thumbnail: Boolean): String? =
        api.resolveTranscriptMedia(engine, sessionId, media, thumbnail)

    // ── Failed send ──────────────────────────────────────────────

    /**
     * Discards a failed or waiting outbox bubble: cancels its delivery, removes
     * its outbox record and hands its content back to the composer.
     */
    fun discardFailedSend(blockId: String) {
        discardFailedSend(blockId, restoreComposer = true)
    }

    private fun discardFailedSend(blockId: String, restoreComposer: Boolean) {
        // Only failed or waiting bubbles can be discarded. A bubble that is still sending is left
        // alone.
        val bubble = pending.firstOrNull { it.id == blockId && (it.failed || it.waiting) } ?: return
        pending.removeAll { it.id == blockId }
        // Removing the bubble first makes isCurrentDelivery false, so a delivery job that ignores
        // cancellation still stops at its next check.
        outboxJobs.remove(blockId)?.cancel()
        val account = api.currentUserIdForStorage()
        val record = outboxRecordFor(bubble)
        if (record != null && account != null) {
            if (restoreComposer) {
                val restorableAttachments = outboxAttachments(account, record)
                _deletedSends.tryEmit(
                    AgentDeletedSend(
                        text = record.content,
                        attachments = restorableAttachments ?: emptyList(),
                    ),
                )
            }
            // Attachments are read before the record is removed, so the composer can get them
            // back.
            outbox.remove(account, record.sessionId, record.id)
        } else if (restoreComposer) {
            // Without a record only the bubble's text can be handed back.
            _deletedSends.tryEmit(AgentDeletedSend(text = bubble.text, attachments = emptyList()))
        }
        rebuild()
    }

    private fun outboxRecordFor(bubble: PendingBubble) =
        api.currentUserIdForStorage()?.let { account ->
            bubble.outboxId?.let { outboxId ->
                outbox.record(account, bubble.outboxSession ?: sessionId, outboxId)
            }
        }

}
