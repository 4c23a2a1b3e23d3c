package com.belmevo.app.ui.chat

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.data.model.ChatMessage
import com.belmevo.app.websocket.ConnectionState
import com.belmevo.app.websocket.MessageAttachment
import java.nio.charset.StandardCharsets
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

class ChatViewModel(application: Application) : AndroidViewModel(application) {
    private val _currentAgentId = MutableStateFlow("main")

    suspend fun openPushSession(mode: String, sessionId: String, accountId: String): Boolean {
        val requestedAccount = subscriptions.state.value.account
        if (requestedAccount.userId != accountId) return false
        val modeChanged = connectionMode.value != mode
        preferencesManager.setConnectionMode(mode)
        // The account is checked again because it can change while the mode is being saved.
        if (subscriptions.state.value.account != requestedAccount) return false
        // Opening a push session always resets the agent to main.
        _currentAgentId.value = "main"
        switchToChatSession(sessionId)
        // Reconnects only when the mode actually changed, after the session switch.
        if (modeChanged) wsManager.reconnectNow()
        return true
    }

    fun selectMode(mode: String) {
        _currentAgentId.value = "main"
        viewModelScope.launch {
            preferencesManager.setConnectionMode(mode)
            when (HistoryRouteSwitchPolicy.selectedModeEffect()) {
                QuanemexHistoryEffect.PREPARE_PHONE_HISTORY -> clearReplyWaiting()
                QuanemexHistoryEffect.ACTIVATE_CLOUD_HISTORY -> {
                    requestCloudHistoryCatchUp()
                }
                QuanemexHistoryEffect.REQUEST_UPSTREAM_SYNC -> {
                    requestUpstreamSync(force = false)
                }
                QuanemexHistoryEffect.RESET_CLOUD_HISTORY_OVERLAY -> {
                    resetCloudCatchUp()
                }
            }
        }
    }

    /**
     * Manual pull-to-refresh: marks LOADING and asks the upstream and the cloud for history.
     * Nothing is wiped here; a local timeout guard clears the spinner/badge if no
     * invalidation arrives in time, and retries the cloud catch-up if none is running
     * for the current history scope.
     */
    fun refreshHistory() {
        // Repeated taps during a refresh are ignored.
        if (_refreshState.value == RefreshState.LOADING) return
        // Offline refresh shows FAILURE at once but still triggers a reconnect and the cloud
        // catch-up.
        if (connectionState.value != ConnectionState.CONNECTED) {
            _refreshState.value = RefreshState.FAILURE
            scheduleRefreshBadgeDismiss()
            wsManager.reconnectNow()
            requestCloudHistoryCatchUp()
            return
        }
        _refreshState.value = RefreshState.LOADING
        manualRefreshAwaitingInvalidation = true
        requestUpstreamSync(force = true)
        requestCloudHistoryCatchUp()
        // Only the latest timeout guard runs.
        refreshTimeoutJob?.cancel()
        refreshTimeoutJob = viewModelScope.launch {
            // After 15 s without an invalidation, a still-LOADING refresh becomes FAILURE.
            delay(15_000)
            if (_refreshState.value == RefreshState.LOADING) {
                _refreshState.value = RefreshState.FAILURE
                scheduleRefreshBadgeDismiss()
            }
            if (manualRefreshAwaitingInvalidation) {
                manualRefreshAwaitingInvalidation = false
                // The cloud catch-up is retried only when none is running and its scope still
                // matches the current history scope.
                if (
                    cloudCatchUpJob?.isActive != true &&
                    cloudCatchUpScope == getHistoryScope()
                ) {
                    requestCloudHistoryCatchUp()
                }
            }
        }
    }

    private fun scheduleRefreshBadgeDismiss() {
        // Cancelling the previous job gives the latest badge a full 3 s before it returns to IDLE.
        refreshBadgeDismissJob?.cancel()
        refreshBadgeDismissJob = viewModelScope.launch {
            delay(3_000)
            _refreshState.value = RefreshState.IDLE
        }
    }
    private var refreshBadgeDismissJob: kotlinx.coroutines.Job? = null

    private fun startReplyTimeout() {
        replyTimeoutJob?.cancel()
        replyTimeoutJob = viewModelScope.launch {
            // Waiting for a reply is cleared after 120 s.
            delay(120_000)
            _isWaitingForReply.value = false
        }
    }
    private var replyTimeoutJob: kotlinx.coroutines.Job? = null

    private fun restoreActiveSession(last: String?) {
        val nextSession = QuanemexChatSessionPolicy.restoreLast(last, emptyList())
        _activeSessionKey.value = nextSession
        wsManager.setDefaultSessionKey(nextSession)
    }

    private fun resetAccountChatState() {
        resetCloudCatchUp()
        clearReplyWaiting()
        _streamingText.value = ""
        _streamingThinking.value = ""
        _turnNotices.value = emptyMap()
        _unconfirmedQueued.value = emptySet()
        _activeToolCalls.value = emptyList()
        _currentAgentId.value = "main"
        waitingSendIds.clear()
        // Running uploads are cancelled before the map is cleared so none keeps running untracked.
        uploadingSends.values.forEach { it.cancel() }
        uploadingSends.clear()
        outboxPickUploads.clear()
        restoreActiveSession(null)
    }

