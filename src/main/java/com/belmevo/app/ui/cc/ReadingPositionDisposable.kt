/*
 * Records where the reader was when the effect is disposed, and marks the paper presented once any
 * non-pending block exists.
 */
package com.belmevo.app.ui.cc

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/** Saves the first visible block as the reading position when the effect leaves. */
private class ReadingPositionDisposable(
    private val listState: LazyListState,
    private val ui: CCSessionViewModel,
    private val blocks: State<List<CCBlock>>,
    private val followTail: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        val rendered = blocks.value.map(CCBlock::id).toHashSet()
        // Only rows whose key is a current block id can anchor, so rows with other keys are
        // skipped.
        val saved = listState.layoutInfo.visibleItemsInfo.firstOrNull {
            it.key in rendered
        }
        // A row partly scrolled above the top has a negative offset, so -(-40) saves 40; with no
        // anchor the offset is 0.
        ui.setReadingPosition(
            CCReadingPosition(
                anchorId = saved?.key as? String,
                offset = (-(saved?.offset ?: 0)).coerceAtLeast(0),
                followTail = followTail.value,
            ),
        )
        if (blocks.value.any { !it.id.startsWith("pending-") }) {
            ui.setPaperPresented(true)
        }
    }
}
