package com.belmevo.app.data.model

/**
 * Immutable slice of a transcript.
 */
data class CCTranscriptSlice(
    val entries: List<CCEntry>,
    val startIndex: Int,
    val total: Int,
    val observationJson: String? = null,
    val responseBytes: Int = 0,
    /** True when the requested transcript was not found. */
    val notFound: Boolean = false,
)
