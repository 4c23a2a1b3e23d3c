package com.belmevo.app.ui.cursor

import android.app.Application
import androidx.core.net.toUri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.data.subscription.AccountSubscriptionStore
import com.belmevo.app.ui.chat.AgentComposerActionPolicy
import com.belmevo.app.util.L10n
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

class CursorConnectionViewModel(app: Application) : ViewModel() {
    private val context = app.applicationContext
    private var executionSession: CursorSession? = null
    private var pendingAccount: String? = null
    @Volatile
    private var streamGeneration = 0L
    private val api = QuanemexCloudAPI(context)
    private val store = CursorSessionStore(context)
    private val delivery = CursorReliableDelivery(api, store)
    private val accounts = AccountSubscriptionStore(context)
    private val _selected = MutableStateFlow<CursorSession?>(null)
    private val _sending = MutableStateFlow(false)
    private val _error = MutableStateFlow<String?>(null)
    private val _confirmingIds = MutableStateFlow<Set<String>>(emptySet())
    private val inFlight = AtomicInteger()
    private val streamStates: MutableMap<String, CursorSessionState> = ConcurrentHashMap()
    private val epochPolicy = CursorStreamEpochPolicy()
    private val _turnWasInterrupted = MutableStateFlow(false)
    private var pendingSends: List<CursorPendingSend> = emptyList()
    private val _stopRequestedTarget = MutableStateFlow<String?>(null)

    private suspend fun savePendingAttachment(uri: String): CursorPendingFile =
        withContext(Dispatchers.IO) {
            val resolver = context.contentResolver
            val parsed = uri.toUri()
            // A missing or blank MIME type is treated as JPEG, and anything other than JPEG or PNG
            // is rejected.
            val type = resolver.getType(parsed)?.takeIf(String::isNotBlank) ?: "image/jpeg"
            require(type == "image/jpeg" || type == "image/png") { "Unsupported Cursor image type" }
            val token = pendingAccount ?: error("Cursor account is unavailable")
            // Files are kept in a separate folder for each account, so pending images never mix
            // between users.
            val attachmentDirectory = File(File(context.filesDir, "cursor_pending_attachments"), token)
            val directory = attachmentDirectory.apply { mkdirs() }
            val extension = if (type == "image/png") ".png" else ".jpg"
            val target = File.createTempFile("cursor-", extension, directory)
            try {
                val digest = MessageDigest.getInstance("SHA-256")
                var bytes = 0L
                resolver.openInputStream(parsed)?.buffered()?.use { input ->
                    FileOutputStream(target).use { output ->
                        val buffer = ByteArray(1 shl 14)
                        while (true) {
                            val read = input.read(buffer)
                            if (read <= 0) break
                            bytes += read
                            // The check runs before the write, so the file never holds more than
                            // MAX_BYTES; a stream that is too large fails partway through a 16 KiB
                            // read.
                            require(bytes <= CursorAttachment.MAX_BYTES) { "A Cursor image exceeds the 20 MB limit" }
                            digest.update(buffer, 0, read)
                            output.write(buffer, 0, read)
                        }
                    }
                } ?: error("Cursor image cannot be opened")
                require(bytes > 0) { "Cursor image is empty" }
                // The hash is written as lowercase hex with two characters per byte, so a SHA-256
                // digest is always 64 characters.
                CursorPendingFile(target.absolutePath, type, bytes, digest.digest().joinToString("") { "%02x".format(it) })
            } catch (error: Throwable) {
                target.delete()
                throw error
            }
        }
    private fun persistPending() {
        val token = pendingAccount ?: error("Cursor account is unavailable")
        // This throws if the signed-in user changed after pendingAccount was captured, so one
        // user's queue is never written under another.
        check(api.currentUserIdForStorage() == token) { "Cursor account changed" }
        store.savePending(token, pendingSends)
    }
    private fun updatePending(pending: CursorPendingSend) {
        // Unlike persistPending, having no account here is a silent no-op.
        val token = pendingAccount ?: return
        check(api.currentUserIdForStorage() == token) { "Cursor account changed" }
        store.updatePending(token, pending.intentId, pending) { updated ->
            updated.copy(sequence = pending.sequence.takeIf { it != 0L } ?: updated.sequence)
        }
        // The list is reloaded from the store so memory matches exactly what was persisted.
        pendingSends = store.loadPending(token)
        publishStreams()
    }
    private suspend fun dispatchPending(intentId: String, retry: Boolean = false) {
        // The counter keeps _sending true until the last of several overlapping dispatches
        // finishes.
        inFlight.incrementAndGet()
        _sending.value = true
        try { delivery.submit(intentId, retry) }
        finally { _sending.value = inFlight.decrementAndGet() > 0 }
    }
    private fun reconcileLater(intentId: String) { delivery.reconcile(intentId) }
    private suspend fun drainFollowUps() {
        val selected = _selected.value ?: return
        val targetId = executionSession?.id ?: return
        delivery.drainWaiting(selected.id, targetId, targetRevision())
    }

