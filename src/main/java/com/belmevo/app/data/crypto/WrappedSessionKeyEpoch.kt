/*
 * Holds one wrapped content key for a session at a given key revision.
 */
package com.belmevo.app.data.crypto

data class WrappedSessionKeyEpoch(
    val sessionId: String,
    val keyRevision: Int,
    val wrappedCek: String,
)
