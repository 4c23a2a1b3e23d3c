package com.belmevo.app.data.local

import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

/**
 * Rules for user-entered word aliases. [toJson]/[fromJson] convert the alias
 * map to and from `{ "word": ["alias", …] }`.
 */
object DictionaryAliases {
    const val MAX_PER_WORD = 5
    const val MAX_CHARS = 40

    enum class Rejection {
        EMPTY,
        TOO_LONG,
        FULL,
        IS_WORD,
        DUPLICATE,
    }

    /**
     * Clean a raw alias map against a word list: keys are lower-cased (the first
     * entry wins), unknown words dropped, values trimmed / de-duplicated
     * (case-insensitively, across all words) / blank and over-length aliases
     * dropped, per-word count capped at [MAX_PER_WORD], and any alias equal to a
     * word dropped. Words left with no aliases are omitted.
     */
    fun normalize(
        input: Map<String, List<String>>,
        words: List<String>,
    ): Map<String, List<String>> {
        // Trim and lower-case collisions keep the first key in input order, e.g. "Cat" before "cat
        // ".
        val lowered = LinkedHashMap<String, List<String>>().apply {
            for ((key, value) in input) putIfAbsent(key.trim().lowercase(), value)
        }
        val wordSet = words.map { it.lowercase() }.toSet()
        val seen = mutableSetOf<String>()
        val out = mutableMapOf<String, List<String>>()
        // Walking words fixes the output order, drops unknown keys, and keeps each word's own
        // casing as the key.
        for (word in words) {
            val key = word.lowercase()
            val list = lowered[key] ?: continue
            val cleaned = mutableListOf<String>()
            for (raw in list) {
                // The cap counts only accepted aliases, so rejected ones don't use a slot.
                if (cleaned.size >= MAX_PER_WORD) break
                val a = raw.trim()
                val lower = a.lowercase()
                // Length is in code points, so 40 emoji pass even though String.length is 80.
                if (a.isEmpty() || a.codePointCount(0, a.length) > MAX_CHARS) continue
                if (lower in wordSet) continue
                // seen spans all words, so a shared alias stays with the earlier word.
                if (!seen.add(lower)) continue
                cleaned.add(a)
            }
            if (cleaned.isNotEmpty()) out[word] = cleaned
        }
        return out
    }

    /**
     * Why [alias] can't be added to [word], or null if it can.
     */
    fun rejection(
        word: String,
        alias: String,
        words: List<String>,
        aliases: Map<String, List<String>>,
    ): Rejection? {
        val a = alias.trim()
        val lower = a.lowercase()
        if (a.isEmpty()) return Rejection.EMPTY
        if (a.codePointCount(0, a.length) > MAX_CHARS) return Rejection.TOO_LONG
        // IS_WORD and DUPLICATE are checked before FULL. DUPLICATE also matches aliases already on
        // this word.
        if (words.any { it.lowercase() == lower }) return Rejection.IS_WORD
        if (aliases.values.any { list -> list.any { it.lowercase() == lower } }) return Rejection.DUPLICATE
        // The count is looked up by the exact key word, without lower-casing.
        if ((aliases[word] ?: emptyList()).size >= MAX_PER_WORD) return Rejection.FULL
        return null
    }

    /**
     * Merge local aliases with the server's: for words the server reported, its
     * aliases win (a word missing from its map gets none); other words keep the
     * local ones. Keys are lower-cased and the result is re-normalized against
     * [words].
     */
    fun merge(
        serverWords: List<String>,
        server: Map<String, List<String>>?,
        local: Map<String, List<String>>,
        words: List<String>,
    ): Map<String, List<String>> {
        // Unlike normalize, associate keeps the last entry when keys collide after lower-casing.
        val srv = server?.entries?.associate { it.key.lowercase() to it.value }
        val serverWordSet = serverWords.map { it.lowercase() }.toSet()
        val loc = local.entries.associate { it.key.lowercase() to it.value }
        val combined = words.associateWith { word ->
            val key = word.lowercase()
            when {
                // A null server map leaves every word on its local aliases.
                srv != null && key in serverWordSet -> srv[key] ?: emptyList()
                else -> loc[key] ?: emptyList()
            }
        }
        return normalize(combined, words)
    }

    fun toJson(aliases: Map<String, List<String>>): JSONObject =
        JSONObject().apply { for ((word, list) in aliases) put(word, JSONArray(list)) }

    /** Parse a `{ word: [alias, …] }` map. Non-string entries and keys without an
     *  array are dropped; null input yields an empty map. */
    fun fromJson(json: JSONObject?): Map<String, List<String>> {
        if (json == null) return emptyMap()
        val out = mutableMapOf<String, List<String>>()
        for (word in json.keys()) {
            // Non-array values are skipped. An array with no strings still yields an empty list.
            val arr = json.optJSONArray(word) ?: continue
            val list = (0 until arr.length()).mapNotNull { i ->
                when (val v = arr.opt(i)) {
                    is String -> v
                    else -> null
                }
            }
            out[word] = list
        }
        return out
    }
}
