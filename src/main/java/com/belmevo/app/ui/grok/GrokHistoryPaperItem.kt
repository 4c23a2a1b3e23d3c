/*
 * Holds one history item's id, kind, text, decoded media and two flags.
 */
package com.belmevo.app.ui.grok

data class GrokHistoryPaperItem(
    val id: String,
    val kind: String,
    val text: String,
    val isUser: Boolean,
    val media: List<GrokHistoryDecodedMedia>,
    val localPending: Boolean,
)
