/*
 * Decides from an error whether a pending send was provably never registered, so it can be treated
 * as unsent.
 */
package com.belmevo.app.ui.cursor

object CursorDeliveryLookup {
    const val NOT_FOUND = "cursor_delivery_not_found"

    fun isNeverRegistered(failure: Throwable): Boolean {
        val message = failure.message.orEmpty()
        return message.startsWith("HTTP 404") && message.contains(NOT_FOUND)
    }

    /**
     * All four must hold: submitted, no receipt, no POST still running, and a 404 carrying the
     * not-found marker.
     */
    fun provesUnsent(pending: CursorPendingSend, failure: Throwable, postInFlight: Boolean): Boolean =
        pending.submitted && pending.receipt == null && !postInFlight && isNeverRegistered(failure)
}
