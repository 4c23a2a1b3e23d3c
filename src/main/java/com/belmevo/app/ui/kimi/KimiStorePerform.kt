/*
 * Runs a Kimi control action for the current control scope. When the source is "kap" it goes
 * through mutateKAP; otherwise it checks local state, calls rpc, then updates state based on the
 * action kind.
 */
package com.belmevo.app.ui.kimi

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update
import org.json.JSONObject

internal suspend fun KimiStore.performKimiAction(expectedScope: String, kind: String, payload: JSONObject) {
    // Calls made for a scope other than the current controlScope are dropped without error.
    if (expectedScope != controlScope) return
    if (state.value.source == "kap") {
        // For kap, only cancel and respond are sent. Cancel uses expectedOperationId as promptId,
        // falls back to activeOperationId, and returns if that is null.
        when (kind) {
            "cancel" -> mutateKAP("cancel", JSONObject().put("promptId", payload.optString("expectedOperationId").ifBlank { state.value.activeOperationId ?: return }))
            "respond" -> mutateKAP("respond", payload)
        }
        return
    }
    try {
        if (kind == "respond") {
            val requestId = payload.optString("controlRequestId")
            // A failed check throws into the catch below, so responding to an unknown or
            // non-submittable control ends in fail() without any rpc.
            check(state.value.controls.any { it.optString("requestId") == requestId && ManagedAgentControl.canSubmit(it) })
        }
        if (kind == "cancel") {
            check(state.value.canCancel)
            // An expectedOperationId given by the caller is kept; otherwise the active one is
            // written into the caller's payload object.
            if (!payload.has("expectedOperationId")) payload.put("expectedOperationId", state.value.activeOperationId ?: error("kimi_operation_target_stale"))
        }
        val result = rpc(kind, payload)
        if (kind == "respond") {
            check(result.optBoolean("accepted"))
            val requestId = payload.optString("controlRequestId")
            // The answered control is removed locally only after the host reports it accepted.
            mutable.update { value -> value.copy(controls = value.controls.filterNot { it.optString("requestId") == requestId }) }
        }
        if (kind in setOf("config", "mode")) historyNow()
        if (kind == "cancel") mutable.update { it.copy(notice = copy("停止请求已发送，等待电脑确认", "Stop requested; waiting for host confirmation")) }
    } catch (exc: CancellationException) {
        throw exc
    } catch (exc: Exception) {
        // The scope is checked again because it may have changed while rpc was suspended.
        if (expectedScope == controlScope) fail()
    }
}
