package com.belmevo.app.data.remote

/**
 * Pairs an HTTP status code with its raw response text.
 */
internal data class BoundedHttpPayload(
    val status: Int,
    val raw: String,
)
