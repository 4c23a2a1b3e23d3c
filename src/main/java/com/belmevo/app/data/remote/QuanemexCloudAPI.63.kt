package com.belmevo.app.data.remote

import com.belmevo.app.data.model.CCMedia
import javax.inject.Singleton

// Nested data holders of QuanemexCloudAPI for Grok events, history pages and turns,
// scoped requests, send results and sessions.
@Singleton
class QuanemexCloudAPI {

    /**
     * Only seq, kind, text and paramsJson are non-null; every other field may be null, so readers
     * must handle each being absent.
     */
    data class GrokEvent(
        val seq: Int,
        val kind: String,
        val text: String,
        val requestId: String?,
        val promptId: String?,
        val title: String?,
        val ok: Boolean?,
        val callId: String?,
        val tool: String?,
        val engine: String?,
        val paramsJson: String,
        val phase: String?,
        val tuiPhase: String?,
        val active: Boolean?,
        val startedAt: String?,
        val label: String?,
        val id: String?,
        val toolCallId: String?,
        val toolTextMode: String?,
        val media: List<CCMedia>?,
        val mediaTurnId: String?
    )

    /**
     * media defaults to null, so a text-only turn needs just kind and text.
     */
    data class GrokHistoryTurn(
        val kind: String,
        val text: String,
        val media: List<CCMedia>? = null
    )

    data class GrokHistoryPage(
        val turns: List<GrokHistoryTurn>,
        val startIndex: Int,
        val total: Int
    )

    /**
     * Private, so scoped requests exist only inside QuanemexCloudAPI; deviceId and selection may
     * both be null.
     */
    private data class GrokScopedRequest(
        val path: String,
        val deviceId: String?,
        val selection: Pair<Any, String>?
    )

    data class GrokSendResult(
        val delivered: Boolean,
        val error: String?
    )

    /**
     * Only key, displayName, status, cwd and presence are required; the rest have defaults
     * (activity "idle", totalMessages 0, empty activeFlags), so a sparse session record still
     * builds.
     */
    data class GrokSession(
        val key: String,
        val displayName: String,
        val status: String,
        val cwd: String,
        val presence: String,
        val activity: String = "idle",
        val workPhase: String? = null,
        val tuiPhase: String? = null,
        val phaseStartedAt: String? = null,
        val tuiLabel: String? = null,
        val updatedAt: String? = null,
        val lastActiveAt: String? = null,
        val totalMessages: Int = 0,
        val model: String? = null,
        val effort: String? = null,
        val permissionMode: String? = null,
        val gitBranch: String? = null,
        val lastTurnSummary: String? = null,
        val pendingPromptId: String? = null,
        val pendingPromptTitle: String? = null,
        val activeFlags: List<String> = emptyList(),
        val hasUnreadTurn: Boolean = false,
        val sourceDeviceId: String? = null
    )
}
