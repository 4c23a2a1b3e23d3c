/*
 * Keeps, across the whole process, the first decoder failure in an atomic reference. Only
 * "decoder_failed" is stored, and compareAndSet keeps it until resetForTesting clears it.
 */
package com.belmevo.app.ui.remote

import java.util.concurrent.atomic.AtomicReference

object RemoteVideoCodecHealth {
    private val decoder = AtomicReference<String?>(null)

    val decoderFailure: String?
        get() = decoder.get()

    fun record(reason: String) {
        if (reason == RemoteVideoCodec.DECODER_FAILED) decoder.compareAndSet(null, reason)
    }

    fun resetForTesting() {
        decoder.set(null)
    }
}
