package com.belmevo.app.ui.codex

/**
 * Splits streaming assistant markdown into the blocks that are settled and the block still
 * growing: the stable prefix ends at the last blank line outside a code fence.
 */
internal object CodexStreamingMarkdownPolicy {
    data class Projection(
        val stablePrefix: String,
        val mutableSuffix: String,
        /** An open code fence or a table, which must not be cut into pages. */
        val mutableSuffixIsStructured: Boolean,
    )

    fun project(text: String): Projection {
        var inFence = false
        var boundary = 0
        var offset = 0
        for (line in text.split('\n')) {
            val end = offset + line.length + 1
            if (line.trimStart().startsWith("```")) inFence = !inFence
            else if (line.isBlank() && !inFence && end <= text.length) boundary = end
            offset = end
        }
        val suffix = text.substring(boundary)
        val structured = inFence || suffix.lineSequence().firstOrNull { it.isNotBlank() }
            ?.trimStart()?.let { it.startsWith("```") || it.startsWith("|") } == true
        return Projection(text.substring(0, boundary), suffix, structured)
    }
}
