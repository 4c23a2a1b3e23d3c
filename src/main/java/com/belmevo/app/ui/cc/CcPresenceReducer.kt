/*
 * Holds presence for one scope and refuses late or out-of-order results. Each fetch takes a token
 * from begin, and cancel voids it, so accept and acceptLegacy refuse tokens from earlier calls.
 * Snapshots replace state only when newer within their server epoch, and a superseded epoch stays
 * refused until the scope changes.
 */
package com.belmevo.app.ui.cc

/**
 * Source-ordered presence state machine. Updates carrying a stale
 * generation token are rejected.
 */
class CcPresenceReducer {
    var scope: CcPresenceScope? = null
        private set
    var generation = 0L
        private set
    var snapshot: CcPresenceSnapshot? = null
        private set
    var online: Boolean? = null
        private set
    private val retiredEpochs = mutableSetOf<String>()

    /**
     * A change to a different scope, including null, drops snapshot, online and retired epochs;
     * the same scope keeps them but still voids older tokens.
     */
    fun begin(next: CcPresenceScope?): Long {
        generation++
        if (scope != next) {
            scope = next
            snapshot = null
            online = null
            retiredEpochs.clear()
        }
        return generation
    }

    fun cancel() {
        generation++
    }

    fun accept(value: CcPresenceSnapshot, token: Long): Boolean {
        val currentScope = scope ?: return false
        if (token != generation ||
            value.schemaVersion != 1 ||
            value.engine != "claude" ||
            value.serverEpoch.isBlank() ||
            value.revision < 0 ||
            value.observedAt < 0 ||
            value.expiresAt < value.observedAt
        ) return false
        // A scope with no session but a pinned device takes snapshots only from that device.
        if (currentScope.sessionId == null && currentScope.deviceId != null &&
            currentScope.deviceId != value.deviceId
        ) return false
        if (value.serverEpoch in retiredEpochs) return false
        val current = snapshot
        if (current != null) {
            if (current.serverEpoch == value.serverEpoch &&
                current.deviceId == value.deviceId
            ) {
                if (value.revision < current.revision) return false
                // At an equal revision, observedAt and expiresAt may only stay or grow, and a
                // changed online or connectionEpoch is refused.
                if (value.revision == current.revision &&
                    (value.observedAt < current.observedAt ||
                        value.expiresAt < current.expiresAt ||
                        value.online != current.online ||
                        value.deviceId != current.deviceId ||
                        value.connectionEpoch != current.connectionEpoch)
                ) {
                    return false
                }
            } else if (current.serverEpoch != value.serverEpoch) {
                // Only a change of epoch retires the old one; a snapshot from another device in
                // the same epoch retires nothing.
                retiredEpochs.add(current.serverEpoch)
            }
        }
        snapshot = value
        online = value.online
        return true
    }

    fun acceptLegacy(value: Boolean, token: Long): Boolean {
        // Legacy booleans apply only until a full snapshot is accepted in this scope.
        if (token != generation || scope == null || snapshot != null) {
            return false
        }
        online = value
        return true
    }
}
