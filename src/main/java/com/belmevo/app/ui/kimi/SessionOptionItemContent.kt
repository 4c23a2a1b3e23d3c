/*
 * Renders the session option at a given index as a KimiSessionOptionRow, passing the shared ready
 * flag and a click handler built from controlScope and store.
 */
package com.belmevo.app.ui.kimi

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

private class SessionOptionItemContent(
    private val items: List<KimiSessionOption>,
    private val ready: Boolean,
    private val controlScope: String,
    private val store: KimiStore
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override operator fun invoke(scope: LazyItemScope, index: Int) {
        val option = items[index]
        // Rebuilt only when the scope, store or option changes.
        val click = remember(controlScope, store, option) { SessionOptionClick(controlScope, store, option) }
        KimiSessionOptionRow(option, ready, click)
    }
}
