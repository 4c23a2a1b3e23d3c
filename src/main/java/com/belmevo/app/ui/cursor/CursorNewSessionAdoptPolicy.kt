package com.belmevo.app.ui.cursor

/**
 * Decides whether a Cursor session id is provisional and which id a newly created session adopts.
 */
object CursorNewSessionAdoptPolicy {
    fun isProvisional(sessionId: String): Boolean {
        val id = sessionId.trim()
        // Trimmed first, so a whitespace-only id counts as provisional.
        return id.isEmpty() || id == "new" || id.startsWith("cursor-new:")
    }

    /**
     * Canonical id wins over receipt id, skipping blank or provisional ones: canonical "new" with
     * receipt "abc" gives "abc".
     */
    fun createdSessionId(
        receiptSessionId: String?,
        canonicalSessionId: String? = null,
    ): String? =
        listOf(canonicalSessionId, receiptSessionId)
            .mapNotNull { it?.trim() }
            .firstOrNull { it.isNotEmpty() && !isProvisional(it) }

    /**
     * Adopts only a created id that is a real (non-provisional) id; the before/after
     * session inventories are not used to guess one.
     */
    fun selectCreated(
        createdSessionId: String?,
        beforeIds: Set<String>,
        afterIds: List<String>,
    ): String? {
        // beforeIds and afterIds are never read; null or provisional yields null.
        val created = createdSessionId?.trim()
        if (created != null && !isProvisional(created)) {
            return created
        }
        return null
    }
}
