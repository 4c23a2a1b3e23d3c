/*
 * Renders the item at a list index as a text button. The button's click handler is built from the
 * view model, that item and a navigation callback.
 */
package com.belmevo.app.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.belmevo.app.ui.kimi.OpenCodeViewModel
import org.json.JSONObject

internal class OpenCodeChatButtonItem(
    private val items: List<JSONObject>,
    private val openCodeModel: OpenCodeViewModel,
    private val onNavigateToChat: () -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Keyed on all three inputs, so the handler is rebuilt only when one of them changes and
        // is otherwise reused across recompositions.
        val chatClick = remember(openCodeModel, item, onNavigateToChat) {
            OpenCodeSessionClick(openCodeModel, item, onNavigateToChat)
        }
        TextButton(onClick = chatClick) {
            with(OpenCodeSessionTitle(item)) { invoke() }
        }
    }
}
