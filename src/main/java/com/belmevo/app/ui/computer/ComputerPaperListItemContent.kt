/*
 * Renders one lazy-list entry from rows paired with optional link-block content. Rows without
 * content are drawn as chat messages looked up by id. Rows with content are drawn as link blocks,
 * with a button callback bound to the row. The entered set and the initialBlocks state are shared
 * by all entries, so a block id can start its entry animation at most once for the life of that
 * set.
 */
package com.belmevo.app.ui.computer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class ComputerPaperListItemContent(
    private val items: List<Pair<ComputerPaperRow, ComputerLinkBlockContent?>>,
    private val byId: Map<String, ComputerChatMessage>,
    private val reduceMotion: Boolean,
    private val onBlockButton: Function2<ComputerPaperRow, String, Unit>,
    private val entered: MutableSet<String>,
    private val initialBlocks: MutableState<Set<String>?>,
) {
    @Composable
    fun invoke(p1: LazyItemScope, p2: Int) {
        // p2 is the list index and must lie within items.
        val (row, content) = items[p2]
                if (content == null) {
                    // A row whose id has no message in byId renders nothing.
                    byId[row.id]?.let { message ->
                        ComputerPaperMessage(message)
                    }
                } else {
                    // Animate only blocks that were not present initially and are shown for the first time.
                    val shouldAnimate = remember(row.id) {
                        // While initialBlocks is null, nothing animates. Example: with initial
                        // {a}, block b appears and add returns true, so it animates. If b scrolls
                        // away and back, add returns false, so it does not animate again.
                        val startingBlocks = initialBlocks.value
                        startingBlocks != null && row.id !in startingBlocks && entered.add(row.id)
                    }
                    // Keeping the same lambda across recompositions spares ComputerLinkBlock a
                    // needless recomposition.
                    val onButton = remember(onBlockButton, row) {
                        { text: String -> onBlockButton(row, text) }
                    }
                    ComputerLinkBlock(
                        content,
                        shouldAnimate,
                        reduceMotion,
                        onButton,
                    )
                }
            }
}
