/*
 * Decides which pending record a new send should use before it is stored. Reserving the same
 * intent twice returns the first row, so it never creates a duplicate. A candidate that creates a
 * session, or targets a provisional paper, looks for a creator row for the same paper. When one is
 * found, the candidate copies the creator's source device and drops its own create flag.
 */
package com.belmevo.app.ui.cursor

/** Reuses a pending row with the same intent, or binds a new-session candidate to the pending creator's session. */
object CursorPendingReservationPolicy {
    fun reserve(rows: List<CursorPendingSend>, candidate: CursorPendingSend): CursorPendingSend {
        rows.firstOrNull { it.intentId == candidate.intentId }?.let { return it }
        val creator = rows.firstOrNull {
            (it.paperId == candidate.paperId || it.originPaperId == candidate.paperId) &&
                (it.create || CursorNewSessionAdoptPolicy.isProvisional(it.originPaperId))
        }
        val canonical = creator?.receipt?.canonicalSessionId
        if ((candidate.create || CursorNewSessionAdoptPolicy.isProvisional(candidate.paperId)) && creator != null) {
            // If the creator's receipt already names the canonical session, the candidate moves to
            // it at once. Otherwise the candidate shares the creator's session id and waits for
            // binding.
            return if (canonical != null) {
                candidate.copy(
                    paperId = canonical,
                    sessionId = canonical,
                    create = false,
                    waitingForBinding = false,
                    sourceDeviceId = creator.sourceDeviceId,
                )
            } else {
                candidate.copy(
                    sessionId = creator.sessionId,
                    create = false,
                    waitingForBinding = true,
                    sourceDeviceId = creator.sourceDeviceId,
                )
            }
        }
        return candidate
    }
}
