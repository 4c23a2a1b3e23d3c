package com.belmevo.app.ui.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.platform.LocalDensity
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch

/** A user prompt the sticky bar can show: its row id and a one-line preview of its text. */
data class QuanemexStickyPrompt(val id: String, val text: String)

/**
 * Live bridge from Compose scroll geometry to [QuanemexStickyPromptState].
 *
 * While enabled, the user message owning the current list geometry is
 * resolved on every layout change and published to the state, and the
 * state's locate requests are turned into scrolls of [list].
 */
@Composable
internal fun QuanemexStickyPromptPublisher(
    state: QuanemexStickyPromptState?,
    paper: String,
    enabled: Boolean,
    list: LazyListState,
    rowKeys: List<String>,
    /** User messages that can own the sticky prompt. */
    users: List<QuanemexStickyPrompt>,
    /** Whether older history may still page in above the window; passed
     *  to ownership resolution and to the unknown-owner check. */
    hasOlder: Boolean,
    lazyIndexOf: (String) -> Int,
    onLocate: () -> Unit,
) {
    // A null state disables the publisher entirely, with no attach and no geometry tracking.
    val quanemexState = state ?: return
    val scope = rememberCoroutineScope()
    // In pixels, to match the layout offsets the midpoint is computed from.
    val cover = with(LocalDensity.current) { paperComposerCover().roundToPx() }

    // The effects below outlive a single composition, so every input they
    // read is routed through rememberUpdatedState to always see the latest
    // value without restarting them.
    val latestRowKeys by rememberUpdatedState(rowKeys)
    // Recomputed only when rowKeys changes, not on every composition.
    val latestRowOrder by rememberUpdatedState(remember(rowKeys) { QuanemexStickyPromptPolicy.rowOrder(rowKeys) })
    val latestUsers by rememberUpdatedState(users)
    // Ids of the user messages, recomputed only when `users` changes.
    val latestUserKeys by rememberUpdatedState(remember(users) { users.map { it.id } })
    val latestHasOlder by rememberUpdatedState(hasOlder)
    val latestCover by rememberUpdatedState(cover)
    val latestIndexOf by rememberUpdatedState(lazyIndexOf)
    val latestOnLocate by rememberUpdatedState(onLocate)

    // Keyed on enabled, so disabling runs onDispose and detaches the paper without attaching
    // again.
    DisposableEffect(quanemexState, paper, enabled, list) {
        if (enabled) {
            quanemexState.attach(paper) { promptId ->
                // Only prompts whose row is present in the list are located.
                if (latestIndexOf(promptId) >= 0) {
                    // This runs before the scroll is launched.
                    latestOnLocate()
                    scope.launch {
                        // A lambda is passed rather than the index checked above, so the index can
                        // be read again when the scroll runs.
                        list.locateScrollToItem({ latestIndexOf(promptId) })
                    }
                }
            }
        }
        onDispose { quanemexState.detach(paper) }
    }

    // Returning here drops the effect below from composition, which cancels it, so a disabled
    // publisher never publishes.
    if (!enabled) return

    LaunchedEffect(quanemexState, paper, list) {
        snapshotFlow {
            val info = list.layoutInfo
            // With no visible items, null is emitted and removed by filterNotNull, so the last
            // published owner stays in place.
            if (info.visibleItemsInfo.isEmpty()) return@snapshotFlow null
            val visible = QuanemexStickyPromptPolicy.visibleTops(info)
            val top = info.viewportStartOffset
            val height = info.viewportSize.height
            val midpoint = QuanemexStickyPromptPolicy.midpoint(top, height, latestCover, quanemexState.barHeight)
            val owner = QuanemexStickyPromptPolicy.ownerKey(
                order = latestRowOrder,
                userKeys = latestUserKeys,
                visibleTops = visible,
                midpoint = midpoint,
                hasOlder = latestHasOlder,
            )
            // The owner's prompt is looked up among the user messages; an
            // owner that cannot be attributed is published as unknown
            // rather than as "nothing at the viewport".
            Published(
                prompt = owner?.let { id -> latestUsers.firstOrNull { it.id == id } },
                unknown = QuanemexCloudPromptPolicy.ownerUnknown(
                    ownerKey = owner,
                    hasOlder = latestHasOlder,
                    // An empty timeline has no ownership to be unknown
                    // about.
                    paperNonEmpty = latestRowKeys.isNotEmpty(),
                ),
            )
        }.filterNotNull().collect { published ->
            quanemexState.publish(paper, published.prompt, ownerUnknown = published.unknown)
        }
    }
}