    // ── Attachments ──────────────────────────────────────────────────────────

    suspend fun sendAnnotation(bytes: ByteArray): Boolean =
        beginSend("", annotation = bytes)

    // ── Control requests ─────────────────────────────────────────────────────

    private fun controlOwner(session: CursorSession): ControlOwner? = accounts.state.value.account
        .takeIf { it.userId != null }
        ?.let { ControlOwner(it, streamGeneration, session.id, targetRevision()) }
    /**
     * Control is owned only while the account, the stream generation and the session id (execution
     * session first) all still match.
     */
    private fun ownsControl(owner: ControlOwner): Boolean =
        accounts.state.value.account == owner.account &&
            streamGeneration == owner.generation &&
            (executionSession ?: _selected.value)?.id == owner.sessionId
    fun respond(request: CursorControlRequest, result: Any) {
        val session = executionSession ?: _selected.value ?: return
        if (session.isDesktopAppThread || !session.supportsInlineRequests) {
            _error.value = if (L10n.isZh())
                "当前能力暂不支持在手机处理此请求。"
            else
                "This request cannot currently be handled on the phone."
            return
        }
        if (request.sessionId != session.id || request.id in _confirmingIds.value) return
        val owner = controlOwner(session) ?: return
        // The id is marked before launching, so repeated taps on the same request are dropped by
        // the check above.
        _confirmingIds.value += request.id
        _error.value = null
        viewModelScope.launch {
            try {
                // Ownership is checked again because the session or account may have changed
                // before the coroutine runs.
                if (!ownsControl(owner)) return@launch
                api.respondCursorRequest(owner.sessionId, request.id, owner.revision, result, owner.account)
            }
            catch (e: CancellationException) {
                throw e
            }
            catch (e: Exception) {
                // A failure is only reported, and the request only unlocked, if this view still
                // owns the session.
                if (ownsControl(owner)) {
                    _confirmingIds.value -= request.id
                    _error.value = e.message
                }
            }
        }
    }

    // ── Quick actions ─────────────────────────────────────────────────────────

    fun continueTurn() {
        _turnWasInterrupted.value = false; viewModelScope.launch { send(AgentComposerActionPolicy.continuePrompt(L10n.isZh())) }
    }

    fun cancel() {
        val session = executionSession ?: _selected.value ?: return
        val owner = controlOwner(session) ?: return
        val userId = api.currentUserIdForStorage() ?: return
        if (session.isDesktopAppThread || !session.supportsCancel) return
        // A stop is sent at most once per session until the target is cleared.
        if (_stopRequestedTarget.value == session.id) return
        _turnWasInterrupted.value = false
        val requestId = UUID.randomUUID().toString().lowercase()
        // The stop is recorded before it is sent, with the last sequence seen (0 if none) and the
        // current epoch.
        store.saveStop(
            userId,
            session.id,
            JSONObject()
                .put("requestId", requestId)
                .put("afterSequence", streamStates[session.id]?.lastSequence ?: 0L)
                .put("streamEpoch", epochPolicy.current(session.id))
        )
        _stopRequestedTarget.value = session.id
        deliver(owner) { api.cancelCursorSession(owner.sessionId, requestId, owner.account) }
    }

    fun checkStop() {
        val selected = executionSession ?: _selected.value ?: return
        viewModelScope.launch { fetchHistoryTail(selected) }
    }
}
