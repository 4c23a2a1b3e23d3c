package com.belmevo.app.ui.cc

/**
 * A structured classification of a send error. The only data carried is an
 * HTTP status.
 */
sealed interface CCOutboxErrorKind {
    data object ComputerOffline : CCOutboxErrorKind
    data object Unauthorized : CCOutboxErrorKind
    data object KeyUnavailable : CCOutboxErrorKind
    /**
     * The only variant carrying data: the HTTP status of the failed response.
     */
    data class Http(val status: Int) : CCOutboxErrorKind
    data object Unreachable : CCOutboxErrorKind
    data object Transport : CCOutboxErrorKind
}
