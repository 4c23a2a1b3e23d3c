/*
 * Draws one session row for a lazy list index by handing that session, the offline flag, and the
 * open and rename callbacks to SessionRow.
 */
package com.belmevo.app.ui.cc

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.belmevo.app.data.model.CCSession

class SessionListItemContent1(
    private val items: List<CCSession>,
    private val offline: Boolean,
    private val onOpen: (CCSession) -> Unit,
    private val onRename: (CCSession) -> Unit,
){
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Indexing items throws IndexOutOfBoundsException if the index is past the list's end.
        SessionRow(items[index], offline, onOpen, onRename)
    }
}
