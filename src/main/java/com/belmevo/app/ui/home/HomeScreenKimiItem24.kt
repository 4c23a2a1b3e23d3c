/*
 * Builds the item-content lambda for a lazy list of Kimi session JSON objects. Each index draws a
 * TextButton that opens its session, with a title built from the same JSON.
 */
package com.belmevo.app.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.belmevo.app.ui.kimi.KimiViewModel
import org.json.JSONObject

internal fun HomeScreenKimiItem24(
    items: List<JSONObject>,
    kimiModel: KimiViewModel,
    onNavigateToChat: () -> Unit,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val session = items[index]
    val action = remember(kimiModel, session, onNavigateToChat) {
        // Keyed on model, session and callback, so the opener is rebuilt only when one of them
        // changes.
        KimiSessionOpener(kimiModel, session, onNavigateToChat)
    }
    TextButton(onClick = action) {
        // Unlike the DSH row, this button has no enabled condition.
        with(KimiSessionTitle(session)) { invoke() }
    }
}
