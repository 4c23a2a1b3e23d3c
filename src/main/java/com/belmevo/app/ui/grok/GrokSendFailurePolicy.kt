/*
 * Turns send and upload errors into failure codes and decides which actions a failed send offers.
 * Transport errors give no send code and an OFFLINE upload failure. Other errors are classified by
 * the HTTP status in their message, then by PhoneMediaSendFailure and bridge markers. actions and
 * retryable read those codes back, and neverReachedCloud tells whether the request could have left
 * the phone.
 */
package com.belmevo.app.ui.grok

import com.belmevo.app.data.media.PhoneMediaSendFailure
import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.PortUnreachableException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

object GrokSendFailurePolicy {
    const val COMPUTER_OFFLINE = "computer_offline"
    const val NOT_DELIVERED = "not_delivered"
    const val CREATE_FAILED = "create_failed"
    const val TOO_MANY_IMAGES = "too_many_images"
    const val ENCRYPTED_KEY_UNAVAILABLE = "encrypted_media_unavailable"
    const val PROMPT_IMAGE_UNAVAILABLE = "attachment_unavailable"
    const val OFFLINE_EXPIRED = "offline_expired"

    /**
     * PERMANENT is checked before the auth code, so those codes offer only delete. Null or unknown
     * codes fall through to retry plus delete.
     */
    fun actions(code: String?): List<GrokFailedAction> = when {
        code in PERMANENT -> listOf(GrokFailedAction.DELETE)
        code == GrokUploadFailure.AUTH.code -> listOf(GrokFailedAction.SIGN_IN, GrokFailedAction.DELETE)
        else -> listOf(GrokFailedAction.RETRY, GrokFailedAction.DELETE)
    }

    fun retryable(code: String?): Boolean = actions(code).contains(GrokFailedAction.RETRY)

    // A transport failure is an IOException anywhere in the cause chain, unless the
    // message already carries an HTTP status.
    fun isTransport(error: Throwable): Boolean =
        !HTTP_STATUS.containsMatchIn(error.message.orEmpty()) && generateSequence(error) { it.cause }
            .any { it is IOException }

    /**
     * A read SocketTimeoutException with a message like "Read timed out" lacks "connect", so it
     * counts as possibly delivered.
     */
    fun mayHaveReachedCloud(error: Throwable): Boolean = !neverReachedCloud(error)

    // True when the request cannot have left the phone: unknown host, refused or
    // unroutable connection, or a connect timeout. Looks at most 8 levels down the
    // cause chain.
    fun neverReachedCloud(error: Throwable): Boolean = generateSequence(error) { it.cause }.take(8).any {
        it is UnknownHostException || it is ConnectException ||
            it is NoRouteToHostException || it is PortUnreachableException ||
            (it is SocketTimeoutException && (it.message ?: "").contains("connect", ignoreCase = true))
    }

    /**
     * Returns null for transport errors. For example, "HTTP 503 bridge_offline" gives
     * COMPUTER_OFFLINE and "HTTP 401" gives the auth code.
     */
    fun sendFailure(error: Throwable): String? = if (isTransport(error)) null else sendHttpFailure(error.message.orEmpty())
    fun receiptFailure(error: String?): String = when (PhoneMediaSendFailure.classify(error.orEmpty())) {
        PhoneMediaSendFailure.TooManyImages -> TOO_MANY_IMAGES
        PhoneMediaSendFailure.EncryptedMediaUnavailable -> ENCRYPTED_KEY_UNAVAILABLE
        PhoneMediaSendFailure.AttachmentUnavailable -> PROMPT_IMAGE_UNAVAILABLE
        // No media failure matched, so a bridge_offline or bridge_not_ready marker means the
        // computer is offline. Anything else, including a null error, becomes NOT_DELIVERED.
        null -> if ("bridge_offline" in error.orEmpty() || "bridge_not_ready" in error.orEmpty()) COMPUTER_OFFLINE else NOT_DELIVERED
    }

    private fun sendHttpFailure(message: String): String {
        // A message with no "HTTP ddd" leaves status null, so only receiptFailure decides the
        // code.
        val status = HTTP_STATUS.find(message)?.groupValues?.get(1)?.toIntOrNull()
        // A 503 without a bridge marker is not treated as offline and falls through to
        // receiptFailure.
        if (status == 503 && ("bridge_offline" in message || "bridge_not_ready" in message)) return COMPUTER_OFFLINE
        if (status == 401 || status == 403) return GrokUploadFailure.AUTH.code
        return receiptFailure(message)
    }

    fun uploadFailure(error: Throwable): GrokUploadFailure =
        if (isTransport(error)) GrokUploadFailure.OFFLINE else GrokOutboxPolicy.classifyUploadError(error.message)

    // Finds a three-digit HTTP status inside an error message.
    private val HTTP_STATUS = Regex("HTTP (\\d{3})")

    // Failure codes that retrying cannot fix.
    private val PERMANENT = setOf(
        GrokUploadFailure.TOO_LARGE.code,
        GrokUploadFailure.UNSUPPORTED.code,
        GrokUploadFailure.MISSING.code,
        TOO_MANY_IMAGES,
    )
}
