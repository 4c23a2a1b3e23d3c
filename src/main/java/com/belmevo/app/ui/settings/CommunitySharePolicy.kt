/*
 * Builds the share message, cleaning and joining the engine names into one phrase. A positive
 * session count is added, with thousands separators in English, while a count of zero or below
 * drops the session clause.
 */
package com.belmevo.app.ui.settings

object CommunitySharePolicy {

    fun text(isZh: Boolean, engineNames: List<String>, sessions: Int): String {
        val names = joinNames(engineNames, isZh)
        // Negative counts are clamped to 0, which selects the shorter message with no session
        // clause.
        val total = sessions.coerceAtLeast(0)
        if (total > 0) {
            val sessionCount = formatCount(total, isZh)
            return if (isZh) {
                "我在用 Quanemex 辅助我使用 $names，一共 $sessionCount 个会话。你也来试试："
            } else {
                "I'm using Quanemex to help me work with $names — $sessionCount sessions so far. Check it out:"
            }
        }
        return if (isZh) {
            "我在用 Quanemex 辅助我使用 $names。你也来试试："
        } else {
            "I'm using Quanemex to help me work with $names. Check it out:"
        }
    }

    fun joinNames(names: List<String>, isZh: Boolean): String {
        // Names are trimmed and blank ones dropped before counting, so [" ", "A"] joins as just
        // "A".
        val cleaned = names.map { it.trim() }.filter { it.isNotEmpty() }
        if (cleaned.isEmpty()) return if (isZh) "Agent" else "my agents"
        if (isZh) return cleaned.joinToString("、")
        // English lists of three or more names use a serial comma: [A, B, C] gives "A, B, and C".
        return when (cleaned.size) {
            1 -> cleaned[0]
            2 -> "${cleaned[0]} and ${cleaned[1]}"
            else -> "${cleaned.dropLast(1).joinToString(", ")}, and ${cleaned.last()}"
        }
    }

    fun formatCount(value: Int, isZh: Boolean): String {
        val clamped = value.coerceAtLeast(0)
        if (isZh) return clamped.toString()
        // Insert a thousands separator every three digits, counted from the right.
        val raw = clamped.toString().reversed()
        // Worked: 1234567 reversed is 7654321, commas go before indices 3 and 6, and reversing
        // 765,432,1 back gives 1,234,567.
        return buildString {
            raw.forEachIndexed { index, char ->
                if (index > 0 && index % 3 == 0) append(',')
                append(char)
            }
        }.reversed()
    }
}
