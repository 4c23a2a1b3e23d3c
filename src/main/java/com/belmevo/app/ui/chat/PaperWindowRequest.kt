package com.belmevo.app.ui.chat

/**
 * Requests from the paper list to change which range of items is loaded.
 */
sealed interface PaperWindowRequest {
    /** Extend the loaded range toward older history. */
    data object AttachOlder : PaperWindowRequest

    /** Extend the loaded range toward newer history. */
    data object AttachNewer : PaperWindowRequest

    /** Unload the items at the head, before [beforeId]. */
    data class UnloadHead(val beforeId: String) : PaperWindowRequest

    /** Unload the items at the tail, from [fromId] on. */
    data class UnloadTail(val fromId: String) : PaperWindowRequest
}
