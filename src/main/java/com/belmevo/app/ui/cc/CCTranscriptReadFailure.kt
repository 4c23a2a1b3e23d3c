/*
 * Sorts a failed transcript read into one of four causes, each mapped by copy to a localized L10n
 * message.
 */
package com.belmevo.app.ui.cc

import com.belmevo.app.data.remote.CCBridgeOfflineException
import com.belmevo.app.util.L10n

enum class CCTranscriptReadFailure {
    PhoneOffline,
    ComputerOffline,
    NotResponding,
    NotFound;

    val copy: String
        get() = when (this) {
            PhoneOffline -> L10n.ccTranscriptReadPhoneOffline
            ComputerOffline -> L10n.ccTranscriptReadComputerOffline
            NotResponding -> L10n.ccTranscriptReadNotResponding
            NotFound -> L10n.ccTranscriptReadNotFound
        }

    companion object {
        /**
         * Checks run in a fixed order: the phone being offline wins, then the bridge-offline
         * exception, then the HTTP status prefix, then the flag; for example, "HTTP 404 Not Found"
         * while the computer is confirmed offline gives NotFound.
         */
        fun classify(
            error: Throwable,
            phoneOnline: Boolean,
            computerConfirmedOffline: Boolean,
        ): CCTranscriptReadFailure {
            if (!phoneOnline) return PhoneOffline
            if (error is CCBridgeOfflineException) return ComputerOffline
            // A null message becomes empty, so it matches neither prefix.
            val message = error.message.orEmpty()
            return when {
                message.startsWith("HTTP 503") -> ComputerOffline
                message.startsWith("HTTP 404") -> NotFound
                computerConfirmedOffline -> ComputerOffline
                else -> NotResponding
            }
        }
    }
}
