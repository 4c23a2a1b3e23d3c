package com.belmevo.app.ui.grok

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.data.model.CCMedia
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.ui.chat.PendingAttachment
import com.belmevo.app.util.DisplayImageCompress
import com.belmevo.app.util.L10n
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

class GrokChatViewModel : ViewModel() {
    /** Open this selected computer's fresh draft paper. */
    fun openDraft(cwd: String) {
        // Pending recovery and observation stop before any state is reset, so earlier work cannot
        // write into the new draft.
        cancelHistoryRecoveryWork()
        stopObserving()
        // Keep the draft empty and selected-machine aware.
        _open.value = QuanemexCloudAPI.GrokSession(
            key = "new",
            title = L10n.grokNewSession,
            status = "idle",
            cwd = cwd,
            turnState = "idle",
            sourceDeviceId = selectedComputerId,
        )
        after = 0
        committedStart = 0
        resetWindow()
        lastMacTail = null
        stagedCatchUp = null
        heldCatchUpEvents.clear()
        _hasOlder.value = false
        _pending.value = null
        _confirming.value = false
        _historyFailed.value = false
        _catchUpFailed.value = false
        _olderPageFailed.value = false
        _firstScreenExplain.value = false
        _createFailed.value = false
        _sendFailureNotice.value = null
        historyState = GrokHistorySyncState.Unknown
        historyMediaCapable = false
        sourceCursorCapable = false
        sourceEpoch = null
        sourceRevision = null
        olderPageState = GrokOlderPageState.Idle
        hasLoadedOlderPage = false
        _loadingOlder.value = false
        resetRecoveryBudget()
        // Drafts are scoped under the session key "new", with an empty device id when no computer
        // is selected.
        requestScope = GrokHistoryRequestScope(
            accountId(),
            selectedComputerId.orEmpty(),
            "new",
            historyGeneration,
        )
        _blocks.value = emptyList()
        _transcriptPhase.value = GrokTranscriptPhase.READY
        applyWorking(null)
        // Watching starts only after every field above is reset.
        startWatching()
    }

    /**
     * Pre-uploads one composer attachment for the current send owner.
     * Returns null when there is no owner or the upload fails.
     */
    suspend fun uploadAttachment(
        id: String,
        bytes: ByteArray,
        filename: String,
        mimeType: String,
    ): String? {
        val owner = sendOwner() ?: return null
        // Draft uploads fail closed while E2E protection is required.
        if (GrokNewSessionPolicy.isDraft(owner.sessionId) && prefs.e2eProtectionRequired) return null
        val upload = sendQueue.preUpload(owner, id, bytes, filename, mimeType) ?: return null
        return try {
            upload.await()
        } catch (cancelled: CancellationException) {
            // The upload's own cancellation lands here too; ensureActive rethrows only when the
            // calling coroutine was cancelled, otherwise the failed upload just yields null.
            currentCoroutineContext().ensureActive()
            null
        } catch (error: Exception) {
            null
        }
    }

    private suspend fun uploadBytes(
        owner: GrokSendOwner,
        bytes: ByteArray,
        filename: String,
        mediaType: String,
    ): String {
        val sessionId = owner.sessionId
        // Drafts and blank session ids both upload under "new".
        val uploadSessionId = if (GrokNewSessionPolicy.isDraft(sessionId) || sessionId.isBlank()) {
            "new"
        } else {
            sessionId
        }
        var uploadBytes = bytes
        var uploadMime = mediaType
        var uploadName = filename
        if (mediaType.startsWith("image/")) {
            // Images are always sent as JPEG; "photo.png" becomes "photo.jpg", and "photo" with no
            // dot becomes "photo.jpg".
            uploadBytes = DisplayImageCompress.displayJpeg(bytes)
            uploadMime = "image/jpeg"
            if (!filename.endsWith(".jpg", ignoreCase = true)) {
                uploadName = filename.substringBeforeLast('.') + ".jpg"
            }
        }
        val result = api.uploadBridgeMedia("grok", uploadBytes, uploadName, uploadMime, uploadSessionId)
        // Encrypted uploads are referenced through the phone media reference rather than the raw
        // URL.
        return if (result.encrypted) {
            api.phoneMediaReference(result.url, uploadName, uploadMime)
        } else {
            result.url
        }
    }

    /** Binds a send to the paper that is visible now, or nowhere when the paper cannot yet name one. */
    private fun sendOwner(): GrokSendOwner? {
        val current = _open.value ?: return null
        val account = accountId()
        // A blank key or a paper opened under another account has no owner.
        if (current.key.isBlank() || account != paperAccountId) return null
        // The request scope's device id wins only when that scope is for this same session and the
        // id is non-empty.
        return GrokSendOwner(
            account = account,
            sessionId = current.key,
            sourceDeviceId = requestScope.sourceDeviceId
                .takeIf { requestScope.sessionId == current.key && it.isNotEmpty() }
                ?: current.sourceDeviceId.orEmpty(),
            cwd = current.cwd,
        )
    }

    /** True when the owner's account and session still match the open paper. */
    private fun ownsOpenPaper(owner: GrokSendOwner): Boolean =
        owner.account == accountId() &&
            owner.account == paperAccountId &&
            _open.value?.key == owner.sessionId

    /** Source device for this owner's paper cache, preferring the current request scope when it matches. */
    private fun cacheSource(owner: GrokSendOwner): String =
        requestScope.sourceDeviceId.takeIf {
            requestScope.sessionId == owner.sessionId && requestScope.accountId == owner.account
        } ?: owner.sourceDeviceId

