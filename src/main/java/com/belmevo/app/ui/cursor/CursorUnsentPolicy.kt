/*
 * Rules for undelivered sends: autoSubmits and expireWaiting decide whether a send waiting for
 * network goes out automatically or is marked failed, reset returns it to unsubmitted, and
 * provesNeverLeft checks an exception chain for a connection that was never made.
 */
package com.belmevo.app.ui.cursor

import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.UnknownHostException

object CursorUnsentPolicy {
    const val WAITING = "cursor_waiting_for_network"
    const val MAC_OFFLINE = "cursor_mac_offline"
    const val ATTEMPT_RETIRED = "cursor_delivery_attempt_retired"
    const val WAITING_AUTO_SEND_MS = 24 * 60 * 60 * 1000L

    val ADMISSION_REJECTIONS = setOf(
        "cursor_bridge_upgrade_required", "cursor_capability_revision_stale", "cursor_login_required",
        "cursor_acp_not_ready", MAC_OFFLINE, ATTEMPT_RETIRED,
    )

    /**
     * A null waitingSince counts as now, so the window holds; with waitingSince 0 it holds through
     * now 86,400,000 and lapses one millisecond later.
     */
    fun autoSubmits(pending: CursorPendingSend, now: Long) =
        pending.waitingForNetwork && !pending.hidden &&
            !pending.preparingAttachments && !pending.waitingForBinding &&
            (pending.waitingSince ?: now) + WAITING_AUTO_SEND_MS >= now

    /**
     * A visible waiting send fails whenever autoSubmits is false, including while attachments or
     * binding are still pending.
     */
    fun expireWaiting(pending: CursorPendingSend, now: Long) =
        if (pending.waitingForNetwork && !autoSubmits(pending, now) && !pending.hidden) {
            pending.copy(
                localFailure = "cursor_network_unavailable",
                waitingSince = null,
            )
        } else pending

    // A reset send was never taken in: it is prepared again from scratch with a new attempt.
    fun reset(pending: CursorPendingSend, code: String, now: Long) =
        pending.copy(
            submitted = false,
            receipt = null,
            sealedBody = null,
            deliveryAttempt = null,
            localFailure = code,
            waitingSince = if (code == WAITING) pending.waitingSince ?: now else null,
            resetCount = pending.resetCount + 1,
        )

    fun provesNeverLeft(failure: Throwable): Boolean {
        var current: Throwable? = failure
        // Checks at most six throwables, the failure and five causes, returning false as soon as
        // the chain ends.
        repeat(6) {
            if (current is UnknownHostException || current is ConnectException ||
                current is NoRouteToHostException) return true
            current = current?.cause ?: return false
        }
        return false
    }
}
