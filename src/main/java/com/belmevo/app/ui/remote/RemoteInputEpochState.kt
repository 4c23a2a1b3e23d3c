/*
 * Decides which input epoch outgoing events carry, updating it from host ready and unavailable
 * messages and from transport loss and recovery. stamp copies the active epoch into an event and
 * returns null while none is active.
 */
package com.belmevo.app.ui.remote

/// Epochs are kept below 2^53, the largest range of exactly representable JSON integers.
class RemoteInputEpochState {
    var activeInputEpoch: Long? = null
        private set
    var expectedInputEpoch = 0L
        private set
    var highestHostReadyEpoch: Long? = null
        private set
    var highestUnavailableEpoch: Long? = null
        private set

    private var outageActive = false
    private var hostAdvanceAwaitingDisconnect = false
    private var epochExhausted = false

    /**
     * Rejects epochs out of range, older than the highest ready epoch, or not above the last
     * unavailable one. Outside an outage, a jump past expected + 1 (for example, 7 when 5 is
     * expected) records that the host already advanced, so the next markConnectionLost does not
     * bump again.
     */
    fun acceptControlUnavailable(epoch: Long): Boolean {
        if (epoch !in 0L..<9_007_199_254_740_992L ||
            epoch < (highestHostReadyEpoch ?: 0L) || highestUnavailableEpoch?.let { epoch <= it } == true
        ) return false
        highestUnavailableEpoch = epoch
        activeInputEpoch = null
        if (!outageActive && epoch > expectedInputEpoch + 1) hostAdvanceAwaitingDisconnect = true
        // The top epoch, 2^53 - 1, has no successor in range, so the state is marked exhausted
        // instead.
        if (epoch == 9_007_199_254_740_991L) {
            epochExhausted = true
            return true
        }
        expectedInputEpoch = maxOf(expectedInputEpoch, epoch + 1)
        return true
    }

    /**
     * Repeated calls in one outage return the same epoch; otherwise expected rises by one (for
     * example, from 4 to 5) unless the host already advanced.
     */
    fun markConnectionLost(): Long {
        activeInputEpoch = null
        if (outageActive) return expectedInputEpoch
        outageActive = true
        if (hostAdvanceAwaitingDisconnect) {
            hostAdvanceAwaitingDisconnect = false
            return expectedInputEpoch
        }
        if (expectedInputEpoch == 9_007_199_254_740_991L) {
            epochExhausted = true
        } else {
            expectedInputEpoch += 1
        }
        return expectedInputEpoch
    }

    fun markTransportRecovered() {
        outageActive = false
        hostAdvanceAwaitingDisconnect = false
        // Input resumes only if the host's ready epoch equals the expected one; with ready 5 and
        // expected bumped to 6, it stays inactive.
        if (!epochExhausted && activeInputEpoch == null &&
            highestHostReadyEpoch == expectedInputEpoch) {
            activeInputEpoch = highestHostReadyEpoch
        }
    }

    fun acceptControlReady(epoch: Long): Boolean {
        if (epochExhausted ||
            epoch !in 0L..<9_007_199_254_740_992L ||
            highestUnavailableEpoch?.let { epoch <= it } == true ||
            epoch < expectedInputEpoch ||
            epoch < (highestHostReadyEpoch ?: 0L)
        ) return false
        if (epoch > expectedInputEpoch) {
            expectedInputEpoch = epoch
            if (!outageActive) hostAdvanceAwaitingDisconnect = true
        }
        highestHostReadyEpoch = epoch
        activeInputEpoch = epoch
        return true
    }

    fun stamp(event: RemoteInputEvent): RemoteInputEvent? = activeInputEpoch?.let { event.copy(inputEpoch = it) }
}
