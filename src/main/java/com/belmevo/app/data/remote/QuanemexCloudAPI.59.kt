package com.belmevo.app.data.remote

import javax.inject.Singleton

/**
 * javax.inject Singleton asks the injector for one shared instance per scope; nested result types
 * are referenced as QuanemexCloudAPI.CcSendResult and similar.
 */
@Singleton
class QuanemexCloudAPI {

    data class CcAttachResult(
        val createdSessionId: String?,
        val e2eKeyReady: Boolean
    )

    data class CodexIntentStatus(
        val intentId: String,
        val threadId: String,
        val state: String,
        val deliveryOwner: String,
        val failureCode: String?,
        val safeToRetry: Boolean,
    )

    data class CodexCreateTurnResult(
        val intentId: String,
        val createdSessionId: String?,
        val delivered: Boolean,
        val cloudQueued: Boolean,
        val deliveryPending: Boolean,
        val state: String,
        val deliveryOwner: String,
        val safeToRetry: Boolean,
        val receiptDecision: CodexSendReceiptDecision,
    )

    /**
     * Only serverSafeToRetry has a default, so constructors may omit it and it stays null,
     * separate from the non-null safeToRetry.
     */
    data class CcSendResult(
        val requestId: String,
        val cloudQueued: Boolean,
        val deliveryConfirmed: Boolean,
        val state: String?,
        val safeToRetry: Boolean,
        val deliveryUnconfirmed: Boolean,
        val receiptDecision: CodexSendReceiptDecision,
        val serverSafeToRetry: Boolean? = null,
    )

    data class CodexControlSubmitResult(
        val ok: Boolean,
        val status: String,
        val error: String?,
    )

}
