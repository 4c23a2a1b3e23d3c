/*
 * Immutable value for one remote host: identity, presence, availability, cover and hardware
 * details; later fields default to null or empty.
 */
package com.belmevo.app.ui.remote

/**
 * If omitted, claimReady copies the online argument of the same call, so online = true yields
 * claimReady = true.
 */
data class RemoteHost(
    val id: String,
    val displayName: String,
    val platform: String,
    val appVersion: String?,
    val lastSeenAt: String,
    val revokedAt: String?,
    val online: Boolean,
    val reachable: Boolean,
    val presenceExpiresAt: Double?,
    val availability: RemoteHostAvailability?,
    val coverSha256: String? = null,
    val coverUpdatedAt: String? = null,
    val coverUrl: String? = null,
    val hardwareName: String? = null,
    val hardwareModel: String? = null,
    val osVersion: String? = null,
    val metadataUpdatedAt: String? = null,
    val claimReady: Boolean = online,
    val computerOnline: Boolean? = null,
    val hostFeatures: List<String> = emptyList(),
    val machineId: String? = null,
    val activeControllerDeviceId: String? = null
)
