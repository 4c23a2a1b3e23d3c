/*
 * Presence report, ordered by serverEpoch and revision; the lease uses expiresAt minus observedAt
 * as its lifetime.
 */
package com.belmevo.app.ui.cc

data class CcPresenceSnapshot(
    val schemaVersion: Int,
    val engine: String,
    val deviceId: String?,
    val serverEpoch: String,
    val revision: Long,
    val connectionEpoch: String?,
    val online: Boolean,
    val observedAt: Long,
    val expiresAt: Long
)
