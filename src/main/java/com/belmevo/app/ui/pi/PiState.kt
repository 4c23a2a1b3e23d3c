/*
 * Holds one immutable snapshot of the Pi screen: connection and readiness flags, the selected
 * session reference, JSON lists for sessions, messages, events and models, and the draft, error
 * and loading flags. Its computed properties are recalculated from these fields on every read, so
 * any copy with changed fields gets consistent transcript and gating flags.
 */
package com.belmevo.app.ui.pi

import com.belmevo.app.ui.kimi.KimiDraftScope
import org.json.JSONObject

data class PiState(
    val active: Boolean = false,
    val online: Boolean = false,
    val watchReady: Boolean = false,
    val busy: Boolean = false,
    val initializing: Boolean = false,
    val deviceId: String = "",
    val ref: PiSessionRef? = null,
    val sessions: List<JSONObject> = emptyList(),
    val sessionsFromCache: Boolean = false,
    val messages: List<JSONObject> = emptyList(),
    val events: List<JSONObject> = emptyList(),
    val controls: List<JSONObject> = emptyList(),
    val configuration: JSONObject = JSONObject(),
    val models: List<JSONObject> = emptyList(),
    val receipts: Map<String,String> = emptyMap(),
    val receiptTargets: Map<String, String> = emptyMap(),
    val activeOperationId: String? = null,
    val draftScope: KimiDraftScope? = null, val draft: String = "",
    val attachments: List<JSONObject> = emptyList(),
    val newCwd: String? = null,
    val error: String? = null,
    val catalogLoaded: Boolean = false, val resumingSessionId: String? = null,
    val earlier: PiEarlierHistory = PiEarlierHistory(),
    val loadingEarlier: Boolean = false,
    val paperStale: Boolean = false,
) {
    /**
     * Earlier history for the current ref comes first and live messages follow, so older pages
     * appear above newer ones.
     */
    val transcriptMessages: List<JSONObject> get() = earlier.messagesFor(ref) + messages
    val canLoadEarlier: Boolean get() = online && earlier.canLoad(ref)
    /**
     * Any non-null error stops the catalog from counting as pending, even when it has not loaded
     * yet.
     */
    val catalogPending: Boolean get() = active && deviceId.isNotBlank() && !catalogLoaded && error == null
    /**
     * Yields an empty string when no ref is selected, which selectedReceipts treats as no session.
     */
    val sessionId: String get() = ref?.sessionId ?: ""
    /**
     * Acting needs either a selected session or a pending newCwd, besides being online,
     * watch-ready and not initializing.
     */
    val canAct: Boolean get() = online && watchReady && !initializing && (ref != null || newCwd != null)
    /**
     * Keeps only receipts whose key maps, through receiptTargets, to the selected ref's delivery
     * target.
     */
    val selectedReceipts: Map<String, String> get() = if (sessionId.isBlank()) emptyMap() else receipts.filter { receiptTargets[it.key] == ref?.deliveryTarget }
    // Sessions with a "tui:" epoch can't send while an operation or native UI is active.
    val canSend: Boolean get() = canAct && !busy && !(ref?.sessionEpoch?.startsWith("tui:") == true && (activeOperationId != null || configuration.optJSONObject("nativeUI") != null))
}
