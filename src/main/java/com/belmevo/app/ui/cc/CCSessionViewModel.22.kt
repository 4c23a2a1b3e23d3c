package com.belmevo.app.ui.cc

import androidx.lifecycle.ViewModel

/**
 * As an AndroidX ViewModel, its state outlives configuration changes such as rotation.
 * PendingBubble is private, so bubble state is never visible outside this class.
 */
class CCSessionViewModel : ViewModel() {

    // State of one pending chat bubble: its text, send and retry flags, outbox data, failure
    // details and delivery receipt.
    private data class PendingBubble(
        val id: String,
        val text: String,
        var failed: Boolean,
        var retryAllowed: Boolean = true,
        var sending: Boolean = true,
        var queued: Boolean = false,
        var outboxId: String? = null,
        var outboxSession: String? = null,
        val attachments: List<CCOutboxAttachment> = emptyList(),
        var waiting: Boolean = false,
        var failureCause: CCOutboxFailureReason? = null,
        var failureReason: String? = null,
        var failureDetail: String? = null,
        val sentAt: Long = System.currentTimeMillis(),
        val receipt: CcDeliveryReceiptState = CcDeliveryReceiptState()
    )

}
