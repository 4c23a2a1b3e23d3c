/*
 * Rewrites matched declarations whose JSON payload has an HTML path into Markdown links, and lists
 * the paths that would be rewritten. Each match is checked against the text before it, so a match
 * inside an open code fence or code span is left as it is.
 */
package com.belmevo.app.ui.codex

import org.json.JSONObject

object CodexHTMLAttachment {
    private val declaration = Regex("")

    fun normalize(source: String): String {
        return declaration.replace(source) { match ->
            val prefix = source.take(match.range.first)
            val alreadyRendered = isCodeLiteral(prefix)
            val path = runCatching {
                JSONObject(match.groupValues[1]).getString("path")
            }.getOrNull()
            // Only absolute or home-relative single-line paths that pass isHTML are rewritten;
            // anything else, including unparsable JSON, keeps the original match text.
            if (alreadyRendered || path == null || !path.startsWith("/") && !path.startsWith("~/") ||
                path.contains('\n') || path.contains('\r') || !isHTML(path)
            ) {
                return@replace match.value
            }
            // The link target keeps the full path; the label shows only the file name.
            val label = path.substringAfterLast('/').replace("[", "\\[").replace("]", "\\]")
            // Angle brackets are stripped so the path cannot end the <...> link destination early.
            val href = path.replace("<", "").replace(">", "")
            "[$label](<$href>)"
        }
    }

    private fun isCodeLiteral(prefix: String): Boolean {
        // A fence opens on a line starting with three or more backticks or tildes and closes only
        // on the same marker at least as long: after ````, a ``` line stays inside.
        var activeFence: Pair<Char, Int>? = null
        prefix.lines().forEach { line ->
            val trimmed = line.trimStart()
            val marker = trimmed.firstOrNull()?.takeIf { it == '`' || it == '~' } ?: return@forEach
            val length = trimmed.takeWhile { it == marker }.length
            if (length < 3) return@forEach
            val active = activeFence
            if (active == null) {
                activeFence = marker to length
            } else if (active.first == marker && length >= active.second) {
                activeFence = null
            }
        }
        if (activeFence != null) return true

        // Track the open code-span delimiter width on the last line; backslash-escaped
        // backticks don't count as delimiters.
        val lastLine = prefix.lines().lastOrNull().orEmpty()
        var openWidth = 0
        var index = 0
        while (index < lastLine.length) {
            if (lastLine[index] != '`' || (index > 0 && lastLine[index - 1] == '\\')) {
                index += 1
                continue
            }
            val start = index
            while (index < lastLine.length && lastLine[index] == '`') index += 1
            val width = index - start
            // A run of the same width closes the open span, and any other width is ignored: on
            // "``a`b" the open width stays 2.
            openWidth = if (openWidth == 0) width else if (openWidth == width) 0 else openWidth
        }
        return openWidth != 0
    }

    fun isHTML(path: String): Boolean =
        path.substringAfterLast('.', "").lowercase() in setOf("html", "")

    /**
     * Returns the path of each match that normalize() would rewrite, with duplicates removed in
     * first-seen order.
     */
    fun paths(source: String): List<String> =
        declaration.findAll(source)
            .mapNotNull { match ->
                if (normalize(source.take(match.range.last + 1)).endsWith(match.value)) {
                    null
                } else {
                    runCatching { JSONObject(match.groupValues[1]).getString("path") }.getOrNull()
                }
            }
            .distinct()
            .toList()
}
