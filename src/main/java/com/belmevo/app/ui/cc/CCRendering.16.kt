package com.belmevo.app.ui.cc

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import com.belmevo.app.ui.chat.MarkdownTables
import com.belmevo.app.ui.components.InlineMathContext
import com.belmevo.app.ui.components.MathRenderer

// CC rendering helpers: split markdown-like text into blocks (tables, headings,
// quotes, lists, paragraphs) and turn inline markup into styled annotated text,
// plus small readers for JSON-like tool arguments.
// Members used here that are declared elsewhere: Block, ParsedLink, CCTerm.bgRaise,
// CCTerm.fgBright, CCTerm.blue.

private val Mono = FontFamily.Monospace

private fun parseBlockLines(text: String, out: MutableList<Block>) {
    val lines = text.split("\n")
    var i = 0
    while (i < lines.size) {
        val line = lines[i]
        val trimmed = line.trim()
        when {
            trimmed.isEmpty() -> Unit
            // A table starts only when a "|" line is directly followed by a separator line, so a
            // lone "|" line becomes a paragraph.
            trimmed.startsWith("|") && i + 1 < lines.size && isTableSeparator(lines[i + 1].trim()) -> {
                val rows = mutableListOf<List<String>>()
                rows.add(tableCells(trimmed))
                // Skips the header and the separator line. Body rows end at the first line that
                // does not start with "|" or is just "|".
                i += 2
                while (i < lines.size && lines[i].trim().startsWith("|") && lines[i].trim().length > 1) {
                    rows.add(tableCells(lines[i].trim()))
                    i++
                }
                out.add(Block.Table(rows))
                // i already points past the table, so the shared i++ below is skipped.
                continue
            }
            else -> {
                val h = parseHeading(trimmed)
                if (h != null) out.add(h)
                else if (trimmed.startsWith("> ")) out.add(Block.Quote(trimmed.removePrefix("> ")))
                else {
                    val li = parseListItem(trimmed)
                    if (li != null) out.add(li)
                    else out.add(Block.Para(trimmed))
                }
            }
        }
        i++
    }
}

private fun parseHeading(line: String): Block.Heading? {
    var level = 0
    while (level < line.length && line[level] == '#') level++
    if (level in 1..4 && line.length > level && line[level] == ' ') {
        return Block.Heading(level, line.substring(level + 1))
    }
    return null
}

private fun parseListItem(line: String): Block.ListItem? {
    return when {
        line.startsWith("- ") -> Block.ListItem(ordered = false, marker = "•", text = line.removePrefix("- "))
        line.startsWith("* ") -> Block.ListItem(ordered = false, marker = "•", text = line.removePrefix("* "))
        else -> {
            val dot = line.indexOf('.')
            // The prefix must be non-empty digits followed by ". ", so "12. x" gives marker "12",
            // while ".5", "a. x" and "3." stay paragraphs.
            if (dot <= 0 || dot + 1 >= line.length || line[dot + 1] != ' ') null
            else if (line.substring(0, dot).all { it.isDigit() }) {
                Block.ListItem(ordered = true, marker = line.substring(0, dot), text = line.substring(dot + 2))
            } else null
        }
    }
}

private fun isTableSeparator(trimmed: String): Boolean =
    MarkdownTables.isSeparator(trimmed)

private fun tableCells(trimmed: String): List<String> =
    MarkdownTables.cells(trimmed)

private fun inline(text: String, math: InlineMathContext? = null): AnnotatedString {
    return buildAnnotatedString {
        var i = 0
        val plain = StringBuilder()
        fun flush() {
            if (plain.isNotEmpty()) {
                append(plain.toString())
                plain.clear()
            }
        }
        while (i < text.length) {
            when {
                // An unclosed "***" falls back to the "**" branch below.
                text.startsWith("***", i) && closeAt(text, "***", i + 3) >= 0 -> {
                    val end = closeAt(text, "***", i + 3)
                    flush()
                    withStyle(SpanStyle(fontWeight = FontWeight.SemiBold, fontStyle = FontStyle.Italic)) {
                        append(text.substring(i + 3, end))
                    }
                    i = end + 3
                    continue
                }
                text.startsWith("**", i) -> {
                    val end = closeAt(text, "**", i + 2)
                    if (end >= 0) {
                        flush()
                        withStyle(SpanStyle(fontWeight = FontWeight.SemiBold)) {
                            append(text.substring(i + 2, end))
                        }
                        i = end + 2
                        continue
                    }
                }
                // A "*" followed by a space or another "*" stays literal, so "a * b" is not
                // italicised.
                text[i] == '*' && i + 1 < text.length && text[i + 1] != '*' && text[i + 1] != ' ' -> {
                    val end = closeAt(text, "*", i + 1)
                    if (end >= 0) {
                        flush()
                        withStyle(SpanStyle(fontStyle = FontStyle.Italic)) { append(text.substring(i + 1, end)) }
                        i = end + 1
                        continue
                    }
                }
                // A doubled backtick is never treated as inline code.
                text[i] == '`' && !(i + 1 < text.length && text[i + 1] == '`') -> {
                    val end = closeAt(text, "`", i + 1)
                    if (end >= 0) {
                        flush()
                        withStyle(SpanStyle(color = CCTerm.fgBright, fontFamily = Mono, background = CCTerm.bgRaise)) {
                            append(text.substring(i + 1, end))
                        }
                        i = end + 1
                        continue
                    }
                }
                // The whole "![alt](url)" is consumed and nothing is appended.
                text[i] == '!' && i + 1 < text.length && text[i + 1] == '[' -> {
                    val link = scanLinkEnd(text, i + 1)
                    if (link >= 0) {
                        // Markdown image syntax is dropped.
                        flush()
                        i = link
                        continue
                    }
                }
                text[i] == '[' -> {
                    val link = scanLink(text, i)
                    if (link != null) {
                        flush()
                        pushLink(
                            LinkAnnotation.Url(
                                link.url,
                                TextLinkStyles(style = SpanStyle(color = CCTerm.blue, textDecoration = TextDecoration.Underline))
                            )
                        )
                        append(link.label)
                        pop()
                        i = link.end
                        continue
                    }
                }
            }
            // Math is tried only when a context is given. If tryAppend refuses, the character is
            // kept as plain text below.
            if (math != null && (text[i] == '\\' || text[i] == '$')) {
                val (tex, afterMath) = MathRenderer.matchInlineMath(text, i) ?: Pair(null, -1)
                if (tex != null) {
                    flush()
                    if (math.tryAppend(this, tex)) {
                        i = afterMath
                        continue
                    }
                }
            }
            // A delimiter that matched no branch, such as an unclosed "**", is emitted one
            // character at a time.
            plain.append(text[i])
            i++
        }
        flush()
    }
}

