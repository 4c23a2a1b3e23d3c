package com.belmevo.app.ui.codex

import com.belmevo.app.data.crypto.E2EProtectedFrameException
import com.belmevo.app.data.remote.CCBridgeOfflineException
import java.io.IOException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.PortUnreachableException
import java.net.SocketException
import java.util.concurrent.CancellationException

// Retry and status rules for reopening a Codex session's history.
object CodexHistoryOpenPolicy {
    // Message of the IllegalStateException raised when a newer history source replaces a load.
    const val historySourceReplaced = "History source replaced"

    /**
     * Indexed by attempt number: attempt 0 waits 1000 ms, attempt 5 and above wait 30000 ms, and
     * negative attempts wait 1000 ms.
     */
    private val retryDelaysMs = longArrayOf(1000L, 2000L, 4000L, 8000L, 16000L, 30000L)

    // Attempts past the end of the table reuse the longest delay.
    fun retryDelayMs(attempt: Int): Long =
        retryDelaysMs[attempt.coerceIn(0, retryDelaysMs.lastIndex)]

    // Connection losses and cancellations retry without growing the delay.
    fun advancesBackoff(failure: CodexHistoryFailure): Boolean =
        failure != CodexHistoryFailure.ConnectionLost &&
            failure != CodexHistoryFailure.Cancelled

    // True only on an offline -> online transition of the phone.
    fun phoneNetworkRestored(previous: Boolean?, online: Boolean): Boolean =
        previous == false && online

    // True when the Mac was confirmed offline and the cloud now reports it online.
    fun macCameOnline(wasConfirmedOffline: Boolean, cloudOnline: Boolean?): Boolean =
        wasConfirmedOffline && cloudOnline == true

    /**
     * Branch order matters: cancellations are checked first so a replaced load never counts as a
     * failure, and E2E checks run before the HTTP status parse.
     */
    fun classify(
        error: Throwable,
        phoneOnline: Boolean,
        interruptedDuringRequest: Boolean,
    ): CodexHistoryFailure = when {
        error is CancellationException -> CodexHistoryFailure.Cancelled
        // Only an exact message match counts; other IllegalStateExceptions fall through.
        error is IllegalStateException && error.message == historySourceReplaced ->
            CodexHistoryFailure.Cancelled
        error is CCBridgeOfflineException -> CodexHistoryFailure.BridgeOffline
        error is E2EProtectedFrameException -> CodexHistoryFailure.E2E
        // Message-prefixed E2E errors are matched before the HTTP status is read.
        error.message.orEmpty().startsWith("e2e_") -> CodexHistoryFailure.E2E
        // HTTP statuses outrank the phone-offline check; 408, 429 and 5xx stay retryable,
        // any other status is treated as unreadable.
        else -> httpStatus(error.message)?.let { status ->
            val body = error.message.orEmpty()
            // The body text refines a status: "HTTP 503 bridge_offline" gives BridgeOffline, but a
            // plain 503 gives Timeout.
            when {
                status == 503 && body.contains("bridge_offline") ->
                    CodexHistoryFailure.BridgeOffline

                status == 502 && body.contains("transcript_unreadable") ->
                    CodexHistoryFailure.Unreadable

                status == 408 || status == 429 || status >= 500 ->
                    CodexHistoryFailure.Timeout

                else -> CodexHistoryFailure.Unreadable
            }
        } ?: when {
            // Without an HTTP status, an offline phone outranks every IO distinction below.
            !phoneOnline -> CodexHistoryFailure.PhoneOffline

            // An interrupted read counts as a lost connection only when the request was cut off.
            error is InterruptedIOException -> if (interruptedDuringRequest)
                CodexHistoryFailure.ConnectionLost
            else
                CodexHistoryFailure.Timeout
            // Connect, no-route and port-unreachable errors fall through to the checks below
            // instead of counting as a lost connection here.
            error is SocketException &&
                error !is ConnectException &&
                error !is NoRouteToHostException &&
                error !is PortUnreachableException ->
                CodexHistoryFailure.ConnectionLost
            error is IOException && interruptedDuringRequest -> CodexHistoryFailure.ConnectionLost
            else -> CodexHistoryFailure.Timeout
        }
    }

    /**
     * The message must start with "HTTP " and three digits, so "HTTP 502 transcript_unreadable"
     * gives 502, and anything else gives null.
     */
    private fun httpStatus(message: String?): Int? =
        Regex("^HTTP (\\d{3})").find(message.orEmpty())?.groupValues?.get(1)?.toIntOrNull()

    fun countsAsMiss(failure: CodexHistoryFailure): Boolean =
        failure == CodexHistoryFailure.Timeout ||
            failure == CodexHistoryFailure.ConnectionLost

    // Time given to cloud persistence to commit a replicated transaction before the window is
    // refetched.
    const val REPLICA_RELOAD_DEBOUNCE_MS = 750L
    // Timeouts needed before the status shows NotResponding.
    const val consecutiveMissesForNotResponding = 1
    // Connection losses needed before the status shows NotResponding.
    const val connectionLossesForNotResponding = 2

    /**
     * Example: 0 plus Timeout gives 1, then Cancelled keeps 1, then Unreadable resets to 0.
     */
    fun nextConsecutiveMisses(previous: Int, failure: CodexHistoryFailure): Int = when {
        countsAsMiss(failure) -> previous + 1
        // A cancelled attempt produced no answer, so it keeps the streak.
        failure == CodexHistoryFailure.Cancelled -> previous
        // Any definitive answer resets the streak.
        else -> 0
    }

