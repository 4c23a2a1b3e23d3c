package com.belmevo.app.voice

import javax.inject.Inject
import javax.inject.Singleton

/**
 * Grants exclusive use of the phone microphone. Whichever caller acquires this
 * lease first owns it until close(); any other caller receives null.
 */
@Singleton
class PhoneMicrophoneOwner @Inject constructor() {
    private var current: Lease? = null

    fun acquire(): Lease? = synchronized(this) {
        // Second caller gets null.
        if (current != null) return null
        Lease(this).also { current = it }
    }

    @Synchronized
    private fun release(lease: Lease) {
        // The identity check means closing a stale or repeated lease never frees the microphone
        // from a later owner.
        if (current === lease) current = null
    }

    class Lease(private val owner: PhoneMicrophoneOwner) : AutoCloseable {
        override fun close() {
            owner.release(this)
        }
    }
}
