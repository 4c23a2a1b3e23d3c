package com.belmevo.app.ui.cursor

/**
 * Draft row policy: shown only for provisional session ids (empty, `new`, `cursor-new:*`)
 * while painted empty.
 */
object CursorNewSessionDraftCardPolicy {
    /**
     * Both are required: a real session id hides the draft even when painted empty.
     */
    fun shouldShow(sessionId: String, paintedEmpty: Boolean): Boolean =
        CursorNewSessionAdoptPolicy.isProvisional(sessionId) && paintedEmpty
}
