/*
 * Holds an optional snapshot of remote audio statistics and flattens it into a string map in which
 * only the fields that are set produce entries.
 */
package com.belmevo.app.ui.remote

import java.util.Locale

data class RemoteAudioSample(
    val attached: Boolean? = null,
    val packets: Long? = null,
    val bytes: Long? = null,
    val samples: Long? = null,
    val concealedSamples: Long? = null,
    val level: Double? = null,
    val volume: Double? = null,
    val playout: Boolean? = null,
    val playoutErrors: Int? = null,
    val focus: String? = null,
) {
    fun record(): Map<String, String> = buildMap {
        // Booleans are written as "1" or "0" rather than "true" or "false".
        attached?.let { put("audioTrack", if (it) "1" else "0") }
        packets?.let { put("audioPackets", it.toString()) }
        bytes?.let { put("audioBytes", it.toString()) }
        samples?.let { put("audioSamples", it.toString()) }
        concealedSamples?.let { put("audioConcealed", it.toString()) }
        // Locale.ROOT keeps the decimal separator a dot on every device locale, so a level of 0.5
        // always becomes "0.5000" and the volume keeps one decimal.
        level?.let { put("audioLevel", "%.4f".format(Locale.ROOT, it)) }
        volume?.let { put("audioVolume", "%.1f".format(Locale.ROOT, it)) }
        playout?.let { put("audioPlayout", if (it) "1" else "0") }
        playoutErrors?.let { put("audioErrors", it.toString()) }
        focus?.let { put("audioFocus", it) }
    }
}
