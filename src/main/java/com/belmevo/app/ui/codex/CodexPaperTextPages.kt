/*
 * Cuts text into pages at user-perceived character boundaries, so no page splits a grapheme
 * cluster and the pages joined give back the source; empty input yields one empty page.
 */
package com.belmevo.app.ui.codex

import java.text.BreakIterator
import java.util.Locale

internal object CodexPaperTextPages {
    private const val MaxCharacters = 1_600
    private const val MaxLineBreaks = 80

    fun split(source: String): List<String> {
        if (source.isEmpty()) return listOf("")
        val fragments = ArrayList<String>()
        val iterator = BreakIterator.getCharacterInstance(Locale.ROOT)
        iterator.setText(source)

        var cursor = 0
        var nextOffset = iterator.first()
        var characterCount = 0
        var lineBreakCount = 0
        while (true) {
            val offset = iterator.next()
            if (offset == BreakIterator.DONE) break
            characterCount++
            if (source.substring(nextOffset, offset).contains('\n')) lineBreakCount++
            nextOffset = offset
            // A page closes at 1,600 clusters or at the 80th cluster holding a newline, whichever
            // comes first; 3,200 newline-free clusters give two full pages.
            if (characterCount == MaxCharacters || lineBreakCount == MaxLineBreaks) {
                fragments += source.substring(cursor, offset)
                cursor = offset
                characterCount = 0
                lineBreakCount = 0
            }
        }
        // Adds any remainder; a page that ended exactly at the end of the source adds no empty
        // trailing page.
        if (cursor < source.length) fragments += source.substring(cursor)
        return fragments
    }
}
