/*
 * Decides whether to reopen the last-picked session or show the picker. Blank ids and "new" are
 * never persisted.
 */
package com.belmevo.app.ui.cursor

internal object CursorLastSessionRestorePolicy {

    fun restoredSession(lastPicked: String, cwd: String, listed: List<CursorSession>): CursorSession {
        val match = listed.firstOrNull { it.id == lastPicked }
        // An unlisted id is rebuilt through CursorSession.restored with the given cwd.
        return match ?: CursorSession.restored(id = lastPicked, cwd = cwd)
    }

    fun shouldOpenRestoredSession(
        lastPicked: String?,
        listedIds: List<String>,
        listSettled: Boolean,
    ): Boolean {
        val id = persistable(lastPicked.orEmpty()) ?: return false
        // For example, id "a" opens while the list is unsettled; once settled without "a", the
        // picker shows.
        return id in listedIds || !listSettled
    }

    fun shouldShowPicker(
        lastPicked: String?,
        listedIds: List<String>,
        listSettled: Boolean,
    ): Boolean = !shouldOpenRestoredSession(lastPicked, listedIds, listSettled)

    fun persistable(sessionId: String): String? {
        val id = sessionId.trim()
        // Checked after trimming, so "  new " is rejected too.
        if (id.isEmpty() || id == "new") return null
        return id
    }
}
