/*
 * Immutable value pairing network availability with a signature string, compared by value.
 */
package com.belmevo.app.ui.remote

data class RemoteNetworkPath(
    val available: Boolean,
    val signature: String,
)
