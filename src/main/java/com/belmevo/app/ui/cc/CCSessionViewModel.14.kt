package com.belmevo.app.ui.cc

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.data.model.CCEntry
import com.belmevo.app.data.remote.CCBridgeOfflineException
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.ui.chat.PendingAttachment
import com.belmevo.app.ui.codex.CodexMediaRecoveryPolicy
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class CCSessionViewModel(
    private val applicationContext: Context,
    private val api: QuanemexCloudAPI,
    /** Engine for this CC workspace; sent verbatim with each exchange. */
    private val engine: String,
    private var sessionId: String,
) : ViewModel() {

    /** Working directory sent with each exchange. */
    private var cwd: String = ""

    /** Absolute entry index of entries[0]. */
    private var committedStartIndex: Int = 0
    private var mediaGiveUpVersion = 0
    private val entries = mutableListOf<CCEntry>()
    private val pending = mutableListOf<PendingBubble>()
    private val mediaRefreshJobs = mutableMapOf<Int, Job>()
    private val pendingMediaRefreshes = mutableSetOf<Int>()
    private var mediaRefreshGeneration = 0L
    private var mediaRecoveryJob: Job? = null
    private val mediaRecoveryAttempts = mutableMapOf<Int, Pair<Int, Long>>()

    /** Rebuilds outbox attachments from the bytes stored for this record. */
    private fun outboxAttachments(account: String, record: CCOutboxRecord): List<PendingAttachment>? {
        // No attachments needs no outbox read; null below means the stored bytes could not be
        // read.
        if (record.attachments.isEmpty()) return emptyList()
        val blobs = getOutbox().attachmentBytes(account, record) ?: return null
        // Blobs are matched to the metadata by position.
        return record.attachments.mapIndexed { i, meta ->
            PendingAttachment(filename = meta.filename, mediaType = meta.mediaType, data = blobs[i])
        }
    }

    private fun cancelMediaRefreshes() {
        mediaRecoveryJob?.cancel()
        mediaRecoveryJob = null
        mediaRecoveryAttempts.clear()
        // Bumping the generation makes running jobs fail isCurrent() and keeps a pending recovery
        // timer from rescheduling.
        mediaRefreshGeneration++
        mediaRefreshJobs.values.forEach { it.cancel() }
        mediaRefreshJobs.clear()
        pendingMediaRefreshes.clear()
    }

    private fun recoverLoadedMedia() {
        // "new" or blank means the session has no id on the server yet, so there is nothing to
        // fetch.
        if (sessionId.isBlank() || sessionId == "new") return
        if (api.currentUserIdForStorage() == null) return
        // Drop attempt counts for entries no longer loaded.
        mediaRecoveryAttempts.keys.retainAll {
            it in committedStartIndex until committedStartIndex + entries.size
        }
        val now = System.currentTimeMillis()
        // Walk newest entries first, with at most four refreshes in flight.
        for (index in entries.indices.reversed()) {
            if (mediaRefreshJobs.size >= 4) break
            val entry = entries[index]
            if (!CCUserAttachmentPolicy.carriesMedia(entry)) continue
            val key = committedStartIndex + index
            if (toolImageClosed(entry, key)) continue
            if (!CCUserAttachmentPolicy.needsMedia(entry)) {
                mediaRecoveryAttempts.remove(key)
                continue
            }
            val current = mediaRecoveryAttempts[key]
            if (CodexMediaRecoveryPolicy.mayRetry(
                    current?.first ?: 0,
                    current?.second,
                    now,
                    mediaRefreshJobs.containsKey(key),
                )
            ) {
                // Count the attempt and stamp its time for the retry policy.
                mediaRecoveryAttempts[key] = (current?.first ?: 0) + 1 to now
                refreshMediaEntry(key)
            }
        }
        if (mediaRecoveryJob == null) {
            val nextIndex = entries.indices.firstNotNullOfOrNull { index ->
                val key = committedStartIndex + index
                val entry = entries[index]
                // An entry stops being scheduled after three attempts; a later retryImage clears
                // its count.
                val waiting = (mediaRecoveryAttempts[key]?.first ?: 0) < 3
                (key to entry).takeIf {
                    !toolImageClosed(entry, key) && CCUserAttachmentPolicy.needsMedia(entry) && waiting
                }
            }
            if (nextIndex == null) return
            // Try again later unless the refreshes were cancelled in between.
            val generation = mediaRefreshGeneration
            mediaRecoveryJob = viewModelScope.launch {
                delay(5_000)
                // A stale timer must not clear or replace the recovery job of a newer generation.
                if (mediaRefreshGeneration == generation) {
                    mediaRecoveryJob = null
                    recoverLoadedMedia()
                }
            }
        }
    }

    /** Manual retry of an image whose block id ends in "@<absolute index>". */
    fun retryImage(blockId: String) {
        val absoluteIndex = blockId.substringAfterLast('@', "").toIntOrNull() ?: return
        // Read before the attempts are cleared, since clearing them resets the exhausted state.
        val shouldRebuild = mediaRecoveryExhausted(absoluteIndex)
        mediaRecoveryAttempts.remove(absoluteIndex)
        refreshMediaEntry(absoluteIndex, replayIfInFlight = true)
        recoverLoadedMedia()
        if (shouldRebuild) {
            // Recovery had given up on this image; rebuild so its row changes.
            mediaGiveUpVersion++
            rebuild()
        }
    }

    /**
     * Negative indexes come from a block id that points to no entry.
     */
    private fun refreshMediaEntry(absoluteIndex: Int, replayIfInFlight: Boolean = false) {
        if (absoluteIndex < 0 || sessionId.isBlank() || sessionId == "new") return
        if (mediaRefreshJobs.containsKey(absoluteIndex)) {
            if (replayIfInFlight) pendingMediaRefreshes.add(absoluteIndex)
            return
        }
        // Cap the number of refreshes in flight.
        if (mediaRefreshJobs.size >= 64) return
        // Capture session and account so a stale job can tell it is no longer current.
        val targetSession = sessionId
        val owner = api.currentUserIdForStorage() ?: return
        val generation = mediaRefreshGeneration

        fun isCurrent(): Boolean =
            generation == mediaRefreshGeneration &&
                sessionId == targetSession &&
                api.currentUserIdForStorage() == owner

        // Start lazily so the job is stored in mediaRefreshJobs before its body runs;
        // viewModelScope dispatches immediately on the main thread, so an eager job that breaks at
        // once could finish before it is stored and leave a dead entry there.
        val job = viewModelScope.launch(start = CoroutineStart.LAZY) {
            try {
                // Runs again when a replay was requested while this one was in flight.
                do {
                    // Cleared before the work so a replay requested during this pass adds the
                    // index back and the loop runs once more.
                    pendingMediaRefreshes.remove(absoluteIndex)
                    if (!isCurrent()) break
                    val index = absoluteIndex - committedStartIndex
                    val entry = entries.getOrNull(index) ?: break
                    if (
                        !CCUserAttachmentPolicy.carriesMedia(entry) ||
                        toolImageClosed(entry, absoluteIndex)
                    ) break
                    if (!CCUserAttachmentPolicy.needsMedia(entry)) break

                    // Failures are left to the recovery pass.
                    val attachment = runCatching { entry.demandMedia(applicationContext) }
                        .onFailure { if (it is CancellationException) throw it }
                        .getOrNull() ?: break
                    if (!isCurrent()) break
                    val current = entries.getOrNull(index) ?: break
                    // The entry may have been replaced while the media loaded; only apply the
                    // result to the same media request.
                    if (current.mediaRequestKey == entry.mediaRequestKey) {
                        entries[index] = current.withDemandedMedia(attachment)
                        mediaRecoveryAttempts.remove(absoluteIndex)
                        rebuild()
                    }
                } while (absoluteIndex in pendingMediaRefreshes)
            } finally {
                // A job cancelled by cancelMediaRefreshes may finish after a newer job took its
                // slot; only the job still stored for this index removes it.
                if (mediaRefreshJobs[absoluteIndex] === coroutineContext[Job]) {
                    mediaRefreshJobs.remove(absoluteIndex)
                }
            }
        }
        mediaRefreshJobs[absoluteIndex] = job
        job.start()
    }

    fun retrySend(blockId: String) {
        val b = pending.firstOrNull { it.id == blockId && it.failed && it.retryAllowed } ?: return
        b.failed = false; b.failureDetail = null
        b.sending = true; b.queued = false; b.failureReason = null
        markProgress(); rebuild()
        b.failureCause = null; b.waiting = false
        // Outbox-backed sends are rewound and redelivered through the outbox.
        b.outboxId?.let { id ->
            api.currentUserIdForStorage()?.let { owner ->
                getOutbox().resetForRetry(owner, b.outboxSession ?: sessionId, id)
            }
            startOutboxDelivery(b.id)
            return
        }
        if (!phoneOnline()) { enterWaiting(b.id); return }
        viewModelScope.launch { deliver(b.id, b.text) }
    }

    private suspend fun ccSendWithHandshakeRetry(
        sessionId: String,
        text: String,
        requestId: String,
        onHandoff: () -> Unit,
    ): QuanemexCloudAPI.CcSendResult {
        var lastOffline: CCBridgeOfflineException? = null
        repeat(4) { i ->
            // Stop when no pending bubble still holds this request.
            if (pending.none { it.receipt.isCurrent(requestId) }) throw CancellationException()
            try {
                return api.ccSend(sessionId, text, engine, cwd, onHandoff = onHandoff, requestId = requestId)
            } catch (e: CCBridgeOfflineException) {
                lastOffline = e
                // Retry only while the handshake policy allows it.
                if (!ccShouldRetryHandshake503(i)) throw e
                delay(ccHandshakeRetryMs(i))
            }
        }
        // Reached only when every one of the four attempts hit the offline bridge and the policy
        // allowed another retry.
        throw lastOffline ?: CCBridgeOfflineException()
    }
}
