/*
 * Merges a stream's cumulative ASR hypotheses into a draft made of a base text and a recognized
 * tail. Each interim hypothesis is normalized and kept in a window of the last three. Their
 * longest common prefix becomes committed text, and the rest of the newest hypothesis is unstable.
 * A final result replaces both parts and clears the window. displayText joins base and recognized
 * text, and reset starts a new stream on a new base.
 */
package com.belmevo.app.voice

import kotlin.collections.ArrayDeque

/**
 * Builds stream-local cumulative hypotheses into a single draft.
 */
internal class StreamingTranscriptAccumulator(baseDraft: String = "") {
    companion object {
        private const val HISTORY_LIMIT = 3
        private val EXTRA_SPACES = Regex("[\\t ]+")

        /**
         * Trims, then collapses runs of tabs and spaces into one space while leaving newlines
         * alone, so " a \t b " becomes "a b".
         */
        internal fun normalize(text: String): String =
            text.trim().replace(EXTRA_SPACES, " ")

        /**
         * Narrows the first value against each later one. An empty list gives "", and the loop
         * returns early once the prefix is empty.
         */
        internal fun longestCommonPrefix(values: List<String>): String {
            var prefix = values.firstOrNull().orEmpty()
            for (value in values.drop(1)) {
                val limit = minOf(prefix.length, value.length)
                var index = 0
                while (index < limit && prefix[index] == value[index]) index++
                prefix = prefix.take(index)
                if (prefix.isEmpty()) return ""
            }
            return prefix
        }

        /**
         * For example, "Hello" + "world" gives "Hello world" and "Hello" + "," gives "Hello,",
         * while a CJK character on either side joins without a space.
         */
        internal fun joinDraft(base: String, recognized: String): String {
            if (base.isEmpty()) return recognized
            if (recognized.isEmpty()) return base
            val baseEnd = base.last()
            val transcriptStart = recognized.first()
            val needsSeparator = !baseEnd.isWhitespace() &&
                !transcriptStart.isWhitespace() &&
                !isPunctuation(transcriptStart) &&
                !isCjk(baseEnd) &&
                !isCjk(transcriptStart)
            return if (needsSeparator) "$base $recognized" else base + recognized
        }

        private fun isPunctuation(value: Char): Boolean = when (Character.getType(value)) {
            Character.CONNECTOR_PUNCTUATION.toInt(),
            Character.DASH_PUNCTUATION.toInt(),
            Character.START_PUNCTUATION.toInt(),
            Character.END_PUNCTUATION.toInt(),
            Character.INITIAL_QUOTE_PUNCTUATION.toInt(),
            Character.FINAL_QUOTE_PUNCTUATION.toInt(),
            Character.OTHER_PUNCTUATION.toInt() -> true
            else -> false
        }

        /**
         * Tests single UTF-16 code units against BMP ranges, so supplementary characters never
         * match.
         */
        private fun isCjk(value: Char): Boolean =
            value.code in 0x2E80..0x2FFF ||
                value.code in 0x3000..0x303F ||
                value.code in 0x31C0..0x31EF ||
                value.code in 0x3400..0x4DBF ||
                value.code in 0x4E00..0x9FFF ||
                value.code in 0xF900..0xFAFF
    }

    var baseDraft: String = baseDraft
        private set
    var committedText: String = ""
        private set
    var unstableText: String = ""
        private set

    private val recentHypotheses = ArrayDeque<String>()
    val recognizedText: String get() = committedText + unstableText
    val displayText: String get() = joinDraft(baseDraft, recognizedText)

    fun reset(baseDraft: String) {
        this.baseDraft = baseDraft
        committedText = ""
        unstableText = ""
        recentHypotheses.clear()
    }

    fun apply(hypothesis: String, isFinal: Boolean = false) {
        val text = normalize(hypothesis)
        if (text.isEmpty()) {
            // An empty interim hypothesis keeps the accepted text;
            // an empty final result clears it.
            if (isFinal) {
                committedText = ""
                unstableText = ""
                recentHypotheses.clear()
            }
            return
        }
        if (isFinal) {
            committedText = text
            unstableText = ""
            recentHypotheses.clear()
            return
        }

        recentHypotheses += text
        if (recentHypotheses.size > HISTORY_LIMIT) recentHypotheses.removeFirst()
        // For example, after "he", "hel" and "help" the prefix is "he", so committed text grows to
        // "he" and unstable text becomes "lp".
        val stablePrefix = longestCommonPrefix(recentHypotheses.toList())
        // This step only grows committed text; it is cleared below only when the newest hypothesis
        // no longer starts with it.
        if (stablePrefix.length > committedText.length) committedText = stablePrefix
        unstableText = if (text.startsWith(committedText)) {
            text.drop(committedText.length)
        } else {
            // ASR revised something older than the current prefix boundary.
            // Correctness dominates stability: show the newest full hypothesis.
            committedText = ""
            text
        }
    }
}
