/*
 * Parses a Markdown pipe table that starts at a given line, and supplies helpers to split long
 * text into pages, shorten it to a preview and fit column widths. read checks the header and
 * delimiter rows, then collects body rows until the table ends. It returns the table with the
 * index of the first line it did not use, so a caller can resume scanning there. cells and
 * hasDelimiter use the same escape rule, so a backslash-escaped pipe is never treated as a
 * separator.
 */
package com.belmevo.app.ui.codex

/** Markdown pipe table parsed from source lines. */
data class CodexTableDocument(
    val headers: List<String>,
    val rows: List<List<String>>,
    val alignments: List<String>,
    val markdown: String,
) {
    /**
     * Rows may hold different numbers of cells, so the count is the widest of the header and all
     * rows; with no rows it equals the header count.
     */
    val columnCount: Int = maxOf(headers.size, rows.maxOfOrNull { it.size } ?: 0)

    companion object {
        const val PAGE_CHARACTERS = 1_200
        const val PREVIEW_CHARACTERS = 240
        const val PREVIEW_ROWS = 4
        const val PREVIEW_COLUMNS = 6

        // Returns null when start is not a table. For a header at 0, a delimiter at 1, two rows
        // and a blank line at 4, the returned index is 4.
        fun read(lines: List<String>, start: Int): Pair<CodexTableDocument, Int>? {
            val delimiterIndex = start + 1
            if (delimiterIndex >= lines.size || !hasDelimiter(lines[start])) return null
            val headers = cells(lines[start])
            val delimiter = cells(lines[delimiterIndex])
            if (headers.isEmpty() || headers.size != delimiter.size) return null
            // Each delimiter cell needs at least three dashes, with an optional colon on each
            // side, so ":--" fails.
            if (!delimiter.all { Regex(":?-{3,}:?").matches(it) }) return null
            var index = start + 2
            val rows = mutableListOf<List<String>>()
            while (index < lines.size) {
                val line = lines[index].trim()
                // A blank line, a line with no unescaped pipe, or a code fence ends the body.
                if (line.isEmpty() || !hasDelimiter(line) || line.startsWith("```") ||
                    line.startsWith("~~~")
                ) break
                rows += cells(line)
                index += 1
            }
            return CodexTableDocument(
                headers,
                rows,
                delimiter.map { cell -> when {
                    // ":---:" gives center, "---:" gives right, and both ":---" and "---" give
                    // left.
                    cell.startsWith(":") && cell.endsWith(":") -> "center"
                    cell.endsWith(":") -> "right"
                    else -> "left"
                } },
                lines.subList(start, index).joinToString("\n"),
            ) to index
        }

        fun hasDelimiter(line: String): Boolean {
            var escaped = false
            return line.any { character ->
                if (character == '|' && !escaped) return true
                // A backslash escapes only when it is not itself escaped, so after a doubled
                // backslash a following pipe counts again.
                escaped = character == '\\' && !escaped
                false
            }
        }

        // Splits on unescaped pipes and keeps the backslash in the cell text. Both "| a | b |" and
        // "a|b" give [a, b].
        fun cells(line: String): List<String> {
            val source = line.trim()
            val output = mutableListOf<String>(); val current = StringBuilder()
            var escaped = false; var touchedDelimiter = false
            source.forEach { character ->
                if (character == '|' && !escaped) {
                    output += current.toString().trim()
                    current.clear()
                    touchedDelimiter = true
                } else {
                    current.append(character); touchedDelimiter = false
                }
                escaped = character == '\\' && !escaped
            }
            output += current.toString().trim()
            // The leading pipe yields an empty first piece, which is dropped here.
            if (source.startsWith("|") && output.isNotEmpty()) output.removeAt(0)
            // When the last character was a pipe, the final piece is empty and is dropped.
            if (touchedDelimiter && output.isNotEmpty()) output.removeAt(output.lastIndex)
            return output
        }

        // Chunks hold at most limit characters, so 2500 characters with limit 1200 give 1200, 1200
        // and 100. Empty text still gives one empty page.
        fun pages(value: String, limit: Int = PAGE_CHARACTERS): List<String> {
            require(limit >= 2)
            if (value.isEmpty()) return listOf("")
            val chunks = mutableListOf<String>(); var index = 0
            while (index < value.length) {
                var end = minOf(value.length, index + limit)
                // Stepping back one character keeps a surrogate pair together; limit of at least 2
                // means each chunk still advances.
                if (end < value.length && value[end - 1].isHighSurrogate()) end--
                chunks += value.substring(index, end); index = end
            }
            return chunks
        }

        fun preview(value: String): String {
            if (value.length <= PREVIEW_CHARACTERS) return value
            val snapshot = value.take(PREVIEW_CHARACTERS)
            var end = snapshot.lastIndex
            // Trailing high surrogates are removed so the ellipsis never follows half a pair.
            while (end > -1 && snapshot[end].isHighSurrogate()) end--
            return (if (end > -1) snapshot.substring(0, end + 1) else "") + "…"
        }

        fun columns(
            natural: List<Float>,
            width: Float,
            fontSize: Float,
            forceGrid: Boolean = false,
        ): List<Float>? {
            // With fontSize 10, natural [5, 50, 200] and width 400, clamping to 20..90 plus 20
            // padding gives [40, 70, 110]. The total is 220, so each column gets 60 more: [100,
            // 130, 170].
            if (natural.isEmpty() || !width.isFinite() || width <= 0f || fontSize <= 0f) return null
            val minimum = fontSize * 2f; val maximum = fontSize * 9f
            val base = natural.map { it.coerceIn(minimum, maximum) + 20f }
            val total = base.sum()
            // Without forceGrid, more than six columns or a total wider than width gives null.
            // With forceGrid the extra is zero and the columns may exceed width.
            if (!forceGrid && (natural.size > PREVIEW_COLUMNS || total > width)) return null
            val extra = ((width - total) / base.size).coerceAtLeast(0f)
            return base.map { it + extra }
        }
    }
}