/**
 * Returns the first index of delim at or after start, or -1. For example, closeAt("a**b**", "**",
 * 3) is 4.
 */
private fun closeAt(s: String, delim: String, start: Int): Int {
    var i = start
    while (i <= s.length - delim.length) {
        if (s.regionMatches(i, delim, 0, delim.length)) return i
        i++
    }
    return -1
}

private fun scanLink(text: String, start: Int): ParsedLink? {
    if (text[start] != '[') return null
    // The label ends at the first "]" and the URL at the first ")", so neither can contain that
    // character.
    val close = text.indexOf(']', start + 1)
    if (close < 0 || close + 1 >= text.length || text[close + 1] != '(') return null
    val urlEnd = text.indexOf(')', close + 2)
    if (urlEnd < 0) return null
    return ParsedLink(
        label = text.substring(start + 1, close),
        url = text.substring(close + 2, urlEnd).trim(),
        end = urlEnd + 1
    )
}

private fun scanLinkEnd(text: String, bracketStart: Int): Int {
    val close = text.indexOf(']', bracketStart + 1)
    if (close < 0 || close + 1 >= text.length || text[close + 1] != '(') return -1
    val urlEnd = text.indexOf(')', close + 2)
    return if (urlEnd < 0) -1 else urlEnd + 1
}

private fun argSummary(text: String): String {
    val t = text.trim()
    if (t.isEmpty()) return ""
    // Keys are tried in this list's order, not in the order they appear in the text.
    val knownKeys = listOf("command", "file_path", "path", "pattern", "url", "description", "prompt", "query")
    for (key in knownKeys) {
        val value = jsonStringValue(t, key)
        if (!value.isNullOrEmpty()) return value.replace("\n", " ")
    }
    // JSON with none of the known keys gives "" rather than showing raw JSON.
    if (t.startsWith("{")) return ""
    return t.replace("\n", " ")
}

private fun workflowSummary(text: String): String {
    val t = text.trim()
    if (t.isEmpty() || !t.startsWith("{")) return ""
    val name = jsonStringValue(t, "name")
    if (!name.isNullOrEmpty()) {
        // ?: falls back only on null, so an empty "question" stops the chain and only the name is
        // shown.
        val detail = jsonStringValue(t, "question")
            ?: jsonStringValue(t, "task")
            ?: jsonStringValue(t, "prompt")
            ?: jsonStringValue(t, "query")
            ?: jsonStringValue(t, "description")
        val summary = if (detail.isNullOrEmpty()) name else "$name: $detail"
        return summary.replace("\n", " ")
    }
    val description = jsonStringValue(t, "description")
    if (!description.isNullOrEmpty()) return description.replace("\n", " ")
    return ""
}

// Reads the string value of the first occurrence of key from JSON-like text, without a full parser.
private fun jsonStringValue(json: String, key: String): String? {
    val token = "\"$key\""
    // Matches the first occurrence anywhere, including inside a nested object or a string value.
    val keyIndex = json.indexOf(token)
    if (keyIndex < 0) return null
    var i = keyIndex + token.length
    while (i < json.length && (json[i] == ' ' || json[i] == ':' || json[i] == '\t')) i++
    if (i >= json.length || json[i] != '"') return null
    i++
    val value = StringBuilder()
    while (i < json.length) {
        val c = json[i]
        if (c == '\\' && i + 1 < json.length) {
            when (val next = json[i + 1]) {
                'n' -> value.append('\n')
                't' -> value.append('\t')
                '"' -> value.append('"')
                '\\' -> value.append('\\')
                else -> value.append(next)
            }
            i += 2
            continue
        }
        if (c == '"') break
        value.append(c)
        i++
    }
    // An unterminated string returns whatever was read up to the end.
    return value.toString()
}
