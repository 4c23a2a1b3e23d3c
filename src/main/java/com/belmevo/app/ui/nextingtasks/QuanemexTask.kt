/*
 * Decodes one Tasks item from a server JSON object and derives display values from it. fromJson
 * needs id, name, instructions, enabled and a schedule object with kind and value, each of the
 * expected JSON type. The other fields are optional and are read through optStringOrNull. The
 * getters then build on the parsed fields: canonicalId, resolvedState and conversationKey.
 */
package com.belmevo.app.ui.nextingtasks

import org.json.JSONObject

/**
 * A pending or completed Tasks item.
 */
data class QuanemexTask(
    val id: String,
    val name: String,
    val instructions: String,
    val schedule: QuanemexTaskSchedule,
    /** User-readable schedule text. */
    val scheduleText: String? = null,
    /** Next run, as sent by the server. */
    val nextRunAt: String? = null,
    /** User-local representation of the next run. */
    val nextRunLocal: String? = null,
    val enabled: Boolean,
    val sessionKey: String? = null,
    val originSessionKey: String? = null,
    val deliver: String? = null,
    val lastRunAt: String? = null,
    val lastRunStatus: String? = null,
    /** State reported by the server; when absent, a display state is derived locally. */
    val state: String? = null,
) {
    val canonicalId: String
        get() = QuanemexTaskIdentity.canonical(id)

    /**
     * Branch order matters. An enabled task reads "scheduled" even if it is a one-shot "at" task
     * that has already run. Example: a disabled task of kind "at" with lastRunAt set and a failure
     * status gives "failed". A disabled task of any other kind gives "paused", whatever its last
     * run was.
     */
    val resolvedState: String
        get() = when {
            // A known reported state is used as is.
            state != null && state in QuanemexTaskPresentation.knownStates -> state

            // Otherwise derive it from the enabled bit and the last run.
            enabled -> "scheduled"

            schedule.kind == "at" && lastRunAt != null ->
                if (QuanemexTaskPresentation.isFailureStatus(lastRunStatus)) "failed" else "done"

            else -> "paused"
        }

    companion object {
        fun fromJson(obj: JSONObject): QuanemexTask? {
            // Each required field uses a safe cast, so a missing or wrongly typed value makes
            // fromJson return null and drops the whole task. For example, enabled sent as the
            // string "true" does this, as does an explicit JSON null.
            val id = obj.opt("id") as? String ?: return null
            val name = obj.opt("name") as? String ?: return null
            val instructions = obj.opt("instructions") as? String ?: return null
            val enabled = obj.opt("enabled") as? Boolean ?: return null
            val scheduleObj = obj.opt("schedule") as? JSONObject ?: return null
            val kind = scheduleObj.opt("kind") as? String ?: return null
            val value = scheduleObj.opt("value") as? String ?: return null

            return QuanemexTask(
                id = id,
                name = name,
                instructions = instructions,
                schedule = QuanemexTaskSchedule(
                    kind = kind,
                    value = value,
                    tz = scheduleObj.optStringOrNull("tz"),
                ),
                scheduleText = obj.optStringOrNull("scheduleText"),
                nextRunAt = obj.optStringOrNull("nextRunAt"),
                nextRunLocal = obj.optStringOrNull("nextRunLocal"),
                enabled = enabled,
                sessionKey = obj.optStringOrNull("sessionKey"),
                originSessionKey = obj.optStringOrNull("originSessionKey"),
                deliver = obj.optStringOrNull("deliver"),
                lastRunAt = obj.optStringOrNull("lastRunAt"),
                lastRunStatus = obj.optStringOrNull("lastRunStatus"),
                state = obj.optStringOrNull("state"),
            )
        }
    }

    /**
     * originSessionKey takes priority over sessionKey, and empty strings count as absent. So
     * originSessionKey "" with sessionKey "s1" yields "s1".
     */
    val conversationKey: String?
        get() = when {
            !originSessionKey.isNullOrEmpty() -> originSessionKey
            !sessionKey.isNullOrEmpty() -> sessionKey
            else -> null
        }
}
