/*
 * Turns periodic video stats samples into recovery actions: first up to three keyframe requests,
 * then one transport restart. State carries across consume calls. It resets on an invalid sample,
 * on a gap of more than 3 s between samples, or when the path switches between relay and direct.
 */
package com.belmevo.app.ui.remote

class RemoteVideoDecodeRecovery {
    private var lastRequest: Long? = null
    private var requests = 0
    private var restartRequested = false
    private var isRelay = false
    private var stalledSince: Long? = null
    private var lastSample: Long? = null
    /**
     * Becomes true once no frames have decoded for 3 s, even when no action is returned.
     */
    var isStalled = false
        private set

    private fun reset() {
        stalledSince = null
        lastSample = null
        lastRequest = null
        requests = 0
        restartRequested = false
        isStalled = false
    }

    fun consume(
        decodedFrames: Long?,
        receivedBytes: Long?,
        interval: Double?,
        path: String?,
        receivedFrames: Long?,
        nowMillis: Long
    ): RemoteVideoRecoveryAction {
        // "relay" and "tcpFallback" count as relay. A null path keeps the current mode.
        val relay = path in setOf("relay", "tcpFallback")
        if (path != null && relay != isRelay) {
            reset()
            isRelay = relay
        }
        // The interval must lie in (0, 2.5] seconds.
        if (decodedFrames == null || decodedFrames < 0 || receivedBytes == null || receivedBytes < 0 ||
            interval == null || !interval.isFinite() || interval <= 0.0 || interval > 2.5) {
            reset()
            return RemoteVideoRecoveryAction.None
        }
        val previousSample = lastSample
        if (previousSample != null && nowMillis - previousSample > 3_000) {
            reset()
            return RemoteVideoRecoveryAction.None
        }
        lastSample = nowMillis
        if (decodedFrames > 0) {
            stalledSince = null
            lastRequest = null
            requests = 0
            restartRequested = false
            isStalled = false
            return RemoteVideoRecoveryAction.None
        }
        // On a relay path, nothing is repaired until bytes arrive.
        if (isRelay && receivedBytes == 0L) {
            stalledSince = null
            isStalled = false
            return RemoteVideoRecoveryAction.None
        }
        if (stalledSince == null && receivedBytes > 0) {
            // Back-dates the stall start by the sample interval. An interval of 1.0 at now=10000
            // gives 9000. With no bytes received yet, stalledSince stays null and nothing happens.
            stalledSince = nowMillis - (interval * 1_000).toLong()
        }
        val stalledAt = stalledSince ?: return RemoteVideoRecoveryAction.None
        if (nowMillis - stalledAt < 3_000) return RemoteVideoRecoveryAction.None
        isStalled = true
        // A relay path also needs frames received before it asks for anything.
        if (isRelay && (receivedFrames ?: 0) <= 0) return RemoteVideoRecoveryAction.None
        val last = lastRequest
        // Requests are at least 3000 ms apart. For a stall starting at 9000, requests go out at
        // 12000, 15000 and 18000. At 21000 a direct path restarts once, and every later sample
        // returns None.
        if (requests < 3 && (last == null || nowMillis - last >= 3_000)) {
            requests += 1; lastRequest = nowMillis; return RemoteVideoRecoveryAction.RequestKeyframe
        }
        // A relay path never restarts the transport.
        if (!isRelay && requests >= 3 && !restartRequested) {
            restartRequested = true; return RemoteVideoRecoveryAction.RestartTransport
        }
        return RemoteVideoRecoveryAction.None
    }
}
