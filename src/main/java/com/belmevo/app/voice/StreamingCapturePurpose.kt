package com.belmevo.app.voice

/** Protocol mode of one capture attempt. */
enum class StreamingCapturePurpose {
    STANDARD,
    DICTATION,
    ;

    val streamPurpose: String?
        get() = when (this) {
            // Standard captures carry no stream purpose. Only dictation names one.
            STANDARD -> null
            DICTATION -> "dictation"
        }

    /** Only standard captures request a second recognition pass. */
    val requestsSecondPass: Boolean
        get() = this == STANDARD

    /** Dictation allows a longer recording ceiling. */
    val maxCaptureMs: Long
        get() = when (this) {
            // 60 s for standard and 300 s (five minutes) for dictation.
            STANDARD -> 60_000L
            DICTATION -> 300_000L
        }
}
