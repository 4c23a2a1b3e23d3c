package com.belmevo.app.ui.chat

import com.belmevo.app.data.model.ChatMessage
import com.belmevo.app.data.subscription.SubscriptionAccount
import com.belmevo.app.util.L10n
import com.belmevo.app.websocket.MessageAttachment
import com.belmevo.app.websocket.QueuedMessage
import org.json.JSONObject

object QuanemexSendPolicy {
    const val STATUS_SENDING = "sending"
    const val STATUS_FAILED = "failed"
    const val QUEUE_CAPACITY = 50

    /** How long a queued outgoing message may wait before it is no longer delivered; shorter than
     *  [RECOVERY_WINDOW_MS]. */
    const val QUEUE_STALE_MS = 5 * 60_000L

    /** Queued entries that must not be delivered: older than [QUEUE_STALE_MS], or no longer
     *  allowed to send under the current account and confirmed mode. */
    fun undeliverableQueued(
        queue: List<QueuedMessage>,
        nowMs: Long,
        account: SubscriptionAccount,
        confirmedMode: String?,
    ): List<QueuedMessage> = queue.filter {
        // A row is stale once it has waited at least 300,000 ms. One created at 1,000 is dropped
        // when nowMs reaches 301,000, even if it could still send.
        nowMs - it.createdAt >= QUEUE_STALE_MS || !it.canSend(account, confirmedMode)
    }
    /** A pending row whose send attempt is older than this, with no waiting receipt seen, is
     *  failed on recovery instead of delivered. */
    const val RECOVERY_WINDOW_MS = 10 * 60_000L
    const val MAX_ATTACHMENTS = 5

    /** Ready only when every attachment has an uploaded URL. */
    fun attachmentsReady(attachments: List<MessageAttachment>): Boolean =
        attachments.isEmpty() || attachments.all { it.url.isNotEmpty() }

    private val UPLOAD_RETRY_DELAYS_MS = listOf(1_000L, 3_000L)
    const val UPLOAD_ATTEMPTS = 3
    private val HTTP_STATUS = Regex("""HTTP (\d{3})""")

    data class UploadFailure(val reason: QuanemexSendFailure, val transient: Boolean)

    /** Classifies an upload error message by its HTTP status; a missing status, 408, 429 and
     *  server errors count as transient. */
    fun uploadFailure(message: String?): UploadFailure {
        // Only the first three-digit status after "HTTP " counts. A null message, or one with no
        // such status, gives a null status and is treated as transient.
        val status = message?.let { HTTP_STATUS.find(it)?.groupValues?.get(1)?.toIntOrNull() }
        return when (status) {
            413 -> UploadFailure(QuanemexSendFailure.ATTACHMENT_TOO_LARGE, false)
            415 -> UploadFailure(QuanemexSendFailure.ATTACHMENT_UNSUPPORTED, false)
            401, 403 -> UploadFailure(QuanemexSendFailure.NOT_AUTHORIZED, false)
            408, 429 -> UploadFailure(QuanemexSendFailure.UPLOAD_FAILED, true)
            null -> UploadFailure(QuanemexSendFailure.UPLOAD_FAILED, true)
            in 500..Int.MAX_VALUE -> UploadFailure(QuanemexSendFailure.UPLOAD_FAILED, true)
            else -> UploadFailure(QuanemexSendFailure.UPLOAD_FAILED, false)
        }
    }

    /** Exact two retries for retryable upload failures, then give up. */
    fun uploadRetryDelayMs(attemptsSoFar: Int, canRetry: Boolean): Long? =
        if (!canRetry || attemptsSoFar !in 1 until UPLOAD_ATTEMPTS) null else UPLOAD_RETRY_DELAYS_MS.getOrNull(attemptsSoFar - 1)

    /** A failed upload fails the send unless it was transient and the connection is down. */
    fun failsAfterUpload(failure: UploadFailure, connected: Boolean): Boolean = !failure.transient || connected

    fun presentation(
        sendStatus: String?,
        connected: Boolean,
        queued: Boolean,
        neverLeftPhone: Boolean,
    ): QuanemexSendPresentation = when (sendStatus) {
        // A failed row shows as failed whatever the connectivity.
        STATUS_FAILED -> QuanemexSendPresentation.FAILED
        STATUS_SENDING -> when {
            // Disconnection is checked before queued, so a queued row shows as waiting while
            // offline. neverLeftPhone picks which waiting state.
            !connected && neverLeftPhone -> QuanemexSendPresentation.WAITING_FOR_CONNECTION
            !connected -> QuanemexSendPresentation.WAITING_AFTER_SEND
            queued -> QuanemexSendPresentation.QUEUED
            else -> QuanemexSendPresentation.SENDING
        }
        else -> QuanemexSendPresentation.NONE
    }

    /** Failed rows, and sending rows that never left the phone, may be deleted. */
    fun allowsDelete(sendStatus: String?, neverLeftPhone: Boolean): Boolean =
        sendStatus == STATUS_FAILED ||
            (sendStatus == STATUS_SENDING && neverLeftPhone)

