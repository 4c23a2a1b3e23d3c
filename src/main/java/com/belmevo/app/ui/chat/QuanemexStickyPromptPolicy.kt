/*
 * Chooses which user prompt a sticky bar should show while a lazy chat list scrolls. visibleTops
 * reads the offsets of keyed rows, and midpoint places a reading line. ownerKey treats prompts at
 * or above that line, or ordered before the first visible row, as stale and hands them to
 * AgentStickyLocatePolicy.readingUserId.
 */
package com.belmevo.app.ui.chat

import androidx.compose.foundation.lazy.LazyListLayoutInfo
import com.belmevo.app.ui.cc.AgentStickyLocatePolicy
import com.belmevo.app.util.L10n

object QuanemexStickyPromptPolicy {

    private val whitespace = Regex("\\s+")

    fun ownerKey(
        rowKeys: List<String>,
        userKeys: List<String>,
        visibleTops: Map<String, Int>,
        midpoint: Int,
        hasOlder: Boolean,
    ): String? = ownerKey(rowOrder(rowKeys), userKeys, visibleTops, midpoint, hasOlder)

    /**
     * A repeated key keeps its last index.
     */
    fun rowOrder(rowKeys: List<String>): Map<String, Int> =
        rowKeys.withIndex().associate { (index, key) -> key to index }

    fun ownerKey(
        order: Map<String, Int>,
        userKeys: List<String>,
        visibleTops: Map<String, Int>,
        midpoint: Int,
        hasOlder: Boolean,
    ): String? {
        if (userKeys.isEmpty()) return null
        val firstVisible = visibleTops.keys.mapNotNull { order[it] }.minOrNull()
        // Prompts at or above the midpoint, or scrolled off above the first visible row.
        val staleKeys = userKeys
            .filter { key ->
                val top = visibleTops[key]
                if (top != null) {
                    top <= midpoint
                } else {
                    // A prompt missing from the order is never stale by position, and nothing
                    // off-screen counts as stale when no visible row has an order.
                    firstVisible != null && (order[key] ?: Int.MAX_VALUE) < firstVisible
                }
            }
            .toSet()
        return AgentStickyLocatePolicy.readingUserId(userKeys, staleKeys, hasOlder)
    }

    fun midpoint(
        viewportStart: Int,
        viewportHeight: Int,
        composerCover: Int,
        barHeight: Int,
    ): Int {
        // With start 0, height 1000, bar 100 and cover 200, this gives -100 + 900 / 2 = 350.
        return viewportStart - barHeight + (viewportHeight + barHeight - composerCover).coerceAtLeast(0) / 2
    }

    fun preview(text: String, attachment: String = L10n.chatStickyAttachment): String =
        text.split(whitespace).filter { it.isNotEmpty() }.joinToString(" ").ifEmpty { attachment }

    fun visibleTops(info: LazyListLayoutInfo): Map<String, Int> =
        buildMap {
            info.visibleItemsInfo.forEach { item ->
                val key = item.key as? String ?: return@forEach
                put(key, item.offset)
            }
        }
}
