/*
 * Render decision for one thumbnail, as built by GrokHistoryThumbPolicy.slot.
 */
package com.belmevo.app.ui.grok

data class GrokHistoryThumbSlot(
    val state: GrokHistoryAttachmentState,
    val glyph: GrokHistoryThumbGlyph,
    val emptyBox: Boolean,
    val showFailureCopy: Boolean,
    val showRetry: Boolean,
)