    /**
     * Only the miss streak is cleared; lastFailure and the key recovery flag are kept.
     */
    fun onRecoverySignal(state: CodexHistoryOpenState): CodexHistoryOpenState =
        state.copy(consecutiveMisses = 0)

    /**
     * A success (null failure) replaces the whole state, which also clears keyRecoveryAttempted
     * and sourceMissing.
     */
    fun record(
        state: CodexHistoryOpenState,
        failure: CodexHistoryFailure?,
        emptySuccess: Boolean = false,
    ): CodexHistoryOpenState = when (failure) {
        null -> CodexHistoryOpenState(succeededEmpty = emptySuccess)
        CodexHistoryFailure.Cancelled -> state
        // The first E2E failure of a run triggers one key re-sync; later ones count as Unreadable.
        CodexHistoryFailure.E2E -> if (!state.keyRecoveryAttempted)
            // The recovery attempt leaves lastFailure and the miss streak unchanged.
            state.copy(succeededEmpty = false, keyRecoveryAttempted = true)
        else
            state.copy(
                lastFailure = CodexHistoryFailure.Unreadable,
                consecutiveMisses = nextConsecutiveMisses(
                    state.consecutiveMisses,
                    CodexHistoryFailure.Unreadable,
                ),
                succeededEmpty = false,
            )
        else -> state.copy(
            lastFailure = failure,
            consecutiveMisses = nextConsecutiveMisses(state.consecutiveMisses, failure),
            succeededEmpty = false,
        )
    }

    /**
     * Returns its argument unchanged.
     */
    fun retryNow(retryPending: Boolean): Boolean = retryPending

    // A missing source clears failures but keeps the key recovery budget.
    fun recordSourceMissing(state: CodexHistoryOpenState): CodexHistoryOpenState =
        CodexHistoryOpenState(
            keyRecoveryAttempted = state.keyRecoveryAttempted,
            sourceMissing = true,
        )

    /**
     * Pass the state from before record; record sets keyRecoveryAttempted on the first E2E
     * failure, so the state after it would report false.
     */
    fun needsKeyRecovery(
        before: CodexHistoryOpenState,
        failure: CodexHistoryFailure?,
    ): Boolean =
        failure == CodexHistoryFailure.E2E && !before.keyRecoveryAttempted

    fun status(
        state: CodexHistoryOpenState,
        paperEmpty: Boolean,
        liveTurnInFlight: Boolean,
        hasOptimisticUserBubble: Boolean,
        hop2ConfirmedOffline: Boolean,
        phoneOnline: Boolean,
        manualRefresh: Boolean,
    ): CodexHistoryOpenStatus {
        val base = openStatus(
            paperEmpty = paperEmpty,
            failure = state.lastFailure,
            consecutiveMisses = state.consecutiveMisses,
            hop2ConfirmedOffline = hop2ConfirmedOffline,
            phoneOnline = phoneOnline,
            manualRefresh = manualRefresh,
            liveTurnInFlight = liveTurnInFlight,
            hasOptimisticUserBubble = hasOptimisticUserBubble,
        )
        // Missing wins over the base status, but only when the transcript is empty with no live
        // turn or optimistic bubble.
        if (state.sourceMissing && paperEmpty && !liveTurnInFlight && !hasOptimisticUserBubble) {
            return CodexHistoryOpenStatus.Missing
        }
        // Empty only replaces Loading; a failure status is still shown after an empty success.
        return if (base == CodexHistoryOpenStatus.Loading && state.succeededEmpty) {
            CodexHistoryOpenStatus.Empty
        } else {
            base
        }
    }

    fun openStatus(
        paperEmpty: Boolean,
        failure: CodexHistoryFailure?,
        consecutiveMisses: Int,
        hop2ConfirmedOffline: Boolean,
        phoneOnline: Boolean,
        manualRefresh: Boolean,
        liveTurnInFlight: Boolean,
        hasOptimisticUserBubble: Boolean,
    ): CodexHistoryOpenStatus {
        // A transcript with content never shows an open status, whatever the failure.
        if (!paperEmpty) return CodexHistoryOpenStatus.None
        if (liveTurnInFlight || hasOptimisticUserBubble) return CodexHistoryOpenStatus.None
        // Cancelled reads as still loading because it carries no answer.
        if (failure == null || failure == CodexHistoryFailure.Cancelled) {
            return CodexHistoryOpenStatus.Loading
        }
        // Without a phone network every failure reads as PhoneOffline.
        if (!phoneOnline) return CodexHistoryOpenStatus.PhoneOffline
        return when (failure) {
            CodexHistoryFailure.PhoneOffline -> CodexHistoryOpenStatus.PhoneOffline
            CodexHistoryFailure.Unreadable -> CodexHistoryOpenStatus.Unreadable
            CodexHistoryFailure.E2E -> CodexHistoryOpenStatus.Unreadable
            CodexHistoryFailure.BridgeOffline -> CodexHistoryOpenStatus.MacOffline
            CodexHistoryFailure.ConnectionLost, CodexHistoryFailure.Timeout ->
            // A Timeout escalates after one miss, a ConnectionLost after two; a manual
            // refresh escalates at once.
            if (hop2ConfirmedOffline) {
                CodexHistoryOpenStatus.MacOffline
            } else if (
                manualRefresh ||
                consecutiveMisses >= if (failure == CodexHistoryFailure.ConnectionLost) {
                    connectionLossesForNotResponding
                } else {
                    consecutiveMissesForNotResponding
                }
            ) {
                CodexHistoryOpenStatus.NotResponding
            } else {
                CodexHistoryOpenStatus.Loading
            }
            CodexHistoryFailure.Cancelled -> CodexHistoryOpenStatus.Loading
        }
    }

}
