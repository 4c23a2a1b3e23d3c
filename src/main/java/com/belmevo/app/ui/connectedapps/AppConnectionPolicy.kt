/*
 * Holds one connection's permission settings as decoded from JSON, and builds a
 * setPermissionPolicy request that changes them. The request sends the decoded revision as
 * expectedRevision, so it names the state it was built from.
 */
package com.belmevo.app.ui.connectedapps

import org.json.JSONObject

data class AppConnectionPolicy(
    val connectionId: String,
    val revision: Int,
    val enabled: Boolean,
    val mode: String,
    val name: String,
    val label: String,
) {
    /**
     * Arguments left out keep the current values, so calling proposal(mode = x) changes only the
     * mode.
     */
    fun proposal(
        enabled: Boolean = this.enabled,
        mode: String = this.mode,
        tool: AppToolPolicy? = null,
        toolMode: String? = null,
    ): JSONObject {
        val value = JSONObject()
            .put("action", "setPermissionPolicy")
            .put("connectionId", connectionId)
            .put("expectedRevision", revision)
            .put("enabled", enabled)
            .put("mode", mode)
        // The tool entry is added only when both a tool and a toolMode are given; if only one of
        // them is given, it is left out.
        if (tool != null && toolMode != null) {
            value.put(
                "tool",
                JSONObject()
                    .put("name", tool.name)
                    .put("digest", tool.digest)
                    .put("mode", toolMode),
            )
        }
        return value
    }

    companion object {
        fun decode(value: JSONObject): AppConnectionPolicy = AppConnectionPolicy(
            connectionId = value.getString("connectionId"),
            revision = value.getInt("revision"),
            enabled = value.getBoolean("enabled"),
            mode = value.getString("mode"),
            name = value.getString("name"),
            label = value.getString("label"),
        )
    }
}
