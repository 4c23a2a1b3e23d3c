/*
 * Describes one preferences write as JSON, carrying the revision the writer expects to replace.
 */
package com.belmevo.app.ui.chat

import java.util.UUID

import org.json.JSONObject

data class AgentDisplayWrite(
    val preferences: AgentDisplayConfiguration,
    val expectedRevision: Int,
    val mutationId: String = UUID.randomUUID().toString(),
) {
    fun toJson(): JSONObject = JSONObject()
        .put("preferences", preferences.toJson())
        .put("expectedRevision", expectedRevision)
        .put("mutationId", mutationId)
}
