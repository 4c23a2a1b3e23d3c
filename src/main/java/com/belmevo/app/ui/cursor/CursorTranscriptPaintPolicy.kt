/*
 * Holds stateless decision rules for painting a transcript. Its string keys detect content
 * changes, and its boolean checks gate silent rebuilds, publishing, degraded marking and tail
 * scrolling. A silent rebuild starts on a history reset or epoch change, is abandoned after 2500
 * ms, and commits only content that does not regress what is already painted.
 */
package com.belmevo.app.ui.cursor

object CursorTranscriptPaintPolicy {

    /**
     * Embeds every full text, so an edit anywhere in any block changes the key.
     */
    fun paperFingerprint(ids: List<String>, texts: List<String>): String =
        ids.zip(texts).joinToString("\u001F") { (id, text) -> "$id\u001E$text" }

    /**
     * Cheaper key of id, length and end hash. A same-length edit in the middle of a text longer
     * than 160 characters leaves it unchanged.
     */
    fun paperSignature(ids: List<String>, texts: List<String>): String =
        ids.zip(texts).joinToString("\u001E") { (id, text) -> "$id|${text.length}|${fnvEnds(text)}" }

    // FNV-1a hash over the first and the last 80 characters of the text.
    private fun fnvEnds(text: String): Int {
        val length = text.length
        val head = minOf(80, length)
        var hash = -2128831035
        for (index in 0 until head) {
            hash = (hash xor text[index].code) * 16777619
        }
        // Under 160 characters the two windows overlap: length 100 hashes indices 0–79, then
        // 20–99. Int multiplication wraps on overflow.
        for (index in maxOf(0, length - 80) until length) {
            hash = (hash xor text[index].code) * 16777619
        }
        return hash
    }

    fun shouldEnterSilentRebuild(
        historyReset: Boolean,
        epochChanged: Boolean,
    ): Boolean = historyReset || epochChanged

    fun shouldGiveUpRebuild(elapsedMs: Long): Boolean = elapsedMs >= silentRebuildGiveUpMs

    fun shouldHoldFirstOpen(
        paintedEmpty: Boolean,
        historyComplete: Boolean = true,
    ): Boolean =
        paintedEmpty

    fun shouldShowPaperLoading(paintedEmpty: Boolean, holding: Boolean): Boolean =
        paintedEmpty && holding

    /**
     * With 5 rows painted and 0 next, this returns false, so an empty list never wipes a painted
     * transcript.
     */
    fun shouldPublishEmptyWipe(paintedCount: Int, nextCount: Int): Boolean =
        nextCount > 0 || paintedCount == 0

    fun shouldPublish(restoring: Boolean): Boolean = !restoring

    fun shouldMarkDegraded(restoring: Boolean, streamFailed: Boolean): Boolean =
        !restoring && streamFailed

    fun shouldSkipUnchangedCatchUp(
        reducerUnchanged: Boolean,
        mediaChanged: Boolean,
        streamingChanged: Boolean,
    ): Boolean =
        reducerUnchanged && !mediaChanged && !streamingChanged

    fun shouldStopFollowingFromContentHeight(contentTallerThanViewport: Boolean): Boolean =
        false

    fun shouldReplacePaper(painted: String, next: String): Boolean = painted != next

    fun shouldCommitRebuild(
        paintedUser: String,
        paintedAssistant: String,
        nextUsers: List<String>,
        nextAssistant: String,
        idleMs: Long = silentRebuildHoldMs,
    ): Boolean {
        val lastUser = nextUsers.lastOrNull().orEmpty()
        if (paintedUser.isEmpty() && paintedAssistant.isEmpty()) {
            // From an empty paint, commit only once there is content and idleMs has reached 800;
            // the default idleMs already meets this.
            return (nextUsers.isNotEmpty() || nextAssistant.isNotEmpty()) && idleMs >= silentRebuildHoldMs
        }
        // If the painted user message is absent from the next list, the rebuild is rejected.
        if (paintedUser.isNotEmpty() && !nextUsers.contains(paintedUser)) return false
        // A later user message is a new turn, so commit.
        if (paintedUser.isNotEmpty() && lastUser != paintedUser) return true
        if (paintedAssistant.isEmpty()) return true
        if (nextAssistant == paintedAssistant) return true
        // Growth such as "Hello" → "Hello wor" commits; a truncation such as "Hello" → "Hel" is
        // rejected on the next line.
        if (nextAssistant.startsWith(paintedAssistant)) return true
        if (paintedAssistant.startsWith(nextAssistant)) return false
        // Diverging texts commit only if the new one is at least as long.
        return nextAssistant.length >= paintedAssistant.length
    }

    fun footerTokenIncludesRowDelivery(): Boolean = false

    /**
     * Scrolls only when following, not restoring, and the tail id changed to a non-empty value.
     */
    fun shouldScrollToTail(
        followTail: Boolean,
        restoring: Boolean,
        previousTailId: String?,
        nextTailId: String?,
    ): Boolean = followTail && !restoring && !nextTailId.isNullOrEmpty() && previousTailId != nextTailId

    const val silentRebuildHoldMs = 800L
    const val silentRebuildGiveUpMs = 2500L
}
