package com.belmevo.app.ui.dsh

import org.json.JSONObject

// Immutable snapshot of the Dsh console state.
data class DshState(
    val active: Boolean = false,
    // Selected device / session.
    val deviceId: String = "",
    val ownerEpoch: String = "",
    val sessionId: String = "",
    val online: Boolean = false,
    val conditionalCancel: Boolean = false,
    val setupPending: Boolean = false,
    val observationReady: Boolean = false,
    val busy: Boolean = false,
    val sessions: List<JSONObject> = emptyList(),
    val events: List<JSONObject> = emptyList(),
    // True when `sessions` holds a cached list rather than a fresh one.
    val sessionsFromCache: Boolean = false,
    val controls: List<JSONObject> = emptyList(),
    val configuration: JSONObject = JSONObject(),
    val submissions: List<JSONObject> = emptyList(),
    val receipts: Map<String, String> = emptyMap(),
    val activeOperationId: String? = null,
    val queuedOperationIds: Set<String> = emptySet(),
    val cancellingQueued: Set<String> = emptySet(),
    val draftScope: DshDraftScope? = null,
    val draft: String = "",
    val attachments: List<JSONObject> = emptyList(),
    val hasMoreBefore: Boolean = false,
    val historyComplete: Boolean = true,
    // Last error, or null.
    val error: String? = null,
    // True once the session catalog has loaded.
    val catalogLoaded: Boolean = false,
    // Session being resumed, or null.
    val resumingSessionId: String? = null,
    val paperStale: Boolean = false,
    // Last notice (a status line that is not an error), or null.
    val notice: String? = null,
) {
    // True while a device is selected but its catalog has neither loaded nor failed.
    val catalogPending: Boolean
        get() = active && deviceId.isNotBlank() && !catalogLoaded && error == null

    // The device is online, the session observation is ready and a session is selected.
    val canAct: Boolean get() =
        online && observationReady && sessionId.isNotBlank()

    // Stop needs canAct, conditional cancel advertised in the configuration's
    // capabilities, and an active operation.
    val canStop: Boolean get() =
        canAct &&
        conditionalCancel &&
        configuration.optJSONObject("capabilities")?.optBoolean("conditionalCancel") == true &&
        activeOperationId != null

    // True if any receipt is "unconfirmed".
    val unconfirmed: Boolean get() = receipts.values.any { it == "unconfirmed" }
}
