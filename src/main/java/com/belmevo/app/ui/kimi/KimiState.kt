/*
 * Holds the immutable screen state for a managed agent engine, covering two sources ("acp" and
 * "kap") along with sessions, events, drafts and plan usage kept as raw JSON objects. Because
 * every field is a val, a change means building a new value with copy. Derived properties read
 * these fields to decide whether history or catalog loads are still due and whether cancelling or
 * acting is allowed.
 */
package com.belmevo.app.ui.kimi

import com.belmevo.app.ui.components.EngineUsagePolicy
import org.json.JSONObject

data class KimiState(
    val engine: ManagedAgentEngine = ManagedAgentEngine.KIMI,
    val source: String = "acp", // "acp" | "kap"
    val kapSources: List<JSONObject> = emptyList(),
    val kapUnavailable: String? = null,
    val nativeHistory: JSONObject = JSONObject(),
    val kapHistory: JSONObject = JSONObject(),
    val kapEvents: List<JSONObject> = emptyList(),
    val kapModels: List<JSONObject> = emptyList(),
    val kapModel: String = "",
    val draftScope: KimiDraftScope? = null,
    val active: Boolean = false,
    val deviceId: String = "",
    val sessionId: String = "",
    val kapObservationCurrent: Boolean = false,
    val online: Boolean = false,
    val busy: Boolean = false,
    val error: String? = null,
    val localInputs: List<JSONObject> = emptyList(),
    val sessions: List<JSONObject> = emptyList(),
    val events: List<JSONObject> = emptyList(),
    val sessionsFromCache: Boolean = false,
    val controls: List<JSONObject> = emptyList(),
    val configuration: JSONObject = JSONObject(),
    val receipts: Map<String, String> = emptyMap(),
    val draft: String = "",
    val attachments: List<JSONObject> = emptyList(),
    val historyTruncated: Boolean = false,
    val observationCurrent: Boolean = false,
    val nativeActive: Boolean = false,
    val activeOperationId: String? = null,
    val hasMoreBefore: Boolean = false,
    val opening: KimiOpeningTarget? = null,
    val catalogLoaded: Boolean = false,
    val historyLoadedFor: String = "",
    val paperStale: Boolean = false,
    val planUsage: EngineUsagePolicy.KimiPlanUsage? = null,
    val planUsageFresh: Boolean = false,
    val notice: String? = null,
    // serverId and startedAt of the computer-native source while source is "kap".
    val kapSource: JSONObject? = null,
) {
    // Compares historyLoadedFor with sessionId, so switching to a new session makes history
    // pending again until historyLoadedFor is set to that id; an error pauses it.
    val historyPending get() = active && source == "acp" &&
        sessionId.isNotBlank() && historyLoadedFor != sessionId && error == null

    val catalogPending get() = active && deviceId.isNotBlank() &&
        !catalogLoaded && error == null

    // The opening target is exposed only while no session is selected; once sessionId is non-blank
    // this yields null.
    val openingTarget get() = opening.takeIf { sessionId.isBlank() }

    // An explicit capabilities "cancel" key wins, and a non-boolean value counts as false. Without
    // that key, cancelling is allowed for every engine except OPENCODE.
    val canCancel get() = configuration.optJSONObject("capabilities")?.let { caps ->
        if (caps.has("cancel")) caps.optBoolean("cancel", false) else null
    } ?: (engine != ManagedAgentEngine.OPENCODE)

    // Offline always blocks acting; the "kap" source is checked before the engine, so it needs
    // kapObservationCurrent even for engines that use owned ACP.
    val canAct get() = online && when {
        source == "kap" -> kapObservationCurrent
        engine.usesOwnedACP -> true
        else -> observationCurrent
    }
}
