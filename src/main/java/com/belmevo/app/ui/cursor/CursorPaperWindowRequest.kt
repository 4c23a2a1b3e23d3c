/*
 * Lists the four window changes the paper loader can be asked to make; each unload names a
 * user-turn row id.
 */
package com.belmevo.app.ui.cursor

/** Executable result of loader policy. */
sealed interface CursorPaperWindowRequest {
    /**
     * Id of the first user turn at or after the rows estimated to drop; rows before it go.
     */
    data class UnloadHead(val keepFromId: String) : CursorPaperWindowRequest
    /**
     * Id of the first user turn at or after the estimated tail cut.
     */
    data class UnloadTail(val fromId: String) : CursorPaperWindowRequest
    data object AttachOlder : CursorPaperWindowRequest
    data object AttachNewer : CursorPaperWindowRequest
}
