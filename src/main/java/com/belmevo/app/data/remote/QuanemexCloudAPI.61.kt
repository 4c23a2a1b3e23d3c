package com.belmevo.app.data.remote

import android.content.Context
import com.belmevo.app.ui.chat.ComputerSidebar
import javax.inject.Singleton

/**
 * Every argument has a default, so this builds with no arguments, and the three nullable
 * dependencies stay null.
 */
@Singleton
class QuanemexCloudAPI(
    baseUrls: List<String> = CloudBackendEndpoints.appBaseUrls,
    private val webUrls: List<String> = CloudBackendEndpoints.appWebUrls,
    private val sessionManager: DeviceSessionManager? = null,
    private val localMessageStore: LocalMessageStore? = null,
    context: Context? = null,
) {

    data class ComputerSessionRow(
        val id: String,
        val title: String?,
        val updatedAt: Double?,
    )

    data class ComputerSessionDirectory(
        val sessions: List<ComputerSessionRow>,
        val sidebar: ComputerSidebar?,
    )

    /**
     * Only ok and online are required. Unset fields mean protocol version 1, every feature flag
     * off, and empty ids.
     */
    data class ComputerStatus(
        val ok: Boolean,
        val online: Boolean,
        val hasSyncedPaper: Boolean = false,
        val lastFocusedSessionId: String = "",
        val protocolVersion: Int = 1,
        val machineId: String = "",
        val events: Boolean = false,
        val queue: Boolean = false,
        val questions: Boolean = false,
        val approvals: Boolean = false,
        val steer: Boolean = false,
        val promptMedia: Boolean = false,
    )

    data class CursorUsageWindow(
        val remainingCents: Double?,
        val limitCents: Double?,
        val usedPercent: Double?,
        val remainingPercent: Double?,
        val resetsAt: Double?,
    )

    data class DeviceSkillPreference(
        val skillId: String,
        val enabled: Boolean,
    )

    data class DictionarySnapshot(
        val words: List<String>,
        val version: Int,
        val limit: Int,
        val aliases: Map<String, List<String>>? = null,
    )

    /**
     * Extends IllegalStateException, so catching that type also catches a version conflict. The
     * server's current snapshot is carried with it.
     */
    class DictionaryConflictException(val server: DictionarySnapshot) :
        IllegalStateException("dictionary_version_conflict")

    private data class DiskAgentSessionPayload(
        val payload: AgentSessionPayload,
        val fetchedAtMs: Long,
    )

}
