/*
 * Finds pipe-delimited markdown tables in a list of lines. read needs a header row followed by a
 * separator line. It then collects body rows until a non-row or another separator, and returns the
 * table with the index just past it, or null.
 */
package com.belmevo.app.ui.chat

internal object MarkdownTables {
    const val MAX_COLUMNS = 16
    const val MAX_ROWS = 80

    /**
     * Needs a leading pipe and at least two pipes, so "|a" is not a row.
     */
    fun isRow(trimmed: String): Boolean = trimmed.startsWith("|") && trimmed.count { it == '|' } >= 2 && cells(trimmed).isNotEmpty()

    fun isSeparator(trimmed: String): Boolean {
        if (!isRow(trimmed)) return false
        val separator = cells(trimmed)
        // Every cell must hold a dash and only dashes, colons or spaces; one empty cell rejects
        // the line.
        return separator.isNotEmpty() && separator.all { it.isNotEmpty() && it.contains('-') && it.all { char -> char == '-' || char == ':' || char == ' ' } }
    }

    /**
     * Only one outer pipe is removed on each side, so "|a||b|" gives a, an empty cell and b.
     */
    fun cells(line: String): List<String> = line
        .trim()
        .removePrefix("|")
        .removeSuffix("|")
        .split("|")
        .map { it.trim() }

    fun read(lines: List<String>, start: Int, maxRows: Int = MAX_ROWS): Pair<MarkdownTable, Int>? {
        if (start + 1 >= lines.size) return null

        val header = lines[start].trim()
        if (!isRow(header) || isSeparator(header) || !isSeparator(lines[start + 1].trim())) return null

        val headerCells = cells(header)
        if (headerCells.none { it.isNotEmpty() }) return null

        var index = start + 2
        val rows = mutableListOf<List<String>>()

        while (index < lines.size) {
            val row = lines[index].trim()
            if (!isRow(row) || isSeparator(row)) break
            // Rows beyond maxRows are still consumed, so the returned index skips the whole table.
            if (rows.size < maxRows) rows.add(cells(row))
            index++
        }

        return MarkdownTable(headerCells, rows) to index
    }
}
