package com.belmevo.app.ui.dsh

import android.content.Context
import android.net.Uri
import androidx.lifecycle.DefaultLifecycleObserver
import com.belmevo.app.data.crypto.E2EPendingSendStore
import com.belmevo.app.data.subscription.SubscriptionAccount
import com.belmevo.app.ui.chat.ManagedAgentVoiceSend
import com.belmevo.app.ui.kimi.ManagedAgentCatalogCache
import com.belmevo.app.ui.share.ManagedShareResult
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.Executor
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONObject

@Singleton
class DshStore @Inject constructor(
    private val context: Context,
    @Named("app_io") private val io: Executor,
    private var account: SubscriptionAccount,
    private val pending: E2EPendingSendStore,
) : DefaultLifecycleObserver {
    private var channel: String = ""
    private val mutable = MutableStateFlow(DshState())
    val state: StateFlow<DshState> = mutable
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val disk = DshPaperDisk(context, io, account.userId)

    /** Lists one directory on the device; empty once the command identity is no longer current. */
    suspend fun directories(path: String, expected: DshCommandIdentity): List<JSONObject> {
        // The RPC suspends, so identity is checked on both sides of it; a listing that returns
        // after the identity has changed is dropped rather than shown.
        if (!current(expected)) return emptyList()
        val r = rpc("listdir", JSONObject().put("path", path), true)
        if (!current(expected)) return emptyList()
        return r.optJSONArray("entries")?.let(::objects).orEmpty()
    }

    /** Reads one picked file into an attachment object, or null after posting why it was refused. */
    internal suspend fun readAttachment(uri: Uri, photo: Boolean = false): JSONObject? = withContext(Dispatchers.IO) {
        try {
            val resolver = context.contentResolver
            val size = querySize(resolver, uri)
            // A negative size is refused without posting a status, unlike the over-limit paths
            // below.
            if (size < 0) return@withContext null
            val cap = if (photo) DshImageProcessor.SOURCE_LIMIT else DshPaperDisk.ATTACH_LIMIT
            if (size > cap) {
                mutable.update { it.copy(status = if (photo) copy("原图过大，请换一张较小的。", "The original photo is too large.") else attachmentRefused()) }
                return@withContext null
            }
            val mime = resolver.getType(uri).orEmpty()
            val bytes = if (photo && DshImageProcessor.isManagedMime(mime)) {
                resolver.openInputStream(uri)?.use { stream ->
                    DshImageProcessor.process(stream)?.bytes
                }
            } else {
                resolver.openInputStream(uri)?.use { stream ->
                    if (size > DshAttachmentCap.DIRECT_LIMIT_BYTES) {
                        val buffer = ByteArray(64 * 1024)
                        val out = java.io.ByteArrayOutputStream()
                        // Closing the gzip stream writes its trailer, so the buffer is read only
                        // after this block ends.
                        java.util.zip.GZIPOutputStream(out).use { gzip ->
                            while (true) {
                                val count = stream.read(buffer)
                                if (count < 0) break
                                gzip.write(buffer, 0, count)
                            }
                        }
                        out.toByteArray()
                    } else stream.readBytes()
                }
            }
            // The declared size can differ from what the stream delivers, so the cap is checked
            // again on the bytes actually read.
            if (bytes == null || bytes.size > cap) {
                mutable.update { it.copy(status = if (photo) copy("这张照片无法读取或超过限制。", "The photo cannot be read or is too large.") else attachmentRefused()) }
                return@withContext null
            }
            val bundle = DshAttachmentCap.encode(bytes, "")
            if (bundle == null) {
                mutable.update { it.copy(status = if (photo) copy("这张照片无法读取或超过限制。", "The photo cannot be read or is too large.") else attachmentRefused()) }
                return@withContext null
            }
            JSONObject()
                .put("kind", if (photo) "image" else "file")
                .put("source", "local")
                .put("itemId", "sha256:" + DshAttachmentCap.sha256Hex(bytes))
                .put("name", displayName(resolver, uri, if (photo) "photo.jpg" else "attachment.bin"))
                .put("size", bytes.size)
                .put("encoding", bundle.encoding)
                .put("bytes", bundle.payload)
                .put("mime", if (photo) "image/jpeg" else mime.ifBlank { "application/octet-stream" })
        } catch (_: Throwable) {
            mutable.update { it.copy(status = if (photo) copy("这张照片无法读取或超过限制。", "The photo cannot be read or is too large.") else attachmentRefused()) }
            null
        }
    }

    /** Import many files, keeping every one that fits within the message limit. */
    fun attachAll(uris: List<Uri>, expected: DshDraftScope?, photos: Boolean = false): Job = scope.launch {
        if (expected == null) return@launch
        // The draft scope is re-checked before each file; once it goes stale, the remaining files
        // are not read.
        for (uri in uris) {
            val live = state.value
            if (live.capsule || live.slept || live.etag.isNullOrBlank() || live.shareDraft != expected ||
                expected.account != state.value.account || expected.owner != state.value.owner ||
                expected.active != live.active || expected.draftVersion != live.draftVersion ||
                expected.blocked != live.connectionBlocked) break
            // An unreadable or oversized file is skipped and the loop moves on to the next one.
            val attachment = readAttachment(uri, photos) ?: continue
            val current = state.value
            // Reading suspends, so the scope is checked again before this attachment goes into the
            // draft.
            if (current.capsule || current.slept || current.etag.isNullOrBlank() || current.shareDraft != expected ||
                expected.account != state.value.account || expected.owner != state.value.owner ||
                expected.active != current.active || expected.draftVersion != current.draftVersion ||
                expected.blocked != current.connectionBlocked) break
            val designated = appendAttachment(expected, context, attachment)
            // A null result means this attachment did not fit. The loop stops here, and the
            // partial-success status is posted only if the state has not changed since the check
            // above.
            if (designated == null) {
                val selected = mutable.value
                if (selected == current && selected.shareDraft == expected) {
                    mutable.update { it.copy(status = if (photos) "已添加可容纳的照片。" else "已添加可容纳的附件。") }
                }
                break
            }
        }
    }

    internal fun attachmentRefused(): String = copy(
        "附件或消息超出限制，请减少附件后重试。",
        "The message or its attachments are too large. Remove attachments and try again.",
    )

    /** Add one file to this context's draft without overwriting the one already there. */
    fun attach(uri: Uri, expected: DshDraftScope?): Job = scope.launch {
        if (expected == null) return@launch
        val attachment = readAttachment(uri) ?: return@launch
        val current = state.value
        if (current.capsule || current.slept || current.etag.isNullOrBlank() || current.shareDraft != expected ||
            expected.account != state.value.account || expected.owner != state.value.owner ||
            expected.active != current.active || expected.draftVersion != current.draftVersion ||
            expected.blocked != current.connectionBlocked) return@launch
        appendAttachment(expected, context, attachment)
    }

    // ── Share-to-dsh · 分 享 到 灵 途 ─────────────────────────────────

    /** Device-agent sessions offered as share targets: the live catalog when it already covers
     * this owner and device, otherwise the catalog cached on disk. */
    suspend fun shareableSessions(owner: String, device: String): List<JSONObject> {
        val current = state.value
        // The live catalog is used only when account, active flag, device and loaded catalog all
        // match; otherwise the disk copy is read off the main thread.
        if (account.userId == owner && current.active && current.deviceId == device && current.catalogLoaded) {
            return current.sessions
        }
        return ManagedAgentCatalogCache.decode(withContext(Dispatchers.IO) { disk.read(owner, ManagedAgentCatalogCache.key(device)) })
    }

    /** Applies one share intent to the draft on the main thread; files are imported only while
     * the draft scope stays current. */
    suspend fun applyShare(
        text: String,
        files: List<Uri>,
        toDsh: Boolean,
        expected: DshDraftScope,
    ): ManagedShareResult = withContext(Dispatchers.Main.immediate) {
        // This snapshot is compared by reference below, so any state replaced during import counts
        // as a change.
        val current0 = mutable.value
        if (!identityStillCurrent(expected)) return@withContext ManagedShareResult(0, false, false)
        val prepared = ArrayList<Pair<JSONObject, Long>>()
        var importFailed = false
        // The first result value records the index of the file at which the scope went stale.
        files.forEachIndexed { index, uri ->
            val current = mutable.value
            if (current.capsule || current.slept || current.etag.isNullOrBlank() || current.shareDraft != expected ||
                expected.account != current.account || expected.owner != current.owner ||
                expected.active != current.active || expected.draftVersion != current.draftVersion ||
                expected.blocked != current.connectionBlocked) return@withContext ManagedShareResult(index, false, false)
            val attachment = readAttachment(uri)
            if (attachment != null) {
                // The original index is kept as the ordinal, so files that failed to import leave
                // gaps in the numbering.
                prepared += attachment to index.toLong()
            } else {
                importFailed = true
            }
        }
        // Imports suspend, so the scope is confirmed once more before any attachment is appended.
        if (!identityStillCurrent(expected) || mutable.value.shareDraft != expected)
            return@withContext ManagedShareResult(0, false, false)
        var changed = mutable.value !== current0
        prepared.forEach { (attachment, ordinal) ->
            val current = mutable.value
            if (current.capsule || current.slept || current.etag.isNullOrBlank() || current.shareDraft != expected ||
                expected.account != current.account || expected.owner != current.owner ||
                expected.active != current.active || expected.draftVersion != current.draftVersion ||
                expected.blocked != current.connectionBlocked) return@withContext ManagedShareResult(ordinal.toInt(), false, changed)
            if (appendAttachment(expected, context, attachment, ordinal, "share") != null) changed = true
        }
        // The last flag is also set when an import failed, even if nothing was added.
        ManagedShareResult(files.size, changed, importFailed || changed)
    }

    /** Sends a finished voice take to the voice target as one operation and reports whether it
     *  was accepted, whether it went out, and whether a receipt for it is already known. */
    suspend fun sendVoiceTake(text: String, expected: DshCommandIdentity): ManagedAgentVoiceSend.Result {
        // Nothing is attempted when the identity is stale, the store cannot act, or a send is
        // already in progress.
        if (!current(expected) || !state.value.canAct || state.value.busy) return ManagedAgentVoiceSend.result(false, false, false)
        // Each take gets a fresh operation id, and receipts are looked up by that id.
        val operationId = UUID.randomUUID().toString()
        return try {
            sendExternal(text, getVoiceTargetId(), operationId) { }
            ManagedAgentVoiceSend.result(true, true, state.value.receipts.containsKey(operationId))
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            ManagedAgentVoiceSend.result(true, false, state.value.receipts.containsKey(operationId))
        }
    }

    /**
     * An out-of-range index leaves the attachments unchanged, but the draft is still saved.
     */
    fun removeAttachment(index: Int, expected: DshDraftScope?) {
        if (expected == null || expected != mutable.value.draftScope) return
        mutable.update { current ->
            current.copy(attachments = current.attachments.filterIndexed { i, _ -> i != index })
        }
        saveDraft()
    }

    private suspend fun journal(
        id: String,
        kind: String,
        target: String,
        blocks: JSONArray? = null,
    ): Boolean {
        // Identity is read once, so account, device and owner epoch in the record all come from
        // the same snapshot.
        val command = identity()
        val stored = JSONObject()
            .put("kind", kind)
            .put("deviceId", command.device)
            .put("ownerEpoch", command.ownerEpoch)
            .put("channel", channel)
        if (blocks != null) stored.put("blocks", blocks)
        return withContext(Dispatchers.IO) {
            // The call reports success only when the enqueue result is Stored; any other result
            // returns false.
            pending.enqueue(
                command.account,
                "dsh",
                E2EPendingSendStore.Record(id, id, target, "", stored.toString(), status = "unconfirmed", durable = true),
            ) == E2EPendingSendStore.EnqueueResult.Stored
        }
    }

    internal suspend fun removeJournal(id: String, owner: String = identity().account) {
        // A blank owner has no journal to remove from.
        if (owner.isBlank()) return
        withContext(Dispatchers.IO) { pending.remove(owner, "dsh", id) }
    }
}
