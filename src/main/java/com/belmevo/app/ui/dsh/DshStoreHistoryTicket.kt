/*
 * Starts observation for a history ticket by delegating to observe.
 */
package com.belmevo.app.ui.dsh

internal suspend fun DshStore.historyTicket(ticket: DshCommandIdentity) {
    observe(ticket)
}
