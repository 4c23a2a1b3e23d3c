/*
 * Describes one console inbox entry and builds it from a JSON object whose fields are all
 * required.
 */
package com.belmevo.app.ui.nextingtasks

import org.json.JSONObject

data class ConsoleEntry(
    val id: String,
    val kind: String,
    val state: String,
    val occurredAt: Long,
    val work: ConsoleWork,
) {
    /**
     * True only for the result, failure and cancelled kinds; acknowledge ignores every other
     * entry.
     */
    val isResult get() = kind in listOf("result", "failure", "cancelled")

    companion object {
        // The org.json getters throw on a missing field, so one malformed entry makes the whole
        // page decode fail.
        fun decode(j: JSONObject) = ConsoleEntry(
            j.getString("id"), j.getString("kind"), j.getString("state"),
            j.getLong("occurredAt"), ConsoleWork.decode(j.getJSONObject("work")),
        )
    }
}
