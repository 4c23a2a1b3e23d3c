/*
 * Sorts sessions into inbox buckets and splits the current session out of the sidebar. group
 * returns every bucket in enum order, even empty ones. Each bucket is sorted newest first by
 * updatedAt. Sessions flagged isLegacyAcp go to LEGACY whatever their phase.
 */
package com.belmevo.app.ui.cursor

internal object CursorInboxPolicy {

    fun group(sessions: List<CursorSession>): Map<CursorInboxGroup, List<CursorSession>> {
        val out = linkedMapOf<CursorInboxGroup, MutableList<CursorSession>>()
        for (group in CursorInboxGroup.entries) {
            out[group] = mutableListOf()
        }
        for (session in sessions) {
            val group = bucketFor(session)
            // The non-null assertion holds because every enum entry was seeded above.
            out[group]!!.add(session)
        }
        for (list in out.values) {
            // updatedAt is compared as a string, so the order is lexicographic; a null sorts as ""
            // and lands last.
            list.sortByDescending { it.updatedAt ?: "" }
        }
        return out
    }

    private fun bucketFor(session: CursorSession): CursorInboxGroup {
        if (session.isLegacyAcp) return CursorInboxGroup.LEGACY
        return when (session.phase) {
            CursorSessionPhase.NEEDS_INPUT -> CursorInboxGroup.NEEDS_INPUT
            CursorSessionPhase.WORKING -> CursorInboxGroup.WORKING
            CursorSessionPhase.READY_FOR_REVIEW -> CursorInboxGroup.READY_FOR_REVIEW
            else -> CursorInboxGroup.RECENT
        }
    }

    /** Splits the current session out of the sidebar sections. */
    fun sections(sessions: List<CursorSession>, currentId: String): Pair<CursorSession?, List<CursorSidebarSection>> {
        // With no match, pinned is null and rest is the whole list; duplicate ids are all removed
        // from rest.
        val pinned = sessions.firstOrNull { it.id == currentId }
        val rest = sessions.filterNot { it.id == currentId }
        return pinned to CursorSidebarPolicy.sections(rest)
    }
}
