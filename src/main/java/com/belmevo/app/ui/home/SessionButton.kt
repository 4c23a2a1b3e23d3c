/*
 * Renders one JSON-backed session entry of a lazy list as a text button labelled by
 * KimiSessionTitle. The KimiSessionClick handler is remembered, keyed on the model, source, item
 * and navigation lambda, so it is rebuilt only when one of them changes.
 */
package com.belmevo.app.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.belmevo.app.ui.kimi.KimiViewModel
import org.json.JSONObject

internal class SessionButton(
    private val items: List<JSONObject>,
    private val kimiModel: KimiViewModel,
    private val source: JSONObject,
    private val onNavigateToChat: () -> Unit,
) :
    @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        val onClick = remember(kimiModel, source, item, onNavigateToChat) {
            KimiSessionClick(kimiModel, source, item, onNavigateToChat)
        }

        TextButton(onClick = onClick) {
            with(KimiSessionTitle(item)) { invoke() }
        }
    }
}
