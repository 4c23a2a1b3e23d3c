/*
 * Models one session and reconciles a freshly received session list with the previously known one.
 * mergeSessionLists matches each incoming session to an existing one by key and runs mergedWith on
 * the pair. mergedWith decides whether the incoming title or the existing title survives, fills a
 * few fields from the existing copy when they are missing, and takes sidebar fields from the
 * incoming copy only when it declares them. The derived properties read status, activeFlags,
 * openIn and the live flags, and they use whatever values the merge produced.
 */
package com.belmevo.app.data.model

data class CCSession(
    val key: String,
    val displayName: String,
    val status: String,
    val cwd: String,
    val projectPath: String,
    val totalMessages: Int,
    val updatedAt: String?,
    val sourceDeviceId: String? = null,
    val nameSource: String? = null,
    /**
     * Live signals projected by the home device. Either one being set makes the
     * session count as live-synced ([isLiveSync]).
     */
    val live: Boolean = false,
    val controllable: Boolean = false,
    val termId: String? = null,
    /**
     * Where the session came from and where it is open. [openIn] drives
     * [isCodexDesktopAppOpen] and [isExternalOpen].
     */
    val origin: String? = null,
    val openIn: String? = null,
    val appChat: Boolean = false,
    /**
     * Revision and timestamp of the current title. The timestamps are compared
     * as plain strings in [mergedWith].
     */
    val titleRevision: String? = null,
    val titleUpdatedAt: String? = null,
    /**
     * Sidebar fields. When merging, each is taken from the incoming value only if
     * it is listed in [sidebarProjectionFields]; otherwise the existing value is kept.
     */
    val pinned: Boolean = false,
    val pinnedPosition: Int? = null,
    val projectId: String? = null,
    val projectRoot: String? = null,
    val projectPosition: Int? = null,
    val projectPinned: Boolean = false,
    val recencyAt: String? = null,
    val hasUnreadTurn: Boolean? = null,
    val activeFlags: List<String>? = null,
    val gitBranch: String? = null,
    val archived: Boolean = false,
    /** Names of the sidebar fields this value carries. */
    val sidebarProjectionFields: Set<String>? = null,
    val summary: String? = null,
    val lastAgentMessageAt: String? = null,
    val source: String? = null
) {
    /**
     * Only these four sources count. "app-title" and "preview" are left out here and are checked
     * separately in mergedWith.
     */
    val hasRealTitle: Boolean
        get() = nameSource == "custom-title" || nameSource == "recap" ||
            nameSource == "ai-title" || nameSource == "command"

    /**
     * A blank title, or one from "user-text", falls back to shortId. For example, a displayName of
     * "  " shows the first eight characters of key.
     */
    val codexSidebarTitle: String
        get() = displayName.trim()
            .takeIf { it.isNotEmpty() && nameSource != "user-text" }
            ?: shortId

    val isLiveSync: Boolean
        get() = live || controllable

    val isCodexDesktopAppOpen: Boolean
        get() = openIn == "desktop-app"

    val isCodexAppSynced: Boolean
        get() = isCodexDesktopAppOpen || isLiveSync

    /**
     * A null activeFlags is treated as an empty list, so in that case only status "pending" makes
     * this true.
     */
    val codexIsWaitingForUser: Boolean
        get() = status == "pending" ||
            activeFlags.orEmpty().any { it == "waitingOnApproval" || it == "waitingOnUserInput" }

    /**
     * A session open in a terminal counts as external only while it is not live-synced.
     */
    val isExternalOpen: Boolean
        get() = !isLiveSync && !isCodexDesktopAppOpen && openIn == "terminal"

    val externalOpenKind: String?
        get() = if (isExternalOpen) "terminal" else null

    /**
     * A key shorter than eight characters is returned whole.
     */
    val shortId: String get() = key.take(8)

    /**
     * The revision and timestamp set here are what the stale and first-revision checks in
     * mergedWith compare against on the next merge.
     */
    fun replacingTitle(
        title: String,
        source: String,
        revision: String?,
        updatedAt: String?
    ): CCSession = copy(
        displayName = title,
        nameSource = source,
        titleRevision = revision,
        titleUpdatedAt = updatedAt
    )

    /**
     * With no match, the incoming session is used unchanged, including any null fields.
     */
    private fun mergedWith(engine: String, existing: CCSession?): CCSession {
        if (existing == null) return this

        val incomingRevision = titleRevision
        val existingRevision = existing.titleRevision
        // The timestamps are compared as strings, so the order is lexicographic. For example, an
        // incoming "10" against an existing "9" gives "10" < "9", which is true, so the incoming
        // revision is treated as stale.
        val hasStaleRevision = existingRevision != null &&
            incomingRevision != null &&
            incomingRevision != existingRevision &&
            existing.titleUpdatedAt != null &&
            (titleUpdatedAt == null || titleUpdatedAt < existing.titleUpdatedAt)
        // Whenever the existing copy has a revision and the incoming one repeats it or has none,
        // the existing title is kept, even if the incoming text differs.
        val hasFirstRevision = existingRevision != null &&
            (incomingRevision == null || incomingRevision == existingRevision)

        val codexAppTitleProtected = engine == "codex" &&
            existing.nameSource == "app-title" &&
            nameSource != "app-title"
        val nativeTitleProtected = engine != "codex" &&
            existing.nameSource == "custom-title" &&
            nameSource != "custom-title"
        // A blank incoming title never replaces a non-blank one.
        val emptyTitleProtected = displayName.isBlank() && existing.displayName.isNotBlank()
        // The incoming title counts as a fallback when it has no source or comes from "user-text".
        // This flag also controls how openIn and appChat are merged below.
        val cwdFallback = nameSource == null || nameSource == "user-text"
        val existingHasRealTitle = existing.nameSource == "app-title" ||
            existing.nameSource == "preview"
        val codexBackendTitleProtected = engine == "codex" &&
            cwdFallback &&
            existingHasRealTitle
        val nativeBackendTitleProtected = engine != "codex" &&
            !hasRealTitle &&
            existing.hasRealTitle
        // Any single guard is enough. The four title fields are then all taken from the existing
        // copy together, so the title, source, revision and timestamp stay consistent with each
        // other.
        val keepExistingTitle = hasStaleRevision ||
            hasFirstRevision ||
            emptyTitleProtected ||
            codexAppTitleProtected ||
            nativeTitleProtected ||
            codexBackendTitleProtected ||
            nativeBackendTitleProtected

        // sourceDeviceId and origin keep the existing value when the incoming one is null. openIn
        // and appChat do that only for codex sessions with a fallback title. Otherwise the
        // incoming value wins, even when it is null or false.
        return copy(
            displayName = if (keepExistingTitle) existing.displayName else displayName,
            sourceDeviceId = sourceDeviceId ?: existing.sourceDeviceId,
            nameSource = if (keepExistingTitle) existing.nameSource else nameSource,
            origin = origin ?: existing.origin,
            openIn = if (engine == "codex" && cwdFallback) {
                // For example, an incoming null with an existing "desktop-app" keeps
                // "desktop-app", so isCodexDesktopAppOpen stays true.
                openIn ?: existing.openIn
            } else {
                openIn
            },
            appChat = if (engine == "codex" && cwdFallback) {
                // Once true, appChat stays true through later fallback-titled updates.
                appChat || existing.appChat
            } else {
                appChat
            },
            titleRevision = if (keepExistingTitle) existing.titleRevision else titleRevision,
            titleUpdatedAt = if (keepExistingTitle) existing.titleUpdatedAt else titleUpdatedAt,
            pinned = projected(
                session = this,
                field = "pinned",
                value = pinned,
                existingValue = existing.pinned
            ),
            pinnedPosition = projected(
                session = this,
                field = "pinnedPosition",
                value = pinnedPosition,
                existingValue = existing.pinnedPosition
            ),
            projectId = projected(
                session = this,
                field = "projectId",
                value = projectId,
                existingValue = existing.projectId
            ),
            projectRoot = projected(
                session = this,
                field = "projectRoot",
                value = projectRoot,
                existingValue = existing.projectRoot
            ),
            projectPosition = projected(
                session = this,
                field = "projectPosition",
                value = projectPosition,
                existingValue = existing.projectPosition
            ),
            projectPinned = projected(
                session = this,
                field = "projectPinned",
                value = projectPinned,
                existingValue = existing.projectPinned
            ),
            recencyAt = projected(
                session = this,
                field = "recencyAt",
                value = recencyAt,
                existingValue = existing.recencyAt
            ),
            hasUnreadTurn = projected(
                session = this,
                field = "hasUnreadTurn",
                value = hasUnreadTurn,
                existingValue = existing.hasUnreadTurn
            ),
            activeFlags = projected(
                session = this,
                field = "activeFlags",
                value = activeFlags,
                existingValue = existing.activeFlags
            ),
            gitBranch = projected(
                session = this,
                field = "gitBranch",
                value = gitBranch,
                existingValue = existing.gitBranch
            ),
            archived = projected(
                session = this,
                field = "archived",
                value = archived,
                existingValue = existing.archived
            ),
            sidebarProjectionFields = sidebarProjectionFields ?: existing.sidebarProjectionFields
        )
    }

    /**
     * The check reads the incoming session's field set. If that set is null, every sidebar field
     * keeps its existing value.
     */
    private fun <T> projected(
        session: CCSession,
        field: String,
        value: T,
        existingValue: T
    ): T = if (session.sidebarProjectionFields?.contains(field) == true) value else existingValue

    companion object {
        fun mergeSessionLists(
            engine: String,
            existing: List<CCSession>,
            incoming: List<CCSession>
        ): List<CCSession> {
            // If existing has duplicate keys, associateBy keeps the last one. Existing sessions
            // with no incoming match are left out of the result, and the output follows the
            // incoming order.
            val existingByKey = existing.associateBy { it.key }
            return incoming.map { session -> session.mergedWith(engine, existingByKey[session.key]) }
        }
    }
}
