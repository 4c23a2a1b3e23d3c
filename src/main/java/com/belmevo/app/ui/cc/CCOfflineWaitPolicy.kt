package com.belmevo.app.ui.cc

import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.PortUnreachableException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/** Decides whether an offline send waits before handoff starts. */
object CCOfflineWaitPolicy {

    /**
     * Waits only while handoff has not started, and only when the phone is offline or the
     * cloud was never reached.
     */
    fun shouldWait(neverReachedCloud: Boolean, handoffStarted: Boolean, phoneOnline: Boolean): Boolean =
        !handoffStarted && (!phoneOnline || neverReachedCloud)

    /**
     * True when the error, or one of its first causes, shows that no connection was ever
     * made: DNS/route/refused failures or a connect timeout.
     */
    fun neverReachedCloud(error: Throwable): Boolean {
        var cur: Throwable? = error
        var depth = 0
        // Checks at most 8 throwables in the cause chain, which also bounds a cyclic chain.
        while (cur != null && depth++ < 8) {
            when (cur) {
                is UnknownHostException,
                is ConnectException,
                is NoRouteToHostException,
                is PortUnreachableException -> return true
            }
            // Only timeouts whose message contains "connect", in any case, count. Other timeouts
            // fall through to the cause.
            if (cur is SocketTimeoutException && (cur.message ?: "").contains("connect", true)) return true
            cur = cur.cause
        }
        return false
    }

    /** How long after being marked waiting a send may still resume after a restart. */
    const val RESTART_RESUME_WINDOW_MS = 10 * 60 * 1000L

    /**
     * The subtraction happens before the range check. A clock behind waitingSinceMs gives false,
     * and exactly 10 minutes still resumes.
     */
    fun resumesAfterRestart(waitingSinceMs: Long, nowMs: Long): Boolean =
        nowMs - waitingSinceMs in 0..RESTART_RESUME_WINDOW_MS
}
