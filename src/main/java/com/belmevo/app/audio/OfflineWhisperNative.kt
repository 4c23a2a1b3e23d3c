/*
 * Loads the native library on first use and declares its transcribe entry point, which returns
 * result bytes or null.
 */
package com.belmevo.app.audio

import android.content.res.AssetManager

object OfflineWhisperNative {
    init { System.loadLibrary("quanemex_offline_stt") }

    external fun transcribe(
        assets: AssetManager,
        samples: FloatArray,
        prompt: ByteArray?,
        cancel: OfflineSttCancellation,
    ): ByteArray?
}
