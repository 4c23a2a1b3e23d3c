package com.belmevo.app.ui.components

/** Phone-side admission gate for agent presence snapshots. Each agent gets a local
 *  deadline of now + (its expiry − observedAt), clamped to 0..30 s. A new epoch
 *  retires its predecessor; any failed check rejects the snapshot. */
class AgentPresenceReducer {
    var snapshot: AgentPresenceSnapshot? = null
        private set
    private val retired = linkedSetOf<String>()
    private var deadlines: Map<String, Long> = emptyMap()

    /** Admits [next] only if it is well-formed, belongs to [deviceId], covers every
     *  engine in AgentPresenceSnapshot.engines, and does not go backwards within the
     *  current epoch. */
    fun accept(next: AgentPresenceSnapshot, deviceId: String, now: Long): Boolean {
        // A retired epoch is never admitted again, even after a later epoch has itself been
        // replaced.
        if (next.schemaVersion != 1 || next.deviceId != deviceId ||
            next.serverEpoch.isEmpty() || next.revision < 0 ||
            next.expiresAt < next.observedAt ||
            !next.bridges.keys.containsAll(AgentPresenceSnapshot.engines) ||
            // Extra bridge keys must belong to the known set.
            (next.bridges.keys - AgentPresenceSnapshot.engines).any { it !in setOf("kimi", "dsh", "opencode", "antigravity", "pi") } ||
            next.serverEpoch in retired
        ) return false
        // Reject per-engine expiries earlier than the observation time.
        if (next.engineExpiresAt.values.any { it < next.observedAt }) return false

        val current = snapshot
        if (current != null) {
            if (current.deviceId != next.deviceId) return false
            if (current.serverEpoch == next.serverEpoch) {
                // Within one epoch, revision and observedAt may not go backwards, and a repeated
                // revision must carry identical bridges, dispatchReady and bound.
                if (next.revision < current.revision || next.observedAt < current.observedAt ||
                    (next.revision == current.revision && (
                        next.bridges != current.bridges || next.dispatchReady != current.dispatchReady || next.bound != current.bound))) return false
            } else retired += current.serverEpoch
        }

        // A re-delivery with the same epoch and observedAt keeps the existing deadlines, so
        // repeats cannot extend liveness.
        val confirmedHere = current?.let { it.serverEpoch == next.serverEpoch && it.observedAt == next.observedAt } ?: false
        if (!confirmedHere) deadlines = buildMap {
            next.bridges.keys.forEach { engine ->
                val tripEnd = next.expiresAt.coerceAtMost(next.engineExpiresAt[engine] ?: next.expiresAt)
                // For example, observedAt 1000, expiresAt 21000 and an engine expiry of 11000 give
                // a deadline of now + 10000; a 60 s gap clamps to now + 30000.
                put(engine, now + (tripEnd - next.observedAt).coerceIn(0L, 30_000L))
            }
        }
        snapshot = next
        return true
    }

    /**
     * Engines without a deadline default to 0 and drop out of the map instead of reading false.
     */
    fun online(now: Long): Map<String, Boolean> =
        snapshot?.bridges.orEmpty().filterKeys { now < (deadlines[it] ?: 0L) }.mapValues { it.value.first }

    /** Overlay over [online]: an absent or false entry never reports green; dispatch_ready
     *  never gates liveness. */
    fun canDispatch(now: Long): Map<String, Boolean> = online(now).mapValues { (engine, alive) -> alive && snapshot?.dispatchReady?.get(engine) == true }

}