    fun send(raw: String, attachments: List<PendingAttachment> = emptyList()) {
        val current = _open.value ?: return
        if (!GrokConsecutiveSendPolicy.acceptWhileInFlight(current.key.isNotBlank(), GrokOutboxPolicy.hasContent(raw, attachments.size))) return
        val owner = sendOwner() ?: return
        val protected = attachments.isNotEmpty()
        val id = UUID.randomUUID().toString()
        reanchorToLatest()
        val pending = _blocks.value
        // At most 8 attachments are kept; the enqueue below uses the same cap so both lists match.
        val stored = GrokOutbox(text = raw.trim(), attachments = attachments.take(8).map {
            GrokOutboxAttachment(it.id, it.filename, it.mediaType, null, it.uploadedUrl)
        })
        _blocks.value = pending + GrokBlock(
            id = id,
            kind = "user",
            // With attachments, the block carries the outbox and its trimmed text.
            text = if (protected) stored.text else raw,
            complete = true,
            delivery = GrokConsecutiveSendPolicy.initialDelivery(sendQueue.busy),
            outbox = if (protected) stored else null,
            createdAt = System.currentTimeMillis(),
        )
        // The cache is persisted with the new block before the send is queued.
        persistCache(current.key)
        sendQueue.enqueue(owner, id, attachments.take(8))
    }

    val draftRestores: SharedFlow<GrokDraftRestore> = _draftRestores.asSharedFlow()

    /** Discards a send that the delivery policy allows to drop, and restores its draft. */
    fun discardFailed(blockId: String) {
        val block = _blocks.value.firstOrNull {
            it.id == blockId && GrokSendDeliveryPolicy.canDiscard(it.delivery, it.handOffUnknown)
        } ?: return
        _sendFailureNotice.value = null
        sendQueue.discard(blockId)
        _blocks.value = _blocks.value.filterNot { it.id == blockId }
        _open.value?.key?.let(::persistCache)
        // Captured before launching so the stored outbox is discarded under the account that owned
        // the paper, even if the account changes meanwhile.
        val ownerAccount = paperAccountId
        val stored = block.outbox
        // Blocks with an outbox go back through the store; plain blocks restore their text to the
        // composer only when it is not blank.
        if (stored != null) {
            viewModelScope.launch {
                try {
                    sealAwareRootStore.discard(ownerAccount, stored)
                } catch (cancelled: CancellationException) {
                    // Rethrown so cancelling the scope is not reported as a sealed-store failure.
                    throw cancelled
                } catch (error: Exception) {
                    if (GrokE2ePolicy.shouldNotifySealedFailure(error)) {
                        e2eBoundaryErrorMessage(error)?.let(::showDisplayNotice)
                    }
                }
            }
        } else if (block.text.isNotBlank()) {
            _draftRestores.tryEmit(GrokDraftRestore(block.text))
        }
    }

    /** Resolves a transcript media reference for the open session; drafts have none. */
    suspend fun resolveMedia(media: CCMedia, thumbnail: Boolean): String? {
        val sessionId = _open.value?.key ?: return null
        if (GrokNewSessionPolicy.isDraft(sessionId)) return null
        return api.resolveTranscriptMedia(
            "grok",
            sessionId,
            // Media without its own E2E session falls back to the open session.
            media.copy(e2eSessionId = media.e2eSessionId ?: sessionId),
            thumbnail,
        )
    }

    /** True when the block's projection is marked retryable. */
    fun canRetry(blockId: String): Boolean =
        _blocks.value.firstOrNull { it.id == blockId }?.toTUIBlock()?.retryable == true

    /** Re-enqueues one user send whose delivery allows a retry. */
    fun retrySend(blockId: String) {
        val owner = sendOwner() ?: return
        val failed = _blocks.value.firstOrNull { it.id == blockId } ?: return
        if (!GrokSendDeliveryPolicy.shouldRetry(failed.delivery)) return
        // Both the delivery policy and the block's projection must allow a retry.
        if (!canRetry(blockId)) return
        _sendFailureNotice.value = null
        // Re-enqueued under the block id, so the retry updates the same transcript block.
        sendQueue.enqueue(owner, blockId)
    }

    private fun setDelivery(id: String, delivery: String?) {
        // A failed delivery also ends that dispatch in the turn lifecycle.
        if (delivery == "failed") {
            updateTurnLifecycle(turnLifecycle.finishDispatch(id))
        }
        _blocks.value = _blocks.value.map { if (it.id == id) it.copy(delivery = delivery) else it }
    }

    /**
     * Applies a send receipt. A failed receipt does not overwrite a send that is still live.
     */
    private fun applySendReceipt(event: QuanemexCloudAPI.GrokEvent) {
        // A dispatch counts as active when the request id is non-empty and matches a transcript
        // block, a live delivery or a waiting queue entry.
        val activeDispatch = event.requestId?.takeIf { it.isNotEmpty() }?.let { id ->
            _blocks.value.any { it.id == id } || sendQueue.liveDelivery(id) != null || sendQueue.isWaiting(id)
        } == true
        GrokSendDeliveryPolicy.refusalNotice(
            accepted = event.ok,
            error = event.text,
            hasActiveDispatch = activeDispatch,
            zh = L10n.isZh,
        )?.let { _sendFailureNotice.value = it }
        val requestId = event.requestId ?: return
        val delivery = GrokSendDeliveryPolicy.applyReceipt(event.ok) ?: return
        // A failed receipt is ignored while the queue still reports a live delivery for this
        // request, so a stale refusal cannot mark a send that is still going as failed.
        if (delivery == "failed" && sendQueue.liveDelivery(requestId) != null) return
        setDelivery(requestId, delivery)
    }
}
