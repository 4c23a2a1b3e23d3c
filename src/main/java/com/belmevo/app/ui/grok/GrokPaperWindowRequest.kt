/*
 * Four requests for moving a loaded window: attach older or newer items, or unload the head or
 * tail by item id.
 */
package com.belmevo.app.ui.grok

sealed interface GrokPaperWindowRequest {
    data object AttachOlder : GrokPaperWindowRequest
    data object AttachNewer : GrokPaperWindowRequest
    data class UnloadHead(val keepFromId: String) : GrokPaperWindowRequest
    data class UnloadTail(val fromId: String) : GrokPaperWindowRequest
}
