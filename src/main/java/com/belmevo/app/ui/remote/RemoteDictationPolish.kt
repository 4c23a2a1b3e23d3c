/*
 * Decides whether dictated text is worth polishing, chooses between the polished reply and the
 * original, and trims a hotword list.
 */
package com.belmevo.app.ui.remote

internal object RemoteDictationPolish {
    fun shouldRequest(text: String): Boolean =
        RemoteDictationText.graphemeCount(text.trim()) >= 20

    fun resolve(
        original: String,
        responseText: String?,
        changed: Boolean?,
    ): RemoteDictationPolishResult {
        val polished = responseText?.trim().orEmpty()
        // A blank reply, an explicit changed=false or an identical text keeps the original, while
        // a null flag still accepts a differing reply.
        return if (polished.isEmpty() || changed == false || polished == original) {
            RemoteDictationPolishResult(original, false)
        } else {
            RemoteDictationPolishResult(polished, true)
        }
    }

    fun hotwords(words: List<String>): List<String> =
        words
            .asSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() && it.length <= 40 }
            .distinct()
            .take(100)
            .toList()
}
