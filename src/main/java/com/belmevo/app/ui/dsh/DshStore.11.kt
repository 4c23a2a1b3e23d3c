package com.belmevo.app.ui.dsh

import androidx.lifecycle.DefaultLifecycleObserver
import com.belmevo.app.data.crypto.E2EPendingSendStore
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.ui.chat.ManagedAgentPreviewSource
import com.belmevo.app.ui.session.ManagedAgentDirectories
import java.util.concurrent.CancellationException
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONObject

@Singleton
class DshStore : DefaultLifecycleObserver {
    internal var projection: DshProjection? = null
    internal val scope: CoroutineScope
    internal val mutable: MutableStateFlow<DshState>
    val state: StateFlow<DshState>

    // Sends text to the voice target; an operation that is already pending or has a receipt
    // is only confirmed with the server instead of being sent again.
    suspend fun sendExternal(
        text: String,
        target: String?,
        operationId: String,
        beforeHandoff: () -> Unit,
    ): String = withContext(Dispatchers.Main.immediate) {
        val identity = identity()
        check(target != null && target == voiceTargetId && state.value.canAct && !state.value.busy)
        val existing: E2EPendingSendStore.Record? = withContext(Dispatchers.IO) {
            pendingSend(identity, operationId)
        }
        // The IO hop suspends, so identity and voice target are checked again before acting on the
        // lookup.
        check(current(identity) && target == voiceTargetId)
        // A pending record or a receipt means this operation was already sent; it is only
        // confirmed with the server, never dispatched twice.
        if (existing != null || state.value.receipts.containsKey(operationId)) {
            val operation = rpc("operation", JSONObject().put("operationId", operationId))
            check(operation.optString("state") in setOf("queued", "dispatching", "handedOff", "completed")) {
                "dsh_delivery_unconfirmed"
            }
            return@withContext target
        }
        mutable.update { it.copy(busy = true) }
        try {
            val blocks = JSONArray().put(JSONObject().put("type", "text").put("text", text))
            dispatchSend(operationId, blocks, beforeHandoff)
            target
        } finally {
            // Busy is cleared only for the identity that set it, so a newer identity's state is
            // left alone.
            if (current(identity)) mutable.update { it.copy(busy = false) }
        }
    }

    suspend fun respond(id: String, answer: JSONObject, expected: DshCommandIdentity): Boolean {
        if (!current(expected) || !state.value.canAct) return false
        // Only a control request still listed in the state can be answered.
        if (state.value.controls.none { control -> control.optString("requestId") == id }) return false
        return try {
            val result = rpc("respond", JSONObject().put("controlRequestId", id).put("answer", answer))
            // The identity may have changed during the call; a late result is dropped without
            // touching the projection.
            if (!current(expected)) return false
            check(result.optBoolean("accepted"))
            projection?.retireControl(id)
            publish()
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A failed answer leaves the control state unknown, so the projection is invalidated
            // and republished.
            if (current(expected)) {
                projection?.invalidate()
                publish()
                fail(e)
            }
            false
        }
    }

    fun cancel(operationId: String?, expected: DshCommandIdentity): Job = scope.launch {
        if (!current(expected) || !state.value.canAct) return@launch
        try {
            val payload = JSONObject()
            if (operationId != null) payload.put("operationId", operationId)
            rpc("cancel", payload)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (current(expected)) fail(e)
        }
    }

    fun cancelQueued(operationId: String, expected: DshCommandIdentity): Job = scope.launch {
        if (!current(expected) || !state.value.canAct) return@launch
        try {
            rpc("cancel_queued", JSONObject().put("operationId", operationId))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (current(expected)) fail(e)
        }
    }

    fun configure(configId: String, value: Any, expected: DshCommandIdentity): Job = scope.launch {
        if (!current(expected) || !state.value.canAct) return@launch
        try {
            rpc("config", JSONObject().put("configId", configId).put("value", value))
            // History is reloaded after a config change, but only if the identity is still
            // current.
            if (current(expected)) historyNow()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (current(expected)) fail(e)
        }
    }

    fun previewSource(session: String): ManagedAgentPreviewSource? {
        if (session.isBlank() || state.value.sessionId != session) return null
        val identity = identity()
        // The identity is captured now, so this source stops working once the identity changes.
        return ManagedAgentPreviewSource({ current(identity) }) { request: JSONObject ->
            check(current(identity))
            rpc("file_preview", request)
        }
    }

    suspend fun listDirectory(path: String?, expected: DshCommandIdentity): QuanemexCloudAPI.CCDirListing {
        check(current(expected))
        val payload = JSONObject().apply {
            if (path != null) put("path", path)
        }
        val result = rpc("listdir", payload, true)
        // Recheck after the call so a listing from an old identity is never returned.
        check(current(expected))
        return checkNotNull(ManagedAgentDirectories.listing(result)) { "dsh_invalid_listing" }
    }
}
