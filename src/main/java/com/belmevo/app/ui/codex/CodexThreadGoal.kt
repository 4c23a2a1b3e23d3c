/*
 * Converts a thread goal to and from org.json objects. parse returns null instead of throwing when
 * the status is not in STATUSES or any required field is missing, mistyped or non-finite; json
 * writes the same keys that parse reads.
 */
package com.belmevo.app.ui.codex

import org.json.JSONException
import org.json.JSONObject

data class CodexThreadGoal(
    val threadId: String,
    val objective: String,
    val status: String,
    val tokenBudget: Long?,
    val tokensUsed: Long,
    val timeUsedSeconds: Double,
    val createdAt: Double,
    val updatedAt: Double,
) {
    /**
     * A null budget is written as JSONObject.NULL so the key stays present; non-finite doubles
     * make put throw.
     */
    @Throws(JSONException::class)
    fun json(): JSONObject = JSONObject()
        .put("threadId", threadId)
        .put("objective", objective)
        .put("status", status)
        .put("tokenBudget", tokenBudget ?: JSONObject.NULL)
        .put("tokensUsed", tokensUsed)
        .put("timeUsedSeconds", timeUsedSeconds)
        .put("createdAt", createdAt)
        .put("updatedAt", updatedAt)

    companion object {
        // Only these exact, case-sensitive strings are accepted by parse.
        val STATUSES: Set<String> = setOf("active", "paused", "blocked", "usageLimited", "budgetLimited", "complete")

        /** Reads a finite number from [key], or null if absent, non-numeric, NaN or infinite. */
        private fun parseNum(obj: JSONObject, key: String): Double? {
            // Numeric strings such as "5" are not a Number, so they yield null.
            val n = obj.opt(key) as? Number ?: return null
            val double = n.toDouble()
            return double.takeIf { it.isFinite() }
        }

        fun parse(o: JSONObject?): CodexThreadGoal? {
            if (o == null) return null
            val status = o.opt("status") as? String ?: return null
            if (status !in STATUSES) return null
            // A missing or JSON-null tokenBudget gives a null budget, but a present non-numeric
            // value rejects the goal; 12.9 truncates to 12.
            val budget = if (o.isNull("tokenBudget")) null else parseNum(o, "tokenBudget")?.toLong()
                ?: return null
            return CodexThreadGoal(
                o.opt("threadId") as? String ?: return null,
                o.opt("objective") as? String ?: return null,
                status,
                budget,
                parseNum(o, "tokensUsed")?.toLong() ?: return null,
                parseNum(o, "timeUsedSeconds") ?: return null,
                parseNum(o, "createdAt") ?: return null,
                parseNum(o, "updatedAt") ?: return null,
            )
        }
    }
}
