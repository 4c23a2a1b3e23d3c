/*
 * Splits task text into pages by walking code points, so a surrogate pair is never cut between
 * pages.
 */
package com.belmevo.app.ui.cc

/** Splits [text] into pages of at most 1200 code points or 48 line breaks each. */
internal fun ccInlineTaskTextPages(text: String): List<String> {
    // Empty input still yields one empty page.
    if (text.isEmpty()) return listOf("")
    val pages = mutableListOf<String>()
    var pageStart = 0
    while (pageStart < text.length) {
        var idx = pageStart
        var chars = 0
        var newlines = 0
        // The newline that reaches 48 stays on its page, so 100 newline-terminated lines split
        // into pages of 48, 48 and 4 lines.
        while (idx < text.length && chars < 1200 && newlines < 48) {
            val code = text.codePointAt(idx)
            idx += Character.charCount(code)
            chars++
            if (code == '\n'.code) newlines++
        }
        pages.add(text.substring(pageStart, idx))
        pageStart = idx
    }
    return pages
}
