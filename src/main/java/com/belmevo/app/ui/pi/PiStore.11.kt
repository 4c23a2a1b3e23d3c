package com.belmevo.app.ui.pi

import android.net.Uri
import androidx.lifecycle.DefaultLifecycleObserver
import com.belmevo.app.data.subscription.SubscriptionAccount
import com.belmevo.app.ui.kimi.KimiDraftScope
import com.belmevo.app.ui.kimi.ManagedAgentCatalogCache
import com.belmevo.app.ui.share.ManagedShareResult
import java.util.UUID
import java.util.concurrent.CancellationException
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import org.json.JSONObject

@Singleton
class PiStore() : DefaultLifecycleObserver {
    internal var generation = 0L
    internal var pendingRef: PiSessionRef? = null
    private lateinit var scope: CoroutineScope
    internal val mutable = MutableStateFlow(PiState())
    private val state: StateFlow<PiState> = mutable.asStateFlow()
    internal lateinit var account: SubscriptionAccount
    internal lateinit var disk: PiPaperDisk

    suspend fun respond(id: String, answer: JSONObject, expectedScope: String): Boolean {
        if (controlScope == expectedScope && state.value.online && state.value.controls.any { it.optString("id") == id }) {
            // Sent from the store's scope so the answer still goes out if the caller is cancelled.
            return scope.async { performNow("respond", JSONObject().put("controlRequestId", id).put("answer", answer)) }.await()
        }
        return false
    }

    private suspend fun performNow(kind: String, request: JSONObject): Boolean {
        val ticket = generation; var operationId: String? = null
        return try {
            // Only "respond" skips the canAct check. For any other kind a failed check lands in
            // the catch below and shows the unconfirmed message.
            if (kind != "respond") check(state.value.canAct)
            // A cancel with no explicit target takes the active operation id. If that id is null,
            // requireNotNull throws and the cancel is reported as unconfirmed.
            if (kind == "cancel" && !request.has("expectedOperationId")) request.put("expectedOperationId", requireNotNull(state.value.activeOperationId))
            // Answers go to pendingRef when it is set; every other kind uses the current ref.
            val ref = if (kind != "respond") state.value.ref else pendingRef ?: state.value.ref
            // Only "config" is journaled, before the call. The entry is removed only on success,
            // so a failed or stale config stays journaled.
            if (kind == "config") operationId = UUID.randomUUID().toString().also { request.put("operationId", it); journal(it, kind, request, ref) }
            val response = rpc(kind, request, ref) as JSONObject
            // If current(ticket) is false, the response is dropped: controls and message stay as
            // they are, and it returns false.
            if (!current(ticket)) return false
            if (kind == "respond") {
                check(response.optString("state") == "sent_unconfirmed")
                val controlId = request.optString("controlRequestId")
                mutable.update { it.copy(controls = it.controls.filterNot { control -> control.optString("id") == controlId }, message = copy("回答已写入，等待 Pi 后续事件。", "Answer written. Waiting for subsequent Pi events.")) }
            }
            operationId?.let { removeJournal(it) }; true
        } catch (error: CancellationException) { throw error } catch (_: Exception) {
            if (current(ticket)) fail(copy("操作未确认，请刷新核实。", "The operation is unconfirmed. Refresh to reconcile."))
            false
        }
    }

    internal fun attachmentRefused(): String = copy("支持 4 MB 内的图片、文本和可提取文字的 PDF。", "Use images, UTF-8 text, or a PDF with extractable text up to 4 MB.")

    suspend fun shareableSessions(owner: String, device: String): List<JSONObject>? {
        val current = state.value
        // The in-memory list is used only for the same owner and device with a loaded catalog.
        // Otherwise the disk cache is read, and a null decode returns null.
        val sessions = if (account.userId == owner && current.active && current.deviceId == device && current.catalogLoaded) {
            current.sessions
        } else {
            ManagedAgentCatalogCache.decode(withContext(Dispatchers.IO) { disk.read(owner, ManagedAgentCatalogCache.key(device)) })
        } ?: return null
        return sessions.filterNot { it.optBoolean("readOnly") }
    }

    suspend fun applyShare(text: String, files: List<Uri>, send: Boolean, expected: KimiDraftScope): ManagedShareResult =
        withContext(Dispatchers.Main.immediate) { shareInto(expected, files, text, send) }

    internal suspend fun readAttachment(uri: Uri, photo: Boolean = false, existing: Int = 0): JSONObject =
        withContext(Dispatchers.IO) { attachmentFrom(photo, uri, existing) }
}
