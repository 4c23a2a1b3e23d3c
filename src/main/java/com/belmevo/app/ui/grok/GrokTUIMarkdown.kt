/*
 * Formats Markdown for a fixed-width terminal view: pipe tables are redrawn as box-drawing grids
 * sized to a column budget, and other lines pass through unchanged. Width is counted per
 * character, with wide characters taking two columns and low surrogates none, and text is wrapped
 * greedily by that width. renderTables finds each table with readTable, then boxTable fits column
 * widths with columnWidths, wraps each cell with wrapLine and pads it with pad. The same wrapping
 * drives visualLineCount and thinkingPreview, which cuts text to its first wrapped lines.
 */
package com.belmevo.app.ui.grok

object GrokTUIMarkdown {
    fun prepare(markdown: String, columns: Int = 40): String = renderTables(markdown, columns)

    fun displayWidth(text: String): Int = text.sumOf { char -> charColumns(char) }

    fun thinkingPreview(text: String, lines: Int = 3, columns: Int = 40): GrokTUIPreview {
        val wrapped = visualLines(text, columns)
        // When the text fits, the original string is returned untouched; otherwise the kept lines
        // are rejoined with newlines, so breaks added by wrapping become real line breaks.
        if (wrapped.size <= lines) return GrokTUIPreview(text, false)
        return GrokTUIPreview(wrapped.take(lines).joinToString("\n"), true)
    }

    fun visualLineCount(text: String, columns: Int = 40): Int = visualLines(text, columns).size

    internal fun visualLines(text: String, columns: Int): List<String> {
        val source = GrokTUIFold.splitLines(text)
        // Empty input still counts as one blank visual line, and a column limit below 1 is raised
        // to 1.
        if (source.isEmpty()) return listOf("")
        return source.flatMap { wrapLine(it, columns.coerceAtLeast(1)) }
    }

    private fun wrapLine(line: String, columns: Int): List<String> {
        if (line.isEmpty()) return listOf("")
        val result = mutableListOf<String>()
        val current = StringBuilder()
        var width = 0
        for (char in line) {
            val charWidth = charColumns(char)
            // Greedy break: with 3 columns, "ab中" gives a=1 and b=2, then 中 would reach 4, so the
            // lines are "ab" and "中". There is no break on an empty line, so a character wider
            // than the limit overflows it, and a low surrogate stays with its high half.
            if (width + charWidth > columns && current.isNotEmpty() && !char.isLowSurrogate()) {
                result += current.toString()
                current.clear()
                width = 0
            }
            current.append(char)
            width += charWidth
        }
        if (current.isNotEmpty()) result += current.toString()
        return result
    }

    fun renderTables(markdown: String, columns: Int = 40): String {
        val lines = GrokTUIFold.splitLines(markdown)
        val output = mutableListOf<String>()
        var index = 0
        while (index < lines.size) {
            val table = readTable(lines, index)
            if (table != null) {
                // Tables get at least 8 columns; end is the first line after the table, so
                // scanning resumes there.
                output += boxTable(table.rows, columns.coerceAtLeast(8))
                index = table.end
            } else {
                output += lines[index]
                index += 1
            }
        }
        return output.joinToString("\n")
    }

    private data class TableSlice(val rows: List<List<String>>, val end: Int)

    private fun readTable(lines: List<String>, start: Int): TableSlice? {
        /**
         * A table needs a pipe row followed by a separator row; the separator is not kept as a
         * row, and collection stops at the first non-row line or at another separator.
         */
        if (start + 1 >= lines.size) return null
        if (!isTableRow(lines[start])) return null
        if (!isSeparator(lines[start + 1])) return null

        val rows = mutableListOf(cells(lines[start]))
        var index = start + 2
        while (index < lines.size) {
            val row = lines[index]
            if (!isTableRow(row) || isSeparator(row)) break
            rows += cells(lines[index])
            index += 1
        }
        return TableSlice(rows, index)
    }

    // A table row needs at least two pipe characters.
    private fun isTableRow(line: String): Boolean {
        val trimmed = line.trim()
        if (!trimmed.contains('|')) return false
        return trimmed.count { it == '|' } >= 2
    }

