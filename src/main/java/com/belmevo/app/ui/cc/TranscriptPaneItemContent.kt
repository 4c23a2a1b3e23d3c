/*
 * Renders the transcript entry at a lazy list index through EntryView.
 */
package com.belmevo.app.ui.cc

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.belmevo.app.data.model.CCEntry

class TranscriptPaneItemContent(
    private val items: List<CCEntry>,
){
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Indexing items throws IndexOutOfBoundsException if the index is past the list's end.
        EntryView(items[index])
    }
}
