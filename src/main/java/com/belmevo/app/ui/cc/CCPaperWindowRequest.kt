/*
 * Asks the paper window to attach older or newer entries, or to unload head entries before, or
 * tail entries from, a position.
 */
package com.belmevo.app.ui.cc

/** Attach/unload request for the paper window. */
sealed interface CCPaperWindowRequest {
    data object AttachOlder : CCPaperWindowRequest
    data object AttachNewer : CCPaperWindowRequest
    data class UnloadHead(val before: Int) : CCPaperWindowRequest
    data class UnloadTail(val from: Int) : CCPaperWindowRequest
}
