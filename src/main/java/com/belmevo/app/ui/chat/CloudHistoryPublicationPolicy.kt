package com.belmevo.app.ui.chat

/** Joins a canonical cloud page with held rows that are not yet in that page. */
object CloudHistoryPublicationPolicy {
    fun <Row> join(
        canonical: List<Row>,
        held: List<Row>,
        unconfirmedLegacy: Boolean,
        identity: (Row) -> String,
    ): List<Row> {
        // Unconfirmed legacy pages are published without held rows.
        if (unconfirmedLegacy) return canonical

        // Canonical rows keep their order, and held rows are appended only when their identity is
        // absent from canonical.
        val current = canonical.mapTo(mutableSetOf(), identity)
        return canonical + held.filter { identity(it) !in current }
    }
}
