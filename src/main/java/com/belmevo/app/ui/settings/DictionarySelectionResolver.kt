/*
 * Turns a painted character range into dictionary search terms and finds where a term occurs in
 * another text. `selections` returns every Latin word token the range touches when no CJK
 * character was painted, and otherwise the whitespace-trimmed painted range exactly.
 * `occurrenceRanges` compares a single-token term against whole tokens case-insensitively, and
 * otherwise scans for the substring, requiring word boundaries unless the term contains CJK. Both
 * depend on `latinTokens` and the shared token regex, and the object holds no state.
 */
package com.belmevo.app.ui.settings

/**
 * Resolves document text selections to searchable dictionary terms.
 *
 * Letters-only selections ("knob") produce standalone-token ranges in
 * existing mixed-content messages ("must press the knob."). Mixed English +
 * Chinese selections preserve the user's English paint range instead of
 * snapping to the nearest English token, so "key pair 這個de key" remains
 * "pair 這個de" rather than widening to a hyphenated token.
 */
object DictionarySelectionResolver {
    /**
     * Offsets are half-open, so `text` equals `source.substring(start, end)`.
     */
    data class Selection(
        val text: String,
        val start: Int,
        val end: Int,
    )

    /**
     * Matches runs of Latin letters, decimal digits and combining marks, joined by single straight
     * apostrophes, curly apostrophes or hyphens, so "don't" and "key-pair" are one token while a
     * trailing "-" is left out.
     */
    private val latinToken = Regex("""[\p{IsLatin}\p{Nd}\p{M}]+(?:['’\-][\p{IsLatin}\p{Nd}\p{M}]+)*""")

    /**
     * Example: in "must press the knob." a paint from 16 to 18 covers "no". It has no CJK and
     * overlaps the token "knob" at 15..19, so that whole token is returned.
     */
    fun selections(text: String, paintedStart: Int, paintedEnd: Int): List<Selection> {
        if (text.isEmpty()) return emptyList()
        val start = paintedStart.coerceIn(0, text.length)
        val end = paintedEnd.coerceIn(0, text.length)
        if (end <= start) return emptyList()
        val painted = text.substring(start, end)
        /**
         * A single CJK character in the paint skips token snapping and keeps the user's exact
         * range.
         */
        if (painted.none { it.isCjk() }) {
            val overlappingTokens = latinTokens(text).filter { it.start < end && it.end > start }
            // When no token overlaps, such as a paint over punctuation or digits only, it falls
            // through to the trimmed range.
            if (overlappingTokens.isNotEmpty()) return overlappingTokens
        }
        return trimmedRange(text, start, end)?.let { (tokenStart, tokenEnd) ->
            val selected = text.substring(tokenStart, tokenEnd)
            // A trimmed range without any letter or digit, such as " . ", yields no selection.
            if (selected.any(Char::isLetterOrDigit)) {
                listOf(Selection(selected, tokenStart, tokenEnd))
            } else {
                emptyList()
            }
        } ?: emptyList()
    }

    /** Phrase occurrences are strict for Latin terms and loose for CJK terms. */
    fun occurrenceRanges(selection: String, text: String): List<IntRange> {
        if (selection.isEmpty() || text.isEmpty()) return emptyList()
        val selectionLatin = latinTokens(selection)
        // A term that is exactly one token matches only whole tokens. "knob" matches "Knob" but
        // not "knobs", and not "door-knob", which is a single token.
        if (selectionLatin.size == 1 && selectionLatin[0].start == 0 && selectionLatin[0].end == selection.length) {
            return latinTokens(text)
                .filter { it.text.equals(selection, ignoreCase = true) }
                .map { it.start until it.end }
        }
        val hasCjk = selection.any { it.isCjk() }
        val ranges = mutableListOf<IntRange>()
        var index = 0
        while (index < text.length) {
            // This is the fallback for multi-token or mixed terms, matched case-insensitively as
            // raw substrings.
            val found = text.indexOf(selection, index, ignoreCase = true)
            if (found < 0) break
            val end = found + selection.length
            // Latin matches glued to a neighbouring letter, digit, apostrophe or hyphen are
            // rejected, so "ab cd" in "xab cd" fails. CJK terms are accepted anywhere.
            if (hasCjk || hasNaturalBoundaries(text, found, end)) ranges += found until end
            // The scan resumes after the whole match, so overlapping occurrences are not reported.
            index = found + maxOf(selection.length, 1)
        }
        return ranges
    }

    fun latinTokens(text: String): List<Selection> =
        latinToken.findAll(text).mapNotNull { match ->
            val value = match.value
            // Tokens without a letter, such as "42", are dropped. The end is `range.last + 1` to
            // keep offsets exclusive.
            if (value.any(Char::isLetter)) Selection(value, match.range.first, match.range.last + 1) else null
        }.toList()

    private fun hasNaturalBoundaries(text: String, start: Int, end: Int): Boolean =
        (start == 0 || !text[start - 1].isLatinTokenChar()) &&
            (end >= text.length || !text[end].isLatinTokenChar())

    private fun Char.isLatinTokenChar(): Boolean =
        isLetterOrDigit() || this == '\'' || this == '’' || this == '-'

    /**
     * Returns null when the range holds only whitespace.
     */
    private fun trimmedRange(text: String, start: Int, end: Int): Pair<Int, Int>? {
        var left = start
        var right = end
        while (left < right && text[left].isWhitespace()) left++
        while (right > left && text[right - 1].isWhitespace()) right--
        return if (right > left) left to right else null
    }

    /**
     * Covers CJK Unified Ideographs and Extension A only, so kana and Hangul are not treated as
     * CJK.
     */
    private fun Char.isCjk(): Boolean =
        this in '\u3400'..'\u4DBF' || this in '\u4E00'..'\u9FFF'
}
