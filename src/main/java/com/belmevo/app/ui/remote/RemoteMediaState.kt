/*
 * Gathers one remote session's UI state into a single immutable value: controller phase, input
 * permissions, displays and display switching, cursor, statistics, recovery, privacy, clipboard
 * and file-transfer flags, and failure details. Every field has a default, so a bare constructor
 * call gives the Idle phase with all Boolean flags false, every nullable field null, the rebuild
 * counter at zero and the display list empty.
 */
package com.belmevo.app.ui.remote

/**
 * As a data class, it is updated through copy and compared field by field. canRequestSend is
 * declared in the body, so it is left out of equals, hashCode, copy and componentN, and it is read
 * again from canAcceptInput on each access.
 */
data class RemoteMediaState(
    val phase: RemoteControllerPhase = RemoteControllerPhase.Idle,
    val presentationContext: String = "",
    val inputEpoch: Long? = null,
    val canAcceptInput: Boolean = false,
    val canAcceptSystemAction: Boolean = false,
    val needsMarker: Boolean = false,
    val signalingAvailable: Boolean = false,
    val remotePixels: RemotePixelSize? = null,
    val displays: List<RemoteDisplayInfo> = emptyList(),
    val activeDisplayId: String? = null,
    val displaySwitchPending: Boolean = false,
    val cursor: RemoteCursorState? = null,
    val statistics: RemoteStatisticsSample? = null,
    val path: String? = null,
    val controlUnavailableReason: String? = null,
    val failureCode: String? = null,
    val videoRecoveryActive: Boolean = false,
    val agentContext: RemoteAgentContext? = null,
    val displaySwitchDelayed: Boolean = false,
    val displaySwitchUnconfirmed: Boolean = false,
    val pendingDisplayId: String? = null,
    val recoveryWaiting: Boolean = false,
    val recoveryWait: RemoteRecoveryWait? = null,
    val recoveryParked: Boolean = false,
    val rebuildAttempt: Int = 0,
    val clipboardAvailable: Boolean = false,
    val privacy: RemotePrivacyUi = RemotePrivacyUi(),
    val fileTransferSupported: Boolean? = null,
    val fileChannelOpen: Boolean = false,
    val fileChannelLost: Boolean = false,
    val fileFeaturesUnavailable: Boolean = false,
    val failureExplanation: RemoteFailureExplanation? = null,
) {
    /** Return can be sent to the computer while it accepts input. */
    val canRequestSend: Boolean get() = canAcceptInput
}
