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
            // Only version 1 snapshots are accepted; any other or missing version rejects the
            // whole snapshot.
            if (int(j, "v") != 1) return null
            // A status outside STATUSES rejects the snapshot instead of being shown as-is.
            val status = str(j, "status")?.takeIf { it in STATUSES } ?: return null
            val computer = j.optJSONObject("computer") ?: return null
            val deviceId = str(computer, "deviceId") ?: return null
            val name = str(computer, "name") ?: return null
            // An agent row that fails to parse is dropped without failing the observation.
            val agents = objects(j.optJSONArray("agents")).mapNotNull { ComputerAgentRow.parse(it) }
            return ComputerObservation(status, deviceId, name, str(computer, "platform") ?: "",
                num(j, "observedAt"), num(j, "lastSeenAt"), agents, ComputerMachine.parse(j.optJSONObject("machine")),
                j.optJSONObject("quanemexAgent")?.let { str(it, "state") },
                j.optJSONObject("coverage")?.let { str(it, "machine") })
        }
    }
}
