/*
 * Turns chat rows into sticky user prompts and shows the current one in a bar above the list. The
 * prompts method collapses each run of adjacent user rows sharing a message into one entry keyed
 * by the run's first row. ManagedAgentStickyPrompts memoizes the keys, a key-to-index map and
 * those prompts, and hands them with a lazy-index resolver to QuanemexStickyPromptPublisher.
 * ManagedAgentStickyPromptBar reads state.shown and writes its measured height back into
 * state.barHeight.
 */
package com.belmevo.app.ui.chat

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import com.belmevo.app.ui.components.AgentStickyUserBar

/** Groups consecutive user rows of the same message into one prompt, previewing the first non-blank text. */
object ManagedAgentPromptLocator {
    fun prompts(rows: List<ManagedAgentPromptRow>): List<QuanemexStickyPrompt> {
        val output = mutableListOf<QuanemexStickyPrompt>()
        var index = 0
        // For example, rows U(m1,""), U(m1,"hi"), A, U(m1,"x") give two prompts: one keyed by the
        // first row that previews "hi", and one for the last row, because the non-user row breaks
        // the run.
        while (index < rows.size) {
            if (!rows[index].user) {
                index++
                continue
            }
            val message = rows[index].message
            var afterRequest = index
            // The first row always matches itself, so afterRequest ends past index and the outer
            // loop always advances.
            while (afterRequest < rows.size &&
                rows[afterRequest].user &&
                rows[afterRequest].message == message
            ) afterRequest++
            val text = rows.subList(index, afterRequest).firstOrNull { it.text.isNotBlank() }?.text.orEmpty()
            // If every row in the run is blank, the preview receives an empty string.
            output += QuanemexStickyPrompt(rows[index].key, QuanemexStickyPromptPolicy.preview(text))
            index = afterRequest
        }
        return output
    }
}

@Composable
fun ManagedAgentStickyPromptBar(state: QuanemexStickyPromptState) {
    val shown = state.shown
    // With nothing shown, a SideEffect after composition resets barHeight to 0 so the height does
    // not stay stale.
    if (shown != null) {
        // Every size change writes the measured height into the shared state.
        Box(Modifier.onSizeChanged { state.barHeight = it.height }, contentAlignment = Alignment.TopStart) {
            AgentStickyUserBar(
                text = shown.text,
                background = Color(0xFFF4F4F4),
                foreground = Color(0xFF1F2329),
                dim = Color(0xFF777B82),
                onClick = state::tap
            )
        }
    } else SideEffect { state.barHeight = 0 }
}

@Composable
fun ManagedAgentStickyPrompts(
    state: QuanemexStickyPromptState,
    paper: String,
    list: LazyListState,
    rows: List<ManagedAgentPromptRow>,
    hasOlder: Boolean,
    leadingItems: Int,
    onLocate: () -> Unit
) {
    val keys = remember(rows) { rows.map { it.key } }
    // Duplicate keys map to their last index, because associate keeps the later value.
    val indexes = remember(keys) { keys.withIndex().associate { it.value to it.index } }
    // The prompts are recomputed only when rows changes by equality, not on each recomposition.
    val prompts = remember(rows) { ManagedAgentPromptLocator.prompts(rows) }
    // Maps a row key to its position in the lazy list, offset by the leading items; -1 if unknown.
    val resolve = remember(indexes, leadingItems) { { key: String -> indexes[key]?.plus(leadingItems) ?: -1 } }
    QuanemexStickyPromptPublisher(
        state = state,
        paper = paper,
        enabled = true,
        list = list,
        rowKeys = keys,
        users = prompts,
        hasOlder = hasOlder,
        lazyIndexOf = resolve,
        onLocate = onLocate
    )
}
