/*
 * Tracks how long a presence snapshot stays trusted, measured on a monotonic clock the caller
 * supplies. renew takes in a snapshot unless it repeats or predates the last one from the same
 * epoch and device, then sets validUntil. isFresh compares a later clock reading against that
 * limit.
 */
package com.belmevo.app.ui.cc

class CcPresenceLease {
    private var epoch: String? = null
    private var deviceId: String? = null
    private var observedAt: Long? = null
    var validUntil: Long = 0L
        private set

    fun renew(snapshot: CcPresenceSnapshot, monotonicNow: Long): Long? {
        val sameStream =
            epoch == snapshot.serverEpoch && deviceId == snapshot.deviceId
        // A snapshot from the same stream must have a strictly later observedAt, while the first
        // snapshot, with observedAt still null, always passes.
        val freshSameStream = sameStream &&
            observedAt?.let { snapshot.observedAt > it } != false
        if (sameStream && !freshSameStream) {
            return null
        }
        epoch = snapshot.serverEpoch
        deviceId = snapshot.deviceId
        observedAt = snapshot.observedAt
        // For example, observedAt 1000 and expiresAt 61000 give 60000, which is capped to 30000;
        // an expiresAt before observedAt gives 0, so isFresh is false at once.
        val ttlMillis =
            (snapshot.expiresAt - snapshot.observedAt).coerceIn(0L, 30_000L)
        validUntil = monotonicNow + ttlMillis
        return ttlMillis
    }

    fun isFresh(monotonicNow: Long): Boolean = monotonicNow < validUntil
}
