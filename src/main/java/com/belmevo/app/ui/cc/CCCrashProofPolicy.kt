/*
 * Keeps UI text within fixed size limits: layoutText removes NUL characters, then clips by
 * characters first and lines second, with tighter limits for streaming text than for finished
 * transcripts. userPreview builds on those limits to fold long user messages into a short preview
 * unless expanded. isOversized tests raw text against the transcript limits without sanitizing it
 * first.
 */
package com.belmevo.app.ui.cc

object CCCrashProofPolicy {
    const val MAX_STREAMING_CHARS = 4_000
    const val MAX_STREAMING_LINES = 80
    const val MAX_TRANSCRIPT_CHARS = 12_000
    const val MAX_TRANSCRIPT_LINES = 240
    const val USER_PREVIEW_CHARS = 800
    const val USER_PREVIEW_LINES = 12

    data class UserPreview(
        val text: String,
        val foldable: Boolean,
        val hiddenLines: Int
    )

    fun sanitize(text: String): String =
        if ('\u0000' in text) text.replace("\u0000", "") else text

    /**
     * The character cut comes first, so the line count is taken on the shortened text; a trailing
     * newline counts as an extra empty line because split keeps it.
     */
    fun clip(text: String, maxChars: Int, maxLines: Int): String {
        val charClipped = if (text.length > maxChars) {
            text.take(maxChars)
        } else text
        val lines = charClipped.split('\n')
        return if (lines.size > maxLines) {
            lines.take(maxLines).joinToString("\n")
        } else charClipped
    }

    fun layoutText(text: String, streaming: Boolean): String {
        val clean = sanitize(text)
        return if (streaming) {
            clip(clean, MAX_STREAMING_CHARS, MAX_STREAMING_LINES)
        } else {
            clip(clean, MAX_TRANSCRIPT_CHARS, MAX_TRANSCRIPT_LINES)
        }
    }

    /**
     * Counts lines as newlines plus one, which matches the split in clip; NUL characters still
     * count towards the length here.
     */
    fun isOversized(text: String): Boolean =
        text.length > MAX_TRANSCRIPT_CHARS ||
            text.count { it == '\n' } + 1 > MAX_TRANSCRIPT_LINES

    fun userPreview(raw: String, expanded: Boolean): UserPreview {
        // An empty message becomes a single space, so split yields one line and the preview is
        // never empty.
        val source = raw.ifEmpty { " " }
        val lines = source.split('\n')
        val foldable = lines.size > USER_PREVIEW_LINES || source.length > USER_PREVIEW_CHARS
        // Only lines past twelve count as hidden, so a single 2,000-character line is foldable
        // with hidden 0.
        val hidden = (lines.size - USER_PREVIEW_LINES).coerceAtLeast(0)
        if (!foldable || expanded) {
            return UserPreview(layoutText(source, streaming = false), foldable, hidden)
        }
        // Take the first lines until the character budget runs out.
        var budget = USER_PREVIEW_CHARS
        val preview = buildList {
            for (line in lines.take(USER_PREVIEW_LINES)) {
                if (budget <= 0) break
                // The budget counts no newline characters, so a folded preview can reach 800
                // characters plus up to 11 separators.
                val slice = line.take(budget)
                add(slice)
                budget -= slice.length
            }
        }.joinToString("\n")
        return UserPreview(sanitize(preview), foldable, hidden)
    }
}
