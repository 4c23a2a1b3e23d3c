package com.belmevo.app.data.local

object DictionarySyncPolicy {
    // Pushes at most `limit` words, together with only the aliases of those words.
    fun pushPayload(
        words: List<String>,
        aliases: Map<String, List<String>>,
        limit: Int,
    ): DictionaryPushPayload {
        // Keeps the first `limit` words in list order.
        val pushedWords = words.take(limit)
        val pushedWordSet = pushedWords.toSet()
        return DictionaryPushPayload(
            words = pushedWords,
            aliases = aliases.filterKeys { it in pushedWordSet },
        )
    }

    /** Server aliases plus the local aliases of words that were not sent; for those
     *  words the local entries take precedence. */
    fun withOverLimitAliases(
        server: Map<String, List<String>>,
        local: Map<String, List<String>>,
        sentWords: List<String>,
    ): Map<String, List<String>> {
        val sentSet = sentWords.toSet()
        // With map plus, right-hand entries win. Server {a:[x]} plus local {a:[y]} with "a" unsent
        // gives {a:[y]}.
        return server + local.filterKeys { it !in sentSet }
    }
}
