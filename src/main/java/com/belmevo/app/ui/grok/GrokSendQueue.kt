/*
 * Queues outgoing chat blocks per account and delivers them one at a time from a single worker
 * coroutine, using GrokSendPort for every storage, upload and network call. enqueue marks a block
 * live, starts copying its attachment bytes into storage, and appends an Entry. The worker pops
 * entries, runs attempt, and writes the resulting Outcome back onto the block's delivery state.
 * Blocks that hit an offline failure go into the waiting map until resumeWaiting re-enqueues them
 * or their resend window expires. An account switch stops in-flight work through ensureOwner, and
 * cancelAccount tears everything down.
 */
package com.belmevo.app.ui.grok

import com.belmevo.app.ui.chat.PendingAttachment

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Per-account FIFO send queue. The worker drains queued blocks one at a time and reports idle to
 * the port once the current account's queue is empty.
 */
class GrokSendQueue(
    private val scope: CoroutineScope,
    private val port: GrokSendPort,
    private val pause: suspend (Long) -> Unit = { delay(it) },
    private val onWaiting: () -> Unit = {},
) {
    // Gives the in-memory delivery label of the live attempt ("queued" or "pending"), or null when
    // the block is not live.
    fun liveDelivery(blockId: String): String? = live[blockId]?.delivery
    fun isWaiting(blockId: String): Boolean = waiting.containsKey(blockId)

    /** Returns false when the owner is not the current account or the block is already live. */
    fun enqueue(
        owner: GrokSendOwner,
        blockId: String,
        staged: List<PendingAttachment> = emptyList(),
        waitingSince: Long? = null,
    ): Boolean {
        // Refuses blocks of a non-current account and blocks already live; a block moving from
        // waiting back into the queue is taken out of waiting first.
        if (owner.account != port.currentAccount()) return false
        if (live.containsKey(blockId)) return false
        waiting.remove(blockId)
        // The label is "queued" when work is ahead of this block, either a running worker or
        // pending entries, and "pending" when the block will be picked up at once. For example, an
        // idle worker and an empty deque give "pending".
        val delivery = if (busy || entries.isNotEmpty()) "queued" else "pending"
        // The same LiveAttempt object goes into live and into the Entry, so clearLive can check by
        // identity that live still holds this attempt.
        val flag = LiveAttempt(delivery)
        live[blockId] = flag
        // The failure is cleared and waitingSince is recorded, so a resend from waiting keeps its
        // original offline time.
        port.patch(owner, blockId) {
            it.copy(delivery = delivery, failure = null, waitingSince = waitingSince)
        }
        // Staging runs concurrently, and attempt awaits it before reading the row. Attachments
        // whose port.stage call returns null get no entry in paths.
        val staging = if (staged.isEmpty()) null else scope.async {
            val paths = LinkedHashMap<String, String>()
            for (pending in staged) {
                port.stage(
                    owner.account,
                    pending.id,
                    pending.bytes,
                )?.let { paths[pending.id] = it }

            }
            // Only outbox attachments that have no localPath are filled in; a block without an
            // outbox is returned unchanged.
            port.patch(owner, blockId) { block ->
                val outbox = block.outbox ?: return@patch block
                block.copy(
                    outbox = outbox.copy(
                        attachments = outbox.attachments.map {
                            if (it.localPath != null) it else it.copy(localPath = paths[it.id])
                        },
                    ),
                )
            }
            paths
        }
        entries.addLast(Entry(owner, blockId, flag, staging, staged, waitingSince))
        // A new worker is launched only when none is active; otherwise the running loop picks up
        // this entry.
        ensureWorker()
        return true
    }

    // Starts an upload before the send so that uploadOne can reuse its URL. A second call for the
    // same key cancels the earlier upload and replaces it. Returns null for a non-current account.
    fun preUpload(
        owner: GrokSendOwner,
        attachmentId: String,
        bytes: ByteArray,
        filename: String,
        mimeType: String,
    ): Deferred<String>? {
        if (owner.account != port.currentAccount()) return null
        val deferred = scope.async {
            port.pinned(owner.account) {
                port.upload(owner, bytes, filename, mimeType)
            }
        }
        val key = port.preUploadKey(owner, attachmentId)
        preUploads[key]?.upload?.cancel()
        preUploads[key] = PreUpload(owner.account, deferred)
        return deferred
    }
    fun hasWaiting(): Boolean = waiting.isNotEmpty()

    // Re-enqueues the current account's waiting blocks, oldest first, passing their original since
    // so expiry is measured from the first offline failure. Blocks past canAutoResend fail with
    // "offline_expired". Blocks of other accounts stay in waiting.
    fun resumeWaiting() {
        val account = port.currentAccount()
        val now = port.now()
        // sortedBy builds a separate list, so removing from waiting inside forEach does not
        // disturb the iteration.
        waiting.entries
            .sortedBy { it.value.since }
            .forEach { (blockId, entry) ->
                if (entry.owner.account != account) return@forEach
                waiting.remove(blockId)
                if (GrokSendDeliveryPolicy.canAutoResend(entry.since, now)) {
                    enqueue(entry.owner, blockId, waitingSince = entry.since)
                } else {
                    fail(entry.owner, blockId, "offline_expired")
                }
            }
    }

    // Takes over stored blocks marked "waiting" that are neither live nor tracked here yet. Blocks
    // still inside the resend window join waiting and fire onWaiting; the rest fail as
    // "offline_expired".
    fun adopt(owner: GrokSendOwner, blocks: List<GrokBlock>) {
        if (owner.account != port.currentAccount()) return
        val now = port.now()
        blocks.filter {
            it.delivery == "waiting" && !live.containsKey(it.id) && !waiting.containsKey(it.id)
        }.forEach { block ->
            val since = block.waitingSince
            if (GrokSendDeliveryPolicy.canAutoResend(since, now)) {
                waiting[block.id] = Waiting(owner, requireNotNull(since))
                onWaiting()
            } else {
                fail(owner, block.id, "offline_expired")
            }
        }
    }

    // live is cleared only when a queued entry was actually removed. A block the worker has
    // already taken stays live until its run ends.
    fun discard(blockId: String) {
        waiting.remove(blockId)
        if (entries.removeAll { it.blockId == blockId }) live.remove(blockId)
    }

    fun cancelAccount() {
        worker?.cancel()
        worker = null
        // Each dequeued entry's staging job is cancelled as it leaves the deque.
        while (entries.isNotEmpty()) entries.removeFirst().staging?.cancel()
        live.clear()
        waiting.clear()
        // The first value and the first key belong to the same insertion-ordered entry, so every
        // pre-upload is cancelled and then removed.
        while (preUploads.isNotEmpty()) { preUploads.values.first().upload.cancel(); preUploads.remove(preUploads.keys.first()) }
    }

    val busy: Boolean get() = worker?.isActive == true

    // The account is captured at launch. The finally block reports idle only if the worker was not
    // cancelled, that account is still current, and the deque is empty.
    private fun ensureWorker() {
        if (worker?.isActive == true) return
        val account = port.currentAccount()
        worker = scope.launch {
            try {
                while (true) {
                    // The loop ends when the deque is empty, so entries enqueued while a run is
                    // suspended are handled by the same worker.
                    val entry = entries.removeFirstOrNull() ?: break
                    // Entries left over from a previous account are unmarked and skipped instead
                    // of sent.
                    if (entry.owner.account != port.currentAccount()) {
                        clearLive(entry)
                        continue
                    }
                    run(entry)
                }
            } finally {
                if (coroutineContext.isActive && account == port.currentAccount() && entries.isEmpty()) {
                    port.onIdle(account)
                }
            }
        }
    }

    // Removes the marker only if live still holds this entry's attempt, so a newer enqueue of the
    // same blockId keeps its marker.
    private fun clearLive(entry: Entry) {
        if (live[entry.blockId] === entry.liveAttempt) live.remove(entry.blockId)
    }

    private suspend fun run(entry: Entry) {
        val owner = entry.owner
        val blockId = entry.blockId
        val liveAttempt = entry.liveAttempt
        // The status moves from "queued" to "pending" both in memory and in the stored block
        // before onStarted fires.
        liveAttempt.delivery = "pending"
        port.patch(owner, blockId) { it.copy(delivery = "pending") }
        port.onStarted(owner, blockId)
        val result = try {
            // The trailing ensureOwner turns an account switch during the attempt into a
            // CancellationException. That exception clears live and propagates.
            port.pinned(owner.account) { attempt(entry) }.also { ensureOwner(owner) }
        } catch (cancelled: CancellationException) {
            clearLive(entry)
            throw cancelled
        }
        // live is cleared before the outcome is applied, so an enqueue made from the port
        // callbacks below is not refused as a duplicate.
        clearLive(entry)
        when (result) {
            is Outcome.Delivered -> {
                port.patch(result.owner, blockId) {
                    it.copy(
                        delivery = "delivered",
                        failure = null,
                        waitingSince = null,
                    )
                }
                port.onDelivered(result.owner, blockId, result.created)
            }
            is Outcome.Failed -> fail(result.owner, blockId, result.code)
            is Outcome.Offline -> {
                // A first offline failure starts the window at now. A resend carries its original
                // since, so repeated offline failures share one window.
                val since = entry.waitingSince ?: port.now()
                if (GrokSendDeliveryPolicy.canAutoResend(since, port.now())) {
                    waiting[blockId] = Waiting(result.owner, since)
                    onWaiting()
                    // A block already delivered is left as it is, and handOffUnknown stays true
                    // once set.
                    port.patch(result.owner, blockId) { block ->
                        if (block.delivery == "delivered") block
                        else block.copy(
                            delivery = "waiting",
                            failure = null,
                            waitingSince = since,
                            handOffUnknown = block.handOffUnknown || result.handOffUnknown,
                        )
                    }
                } else {
                    fail(result.owner, blockId, "offline_expired")
                }
            }
            // The row no longer exists, so there is nothing to patch.
            Outcome.Gone -> Unit
        }
    }

    // A delivered block is never downgraded to failed; any other state becomes failed with
    // waitingSince cleared.
    private fun fail(owner: GrokSendOwner, blockId: String, code: String?) {
        port.patch(owner, blockId) {
            if (it.delivery == "delivered") it
            else it.copy(delivery = "failed", failure = code, waitingSince = null)
        }
    }

    private suspend fun attempt(entry: Entry): Outcome {
        val initialOwner = entry.owner
        val blockId = entry.blockId
        // Awaiting staging guarantees that localPath values are written before the row is read.
        entry.staging?.await()
        var owner = initialOwner
        var created = false
        // For a draft session the real session is created first, and the returned owner is used
        // for every later call. A null result fails with "create_failed".
        if (GrokNewSessionPolicy.isDraft(owner.sessionId)) {
            ensureOwner(owner)
            owner = port.create(owner, blockId) ?: return Outcome.Failed(owner, "create_failed")
            created = true
        }
        val block = port.row(owner, blockId) ?: return Outcome.Gone
        val text = block.outbox?.let { outbox ->
            val uploaded = outbox.attachments.toMutableList()
            // Attachments that already have an uploadedUrl are skipped. After each successful
            // upload the whole list is saved, so a retry after an offline result uploads only what
            // is still missing.
            for (index in uploaded.indices) {
                val attachment = uploaded[index]
                if (attachment.uploadedUrl != null) continue
                when (val upload = uploadOne(owner, attachment, entry.staged)) {
                    is Upload.Done -> {
                        uploaded[index] = attachment.copy(uploadedUrl = upload.url)
                        val finished = uploaded.toList()
                        port.patch(owner, blockId) { row ->
                            row.copy(outbox = row.outbox?.copy(attachments = finished, failure = null))
                        }
                    }
                    is Upload.Failed -> return if (upload.failure == GrokUploadFailure.OFFLINE) {
                        Outcome.Offline(owner = owner)
                    } else Outcome.Failed(owner, upload.failure.code)
                }
            }
            GrokOutboxPolicy.payload(outbox.text, uploaded)
        } ?: block.text
        val receipt = try {
            ensureOwner(owner)
            port.send(owner, text, blockId)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Exception) {
            // A non-null code from sendFailure means a definite failure. Otherwise the send counts
            // as offline, and handOffUnknown records whether the message may have reached the
            // cloud anyway.
            return GrokSendFailurePolicy.sendFailure(failure)?.let { Outcome.Failed(owner, it) }
                ?: Outcome.Offline(
                    owner = owner,
                    handOffUnknown = GrokSendFailurePolicy.mayHaveReachedCloud(failure),
                )
        }
        return if (receipt.delivered) Outcome.Delivered(owner, created)
        else Outcome.Failed(owner, GrokSendFailurePolicy.receiptFailure(receipt.error))
    }
    // Prefers a matching pre-upload for the same account, then falls back to uploading directly,
    // with retries.
    private suspend fun uploadOne(
        owner: GrokSendOwner,
        attachment: GrokOutboxAttachment,
        staged: List<PendingAttachment>,
    ): Upload {
        val key = port.preUploadKey(owner, attachment.id)
        preUploads[key]?.let { upload ->
            val url = if (upload.account == owner.account) {
                try {
                    upload.upload.await()
                } catch (cancelled: CancellationException) {
                    // A cancelled pre-upload counts as absent, unless this coroutine itself was
                    // cancelled, in which case ensureActive rethrows.
                    currentCoroutineContext().ensureActive()
                    null
                } catch (_: Exception) {
                    null
                }
            } else null
            // The pre-upload is removed only if the map still holds this same one; one replaced
            // meanwhile by preUpload is kept.
            if (preUploads[key] === upload) preUploads.remove(key)
            if (url != null) return Upload.Done(url)
        }
        var attempts = 0
        while (true) {
            ensureOwner(owner)
            attempts++
            val bytes = staged.firstOrNull { it.id == attachment.id }?.bytes
                ?: attachment.localPath?.let { port.read(owner.account, it) }
                ?: return Upload.Failed(GrokUploadFailure.MISSING)
            try {
                return Upload.Done(port.upload(owner, bytes, attachment.filename, attachment.mimeType))
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (failure: Exception) {
                val upload = GrokSendFailurePolicy.uploadFailure(failure)
                // attempts starts at 1 on the first try. The policy returns a delay for a retry,
                // or null to stop and report the failure.
                val retryMs = GrokOutboxPolicy.uploadRetryDelayMs(attempts, upload)
                if (retryMs != null) {
                    pause(retryMs)
                    continue
                }
                return Upload.Failed(upload)
            }
        }
    }

    private suspend fun ensureOwner(owner: GrokSendOwner) {
        currentCoroutineContext().ensureActive()
        // An account switch is raised as a cancellation, so callers unwind the same way they do
        // for a real cancellation.
        if (owner.account != port.currentAccount()) throw CancellationException("account_changed")
    }

    private class Waiting(val owner: GrokSendOwner, val since: Long)

    private class Entry(
        val owner: GrokSendOwner,
        val blockId: String,
        val liveAttempt: LiveAttempt,
        val staging: Deferred<Map<String, String>>?,
        val staged: List<PendingAttachment>,
        val waitingSince: Long?,
    )

    // The delivery field is mutable so run can switch it to "pending" without replacing the object
    // that live and the Entry share.
    private class LiveAttempt(var delivery: String)
    private class PreUpload(val account: String, val upload: Deferred<String>)

    private sealed class Outcome {
        data class Delivered(val owner: GrokSendOwner, val created: Boolean) : Outcome()
        data class Offline(
            val owner: GrokSendOwner,
            val handOffUnknown: Boolean = false,
        ) : Outcome()
        data class Failed(val owner: GrokSendOwner, val code: String?) : Outcome()
        object Gone : Outcome()
    }

    private sealed class Upload {
        data class Done(val url: String) : Upload()
        data class Failed(val failure: GrokUploadFailure) : Upload()
    }

    private var worker: Job? = null
    private val entries = ArrayDeque<Entry>()
    // The live, waiting and preUploads maps keep insertion order; cancelAccount relies on this
    // when it pairs first keys with first values.
    private val live = LinkedHashMap<String, LiveAttempt>()
    private val waiting = LinkedHashMap<String, Waiting>()
    private val preUploads = LinkedHashMap<String, PreUpload>()
}
