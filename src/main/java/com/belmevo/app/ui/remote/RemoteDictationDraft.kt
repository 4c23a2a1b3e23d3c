package com.belmevo.app.ui.remote

/** Dictation text built from a partial hypothesis and indexed final sentences. */
internal class RemoteDictationDraft {
    /** Latest partial hypothesis, trimmed. */
    var hypothesis: String = ""
        private set

    /** Final sentences keyed by index, kept in index order. */
    private val mutableSentences = sortedMapOf<Int, String>()
    /**
     * A read-only view of the live map, not a copy.
     */
    val sentences: Map<Int, String> get() = mutableSentences

    fun reset() { hypothesis = ""; mutableSentences.clear() }
    fun applyPartial(text: String) { hypothesis = text.trim() }
    fun applySentence(index: Int, text: String) {
        // Negative indices are ignored.
        if (index < 0) return
        val normalized = text.trim()
        // A blank final text removes that index, clearing any sentence stored there before.
        if (normalized.isEmpty()) mutableSentences.remove(index) else mutableSentences[index] = normalized
    }

    /** Final sentences joined in index order. */
    val committedText: String
        get() = RemoteDictationText.join(mutableSentences.values.toList())

    /**
     * The committed text when it has more graphemes than the hypothesis; otherwise the hypothesis.
     */
    val displayText: String
        get() {
            val committed = committedText
            // Ties go to the hypothesis: with 5 graphemes each, the hypothesis is shown.
            return if (RemoteDictationText.graphemeCount(committed) >
                RemoteDictationText.graphemeCount(hypothesis)
            ) committed else hypothesis
        }
}