    private fun clearReplyWaiting() {
        _isWaitingForReply.value = false
        replyTimeoutJob?.cancel()
        replyTimeoutJob = null
    }

    private suspend fun startDelivery(row: ChatMessage, envelope: JSONObject) {
        val attachments = MessageAttachment.decodeList(row.attachmentsJson)
        if (QuanemexSendPolicy.attachmentsReady(attachments)) {
            transmit(row, envelope)
            return
        }
        // Only one upload job per message id; a repeat call while one is registered does nothing.
        if (uploadingSends[row.messageId] != null) return
        val account = subscriptions.state.value.account
        // Without a user id nothing is uploaded and the row keeps its current state.
        val userId = account.userId ?: return
        val connectionMode = row.connectionMode
        // Started lazily so the job is stored in uploadingSends before its body runs; a second
        // call for the same message then returns at the check above.
        val uploadJob = viewModelScope.launch(start = CoroutineStart.LAZY) {
            val resolvedAttachments = ArrayList<MessageAttachment>(attachments.size)
            for (attachment in attachments) {
                val resolved = if (attachment.isPick && attachment.url.isNullOrEmpty() && attachment.stableMediaUrl == null) {
                    val mime = attachment.mimeType ?: "image/jpeg"
                    val pending = runCatching { messageSender.resolvePickedImage(attachment.uri, mime) }
                        .getOrElse { sendErrorResolver.fromThrowable(it).messageCode }
                    // The limit is checked against the UTF-8 byte length of the resolved pick,
                    // before any upload.
                    val byteSize = pending.toByteArray(StandardCharsets.UTF_8).size.toLong()
                    if (byteSize > AppConfig.IMAGE_RAW_MAX_BYTES) {
                        chatMessageDao.setSendOutcome(row.messageId, SendState.FAILED, QuanemexSendFailure.PICKED_IMAGE_TOO_LARGE.code, System.currentTimeMillis())
                        return@launch
                    }
                    // Object key is quanemex/<userId>/<mode>/<day>/<uuid>.jpg, where day is the
                    // first 10 characters of the ISO-8601 UTC instant (yyyy-MM-dd).
                    val key = "quanemex/$userId/$connectionMode/${Instant.now().toString().take(10)}/${UUID.randomUUID()}.jpg"
                    val url = runCatching {
                        mediaUploader.upload(key, pending.toByteArray(StandardCharsets.UTF_8), "image/jpeg")
                    }.getOrElse {
                        chatMessageDao.setSendOutcome(row.messageId, SendState.FAILED, QuanemexSendFailure.PICKED_IMAGE_UPLOAD_FAILED.code, System.currentTimeMillis())
                        return@launch
                    }
                    mediaCacheDao.upsert(mediaCacheCodec.entity(
                        publicUrl = url, filename = attachment.filename, mimeType = "image/jpeg",
                        bytes = pending.toByteArray(StandardCharsets.UTF_8), updatedAt = System.currentTimeMillis(),
                    ))
                    attachment.pickedUpload(stableMediaUrl = url, sizeBytes = pending.toByteArray(StandardCharsets.UTF_8).size.toLong(), mimeType = "image/jpeg")
                } else attachment
                // Each attachment tries the processed-image path, then the raw-file path; if both
                // give null the row fails with STABLE_URL_RESOLVE_FAILED. Any failure marks the
                // row FAILED and abandons the remaining attachments.
                resolved.positiveSize()?.let { size ->
                    val mime = resolved.mimeType ?: resolved.guessMimeTypeFromUrl() ?: "application/octet-stream"
                    val pending = runCatching { imageProcessor.process(url = resolved.rawUrl, mimeType = mime, sizeBytes = size) }
                        .getOrElse {
                            chatMessageDao.setSendOutcome(row.messageId, SendState.FAILED, QuanemexSendFailure.STABLE_URL_IMAGE_PROCESSING_FAILED.code, System.currentTimeMillis())
                            return@launch
                        }
                    val key = "quanemex/$userId/$connectionMode/${Instant.now().toString().take(10)}/${UUID.randomUUID()}.jpg"
                    val url = runCatching { mediaUploader.upload(key, pending, "image/jpeg") }.getOrElse {
                        chatMessageDao.setSendOutcome(row.messageId, SendState.FAILED, QuanemexSendFailure.STABLE_URL_IMAGE_UPLOAD_FAILED.code, System.currentTimeMillis())
                        return@launch
                    }
                    val cachedAt = System.currentTimeMillis()
                    mediaCacheDao.upsert(mediaCacheCodec.entity(
                        publicUrl = url, filename = resolved.filename, mimeType = "image/jpeg",
                        bytes = pending, updatedAt = cachedAt,
                    ))
                    // Falls back to the cached result; if that is also null the row fails as a
                    // processing error.
                    resolved.stableResult(stableMediaUrl = url, sizeBytes = pending.size.toLong(), mimeType = "image/jpeg")
                        ?: resolved.cachedResult(sizeBytes = pending.size.toLong(), mimeType = "image/jpeg")
                        ?: QuanemexSendFailure.STABLE_URL_IMAGE_PROCESSING_FAILED.code.let {
                            chatMessageDao.setSendOutcome(row.messageId, SendState.FAILED, it, cachedAt)
                            return@launch
                        }
                } ?: resolved.positiveSizeOrNull()?.let { size ->
                    val mime = resolved.mimeType ?: resolved.guessMimeTypeFromUrl() ?: "application/octet-stream"
                    // Files over FILE_RAW_MAX_BYTES fail before any upload is attempted.
                    if (size > AppConfig.FILE_RAW_MAX_BYTES) {
                        chatMessageDao.setSendOutcome(row.messageId, SendState.FAILED, QuanemexSendFailure.STABLE_URL_FILE_TOO_LARGE.code, System.currentTimeMillis())
                        return@launch
                    }
                    val key = "quanemex/$userId/$connectionMode/${Instant.now().toString().take(10)}/${UUID.randomUUID()}.jpg"
                    val url = runCatching { mediaUploader.upload(key, null, rawFileUrl = resolved.rawUrl, declaredContentLength = size) }
                        .getOrElse {
                            chatMessageDao.setSendOutcome(row.messageId, SendState.FAILED, QuanemexSendFailure.STABLE_URL_FILE_UPLOAD_FAILED.code, System.currentTimeMillis())
                            return@launch
                        }
                    resolved.stableResult(stableMediaUrl = url, sizeBytes = size, mimeType = mime)
                }?.let { resolvedAttachments.add(it) }
                    ?: run {
                        chatMessageDao.setSendOutcome(row.messageId, SendState.FAILED, QuanemexSendFailure.STABLE_URL_RESOLVE_FAILED.code, System.currentTimeMillis())
                        return@launch
                    }
            }
            // An empty result stops delivery; otherwise the refreshed row and envelope are sent
            // instead of the originals.
            val resume = resumeDelivery(row, envelope)
            if (resume.isEmpty()) return@launch
            val (fresh, freshEnvelope) = resume
            resolvedAttachments.filter { it.isImage && !it.stableMediaUrl.isNullOrEmpty() }
                .forEach { att ->
                    val cachedAt = System.currentTimeMillis()
                    // Caching image attachments is best effort; a failed write does not block the
                    // send.
                    runCatching { attachmentDao.upsert(attachmentCodec.entity(
                        messageId = row.messageId, attachment = att, updatedAt = cachedAt,
                    )) }
                }
            // Thumbnails are stripped before the resolved attachments are saved on the row.
            chatMessageDao.setAttachmentsJson(row.messageId, MessageAttachment.encodeList(MessageAttachment.stripThumbnails(resolvedAttachments)))
            transmit(fresh, freshEnvelope)
        }
        uploadingSends[row.messageId] = uploadJob
        uploadJob.start()
    }

