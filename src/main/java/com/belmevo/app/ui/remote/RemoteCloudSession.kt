/*
 * Holds a remote session's host, controller device, state and scopes, plus optional path type,
 * close reason, region and timestamps.
 */
package com.belmevo.app.ui.remote

data class RemoteCloudSession(val id: String, val hostId: String, val controllerDeviceId: String, val state: String, val scopes: List<String>, val pathType: String?, val closeReason: String?, val createdAt: String?, val region: String? = null, val connectedAt: String? = null, val closedAt: String? = null, val hostFeatures: List<String>? = null)
