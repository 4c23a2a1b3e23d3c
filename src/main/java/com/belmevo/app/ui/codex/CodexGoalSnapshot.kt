/*
 * Holds a current goal, an optional completed goal, an actionable flag and a source label, and
 * converts them to and from JSON. parse() turns any thrown error into a null result.
 */
package com.belmevo.app.ui.codex

import org.json.JSONObject

data class CodexGoalSnapshot(
    val goal: CodexThreadGoal?,
    val completedGoal: CodexThreadGoal?,
    val actionable: Boolean,
    val source: String
) {
    fun json(): JSONObject = JSONObject()
        .put("goal", goal?.json() ?: JSONObject.NULL)
        .put("completedGoal", completedGoal?.json() ?: JSONObject.NULL)
        .put("actionable", actionable)
        .put("source", source)

    companion object {
        fun parse(json: String): CodexGoalSnapshot? = runCatching {
            val value = JSONObject(json)
            // A missing "goal" key rejects the text, but an explicit null goal is accepted.
            if (!value.has("goal")) return@runCatching null
            // A goal that fails to parse rejects the whole snapshot, but a bad completedGoal just
            // becomes null; a missing source defaults to "desktop".
            CodexGoalSnapshot(
                goal = if (value.isNull("goal")) null else CodexThreadGoal.parse(
                    value.optJSONObject("goal")
                ) ?: return@runCatching null,
                completedGoal = if (value.isNull("completedGoal")) null else CodexThreadGoal.parse(
                    value.optJSONObject("completedGoal")
                ),
                actionable = value.optBoolean("actionable", false),
                source = value.optString("source", "desktop")
            )
        }.getOrNull()
    }
}
