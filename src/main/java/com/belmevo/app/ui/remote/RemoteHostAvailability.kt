/*
 * Pairs a host's availability state with a nullable list of missing permissions.
 */
package com.belmevo.app.ui.remote

data class RemoteHostAvailability(
    val state: String,
    val missingPermissions: List<String>?
)
