package com.belmevo.app.ui.chat

object CloudHistoryCheckpointPolicy {
    /**
     * Length prefixes keep keys distinct: ("a|b", "c", "d") gives "3:a|b|1:c|1:d", which a plain
     * "|" join would confuse with ("a", "b|c", "d").
     */
    fun key(account: String, mode: String, session: String): String =
        listOf(account, mode, session).joinToString("|") { "${it.length}:$it" }

    /** The checkpoint if present, else the first local id, else empty. */
    fun begin(localIds: List<String>, checkpoint: String?): String =
        checkpoint ?: localIds.firstOrNull().orEmpty()

    /** The begin id as a one-element set, or an empty set when it is blank. */
    fun anchorIds(localIds: List<String>, checkpoint: String?): Set<String> =
        begin(localIds, checkpoint).takeIf(String::isNotBlank)?.let(::setOf).orEmpty()
}
