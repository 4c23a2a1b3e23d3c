package com.belmevo.app.ui.codex

import com.belmevo.app.data.crypto.E2EPendingSendStore
import com.belmevo.app.util.stripQuanemexSendMarker

/**
 * Which persisted first sends of new Codex sessions the sidebar lists, and how their stored
 * delivery states read. States are stored as CodexDeliveryState names with a lowercase first
 * letter ("confirming", "waitingForConnection", ...).
 */
internal object CodexUnsentNewSessionPolicy {
    /** New-session sends that no open page holds, newest first; delivered ones are left out. */
    fun rows(
        records: List<E2EPendingSendStore.Record>,
        openPageAttemptIds: Set<String>,
    ): List<CodexUnsentNewSession> = records
        .filter { it.sessionId == "new" && it.blockId !in openPageAttemptIds }
        .mapNotNull { record ->
            val phase = when (record.deliveryState) {
                "delivered" -> return@mapNotNull null
                "waitingForConnection" -> CodexUnsentNewSession.Phase.RetryingNetwork
                "cloudQueued" -> CodexUnsentNewSession.Phase.WaitingToSend
                "failedRetryable", "unconfirmed" -> CodexUnsentNewSession.Phase.NotDelivered
                else -> CodexUnsentNewSession.Phase.Creating
            }
            CodexUnsentNewSession(
                id = record.blockId,
                intentId = record.id,
                cwd = record.cwd,
                title = stripQuanemexSendMarker(record.text).lineSequence()
                    .firstOrNull { it.isNotBlank() }?.trim().orEmpty(),
                createdAt = record.createdAt,
                phase = phase,
            )
        }
        .sortedByDescending { it.createdAt }

    /** A send that was proven not to go out cannot have created a session. */
    fun mayHaveCreatedSession(deliveryState: String?): Boolean =
        deliveryState != "failedRetryable" && deliveryState != "cloudQueued"

    /** Background reconciliation only turns an uncertain bubble back to confirming. */
    fun reconciliationMayShowConfirming(state: CodexDeliveryState): Boolean =
        state == CodexDeliveryState.Confirming || state == CodexDeliveryState.Unconfirmed
}
