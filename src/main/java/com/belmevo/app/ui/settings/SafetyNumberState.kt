package com.belmevo.app.ui.settings

/** What the sheet is showing while it's open. */
sealed class SafetyNumberState {
    data object Loading : SafetyNumberState()

    /**
     * Carries this device's id alongside the peer entries the sheet renders.
     */
    data class Loaded(
        val myDeviceId: String,
        val entries: List<PeerSafetyEntry>,
    ) : SafetyNumberState()

    data class Error(val message: String) : SafetyNumberState()
}
