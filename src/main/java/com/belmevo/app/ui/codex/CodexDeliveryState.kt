/*
 * Names the delivery states that CodexDeliveryStatus turns into UI flags.
 */
package com.belmevo.app.ui.codex

enum class CodexDeliveryState { Confirming, CloudQueued, Unconfirmed, FailedRetryable, Delivered, WaitingForConnection }
