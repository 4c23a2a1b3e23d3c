/*
 * Pairs one statistics sample with stall, restart and optional codec-fallback details.
 */
package com.belmevo.app.ui.remote

data class RemoteReceiverUpdate(
    val sample: RemoteStatisticsSample,
    val videoStalled: Boolean,
    val restartRequired: Boolean,
    val codecFallback: String? = null
)
