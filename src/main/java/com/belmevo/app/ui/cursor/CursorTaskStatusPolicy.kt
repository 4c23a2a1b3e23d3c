/*
 * Reduces a session and the open control requests to one display status. Pending requests override
 * the session phase only when the session supports inline requests.
 */
package com.belmevo.app.ui.cursor

object CursorTaskStatusPolicy {
    fun resolve(
        session: CursorSession,
        openRequests: List<CursorControlRequest>,
    ): CursorTaskStatus {
        // Without inline request support, requests are ignored and the phase alone decides; any
        // other phase becomes IDLE.
        if (!session.supportsInlineRequests) {
            return when (session.phase) {
                CursorSessionPhase.NEEDS_INPUT -> CursorTaskStatus.NEEDS_INPUT
                CursorSessionPhase.WORKING -> CursorTaskStatus.WORKING
                CursorSessionPhase.READY_FOR_REVIEW -> CursorTaskStatus.READY_FOR_REVIEW
                else -> CursorTaskStatus.IDLE
            }
        }
        // Only requests with this session's id count. One permission request among several still
        // yields AWAITING_APPROVAL.
        val matching = openRequests.filter { it.sessionId == session.id }
        if (matching.any {
                it.kind == "permission"
            }
        ) {
            return CursorTaskStatus.AWAITING_APPROVAL
        }
        // Any other matching request reports NEEDS_INPUT, even when the phase is WORKING.
        if (matching.isNotEmpty() || session.phase == CursorSessionPhase.NEEDS_INPUT) {
            return CursorTaskStatus.NEEDS_INPUT
        }
        return when (session.phase) {
            CursorSessionPhase.WORKING -> CursorTaskStatus.WORKING
            CursorSessionPhase.READY_FOR_REVIEW -> CursorTaskStatus.READY_FOR_REVIEW
            else -> CursorTaskStatus.IDLE
        }
    }
}
