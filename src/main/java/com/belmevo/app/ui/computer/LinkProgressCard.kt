/*
 * Turns a version-1 JSON progress snapshot into a LinkProgressCard, building the nested
 * LinkNeedsHuman and LinkProgressStep records on the way. Some missing fields fall back to zero or
 * empty text. Others stay null, so callers can tell an absent value from a real one.
 */
package com.belmevo.app.ui.computer

import org.json.JSONObject

data class LinkProgressCard(
    val revision: Int,
    val observedAt: Double,
    val title: String,
    val stepSummary: String?,
    val planDone: Int?,
    val planTotal: Int?,
    val planCurrent: String?,
    val lastError: String?,
    val needsHuman: LinkNeedsHuman?,
    val recentSteps: List<LinkProgressStep>,
    val commands: Int,
    val reads: Int,
    val edits: Int,
    val result: String?,
    val endEvidence: String? = null,
) {
    companion object {
        fun parse(j: JSONObject?): LinkProgressCard? {
            if (j == null) return null
            // Rejects any version other than 1, including a null from int, so an unknown shape
            // gives no card instead of a half-filled one.
            if (j.int("v") != 1) return null

            // Each nested object is read once here. When one is absent, the ?. calls below leave
            // the plan fields null and set the counts to zero.
            val plan = j.optJSONObject("plan")
            val needsHumanJson = j.optJSONObject("needsHuman")
            val counts = j.optJSONObject("counts")

            return LinkProgressCard(
                revision = j.int("revision") ?: 0,
                observedAt = j.num("observedAt") ?: 0.0,
                title = j.str("title") ?: "",
                stepSummary = j.optJSONObject("step")?.str("summary"),
                planDone = plan?.int("done"),
                planTotal = plan?.int("total"),
                planCurrent = plan?.str("current"),
                lastError = j.str("lastError"),
                needsHuman = needsHumanJson?.let {
                    // Built only when a needsHuman object is present. Its three identifying
                    // strings default to empty text and the rest stay null.
                    LinkNeedsHuman(
                        kind = it.str("kind") ?: "",
                        interactionId = it.str("interactionId") ?: "",
                        kernelEpoch = it.str("kernelEpoch") ?: "",
                        toolName = it.str("toolName"),
                        reason = it.str("reason"),
                        text = it.str("text"),
                    )
                },
                recentSteps = j.optJSONArray("recentSteps").objects().map {
                    // A step without a count is treated as happening once. For example,
                    // {"tool":"read"} becomes count 1, at 0.0, seq null and summary empty.
                    LinkProgressStep(
                        tool = it.str("tool") ?: "",
                        summary = it.str("summary") ?: "",
                        count = it.int("count") ?: 1,
                        at = it.num("at") ?: 0.0,
                        seq = it.int("seq"),
                    )
                },
                commands = counts?.int("commands") ?: 0,
                reads = counts?.int("reads") ?: 0,
                edits = counts?.int("edits") ?: 0,
                result = j.str("result"),
                endEvidence = j.str("endEvidence"),
            )
        }
    }
}
