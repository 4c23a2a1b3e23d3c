/*
 * Wraps one device's display preferences with a revision number and an optional mutation id, and
 * converts it to and from JSON; decoding is checked against the device the caller expects.
 */
package com.belmevo.app.ui.chat

import org.json.JSONObject

data class AgentDisplaySnapshot(
    val deviceId: String,
    val preferences: AgentDisplayConfiguration,
    val revision: Int,
    val mutationId: String?,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("deviceId", deviceId)
        .put("preferences", preferences.toJson())
        .put("revision", revision)
        .put("mutationId", mutationId)

    companion object {
        // Throws if the stored deviceId differs from the given one or if the revision falls
        // outside 0..Int.MAX_VALUE. A missing, blank or literal "null" mutationId decodes as null.
        fun decode(value: JSONObject, deviceId: String) = AgentDisplaySnapshot(
            deviceId = deviceId.also { require(value.getString("deviceId") == it) },
            revision = value.getLong("revision").also { require(it in 0..Int.MAX_VALUE) }.toInt(),
            preferences = AgentDisplayConfiguration.decode(value.getJSONObject("preferences")),
            mutationId = value.optString("mutationId").let { it.takeIf { text -> text.isNotBlank() && text != "null" } },
        )
    }
}
