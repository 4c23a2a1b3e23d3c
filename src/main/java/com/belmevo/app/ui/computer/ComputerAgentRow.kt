package com.belmevo.app.ui.computer

import org.json.JSONObject

/** One agent row parsed from a JSON object. */
data class ComputerAgentRow(
    val kind: String,
    val engine: String?,
    val sessionId: String?,
    val title: String?,
    val project: String?,
    val state: String,
    val planDone: Int?,
    val planTotal: Int?,
    val waitingKind: String?,
    val waitingText: String?,
    val waitingToolName: String?,
    val step: String?,
    val updatedAt: Double?,
    val lastActiveAt: Double?
) {
    /**
     * Quanemex rows are keyed by session only; other rows by engine, project and title, with null
     * parts left empty, e.g. engine "x", project null, title "t" gives "external-x--t". Rows
     * matching on all three share an id.
     */
    val id: String
        get() = if (kind == "quanemex") {
            "quanemex-${sessionId ?: ""}"
        } else {
            "external-${engine ?: ""}-${project ?: ""}-${title ?: ""}"
        }

    companion object {
        /** Parse one row. Returns null if "kind" or "state" is missing. */
        fun parse(j: JSONObject): ComputerAgentRow? {
            // A row lacking kind or state is dropped rather than defaulted.
            val kind = j.str("kind") ?: return null
            val state = j.str("state") ?: return null
            val plan = j.optJSONObject("plan")
            val waiting = j.optJSONObject("waiting")
            return ComputerAgentRow(
                kind = kind,
                engine = j.str("engine"),
                sessionId = j.str("sessionId"),
                title = j.str("title"),
                project = j.str("project"),
                state = state,
                planDone = plan?.int("done"),
                planTotal = plan?.int("total"),
                waitingKind = waiting?.str("kind"),
                waitingText = waiting?.str("text"),
                waitingToolName = waiting?.str("toolName"),
                step = j.str("step"),
                updatedAt = j.num("updatedAt"),
                lastActiveAt = j.num("lastActiveAt")
            )
        }
    }
}
