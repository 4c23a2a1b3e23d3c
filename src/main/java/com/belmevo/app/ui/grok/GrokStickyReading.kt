package com.belmevo.app.ui.grok

/**
 * Passed-prompt stickies. Tracks which user prompts have scrolled past the
 * sticky line of the transcript viewport.
 */
class GrokStickyReading(turns: List<GrokTUITurn>, paint: List<GrokPaintItem>) {

    val userTurnIds: List<String>
    private val userPaintIndex: IntArray

    init {
        val userPaintByTurn = HashMap<String, Int>()
        // putIfAbsent keeps the first User row index when a turn paints several.
        paint.forEachIndexed { index, item ->
            if (item.row is GrokTUIRow.User) userPaintByTurn.putIfAbsent(item.turnId, index)
        }
        val chromeUser = turns.filter { turn ->
            turn.blocks.any { it.isUser || it.kind == "user" }
        }
        userTurnIds = chromeUser.map { it.id }
        // -1 marks a user turn with no User paint row; passed() skips it.
        userPaintIndex = IntArray(chromeUser.size) { i -> userPaintByTurn[chromeUser[i].id] ?: -1 }
    }

    /**
     * IDs of passed user turns: painted, and either scrolled above the first
     * visible item or visible with a resolved echo offset at/above the
     * sticky line ([mid]) in the older-slot frame.
     */
    fun passed(
        olderSlot: Int,
        firstVisibleIndex: Int,
        mid: Int,
        offsetOf: (Int) -> Int?
    ): Set<String> {
        val passed = LinkedHashSet<String>()
        for (u in userTurnIds.indices) {
            val paintIdx = userPaintIndex[u]
            if (paintIdx < 0) continue
            val echo = GrokTranscriptScrollPolicy.paintListIndex(paintIdx, olderSlot)
            // Items before firstVisibleIndex are above the viewport, so they count without an
            // offset.
            if (echo >= firstVisibleIndex) {
                val offset = offsetOf(echo)
                // An unresolved (null) offset is never treated as passed.
                if (offset == null || offset > mid) continue
            }
            passed.add(userTurnIds[u])
        }
        return passed
    }
}
