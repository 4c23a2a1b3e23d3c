/*
 * Builds the item-content lambda for a lazy list of DSH session JSON objects. Each index looks up
 * its session and draws a TextButton with a cached click handler and a title. The button's enabled
 * flag reads dshState.value during composition, so the rows redraw when the state changes: if busy
 * becomes true, every row is disabled.
 */
package com.belmevo.app.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.belmevo.app.ui.dsh.DshViewModel
import org.json.JSONObject

// Row content for one DSH session; only clickable while the service is online, idle and set up.
internal fun HomeScreenDshItem16(
    items: List<JSONObject>,
    dshModel: DshViewModel,
    onNavigateToChat: () -> Unit,
    dshState: State<com.belmevo.app.ui.dsh.DshState>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val session = items[index]
    val action = remember(dshModel, session, onNavigateToChat) {
        // Keyed on model, session and callback, so the click object is rebuilt only when one of
        // them changes.
        DshSessionClick(dshModel, session, onNavigateToChat)
    }
    TextButton(
        onClick = action,
        enabled = dshState.value.online &&
            !dshState.value.busy &&
            !dshState.value.setupPending,
    ) {
        // The title content is built from the same session JSON.
        with(DshSessionTitle(session)) { invoke() }
    }
}
