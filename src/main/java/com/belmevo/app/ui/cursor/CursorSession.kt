/*
 * CursorSession holds one Cursor chat session as the app shows it: stored wire fields plus
 * computed getters that pick its runtime kind, sidebar group, source label and the actions the UI
 * may offer. Most capability getters branch first on isDesktop, so the same flags mean different
 * things for desktop and legacy sessions. fromJson builds a session from a JSON object. It reads
 * top-level keys first, then a nested "projection" object, then defaults. toJson writes the fields
 * back under keys that fromJson also reads. restored and draft build sessions locally without a
 * server payload.
 */
package com.belmevo.app.ui.cursor

import org.json.JSONObject

/**
 * The nullable desktopCan* flags keep "not reported" apart from an explicit false, because the
 * getters below give null its own default.
 */
data class CursorSession(
    val id: String,
    val title: String,
    val workspace: String = "",
    val sourceDeviceId: String = "",
    val updatedAt: String? = null,
    val phase: CursorSessionPhase = CursorSessionPhase.IDLE,
    val model: String? = null,
    val mode: String = "agent",
    val unread: Boolean = false,
    val runtimeKind: String? = null,
    val protocol: String? = null,
    val historyKind: String = "quanemex",
    val controllable: Boolean = true,
    val desktopCanList: Boolean? = null,
    val desktopCanSend: Boolean? = null,
    val desktopCanCreate: Boolean? = null,
    val desktopCanCancel: Boolean? = null,
    val desktopCanRespondToPermission: Boolean? = null,
    val desktopCanRespondToQuestion: Boolean? = null,
    val desktopCanRespondToPlan: Boolean? = null,
    val resumeId: String = "",
    val pinned: Boolean = false,
    val pinnedPosition: Int? = null,
    val repositoryId: String = "",
    val repositoryName: String = "",
    val repositoryPosition: Int = 0,
    val snapshotPosition: Int? = null,
    val surface: String = "desktop",
    val archived: Boolean = false,
    val latestEventSequence: Int? = null,
    val originSessionId: String? = null,
    val capabilityRevision: String = ""
) {
    /**
     * A session counts as a continuation only when originSessionId is non-blank and differs from
     * its own id, so originSessionId equal to id gives false.
     */
    val isContinuation: Boolean get() = !originSessionId.isNullOrBlank() && originSessionId != id
    /**
     * A thread belongs to the desktop app only if it is desktop, not a continuation, and its
     * surface is not "terminal".
     */
    val isDesktopAppThread: Boolean get() = isDesktop && !isContinuation && surface != "terminal"
    val navigationTitle: String get() = title + if (isContinuation) {
        if (com.belmevo.app.util.L10n.isZh()) " · 续聊" else " · Continuation"
    } else {
        ""
    }

    /**
     * Any one of the three markers is enough, so runtimeKind "legacy_acp" with historyKind
     * "cursor_desktop" still counts as desktop.
     */
    val isDesktop: Boolean
        get() = runtimeKind == "desktop" || protocol == "desktop_bridge" || historyKind == "cursor_desktop"

    /**
     * Only two values come out, so a null or unknown runtimeKind on a non-desktop session reports
     * "legacy_acp".
     */
    val effectiveRuntimeKind: String
        get() = when {
            isDesktop -> "desktop"
            else -> "legacy_acp"
        }

    val isLegacyAcp: Boolean
        get() = !isDesktop

    /**
     * A blank repositoryId falls back to the display name, e.g. workspace "/home/u/proj/" gives
     * "workspace:proj", and falls back to plain "workspace" when both are blank.
     */
    val repositoryKey: String
        get() = repositoryId.ifBlank { repositoryDisplayName.takeIf { it.isNotBlank() }?.let { "workspace:$it" } ?: "workspace" }

    /**
     * Trailing slashes are trimmed before taking the last segment, so "/a/b/" yields "b" rather
     * than "". A workspace with no slash is returned whole.
     */
    val repositoryDisplayName: String
        get() = repositoryName.ifBlank { workspace.trimEnd('/').substringAfterLast('/') }

    /**
     * The order decides overlaps. A continuation of a legacy session is grouped under "terminal",
     * and a legacy session whose surface is "terminal" is grouped as "legacy".
     */
    val sidebarSurface: String
        get() = when {
            isContinuation -> "terminal"
            isLegacyAcp -> "legacy"
            surface == "terminal" -> "terminal"
            else -> "desktop"
        }

    /**
     * Uses the same precedence as sidebarSurface, so the label and the sidebar group stay
     * consistent.
     */
    val sourceLabel: String
        get() = when {
            isContinuation -> "Cursor CLI"
            isLegacyAcp -> if (com.belmevo.app.util.L10n.isZh()) "以前的后台任务" else "Previous"
            sidebarSurface == "terminal" -> if (com.belmevo.app.util.L10n.isZh()) "Cursor 终端" else "Cursor Terminal"
            else -> "Cursor Desktop"
        }

    /**
     * This is false only for a desktop session that explicitly reports desktopCanList as false.
     */
    val canList: Boolean
        get() = if (isDesktop) desktopCanList ?: true else true

    /**
     * Desktop sessions use desktopCanSend when it is reported. When it is absent, sending is
     * allowed unless desktopCanList is false and controllable is false. For example,
     * desktopCanSend null, desktopCanList false and controllable true gives true.
     */
    val canSend: Boolean
        get() = if (!isDesktop) controllable else desktopCanSend ?: (desktopCanList != false || controllable)

    /**
     * Desktop sessions need an explicit true from desktopCanCreate; non-desktop sessions can
     * always create.
     */
    val canCreate: Boolean
        get() = if (isDesktop) desktopCanCreate ?: false else true

    /**
     * The decision depends only on isDesktopAppThread; the stored desktopCanCancel flag is not
     * consulted here.
     */
    val supportsCancel: Boolean
        get() = CursorCancelCapabilityPolicy.supportsCancel(isDesktopAppThread)

    /**
     * A desktop session needs at least one respond flag that is explicitly true, since null counts
     * as false here.
     */
    val supportsInlineRequests: Boolean
        get() = if (!isDesktop) controllable else {
            desktopCanRespondToPermission == true ||
            desktopCanRespondToQuestion == true ||
            desktopCanRespondToPlan == true
        }

    /**
     * Runtime configuration and review are offered only to controllable non-desktop sessions.
     */
    val supportsRuntimeConfiguration: Boolean
        get() = !isDesktop && controllable

    val supportsReview: Boolean
        get() = !isDesktop && controllable

    /**
     * Nullable fields are written only when set, so a later fromJson finds them missing and
     * restores null or its default.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("sessionId", id)
        put("title", title)
        put("cwd", workspace)
        put("sourceDeviceId", sourceDeviceId)
        if (updatedAt != null) put("updatedAt", updatedAt)
        // The when covers every phase value; adding a phase means adding its wire string here.
        put("phase", when (phase) {
            CursorSessionPhase.NEEDS_INPUT -> "needs_input"
            CursorSessionPhase.WORKING -> "working"
            CursorSessionPhase.READY_FOR_REVIEW -> "ready_for_review"
            CursorSessionPhase.FAILED -> "failed"
            CursorSessionPhase.IDLE -> "idle"
        })
        if (model != null) put("modelId", model)
        put("modeId", mode)
        put("unread", unread)
        if (runtimeKind != null) put("runtimeKind", runtimeKind)
        if (protocol != null) put("protocol", protocol)
        put("historyKind", historyKind)
        put("controllable", controllable)
        desktopCanList?.let { put("desktopCanList", it) }
        desktopCanSend?.let { put("desktopCanSend", it) }
        desktopCanCreate?.let { put("desktopCanCreate", it) }
        desktopCanCancel?.let { put("desktopCanCancel", it) }
        desktopCanRespondToPermission?.let { put("desktopCanRespondToPermission", it) }
        desktopCanRespondToQuestion?.let { put("desktopCanRespondToQuestion", it) }
        desktopCanRespondToPlan?.let { put("desktopCanRespondToPlan", it) }
        put("resumeId", resumeId)
        put("pinned", pinned)
        if (pinnedPosition != null) put("pinnedPosition", pinnedPosition)
        put("repositoryId", repositoryId)
        put("repositoryName", repositoryName)
        put("repositoryPosition", repositoryPosition)
        if (snapshotPosition != null) put("snapshotPosition", snapshotPosition)
        put("surface", surface)
        put("archived", archived)
        if (latestEventSequence != null) put("latestEventSequence", latestEventSequence)
        if (originSessionId != null) put("originSessionId", originSessionId)
        put("capabilityRevision", capabilityRevision)
    }

    companion object {
        /**
         * Each string field takes the first non-blank candidate. optString returns "" for an
         * absent key, so missing and blank values are treated the same. The id can end up "" if
         * neither "sessionId" nor "id" is present. The title falls back to "New task", and unread
         * is true if any of its three flags is true.
         */
        fun fromJson(json: JSONObject): CursorSession {
            val projection = json.optJSONObject("projection")
            // Returns "" when every candidate is null or blank, which callers then turn into null
            // or a default.
            fun firstNonBlank(vararg values: String?): String = values.firstOrNull { !it.isNullOrBlank() }.orEmpty()
            // Looks for a non-null boolean at the top level, then in projection, then uses the
            // fallback. Null is returned only when no fallback is given.
            fun firstBoolean(key: String, fallback: Boolean? = null): Boolean? =
                json.optionalBoolean(key) ?: projection?.optionalBoolean(key) ?: fallback

            return CursorSession(
                id = firstNonBlank(json.optString("sessionId"), json.optString("id")),
                title = firstNonBlank(
                    json.optString("displayName"),
                    json.optString("title"),
                    projection?.optString("title"),
                    "New task"
                ),
                workspace = firstNonBlank(
                    json.optString("workspace"),
                    json.optString("cwd"),
                    json.optString("projectPath"),
                    projection?.optString("cwd"),
                    projection?.optString("projectPath")
                ),
                sourceDeviceId = firstNonBlank(json.optString("sourceDeviceId"), projection?.optString("sourceDeviceId")),
                updatedAt = firstNonBlank(json.optString("updatedAt"), projection?.optString("updatedAt")).ifBlank { null },
                phase = CursorSessionPhase.fromWire(
                    firstNonBlank(
                        json.optString("phase"),
                        json.optString("status"),
                        json.optString("runtimeStatus"),
                        projection?.optString("status")
                    )
                ),
                model = firstNonBlank(json.optString("modelId"), json.optString("model")).ifBlank { null },
                mode = firstNonBlank(json.optString("modeId"), json.optString("mode"), "agent"),
                unread = json.optBoolean("unread") || json.optBoolean("hasUnreadTurn") || projection?.optBoolean("unread") == true,
                runtimeKind = firstNonBlank(json.optString("runtimeKind"), projection?.optString("runtimeKind")).ifBlank { null },
                protocol = firstNonBlank(json.optString("protocol"), projection?.optString("protocol")).ifBlank { null },
                historyKind = firstNonBlank(
                    json.optString("historyKind"),
                    projection?.optString("historyKind"),
                    "quanemex"
                ),
                controllable = firstBoolean("controllable", true) ?: true,
                desktopCanList = firstBoolean("desktopCanList"),
                desktopCanSend = firstBoolean("desktopCanSend"),
                desktopCanCreate = firstBoolean("desktopCanCreate"),
                desktopCanCancel = firstBoolean("desktopCanCancel"),
                desktopCanRespondToPermission = firstBoolean("desktopCanRespondToPermission"),
                desktopCanRespondToQuestion = firstBoolean("desktopCanRespondToQuestion"),
                desktopCanRespondToPlan = firstBoolean("desktopCanRespondToPlan"),
                resumeId = firstNonBlank(json.optString("resumeId"), projection?.optString("resumeId")),
                pinned = firstBoolean("pinned", false) ?: false,
                pinnedPosition = json.optionalInt("pinnedPosition") ?: projection?.optionalInt("pinnedPosition"),
                repositoryId = firstNonBlank(json.optString("repositoryId"), projection?.optString("repositoryId")),
                repositoryName = firstNonBlank(json.optString("repositoryName"), projection?.optString("repositoryName")),
                repositoryPosition = json.optionalInt("repositoryPosition")
                    ?: projection?.optionalInt("repositoryPosition")
                    ?: 0,
                snapshotPosition = json.optionalInt("snapshotPosition") ?: projection?.optionalInt("snapshotPosition"),
                surface = firstNonBlank(json.optString("surface"), projection?.optString("surface"), "desktop"),
                archived = firstBoolean("archived", false) == true,
                latestEventSequence = json.optionalInt("latestEventSequence") ?: projection?.optionalInt("latestEventSequence"),
                originSessionId = firstNonBlank(json.optString("originSessionId"), projection?.optString("originSessionId")).takeIf { it.isNotBlank() && it != "null" },
                capabilityRevision = firstNonBlank(json.optString("capabilityRevision"), projection?.optString("capabilityRevision"))
            )
        }

        /**
         * An id starting with "desktop:" selects the desktop markers; any other id becomes a
         * legacy ACP session on the terminal surface. Both variants are non-controllable with
         * desktopCanSend false, so canSend is false either way. A blank title falls back to the
         * id.
         */
        fun restored(id: String, cwd: String = "", title: String = "", resumeId: String = ""): CursorSession {
            val restoredTitle = title.ifBlank { id }
            val isDesktop = id.startsWith("desktop:")
            return CursorSession(
                id = id,
                title = restoredTitle,
                workspace = cwd,
                runtimeKind = if (isDesktop) "desktop" else "legacy_acp",
                protocol = if (isDesktop) "desktop_bridge" else "acp",
                historyKind = if (isDesktop) "cursor_desktop" else "verified_acp",
                controllable = false,
                desktopCanList = true,
                desktopCanSend = false,
                resumeId = resumeId,
                surface = if (isDesktop) "desktop" else "terminal"
            )
        }

        /**
         * The draft carries desktop markers with list, send and create allowed, but its surface is
         * "terminal". That makes isDesktopAppThread false and places the draft in the "terminal"
         * sidebar group.
         */
        fun draft(cwd: String): CursorSession = CursorSession(
            id = "new",
            title = com.belmevo.app.util.L10n.cursorNewSession,
            workspace = cwd,
            runtimeKind = "desktop",
            protocol = "desktop_bridge",
            historyKind = "cursor_desktop",
            desktopCanList = true,
            desktopCanSend = true,
            desktopCanCreate = true,
            surface = "terminal"
        )
    }
}
