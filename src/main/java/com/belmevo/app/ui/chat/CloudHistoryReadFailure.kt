/*
 * Classifies a failed cloud history read: host lookup and socket errors map to
 * NETWORK_UNAVAILABLE, and any other error maps to NOT_RESPONDING.
 */
package com.belmevo.app.ui.chat

import java.net.SocketException
import java.net.UnknownHostException

/** Why a cloud history read failed. */
enum class CloudHistoryReadFailure {
    NETWORK_UNAVAILABLE,
    NOT_RESPONDING,
    AGENT_OFFLINE,
    ;

    companion object {
        fun of(error: Throwable): CloudHistoryReadFailure = when (error) {
            is UnknownHostException, is SocketException -> NETWORK_UNAVAILABLE
            else -> NOT_RESPONDING
        }
    }
}
