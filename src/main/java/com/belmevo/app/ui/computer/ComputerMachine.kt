/*
 * Builds a snapshot of a computer's CPU, memory, disk, uptime, idle time, frontmost app, processes
 * and verdict level from a JSON report. Missing numbers that the snapshot requires fall back to
 * 0.0, so a partial report still yields a snapshot, while optional fields stay null.
 */
package com.belmevo.app.ui.computer

import org.json.JSONObject

data class ComputerMachine(
    val cpuPercent: Double,
    val memoryUsed: Double,
    val memoryTotal: Double,
    val diskFree: Double?,
    val diskTotal: Double?,
    val uptimeSeconds: Double,
    val idleSeconds: Double?,
    val frontmostApp: String?,
    val processes: List<ComputerProcess>,
    val level: String,
    val activity: String?,
    val pressure: String?
) {
    companion object {
        fun parse(j: JSONObject?): ComputerMachine? {
            if (j == null) return null
            // Memory and verdict objects are required: a report with {"memory":{}} but no verdict
            // parses to null.
            val mem = j.optJSONObject("memory") ?: return null
            val verdict = j.optJSONObject("verdict") ?: return null
            // Disk may be absent, which leaves both disk fields null instead of 0.0.
            val disk = j.optJSONObject("disk")
            return ComputerMachine(
                cpuPercent = j.num("cpuPercent") ?: 0.0,
                memoryUsed = mem.num("usedBytes") ?: 0.0,
                memoryTotal = mem.num("totalBytes") ?: 0.0,
                diskFree = disk?.num("freeBytes"),
                diskTotal = disk?.num("totalBytes"),
                uptimeSeconds = j.num("uptimeSeconds") ?: 0.0,
                idleSeconds = j.num("idleSeconds"),
                frontmostApp = j.str("frontmostApp"),
                processes = j.optJSONArray("processes").objects().map {
                    // Non-object process entries are skipped, and a missing name becomes an empty
                    // string.
                    ComputerProcess(it.str("name") ?: "", it.num("cpuPercent") ?: 0.0, it.num("memoryBytes") ?: 0.0)
                },
                level = verdict.str("level") ?: "",
                activity = verdict.str("activity"),
                pressure = verdict.str("pressure")
            )
        }
    }
}
