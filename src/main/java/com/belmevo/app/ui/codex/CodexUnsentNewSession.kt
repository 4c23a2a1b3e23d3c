/*
 * Pairs a locally created session candidate with its current delivery phase and exposes localized
 * status text for that phase.
 */
package com.belmevo.app.ui.codex

import com.belmevo.app.util.L10n

/** Locally created session candidate that owns a stable client intent id. */
data class CodexUnsentNewSession(
    val id: String,
    val intentId: String,
    val cwd: String,
    val title: String,
    val createdAt: Long,
    val phase: Phase,
) {
    enum class Phase { Creating, RetryingNetwork, WaitingToSend, NotDelivered }
    /**
     * Recomputed on every read; the exhaustive when forces any new Phase to get a string here.
     */
    val statusText: String get() = when (phase) {
        Phase.Creating -> L10n.codexUnsentCreating
        Phase.RetryingNetwork -> L10n.codexDeliveryWaitingForConnection
        Phase.WaitingToSend -> L10n.codexUnsentWaitingToSend
        Phase.NotDelivered -> L10n.historyNotSent
    }
}
