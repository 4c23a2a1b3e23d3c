/*
 * Adds one lazy-list row per session option, enabled from the current state, whose click closes
 * the dialog and then opens that option through the store.
 */
package com.belmevo.app.ui.kimi

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

internal fun LazyListScope.kimiSessionOptionItems(
    options: List<KimiSessionOption>,
    controlScope: String,
    store: KimiStore,
    dialog: MutableState<Boolean>,
    state: State<KimiState>
) {
    items(options) { option ->
        // Rows can only be picked while connected and not busy.
        val enabled = state.value.online && !state.value.busy
        // The click lambda is remembered by scope, store, option and dialog, so recompositions
        // reuse it until one of those changes.
        KimiSessionOptionRow(
            option,
            enabled,
            remember(controlScope, store, option, dialog) {
                {
                    dialog.value = false
                    option.open(store)
                }
            }
        )
    }
}
