/*
 * Draws one share target for each lazy-list index by looking the target up in items and passing it
 * to TargetRow.
 */
package com.belmevo.app.ui.share

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class PickerTargetRow(
    private val items: List<ShareTarget>,
    private val state: SharePickerState,
    private val onSelect: (ShareTarget) -> Unit,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val target = items[index]
        // A row counts as selected only when its id equals state.selectedId; onSelect is passed
        // through unchanged.
        TargetRow(target, target.id == state.selectedId, onSelect)
    }
}