    /**
     * Returns null when only the upload was cancelled; if the calling coroutine itself is
     * cancelled, ensureActive rethrows.
     */
    private suspend fun awaitPickUpload(upload: Deferred<String>): String? =
        try {
            upload.await()
        } catch (cause: CancellationException) {
            currentCoroutineContext().ensureActive()
            null
        }

    private suspend fun transmit(row: ChatMessage, envelope: JSONObject) {
        // Rows queued under another connection mode are left untouched.
        if (row.connectionMode != connectionMode.value) {
            return
        }
        when (
            QuanemexSendPolicy.transmitGate(
                row.connectionMode,
                sendReady(row.connectionMode),
                wsManager.pluginConnected.value,
            )
        ) {
            QuanemexTransmitGate.WAIT_FOR_CONNECTION -> {
                // Held for retry once the connection is ready.
                waitingSendIds.add(row.messageId)
                return
            }
            QuanemexTransmitGate.FAIL_COMPUTER_OFFLINE -> {
                waitingSendIds.remove(row.messageId)
                chatMessageDao.failUnsent(row.messageId, QuanemexSendFailure.COMPUTER_OFFLINE.code)
                return
            }
            QuanemexTransmitGate.TRANSMIT -> Unit
        }
        // A zero count means the row already left the phone, so it is not sent twice; a send being
        // deleted is also skipped.
        val transitioned = chatMessageDao.markLeftPhone(row.messageId)
        if (transitioned == 0 || deletingSends.contains(row.messageId)) return
        // Removed before dispatch; the result records whether this send had been waiting.
        val wasWaiting = waitingSendIds.remove(row.messageId)
        dispatchSend(
            body = row.content,
            refs = attachmentRefs(row),
            sessionKey = row.sessionKey,
            msgId = row.messageId,
            envelope,
        )
        // A send that was held back waiting for the connection gets its attempt time recorded now.
        if (wasWaiting) chatMessageDao.setSendAttemptAt(row.messageId, System.currentTimeMillis())
    }

}
