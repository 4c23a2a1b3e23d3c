/*
 * Holds the state of one displayed block as an immutable value: its kind and text, tool name and
 * input JSON, failure and delivery state, running and streaming flags, queue position and steering
 * options, file changes, media, question replies and a history range. Its only logic is the
 * derived failed flag, read from failureText and deliveryStatus.
 */
package com.belmevo.app.ui.codex

import com.belmevo.app.data.model.CCMedia
import com.belmevo.app.data.model.CodexQuestionReply
import kotlin.ranges.IntRange

/**
 * Only id and kind lack defaults, so callers name just the fields that a block uses. Being a data
 * class, it gets equality over every constructor field and copy(), so a state change such as a new
 * deliveryStatus is made by copying. The failed flag is recomputed on each read and is left out of
 * equality.
 */
data class CodexBlock(
    val id: String,
    val kind: CodexBlockKind,
    val text: String = "",
    val toolName: String? = null,
    val inputJson: String? = null,
    val isError: Boolean = false,
    val failureText: String? = null,
    val failureDetail: String? = null,
    val deliveryStatus: CodexDeliveryStatus? = null,
    val deliveryCheckInProgress: Boolean = false,
    val deliveryFailureReason: String? = null,
    val mediaUnavailable: Boolean = false,
    val isRunning: Boolean = false,
    val isStreaming: Boolean = false,
    val isTurnInProgress: Boolean = false,
    val statsLine: String? = null,
    val media: CCMedia? = null,
    val subtype: String? = null,
    val subagent: CodexSubagentActivity? = null,
    val messageId: String? = null,
    val turnId: String? = null,
    val itemIndex: Int? = null,
    val fileChangesJson: String? = null,
    val fileChangeStatus: String? = null,
    val queueItemId: String? = null,
    val queuedPosition: Int? = null,
    val canSteerQueuedItem: Boolean = false,
    val queueBlockedReason: String? = null,
    val queueCanResume: Boolean = false,
    val compactedCount: Int = 0,
    val historyRange: IntRange? = null,
    val questionReplies: List<CodexQuestionReply>? = null,
    val sentAt: Long? = null,
    val handoffConfirmed: Boolean = false
) {
    /** True when the block carries a failure text or a delivery status that allows a retry. */
    val failed: Boolean get() = failureText != null || deliveryStatus?.allowsRetry == true
}
