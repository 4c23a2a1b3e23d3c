/*
 * A sealed glyph that is either nothing, a spinner or a named symbol, so when-expressions can be
 * exhaustive.
 */
package com.belmevo.app.ui.grok

sealed class GrokHistoryStatusGlyph {
    data object None : GrokHistoryStatusGlyph()
    data object Spinner : GrokHistoryStatusGlyph()
    data class Symbol(val name: String) : GrokHistoryStatusGlyph()
}
