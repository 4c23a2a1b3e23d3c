/*
 * Detects presentation stalls across successive samples. Each call stores context, presented count
 * and time; the stall clock starts only when decoding is active, the previous sample is at most 3
 * s old and context and count are unchanged, and any other sample clears it.
 */
package com.belmevo.app.ui.remote

class RemotePresentationProgress {
    private var context: String? = null
    private var presented: Long? = null
    private var sampledAt: Long? = null
    private var stalledSince: Long? = null
    fun reset() {
        context = null
        presented = null
        sampledAt = null
        stalledSince = null
    }
    // Reports true once frames keep decoding while the presented count stays unchanged for at least 3 seconds
    fun sample(
        context: String,
        presented: Long,
        decodedFrames: Long?,
        intervalSeconds: Double?,
        nowMillis: Long,
    ): Boolean {
        val decoding = decodedFrames != null && decodedFrames > 0 && intervalSeconds != null &&
            intervalSeconds.isFinite() && intervalSeconds > 0 && intervalSeconds <= 2.5
        val fresh = sampledAt?.let { nowMillis >= it && nowMillis - it <= 3_000 } == true
        val sameSource = this.context == context && this.presented == presented
        if (decoding && fresh && sameSource) {
            if (stalledSince == null) {
                // Backdating by one interval means samples at 0, 1, 2 and 3 s with a 1 s interval
                // start the clock at 0 and report true at 3 s.
                stalledSince = nowMillis - (intervalSeconds!! * 1_000).toLong()
            }
        } else stalledSince = null
        this.context = context
        this.presented = presented
        sampledAt = nowMillis
        return stalledSince?.let { nowMillis - it >= 3_000 } ?: false
    }
}
