/*
 * Callback passed to native transcription; returning true requests an abort.
 */
package com.belmevo.app.audio

fun interface OfflineSttCancellation {
    fun shouldAbort(): Boolean
}
