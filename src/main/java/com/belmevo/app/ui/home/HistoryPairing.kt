package com.belmevo.app.ui.home

import com.belmevo.app.data.model.ChatMessage

/**
 * Fold a newest-first message list into user/assistant pairs by a chronological
 * scan: an assistant message binds with the immediately preceding unpaired user
 * message; whatever is left unbound degrades to a single-sided pair rather than
 * being dropped. The result is newest-first again.
 */
fun pairHistory(newestFirst: List<ChatMessage>): List<HistoryPair> {
    val out = ArrayList<HistoryPair>()
    var pending: ChatMessage? = null
    for (m in newestFirst.asReversed()) { // chronological (oldest first)
        if (m.role == "user") {
            // Two user messages in a row: the earlier one never gets a reply.
            if (pending != null) out.add(HistoryPair(pending, null)) // orphan earlier user
            pending = m
        } else { // any non-user role
            val u = pending
            // Clearing pending makes a second consecutive assistant message an assistant-only row.
            if (u != null) { out.add(HistoryPair(u, m)); pending = null }
            else out.add(HistoryPair(null, m))
        }
    }
    // The newest message, still awaiting a reply.
    if (pending != null) out.add(HistoryPair(pending, null))
    // Newest-first [a2, u2, u1] gives [(u2,a2), (u1,null)].
    return out.asReversed()
}