    fun failedLabel(reasonCode: String?): String {
        val detail = when (QuanemexSendFailure.fromCode(reasonCode)) {
            QuanemexSendFailure.NOT_AUTHORIZED -> L10n.chatSendFailureNotAuthorized
            QuanemexSendFailure.UPLOAD_FAILED -> L10n.chatSendFailureUploadFailed
            QuanemexSendFailure.ATTACHMENT_TOO_LARGE -> L10n.chatSendFailureTooLarge
            QuanemexSendFailure.ATTACHMENT_UNSUPPORTED -> L10n.chatSendFailureUnsupported
            QuanemexSendFailure.ATTACHMENT_MISSING -> L10n.chatSendFailureMissing
            QuanemexSendFailure.SERVER_REFUSED -> L10n.chatSendFailureServerRefused
            QuanemexSendFailure.NO_RECEIPT -> L10n.chatSendFailureNoReceipt
            QuanemexSendFailure.QUEUE_EXPIRED -> L10n.chatSendFailureQueueExpired
            QuanemexSendFailure.TARGET_CHANGED -> L10n.chatSendFailureTargetChanged
            QuanemexSendFailure.COMPUTER_OFFLINE -> L10n.chatSendFailureComputerOffline
            // A null or unrecognised code gives the bare label with no " · detail" suffix.
            null -> return L10n.chatSendNotSent
        }
        return "${L10n.chatSendNotSent} · $detail"
    }
    /** Modes that need the user's computer plugin to be connected. */
    fun requiresComputer(mode: String): Boolean =
        mode == "myopenclaw" || mode == "myhermes"

    /** Whether a user action may be sent now: wait while disconnected, fail a computer-mode action
     *  while the plugin is offline, otherwise transmit. */
    fun transmitGate(mode: String, connected: Boolean, pluginConnected: Boolean): QuanemexTransmitGate =
        when {
            // Lack of a connection wins over plugin state, so an offline computer-mode action
            // waits instead of failing.
            !connected -> QuanemexTransmitGate.WAIT_FOR_CONNECTION
            requiresComputer(mode) && !pluginConnected -> QuanemexTransmitGate.FAIL_COMPUTER_OFFLINE
            else -> QuanemexTransmitGate.TRANSMIT
        }

    /** When the row's send attempt started; rows without an attempt stamp use their timestamp. */
    fun attemptStartedAt(row: ChatMessage): Long = row.sendAttemptAt ?: row.timestamp

    /** Recovery decision for one pending user row of the current mode that nobody owns. */
    fun recovery(
        row: ChatMessage,
        mode: String,
        nowMs: Long,
        owned: Boolean,
        seenWaiting: Boolean,
        pluginConnected: Boolean = true,
    ): QuanemexSendRecovery {
        if (row.role != "user" || row.sendStatus != STATUS_SENDING) return QuanemexSendRecovery.Skip
        // Rows that are not pending user rows of this mode, or that something else owns, are
        // skipped before any failure is decided.
        if (row.connectionMode != mode || owned) return QuanemexSendRecovery.Skip
        // A computer-bound send cannot be delivered while the plugin is offline.
        if (requiresComputer(mode) && !pluginConnected) {
            // This applies even inside the recovery window or after a waiting receipt.
            return QuanemexSendRecovery.Fail(QuanemexSendFailure.COMPUTER_OFFLINE)
        }
        // Without a waiting receipt, only attempts inside the recovery window are delivered.
        if (!seenWaiting && nowMs - attemptStartedAt(row) >= RECOVERY_WINDOW_MS) {
            // With no receipt, an attempt started at 0 fails once nowMs reaches 600,000.
            return QuanemexSendRecovery.Fail(QuanemexSendFailure.NO_RECEIPT)
        }
        return QuanemexSendRecovery.Deliver
    }

    /** The local id of the refused message carried by an error or warning frame, or null. */
    fun refusedLocalId(frame: JSONObject): String? {
        val type = frame.optString("type")
        if (type != "error" && type != "warning") return null
        // A non-string or blank localId gives null.
        return (frame.opt("localId") as? String)?.takeIf { it.isNotBlank() }
    }

    /** COMPUTER_OFFLINE maps to its own failure; any other code is SERVER_REFUSED. */
    fun refusalReason(code: Any?): QuanemexSendFailure =
        if (code == "COMPUTER_OFFLINE") QuanemexSendFailure.COMPUTER_OFFLINE
        else QuanemexSendFailure.SERVER_REFUSED

    /** When the queue is full, the oldest entry is the one to evict. */
    fun evictedForCapacity(queue: List<QueuedMessage>): QueuedMessage? =
        if (queue.size >= QUEUE_CAPACITY) queue.first() else null

    /** A message can be sent when it has text or at least one attachment. */
    fun canSend(text: String, attachmentCount: Int): Boolean =
        text.isNotBlank() || attachmentCount > 0

    /** A message carries at most [MAX_ATTACHMENTS] attachments; returns how many must be dropped,
     *  or null when the set is within bounds. */
    fun excessAttachments(count: Int): Int? =
        if (count > MAX_ATTACHMENTS) count - MAX_ATTACHMENTS else null

    fun tooManyAttachmentsText(excess: Int): String =
        if (L10n.isZh) "一条消息最多 $MAX_ATTACHMENTS 个附件，请移除 $excess 个后再发送。"
        else "A message can carry up to $MAX_ATTACHMENTS attachments. Remove $excess to send."

    /** Restoring a failed send's draft keeps what the user typed since: append on a new line when
     *  both sides have text, otherwise whichever side has text. */
    fun composerAfterRestore(restored: String, current: String): String = when {
        restored.isBlank() -> current
        current.isBlank() -> restored
        else -> "$current\n$restored"
    }

    /** Title preview: the trimmed stored text, else the first non-image attachment's filename,
     *  else the attachment label. */
    fun titlePreview(
        content: String,
        attachments: List<MessageAttachment>,
        attachmentLabel: String = L10n.chatStickyAttachment,
    ): String {
        val text = QuanemexCloudPromptPolicy
            .storedUserContent("user", content, attachments.isNotEmpty())
            .trim()
        return when {
            text.isNotEmpty() -> text
            // With no text and no attachments, the preview is empty instead of the attachment
            // label.
            attachments.isEmpty() -> ""
            else -> attachments
                .firstOrNull { !it.isImage() && it.filename.orEmpty().isNotEmpty() }
                ?.filename ?: attachmentLabel
        }
    }
}
