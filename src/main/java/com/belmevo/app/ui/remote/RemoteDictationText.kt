/*
 * Normalizes dictated text for typing: each line loses its leading and trailing tabs and space
 * separators, blank lines are dropped, and the remaining lines are joined with spaces except next
 * to CJK characters or whitespace.
 */
package com.belmevo.app.ui.remote

import java.text.BreakIterator

object RemoteDictationText {
    fun typedText(text: String): String =
        text.split(LINE_BREAKS).map { line ->
            var start = 0
            var end = line.length - 1
            // Only tabs and space-separator characters are trimmed, so "  a b \n\n c" becomes "a b
            // c" once the blank line is dropped.
            while (start <= end && (line[start] == '\t' || Character.getType(line[start]) == Character.SPACE_SEPARATOR.toInt())) {
                start++
            }
            while (end >= start && (line[end] == '\t' || Character.getType(line[end]) == Character.SPACE_SEPARATOR.toInt())) {
                end--
            }
            line.substring(start, end + 1)
        }.filter { it.isNotEmpty() }.let { join(it) }

    fun graphemeCount(text: String): Int {
        if (text.isEmpty()) return 0
        val iterator = BreakIterator.getCharacterInstance()
        iterator.setText(text)
        var count = 0
        // Counts user-perceived characters, so an emoji or a letter with a combining mark counts
        // as one.
        while (iterator.next() != BreakIterator.DONE) count++
        return count
    }

    fun join(parts: List<String>): String {
        val result = StringBuilder()
        for (part in parts) {
            if (part.isEmpty()) continue
            if (result.isNotEmpty()) {
                val previous = result.codePointBefore(result.length)
                val next = part.codePointAt(0)
                // A space goes in only between two non-CJK, non-whitespace code points, so "你好"
                // then "世界" gives "你好世界", while "hi" then "there" gives "hi there".
                if (!isCJK(previous) && !isCJK(next) && !Character.isWhitespace(previous) && !Character.isWhitespace(next)) {
                    result.append(' ')
                }
            }
            result.append(part)
        }
        return result.toString()
    }

    private val LINE_BREAKS = Regex("[\\n\\r\\u000B\\u000C\\u0085\\u2028\\u2029]")
    fun isCJK(value: Int) = value in 0x3000..0x303F || value in 0x3040..0x30FF ||
        value in 0x3400..0x4DBF || value in 0x4E00..0x9FFF || value in 0xAC00..0xD7AF ||
        value in 0xF900..0xFAFF || value in 0xFF00..0xFFEF || value in 0x20000..0x2FA1F
}
