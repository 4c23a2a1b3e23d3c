package com.belmevo.app.voice

/**
 * Voice-history source, grouping and label rules for live voice and dictation.
 */
internal object LiveVoiceHistoryPolicy {
    /** Surface id for dictation captured remotely on the phone. */
    const val REMOTE_PHONE_SURFACE = "remote_phone"

    const val SOURCE = "live_voice"

    const val DICTATION_SOURCE = "dictation"

    /** Live voice and dictation records both show the live-input badge. */
    fun usesLiveInputBadge(source: String?): Boolean =
        source == SOURCE || source == DICTATION_SOURCE

    /**
     * Short origin label for a dictation surface. `null` means there is no chip:
     * unknown surfaces omit the line.
     */
    fun dictationSurfaceText(surface: String?, zh: Boolean): String? = when (surface) {
        "mac_global" -> if (zh) "Mac 听写" else "Mac dictation"
        "remote_mac" -> if (zh) "远控 · Mac" else "Remote · Mac"
        REMOTE_PHONE_SURFACE ->
            if (zh) "远控 · 手机" else "Remote · Phone"
        else -> null
    }

    /** Chip text for a dictation record in row and detail. */
    fun dictationChipText(surface: String?, zh: Boolean): String {
        val base = if (zh) "听写" else "Dictation"
        val labeled = dictationSurfaceText(surface, zh)
            ?: return base
        // The Mac global label already says "dictation", so it stands alone; remote_mac gives
        // "Dictation · Remote · Mac", and unknown surfaces give plain "Dictation".
        return if (surface == "mac_global") labeled else "$base · $labeled"
    }

    /**
     * Dictation groups on its own; other sources group by connection mode,
     * defaulting to "cloud" when it is blank.
     */
    fun groupKey(source: String?, connectionMode: String): String =
        if (source == DICTATION_SOURCE) {
            DICTATION_SOURCE
        } else {
            // A whitespace-only connection mode also counts as blank and groups under "cloud".
            connectionMode.ifBlank { "cloud" }
        }

    /** Filler noise is stored as an empty transcript. */
    fun storedTranscript(text: String): String {
        // The filler check sees the untrimmed text. Noise keeps its record but stores an empty
        // transcript instead of the noise words.
        if (VoiceCaptureManager.isFillerNoise(text)) return ""
        return text.trim()
    }
}
