package com.belmevo.app.ring

/** Requires two frames of the same revision and request with opposite endpoints
 * before replacing binding evidence. A single frame is never published.
 */
class RingSlotSession(var value: RingSlotOverview? = null) {
    private var first: RingProtocol.SlotFrame? = null
    private var revision: Long? = null

    /**
     * Keeps the last overview but marks it stale. Clearing revision lets any revision be accepted
     * next.
     */
    fun invalidate() {
        value = value?.copy(fresh = false)
        first = null; revision = null
    }

    fun receive(frame: RingProtocol.SlotFrame): Boolean {
        // Once an overview is published, frames of that revision or an older one are ignored.
        revision?.let { last ->
            if (frame.revision == last || ((frame.revision - last) and 0xffff_ffffL) >= 0x8000_0000L) return false
        }
        val earlier = first
        if (earlier == null) { first = frame; return false }
        // With mismatched revisions, a newer frame replaces the pending one and an older frame is
        // dropped.
        if (earlier.revision != frame.revision) {
            if (((frame.revision - earlier.revision) and 0xffff_ffffL) < 0x8000_0000L) first = frame
            return false
        }
        // Same revision but disagreeing content discards the pending frame.
        if (earlier.request != frame.request || earlier.selected != frame.selected || earlier.boundMask != frame.boundMask ||
            earlier.flags != frame.flags
        ) { first = null; return false }
        // A repeat from the same endpoint keeps the pending frame.
        if (earlier.endpoint == frame.endpoint) return false
        // Each name comes from the frame of its own endpoint. observedAt is in seconds.
        value = RingSlotOverview(
            frame.selected, frame.boundMask, frame.flags,
            if (frame.endpoint == 1) frame.name else earlier.name,
            if (frame.endpoint == 2) frame.name else earlier.name,
            true, System.currentTimeMillis() / 1000.0,
        )
        revision = frame.revision
        first = null
        return true
    }
}
