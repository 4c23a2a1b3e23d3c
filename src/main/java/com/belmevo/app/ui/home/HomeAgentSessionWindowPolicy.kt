package com.belmevo.app.ui.home

import com.belmevo.app.data.model.CCSession

object HomeAgentSessionWindowPolicy {
    fun cards(engine: String, sessions: List<CCSession>, limit: Int, mustKeep: Set<String>): List<CCSession> {
        // Agent engines list every session; the others only those that already have messages.
        val eligible = when (engine) { "grokbuild", "cursor", "codex" -> sessions else -> sessions.filter { it.totalMessages > 0 } }
        // Codex keeps the order it was given; the rest are newest first.
        val base = (if (engine == "codex") eligible else eligible.sortedByDescending { it.updatedAt.orEmpty() }).take(limit).toMutableList()
        // Must-keep sessions are appended after the window in input order, skipping duplicates, so
        // the result can exceed limit: limit 15 plus two outside keys gives 17.
        val keys = base.mapTo(HashSet()) { it.key }
        sessions.forEach { if (it.key in mustKeep && keys.add(it.key)) base.add(it) }
        return base
    }
}
