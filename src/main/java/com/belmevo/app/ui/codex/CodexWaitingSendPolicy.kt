package com.belmevo.app.ui.codex

import com.belmevo.app.data.crypto.E2EMissingSessionKeyException
import com.belmevo.app.data.remote.CCBridgeOfflineException
import com.belmevo.app.data.remote.QuanemexCloudAPI
import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.PortUnreachableException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/** Classifies Codex send failures and decides how a waiting row may resume. */
object CodexWaitingSendPolicy {
    /**
     * 24 hours, that is 86,400,000 ms.
     */
    const val WAITING_LIMIT_MS = 24L * 60 * 60 * 1000

    fun classify(error: Throwable, phoneOnline: Boolean): CodexSendFailureKind {
        val message = error.message.orEmpty()
        if (error is CCBridgeOfflineException) return CodexSendFailureKind.ComputerOffline
        // An undelivered send whose reason is an offline bridge counts as computer offline.
        if (error is QuanemexCloudAPI.CCSendUndeliveredException && error.reason == "bridge_offline") {
            return CodexSendFailureKind.ComputerOffline
        }
        if (message.startsWith("HTTP 503") && message.contains("bridge_offline")) {
            return CodexSendFailureKind.ComputerOffline
        }
        // Missing keys or an unavailable peer directory mean phone offline only
        // while the phone itself is offline.
        if (!phoneOnline && (error is E2EMissingSessionKeyException || message == "e2e_peer_directory_unavailable")) {
            return CodexSendFailureKind.PhoneOffline
        }
        // While the phone is online, only a failure that never left the device reaches the
        // IOException scan below. Everything else counts as Other.
        if (phoneOnline && !neverReachedCloud(error)) return CodexSendFailureKind.Other
        // Any IOException in the cause chain means the phone is offline.
        var current: Throwable? = error
        while (current != null) {
            if (current is IOException) return CodexSendFailureKind.PhoneOffline
            val next = current.cause
            // A throwable whose cause is itself would otherwise loop forever.
            if (next === current) break
            current = next
        }
        return CodexSendFailureKind.Other
    }

    /**
     * Assume the cloud may have the send unless the failure is known to have stayed on the phone.
     */
    fun mayHaveReachedCloud(error: Throwable): Boolean =
        error !is CodexPhoneOfflineException &&
            !neverReachedCloud(error) &&
            error !is E2EMissingSessionKeyException &&
            error.message != "e2e_peer_directory_unavailable"

    /**
     * True when the first eight links of the cause chain show a socket or
     * resolver failure that happened before the request reached the cloud.
     */
    fun neverReachedCloud(error: Throwable): Boolean {
        var current: Throwable? = error
        var remainingDepth = 8
        // Post-decrement, so exactly eight links are checked: error and seven causes.
        while (current != null && remainingDepth-- > 0) {
            if (current is UnknownHostException ||
                current is ConnectException ||
                current is NoRouteToHostException ||
                current is PortUnreachableException
            ) return true
            // Only a timeout whose message mentions connecting counts.
            if (current is SocketTimeoutException && current.message?.contains("connect", ignoreCase = true) == true) {
                return true
            }
            val next = current.cause
            if (next === current) break
            current = next
        }
        return false
    }

    /**
     * A null start never expires. Started at 0 and now at 86,400,000 gives exactly the limit,
     * which counts as expired.
     */
    fun expired(waitingSinceMs: Long?, nowMs: Long) =
        waitingSinceMs != null && nowMs - waitingSinceMs >= WAITING_LIMIT_MS

    enum class Resume { KeepWaiting, Expire, Deliver, RecoverAcceptedIntent }

    /**
     * Decide what a waiting Codex send may do from the phone's online state
     * and whether its earlier intent is known to be at the cloud.
     */
    fun resume(
        phoneOnline: Boolean,
        waitingSinceMs: Long?,
        nowMs: Long,
        hasIntent: Boolean,
        intentAtCloud: Boolean?,
    ): Resume = when {
        // Expiry comes first, so a row still expires while the phone is offline.
        expired(waitingSinceMs, nowMs) -> Resume.Expire
        !phoneOnline -> Resume.KeepWaiting
        !hasIntent -> Resume.Deliver
        // A null intentAtCloud means unknown and falls through to KeepWaiting.
        intentAtCloud == true -> Resume.RecoverAcceptedIntent
        intentAtCloud == false -> Resume.Deliver
        else -> Resume.KeepWaiting
    }

    fun intentMissing(error: Throwable): Boolean =
        error.message.orEmpty().startsWith("HTTP 404")
}
