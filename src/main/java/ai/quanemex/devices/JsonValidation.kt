package ai.quanemex.devices

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive

/** Checks on raw JSON text that a parsed element can no longer show. */
object JsonValidation {
    /**
     * False when any object repeats a key (after unescaping, so "a" and "\u0061" collide).
     * Malformed text is left to the parser; this only answers for the keys it can see.
     */
    fun hasUniqueObjectKeys(text: String): Boolean {
        // One entry per open container: the keys seen so far for an object, null for an array.
        val stack = ArrayDeque<MutableSet<String>?>()
        var expectKey = false
        var index = 0
        while (index < text.length) {
            when (text[index]) {
                '{' -> { stack.addLast(mutableSetOf()); expectKey = true }
                '[' -> { stack.addLast(null); expectKey = false }
                '}', ']' -> { stack.removeLastOrNull(); expectKey = false }
                ',' -> expectKey = stack.lastOrNull() != null
                ':' -> expectKey = false
                '"' -> {
                    val end = stringEnd(text, index)
                    if (expectKey) {
                        val key = runCatching {
                            (Json.parseToJsonElement(text.substring(index, end + 1)) as JsonPrimitive).content
                        }.getOrNull() ?: return false
                        if (stack.lastOrNull()?.add(key) == false) return false
                        expectKey = false
                    }
                    index = end
                }
            }
            index++
        }
        return true
    }

    /** Index of the quote closing the string that opens at [start], or the last index. */
    private fun stringEnd(text: String, start: Int): Int {
        var index = start + 1
        while (index < text.length) {
            when (text[index]) {
                '\\' -> index++
                '"' -> return index
            }
            index++
        }
        return text.length - 1
    }
}
