package com.belmevo.app.data.remote

import javax.inject.Singleton

/**
 * The injector hands out one shared instance; the nested types are immutable values with no link
 * to it.
 */
@Singleton
class QuanemexCloudAPI {

    data class GrokSession(
        val key: String,
        val displayName: String,
        val status: String,
        val cwd: String,
        val presence: String,
        val activity: String,
        val workPhase: String?,
        val tuiPhase: String?,
        val phaseStartedAt: String?,
        val tuiLabel: String?,
        val updatedAt: String?,
        val lastActiveAt: String?,
        val totalMessages: Int,
        val model: String?,
        val effort: String?,
        val permissionMode: String?,
        val gitBranch: String?,
        val lastTurnSummary: String?,
        val pendingPromptId: String?,
        val pendingPromptTitle: String?,
        val activeFlags: List<String>,
        val hasUnreadTurn: Boolean,
        val sourceDeviceId: String?,
    )

    /**
     * sourceDeviceId defaults to null so callers may omit it; each session also carries its own.
     */
    data class GrokSessionsResult(
        val sessions: List<GrokSession>,
        val online: Boolean,
        val ready: Boolean,
        val sourceDeviceId: String? = null,
    )

    /**
     * Any of the three figures may be null, so readers must handle a missing value.
     */
    data class GrokUsageWindow(
        val id: String,
        val usedPercent: Double?,
        val remainingPercent: Double?,
        val resetsAt: Double?,
    )

    data class UsageAppStats(
        val activeDays: Int,
        val currentStreak: Int,
        val monthActiveDays: Int,
    )

}
