/*
 * Sorts continuation-preparation errors into three outcomes: still checking (pending, timeouts,
 * network errors), a lost observation (cancellation), or a real failure. It also supplies failure
 * and pending texts and the resume-after-foreground rule.
 */
package com.belmevo.app.ui.cursor

import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException

import kotlinx.coroutines.TimeoutCancellationException

internal object CursorContinuationPreparePolicy {
    val AUTO_CHECK_DELAYS_MS = listOf(2_000L, 5_000L, 15_000L)

    /**
     * Non-timeout cancellations, and errors whose message mentions a cancel,
     * count as a lost observation rather than a failure.
     */
    fun isObservationLoss(error: Throwable): Boolean {
        // Checked first because TimeoutCancellationException is itself a CancellationException and
        // would otherwise count as a loss.
        if (error is TimeoutCancellationException) return false
        if (error is CancellationException) return true
        // Prevents a network or timeout error whose message contains "cancel" from being read as a
        // lost observation.
        if (isStillChecking(error)) return false
        val message = error.message.orEmpty().lowercase()
        return "canceled" in message || "cancelled" in message
    }

    /**
     * SocketTimeoutException is handled before the general InterruptedIOException branch, so only
     * the other interrupted reads need "timeout" in their message.
     */
    fun isStillChecking(error: Throwable): Boolean = when (error) {
        is PendingCheck -> true
        is SocketTimeoutException,
        is TimeoutCancellationException,
        -> true
        is InterruptedIOException -> error.message.orEmpty().lowercase().contains("timeout")
        is UnknownHostException,
        is ConnectException,
        is SocketException,
        -> true
        else -> false
    }

    /**
     * Still-checking errors also return true here, because they are not observation losses.
     */
    fun presentsFailure(error: Throwable): Boolean =
        !isObservationLoss(error)

    /**
     * Any raw value without a known detail falls back to the generic preparation-failed text.
     */
    fun failureText(raw: String, isZh: Boolean): String =
        CursorSendDeliveryPolicy.knownDetail(raw, isZh)
            ?: CursorSendDeliveryPolicy.knownDetail("cursor_continuation_preparation_failed", isZh)!!

    fun pendingText(isZh: Boolean): String =
        if (isZh) "CLI 仍在准备，点续聊可继续查看进度。"
        else "CLI preparation is pending. Tap Continue to check again."

    /**
     * Resumes only for a desktop-app thread that has either a stored command or an interrupted
     * prepare.
     */
    fun shouldResumeAfterForeground(
        isDesktopAppThread: Boolean,
        hasStoredCommand: Boolean,
        interruptedPrepare: Boolean,
    ): Boolean = isDesktopAppThread && (hasStoredCommand || interruptedPrepare)

    internal class PendingCheck : Exception("cursor_continuation_pending")
}
