/*
 * Holds the word list and per-word alias lists for one dictionary push.
 */
package com.belmevo.app.data.local

data class DictionaryPushPayload(
    val words: List<String>,
    val aliases: Map<String, List<String>>,
)
