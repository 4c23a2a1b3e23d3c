package com.belmevo.app.ui.cc

// Media loading is given up after three attempts with none still in flight.
internal object CCMediaGiveUpPolicy {
    /**
     * Gives false whenever media isn't needed or a load is in flight.
     */
    fun exhausted(attempts: Int, inFlight: Boolean, needsMedia: Boolean): Boolean =
        needsMedia && !inFlight && attempts >= 3
}
