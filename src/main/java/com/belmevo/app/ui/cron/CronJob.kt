/*
 * Parses a cron job from JSON into an immutable value. fromJson reads top-level fields and the
 * optional nested schedule, payload and state objects, and prefers the nested values where both
 * exist. Blank strings become null. Numeric times go through optLongOrNull, so a missing, null or
 * non-positive value becomes null.
 */
package com.belmevo.app.ui.cron

import org.json.JSONObject

data class CronJob(
    val id: String,
    val name: String?,
    val message: String,
    val schedule: CronSchedule?,
    val enabled: Boolean,
    val deleteAfterRun: Boolean,
    val channel: String?,
    val to: String?,
    val nextRunAtMs: Long?,
    val lastRunAtMs: Long?,
    val lastRunStatus: String?,
    val lastDurationMs: Long? = null,
    val createdAtMs: Long? = null,
    val updatedAtMs: Long? = null,
) {
    /**
     * A null or blank name falls back to the first 40 characters of message; a 60-character
     * message with no name shows only its first 40.
     */
    val displayName: String
        get() = name?.takeIf { it.isNotBlank() } ?: message.take(40)

    companion object {
        fun fromJson(value: JSONObject): CronJob {
            val scheduleObj = value.optJSONObject("schedule")
            // schedule stays null when there is no "schedule" object; kind defaults to "scheduled"
            // when absent.
            val schedule = scheduleObj?.let {
                CronSchedule(
                    kind = it.optString("kind", "scheduled"),
                    at = it.optString("at").takeIf { s -> s.isNotBlank() },
                    every = it.optString("every").takeIf { s -> s.isNotBlank() },
                    cron = it.optString("cron").takeIf { s -> s.isNotBlank() },
                    everyMs = it.optLongOrNull("everyMs"),
                    expression = it.optString("expression").takeIf { s -> s.isNotBlank() },
                    anchorMs = it.optLongOrNull("anchorMs"),
                )
            }
            // The payload message wins; if payload lacks the key, optString's fallback returns the
            // top-level message instead.
            val payload = value.optJSONObject("payload")
            val state = value.optJSONObject("state")
            // enabled defaults to true and deleteAfterRun to false; nextRunAtMs is taken from
            // state, then the top level, then the schedule object, whichever first gives a
            // positive value.
            return CronJob(
                id = value.optString("id"),
                name = value.optString("name").takeIf { it.isNotBlank() },
                message = payload?.optString("message", value.optString("message")) ?: value.optString("message"),
                schedule = schedule,
                enabled = value.optBoolean("enabled", true),
                deleteAfterRun = value.optBoolean("deleteAfterRun", false),
                channel = value.optString("channel").takeIf { it.isNotBlank() },
                to = value.optString("to").takeIf { it.isNotBlank() },
                nextRunAtMs = state?.optLongOrNull("nextRunAtMs") ?: value.optLongOrNull("nextRunAtMs") ?: scheduleObj?.optLongOrNull("nextRunAtMs"),
                lastRunAtMs = state?.optLongOrNull("lastRunAtMs") ?: value.optLongOrNull("lastRunAtMs"),
                lastRunStatus = state?.optString("lastRunStatus")?.takeIf { it.isNotBlank() } ?: value.optString("lastRunStatus").takeIf { it.isNotBlank() },
                lastDurationMs = state?.optLongOrNull("lastDurationMs") ?: value.optLongOrNull("lastDurationMs"),
                createdAtMs = value.optLongOrNull("createdAtMs"),
                updatedAtMs = value.optLongOrNull("updatedAtMs"),
            )
        }
    }
}
