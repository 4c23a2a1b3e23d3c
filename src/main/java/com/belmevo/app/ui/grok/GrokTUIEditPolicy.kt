/*
 * Detects tool text that describes an edit and splits it into a header line plus typed diff rows.
 */
package com.belmevo.app.ui.grok

object GrokTUIEditPolicy {
    /**
     * Only the first non-blank line counts, matched case-insensitively.
     */
    fun isEdit(text: String): Boolean {
        val firstLine = text.lineSequence().firstOrNull { it.isNotBlank() } ?: text
        val trimmed = firstLine.trim()
        return trimmed.startsWith("edit ", ignoreCase = true) || trimmed.startsWith("edit`", ignoreCase = true)
    }

    fun parse(text: String): Pair<String, List<GrokTUIEditLine>> {
        val lines = text.split("\n")
        val header = lines.firstOrNull { it.isNotBlank() } ?: "Edit"
        // Rows follow the header line; when every line is blank, the -1 index clamps to 0, so only
        // the first line is dropped.
        val rows = lines.drop(maxOf(lines.indexOfFirst { it.isNotBlank() }, 0) + 1).map(::parseLine)
        return header to rows
    }

    private fun parseLine(raw: String): GrokTUIEditLine {
        if (raw == "…" || raw == "...") return GrokTUIEditLine(GrokTUIEditLineKind.GAP, "…")
        return when {
            // File header lines such as '---' or '+++' fall through to EQ with their markers kept.
            raw.startsWith("-") && !raw.startsWith("---") -> GrokTUIEditLine(GrokTUIEditLineKind.DEL, raw.drop(1))
            raw.startsWith("+") && !raw.startsWith("+++") -> GrokTUIEditLine(GrokTUIEditLineKind.INS, raw.drop(1))
            raw.startsWith(" ") -> GrokTUIEditLine(GrokTUIEditLineKind.EQ, raw.drop(1))
            else -> GrokTUIEditLine(GrokTUIEditLineKind.EQ, raw)
        }
    }
}
