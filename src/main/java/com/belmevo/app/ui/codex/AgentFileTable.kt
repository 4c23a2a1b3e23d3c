/*
 * Parses CSV text or a pipe-delimited markdown table into an AgentFileTableDocument of headers and
 * rows. csv runs a quote-aware parser that stops after maxRows plus one records, takes the first
 * record as headers and fits every row to the header width. markdown tries each line as a header
 * followed by a dash separator line and returns the first table it finds. Both cap the width at
 * maxColumns and return null when no usable table exists.
 */
package com.belmevo.app.ui.codex

internal object AgentFileTable {
    private const val maxColumns = 64

    fun csv(text: String, maxRows: Int = 500): AgentFileTableDocument? {
        if (maxRows <= 0) return null
        // The byte order mark is removed only when it is the first character left after trimming.
        val normalized = text.trim().removePrefix("\uFEFF")
        if (normalized.isEmpty()) return null
        // One extra record is parsed for the header row; an unterminated quote makes this null.
        val records = parseCsv(normalized, maxRows + 1) ?: return null
        val headers = records.firstOrNull()?.take(maxColumns).orEmpty()
        if (headers.isEmpty()) return null
        val rows = records
            .drop(1)
            .take(maxRows)
            .map { record ->
                List(headers.size) { column -> record.getOrElse(column) { "" } }
            }
        return AgentFileTableDocument(headers, rows)
    }

    fun markdown(text: String, maxRows: Int = 200): AgentFileTableDocument? {
        if (maxRows <= 0 || text.isEmpty()) return null
        val lines = text.split('\n')
        // Every line is a possible table start, so any text before the table is skipped.
        for (index in lines.indices) {
            val document = lines.csvFromMarkdown(index, maxRows)
            if (document != null) return document
        }
        return null
    }

    private fun List<String>.csvFromMarkdown(start: Int, maxRows: Int): AgentFileTableDocument? {
        if (start + 1 >= size) return null
        val headers = markdownCells(this[start])
        val separator = this[start + 1].trim()
        if (headers.isEmpty() || !isMarkdownSeparator(separator)) return null
        val rows = mutableListOf<List<String>>()
        var offset = start + 2
        while (offset < size && rows.size < maxRows) {
            val line = this[offset]
            val cells = markdownCells(line)
            // A line that does not start with '|' ends the table body, and a blank line does too.
            if (cells.isEmpty()) break
            rows += List(minOf(headers.size, maxColumns)) { column -> cells.getOrElse(column) { "" } }
            offset++
        }
        return AgentFileTableDocument(headers.take(maxColumns), rows)
    }

    private fun isMarkdownSeparator(line: String): Boolean {
        val cells = markdownCells(line)
        // Every cell must contain a dash and nothing but dashes, colons and spaces, so "| :--- |
        // ---: |" passes and "| |" fails on its empty cell.
        return cells.isNotEmpty() && cells.all { cell ->
            cell.isNotEmpty() && cell.contains('-') &&
                cell.all { it == '-' || it == ':' || it == ' ' }
        }
    }

    private fun markdownCells(line: String): List<String> {
        val trimmed = line.trim()
        if (!trimmed.startsWith('|')) return emptyList()
        // Only one outer pipe is removed on each side, so "| a | b |" and "| a | b" both give
        // ["a", "b"].
        return trimmed.removePrefix("|")
            .removeSuffix("|")
            .split('|')
            .map { it.trim() }
    }

    private fun parseCsv(text: String, maxRecords: Int): List<List<String>>? {
        val records = mutableListOf<List<String>>()
        var record = mutableListOf<String>()
        val field = StringBuilder()
        var quoted = false
        var index = 0
        while (index < text.length) {
            val character = text[index]
            when {
                // Inside quotes, a doubled quote becomes one literal quote, and a single quote
                // closes the quoting; any characters after it still join the same field.
                quoted && character == '"' -> {
                    if (index + 1 < text.length && text[index + 1] == '"') {
                        field.append('"')
                        index++
                    } else {
                        quoted = false
                    }
                }
                // A quote opens quoting anywhere in a field, not only at its start.
                !quoted && character == '"' -> quoted = true
                !quoted && (character == ',' || character == '\n' || character == '\r') -> {
                    record += field.toString()
                    field.clear()
                    // CRLF is consumed as one record terminator.
                    if (character == '\r' && index + 1 < text.length && text[index + 1] == '\n') {
                        index++
                    }
                    if (character != ',') {
                        records += record
                        record = mutableListOf()
                        // When the limit is reached, field and record are already empty, so the
                        // tail step below adds nothing.
                        if (records.size >= maxRecords) break
                    }
                }
                else -> field.append(character)
            }
            index++
        }
        // Unterminated quoting rejects the whole text.
        if (quoted) return null
        // Keeps a last record that has no trailing newline, which is the usual case because the
        // text was trimmed.
        if (field.isNotEmpty() || record.isNotEmpty()) {
            record += field.toString()
            records += record
        }
        return records.takeIf { it.isNotEmpty() }
    }
}
