/*
 * Pairs a delivery state with two flags and works out from them what the UI shows and allows.
 * Delivered is terminal for transitions. The companion holds shared instances for each state, and
 * unconfirmed sets checkAgainAvailable to true by default.
 */
package com.belmevo.app.ui.codex

data class CodexDeliveryStatus(
    val state: CodexDeliveryState,
    val checkAgainAvailable: Boolean = false,
    /** A hand-off whose outcome couldn't be determined; blocks delete while waiting for connection. */
    val handOffUnknown: Boolean = false,
) {
    val showsSpinner: Boolean get() = state == CodexDeliveryState.Confirming
    /**
     * Every state except Confirming and Delivered shows a card.
     */
    val showsStatusCard: Boolean get() = state in setOf(
        CodexDeliveryState.CloudQueued, CodexDeliveryState.Unconfirmed,
        CodexDeliveryState.FailedRetryable, CodexDeliveryState.WaitingForConnection,
    )
    val allowsRetry: Boolean get() = state in setOf(
        CodexDeliveryState.CloudQueued, CodexDeliveryState.Unconfirmed, CodexDeliveryState.FailedRetryable,
    )
    /**
     * Delete is allowed wherever retry is, and also while waiting for connection unless the
     * hand-off is unknown. For example, WaitingForConnection with handOffUnknown true gives false.
     */
    val allowsDelete: Boolean get() = allowsRetry ||
        (state == CodexDeliveryState.WaitingForConnection && !handOffUnknown)
    val isWaitingForConnection: Boolean get() = state == CodexDeliveryState.WaitingForConnection
    val presentationIsHidden: Boolean get() = state == CodexDeliveryState.Delivered
    /**
     * False for every state.
     */
    val promisesAutomaticReplay: Boolean get() = false

    /**
     * Delivered may only move to Delivered, while any other state may move to any state, itself
     * included.
     */
    fun canTransitionTo(next: CodexDeliveryStatus): Boolean = state != CodexDeliveryState.Delivered || next.state == CodexDeliveryState.Delivered

    companion object {
        val confirming = CodexDeliveryStatus(CodexDeliveryState.Confirming)
        val cloudQueued = CodexDeliveryStatus(CodexDeliveryState.CloudQueued)
        fun unconfirmed(checkAgainAvailable: Boolean = true) = CodexDeliveryStatus(CodexDeliveryState.Unconfirmed, checkAgainAvailable = checkAgainAvailable)
        val failedRetryable = CodexDeliveryStatus(CodexDeliveryState.FailedRetryable)
        val delivered = CodexDeliveryStatus(CodexDeliveryState.Delivered)
        val waitingForConnection = CodexDeliveryStatus(CodexDeliveryState.WaitingForConnection)
    }
}
