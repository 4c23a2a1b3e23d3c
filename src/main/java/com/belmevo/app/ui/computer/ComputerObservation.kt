/*
 * Turns a relay JSON object into a ComputerObservation through parse, which returns null when the
 * version is not 1, the status is outside the allowed set, or the computer object, its deviceId or
 * its name is missing. Missing timestamps, machine and state fields stay null instead.
 */
package com.belmevo.app.ui.computer

import org.json.JSONObject

/** A v1 computer observation snapshot parsed from the relay's JSON; a missing or invalid required field yields null. */
data class ComputerObservation(
    val status: String,
    val deviceId: String,
    val name: String,
    val platform: String,
    val observedAt: Double?,
    val lastSeenAt: Double?,
    val agents: List<ComputerAgentRow>,
    val machine: ComputerMachine?,
    val quanemexAgentState: String? = null,
    val coverageMachine: String? = null,
) {
    companion object {
        private val STATUSES = setOf("ok", "offline", "unknown", "disabled", "unsupported")

        fun parse(j: JSONObject?): ComputerObservation? {
            j ?: return null
            if (j.int("v") != 1) return null
            val status = j.str("status")?.takeIf { it in STATUSES } ?: return null
            val computer = j.optJSONObject("computer") ?: return null
            val deviceId = computer.str("deviceId") ?: return null
            val name = computer.str("name") ?: return null
            // An agent entry that fails to parse is dropped on its own and does not reject the
            // snapshot.
            val agents = j.optJSONArray("agents").objects().mapNotNull { ComputerAgentRow.parse(it) }
            // Platform falls back to an empty string rather than rejecting, unlike deviceId and
            // name.
            return ComputerObservation(status, deviceId, name, computer.str("platform") ?: "",
                j.num("observedAt"), j.num("lastSeenAt"), agents, ComputerMachine.parse(j.optJSONObject("machine")),
                j.optJSONObject("quanemexAgent")?.let { it.str("state") },
                j.optJSONObject("coverage")?.let { it.str("machine") })
        }
    }
}
