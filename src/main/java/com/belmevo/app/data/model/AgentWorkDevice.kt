/*
 * Groups catalog rows into one device per login device id, each holding its bridges sorted by
 * engine and then bridge id.
 */
package com.belmevo.app.data.model

data class AgentWorkDevice(
    val id: String,
    val displayName: String,
    val bridges: List<AgentBridgeCatalogRow>,
) {
    companion object {
        fun group(rows: List<AgentBridgeCatalogRow>): List<AgentWorkDevice> {
            // Rows without a device or bridge id are dropped, and a repeated id keeps its first
            // row. The name is the first non-blank trimmed machine name, else the device id.
            // Devices sort by name ignoring case, then by id.
            return rows
                .filter { it.loginDeviceId.isNotBlank() && it.bridgeId.isNotBlank() }
                .distinctBy { it.id }
                .groupBy { it.loginDeviceId }
                .map { (deviceId, bridgeRows) ->
                    val name = bridgeRows.firstNotNullOfOrNull { it.machineName?.trim()?.takeIf(String::isNotEmpty) }
                        ?: deviceId
                    AgentWorkDevice(deviceId, name, bridgeRows.sortedWith(compareBy({ it.engine }, { it.bridgeId })))
                }
                .sortedWith(compareBy<AgentWorkDevice, String>(String.CASE_INSENSITIVE_ORDER) { it.displayName }.thenBy { it.id })
        }
    }
}

/**
 * An unknown engine code is shown as given.
 */
fun agentEngineTitle(engine: String): String = when (engine) {
    "cc" -> "Claude Code"
    "dsh" -> "DeepSeek Harness"
    "codex" -> "Codex"
    "opencode" -> "OpenCode"
    "cursor" -> "Cursor"
    else -> engine
}