    private fun isSeparator(line: String): Boolean {
        val trimmed = line.trim()
        if (!trimmed.contains('|')) return false
        return trimmed.replace("|", "")
            .replace("-", "")
            .replace(":", "")
            .replace(" ", "")
            .isEmpty()
    }

    private fun cells(line: String): List<String> {
        val parts = line.split("|").map { it.trim() }.toMutableList()
        // Edge pipes leave empty parts, so "| a | b |" splits to "", "a", "b", "" and becomes
        // ["a", "b"].
        if (parts.firstOrNull() == "") parts.removeAt(0)
        if (parts.lastOrNull() == "") parts.removeAt(parts.lastIndex)
        return parts
    }

    private fun boxTable(rows: List<List<String>>, columns: Int): String {
        val count = rows.maxOfOrNull { it.size } ?: 0
        if (count == 0) return ""
        // Each line is "│ ", then the cells joined by " │ ", then " │", which costs 3 * count + 1
        // columns; 40 columns and 3 cells leave 30 for text.
        val inner = (columns - (count * 3 + 1)).coerceAtLeast(count)
        val widths = (0 until count).map { index ->
            rows.maxOf { displayWidth(it.getOrElse(index) { "" }) }.coerceAtLeast(1)
        }
        val fitted = columnWidths(widths, inner)
        val wrapped = rows.map { row ->
            (0 until count).map { index -> wrapLine(row.getOrElse(index) { "" }, fitted[index]) }
        }

        val lines = mutableListOf(rule(fitted, "┌", "┬", "┐"))
        wrapped.forEachIndexed { rowIndex, row ->
            val height = row.maxOf { it.size }
            // A row is as tall as its most-wrapped cell; shorter cells are filled with blank
            // padded lines.
            repeat(height) { line ->
                val content = (0 until count).joinToString(" │ ") { column ->
                    pad(row[column].getOrElse(line) { "" }, fitted[column])
                }
                lines += "│ $content │"
            }
            // Only the first row is treated as a header, and its rule is drawn only when body rows
            // follow.
            if (rowIndex == 0 && wrapped.size > 1) lines += rule(fitted, "├", "┼", "┤")
        }
        lines += rule(fitted, "└", "┴", "┘")
        return lines.joinToString("\n")
    }

    private fun pad(text: String, width: Int): String {
        val padding = (width - displayWidth(text)).coerceAtLeast(0)
        return text + " ".repeat(padding)
    }

    private fun rule(widths: List<Int>, left: String, middle: String, right: String): String {
        // Each segment is two longer than its width to cover the space on either side of a cell.
        val body = widths.joinToString(middle) { "─".repeat(it + 2) }
        return left + body + right
    }

    private fun columnWidths(natural: List<Int>, inner: Int): List<Int> {
        if (natural.isEmpty()) return emptyList()
        // The floor per column drops from 4 to 2 to 1 as the budget gets tighter.
        val minimum = when {
            inner >= natural.size * 4 -> 4
            inner >= natural.size * 2 -> 2
            else -> 1
        }
        val fair = (inner / natural.size).coerceAtLeast(minimum)
        val widths = natural.map { it.coerceAtMost(fair.coerceAtLeast(minimum)) }.toMutableList()

        // Shrinks the widest column one step at a time while the total is over budget, never below
        // the floor.
        for (index in widths.sum() - inner downTo 1) {
            val widest = (widths.indices).maxBy { widths[it] }
            if (widths[widest] <= minimum) break
            widths[widest] -= 1
        }
        // Leftover space goes to the column with the largest natural width, up to that width:
        // natural [5, 30, 3] with 30 inner gives floor 4, fair 10, widths [5, 10, 3], extra 12, so
        // the result is [5, 22, 3].
        val extra = inner - widths.sum()
        if (extra > 0) {
            val naturalWide = (natural.indices).maxBy { natural[it] }
            val gain = minOf(extra, (natural[naturalWide] - widths[naturalWide]).coerceAtLeast(0))
            widths[naturalWide] += gain
        }
        return widths
    }

    // Characters from the CJK radicals block upward take two terminal columns.
    private fun isWide(char: Char): Boolean = char.code >= 0x2E80

    // A surrogate pair is measured once: the high half carries the width, the low half adds none.
    private fun charColumns(char: Char): Int = when {
        char.isLowSurrogate() -> 0
        isWide(char) -> 2
        else -> 1
    }
}
