package com.belmevo.app.ui.remote

/**
 * Numbers the control-channel events of one input epoch 1, 2, 3… so the host can put redundant
 * copies back in order and drop duplicates. A new epoch starts again at 1; an event without an
 * epoch, or past the largest number JSON carries exactly, is left unnumbered.
 */
class RemoteInputOrderCounter {
    private var epoch: Long? = null
    private var last = 0L

    @Synchronized
    fun stamp(event: RemoteInputEvent): RemoteInputEvent {
        val eventEpoch = event.inputEpoch ?: return event
        if (eventEpoch != epoch) {
            epoch = eventEpoch
            last = 0L
        }
        if (last >= MAXIMUM) return event
        last += 1
        return event.copy(orderSequence = last)
    }

    /** Whether [epoch] is still the epoch being numbered. */
    @Synchronized
    fun isCurrent(epoch: Long?): Boolean = epoch != null && epoch == this.epoch

    @Synchronized
    fun reset() {
        epoch = null
        last = 0L
    }

    private companion object {
        const val MAXIMUM = 9_007_199_254_740_991L
    }
}
