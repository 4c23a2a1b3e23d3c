package com.belmevo.app.data.remote

import com.belmevo.app.data.model.CCMedia
import javax.inject.Singleton

@Singleton
class QuanemexCloudAPI {

    /** Thrown when no end-to-end session key is available for an engine's session. */
    class E2EMissingSessionKeyException(engine: String, sessionId: String) :
        IllegalStateException("e2e_key_unavailable:$engine:$sessionId")

    /**
     * End-to-end encryption policy for an engine. `pendingEngines` lists the
     * engines whose policy has not been confirmed yet.
     */
    data class E2EPolicyResponse(
        val enabled: Boolean,
        val revision: Int,
        val confirmed: Boolean?,
        val pendingEngines: List<String>
    )

    // --- Engine usage meters ---

    data class EngineUsageResponse(
        val windows: List<EngineUsageWindow> = emptyList(),
        val observedAt: Double? = null,
        val stale: Boolean = true,
        val sourceDeviceId: String? = null,
        val sourceScope: String? = null,
        val error: String? = null
    )

    /**
     * One window of an engine usage meter, identified by id. usedPercent and resetsAt are nullable
     * without defaults, so a caller must state explicitly when a window has no reading or no reset
     * time. sourceUpdatedAt defaults to null when the source gives no update time.
     */
    data class EngineUsageWindow(
        val id: String,
        val usedPercent: Double?,
        val resetsAt: Double?,
        val sourceUpdatedAt: Double? = null
    )

    // --- Grok bridge and session creation ---

    /** State of a Grok bridge runtime: whether it is online and ready, and why not. */
    data class GrokBridgeInfo(
        val online: Boolean,
        val ready: Boolean,
        val notReadyReason: String?
    )

    /** Result of creating a Grok session. */
    data class GrokCreateResult(
        val ok: Boolean,
        val sessionId: String?,
        val delivered: Boolean?,
        val error: String?,
        /** The device that received the create request, when reported. */
        val sourceDeviceId: String? = null
    )

    // --- Grok live transport ---

    /** One row of a Grok session's live event stream. */
    class GrokEvent(
        val seq: Int,
        val kind: String,
        val text: String,
        val requestId: String? = null,
        val promptId: String? = null,
        val title: String? = null,
        val ok: Boolean? = null,
        val callId: String? = null,
        val tool: String? = null,
        val engine: String? = null,
        /** Raw JSON of the entry's params, `"{}"` when absent. */
        val paramsJson: String = "{}",
        val phase: String? = null,
        val tuiPhase: String? = null,
        val active: Boolean? = null,
        val startedAt: String? = null,
        val label: String? = null,
        val id: String? = null,
        val toolCallId: String? = null,
        val toolTextMode: String? = null,
        val media: List<CCMedia>? = null,
        val mediaTurnId: String? = null
    )

}
