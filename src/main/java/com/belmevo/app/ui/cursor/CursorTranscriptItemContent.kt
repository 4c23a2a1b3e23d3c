/*
 * Renders one transcript row per lazy-list index by calling historyRow with the item at that
 * index, first recording whether scope and index changed so Compose can skip the row.
 */
package com.belmevo.app.ui.cursor

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.InternalComposeApi

@OptIn(InternalComposeApi::class)
private class CursorTranscriptItemContent(
    private val items: List<CursorPaperItem>,
    private val historyRow: Function3<CursorPaperItem, Composer, Int, Unit>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override operator fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changedFlags: Int,
    ) {
        // Record which arguments changed so the row can be skipped when nothing did.
        var flags = changedFlags
        if ((changedFlags and 6) == 0) {
            flags = flags or if (composer.changed(scope)) 4 else 2
        }
        if ((changedFlags and 0x30) == 0) {
            flags = flags or if (composer.changed(index)) 32 else 16
        }
        // When shouldExecute declines, skipToGroupEnd keeps the row's previous output instead of
        // running historyRow again.
        if (composer.shouldExecute((flags and 0x93) != 146, flags and 1)) {
            // The index must lie within items, otherwise this lookup throws.
            val item = items[index]
            composer.startReplaceGroup(-232103904)
            historyRow.invoke(item, composer, 48)
            composer.endReplaceGroup()
        } else {
            composer.skipToGroupEnd()
        }
    }
}
