package com.belmevo.app.ui.computer

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belmevo.app.R
import com.belmevo.app.ui.cc.CCPaperWindowRequest
import com.belmevo.app.ui.chat.ComputerPaperScrollPolicy
import com.belmevo.app.ui.chat.ReadingText
import com.belmevo.app.ui.chat.paperComposerCover
import com.belmevo.app.ui.chat.preservePaperViewport
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun readPaperFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writePaperFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun clearPaperFlag(state: MutableState<Boolean>) = writePaperFlag(state, false)

private fun updatePaperFlagFromScroll(
    flag: MutableState<Boolean>,
    open: State<ComputerPaperWindow.Resolved>,
    value: Boolean
) {
    // Following the latest output is only switched on while the window is attached; a detached
    // window always clears the flag, even when the scroll reports true.
    writePaperFlag(flag, value && !open.value.window.detached)
}

/**
 * This is also true when the content fits on screen and nothing can scroll.
 */
private fun isAtEnd(state: LazyListState): Boolean = !state.canScrollForward

/**
 * The first row with a matching id wins. The result is -1 when no row matches, including an empty
 * list.
 */
private fun indexOfPaperRow(rows: List<Pair<ComputerPaperRow, Any?>>, key: String): Int {
    rows.forEachIndexed { index, (row) ->
        if (row.id == key) return index
    }
    return -1
}

private fun clearPaperFlagAfterScroll(state: MutableState<Boolean>) {
    writePaperFlag(state, false)
}

/**
 * Returns null for a negative or past-the-end index instead of throwing.
 */
private fun rowAt(list: List<Int>, index: Int): Int? = list.getOrNull(index)

private fun applyPaperWindowRequest(
    onWindowChange: (ComputerPaperWindow) -> Unit,
    resolved: State<ComputerPaperWindow.Resolved>,
    messages: State<List<ComputerChatMessage>>,
    request: CCPaperWindowRequest
) {
    onWindowChange(ComputerPaperWindow.apply(request, resolved.value, messages.value))
}

/**
 * While following, Int.MAX_VALUE is passed as the last visible index so the window stays open to
 * the end.
 */
private fun keepPaperWindow(
    onWindowChange: (ComputerPaperWindow) -> Unit,
    resolved: State<ComputerPaperWindow.Resolved>,
    messages: State<List<ComputerChatMessage>>,
    followLatest: MutableState<Boolean>,
    firstVisible: Int,
    lastVisible: Int
) {
    // While following the latest output the window stays open to the end.
    onWindowChange(
        ComputerPaperWindow.keep(
            resolved.value,
            messages.value,
            firstVisible,
            if (readPaperFlag(followLatest)) Int.MAX_VALUE else lastVisible
        )
    )
}

private fun readExpandedKeys(state: MutableState<Set<String>>): Set<String> = state.value

@Composable
private fun ComputerPaperList(
    listState: LazyListState,
    rows: List<Pair<ComputerPaperRow, Any?>>,
    keys: Map<String, Any?>,
    expandedState: MutableState<Set<String>>,
    expanded: Set<String>,
    working: Boolean,
    onSelect: (ComputerPaperRow, Boolean) -> Unit,
    showWorkingStatus: Boolean,
    atEnd: Boolean,
    tail: List<ComputerPaperRow>,
    scope: BoxScope,
    jumpFlag: MutableState<Boolean>,
    jumpVisible: Boolean,
    onJump: (ComputerPaperWindow) -> Unit,
    resolved: State<ComputerPaperWindow.Resolved>,
    coroutineScope: CoroutineScope
) {
    LazyColumn(
        state = listState,
        modifier = Modifier
            .preservePaperViewport(listState, readPaperFlag(jumpFlag))
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        contentPadding = PaddingValues(
            bottom = paperComposerCover()
        )
    ) {
        // Row ids are the item keys and must be unique across rows, because LazyColumn rejects
        // duplicate keys.
        items(rows, key = { it.first.id }) { (row, message) ->
            ComputerPaperItem(
                row = row,
                message = message,
                keys = keys,
                working = working,
                expanded = row.id in expanded,
                onSelect = onSelect,
                onToggleExpanded = {
                    expandedState.value =
                        if (row.id in expanded) expanded - row.id else expanded + row.id
                }
            )
        }

        if (showWorkingStatus) {
            item(key = "computer-working-status") {
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    strokeWidth = 2.dp,
                    color = QuanemexColors.textTertiary
                )
            }
        }

        // This 1dp item with a fixed key gives the jump scroll a stable last index, whether or not
        // the working indicator is shown.
        item(key = "computer-paper-tail") {
            Spacer(Modifier.height(1.dp))
        }
    }

    AnimatedVisibility(
        visible = ComputerPaperScrollPolicy.jumpToLatestVisible(
            atEnd,
            tail.isNotEmpty()
        ),
        modifier = with(scope) { Modifier.align(Alignment.BottomEnd) }
            .padding(
                end = 16.dp,
                bottom = 12.dp + paperComposerCover()
            ),
        enter = fadeIn() + scaleIn(initialScale = 0.92f),
        exit = fadeOut() + scaleOut(targetScale = 0.92f)
    ) {
        ComputerJumpButton(
            {
                // The flag is set before the jump starts, so preservePaperViewport sees it on the
                // next composition.
                writePaperFlag(jumpFlag, true)
                // When jumpVisible is true, the latest rows are brought in by swapping the window.
                // Otherwise they are already in the list and only the scroll position moves.
                if (jumpVisible) {
                    onJump(resolved.value.window.toLatest())
                } else {
                    coroutineScope.launch {
                        // The tail spacer is always the last item, so this targets it. The count
                        // is at least 1 because of the spacer, and the clamp keeps the index at 0
                        // rather than -1 if the count is ever 0.
                        listState.scrollToItem((listState.layoutInfo.totalItemsCount - 1).coerceAtLeast(0))
                    }
                }
            }
        )
    }
}

@Composable
private fun ComputerPaperPlaceholder(
    loading: Boolean
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Image(
            painter = painterResource(R.drawable.belmevo_logo),
            contentDescription = null,
            modifier = Modifier.size(48.dp)
        )

        Spacer(Modifier.height(18.dp))
        ReadingText(
            text = if (loading) L10n.computerPaperLoading else L10n.computerPaperEmpty,
            color = QuanemexColors.textSecondary,
            fontSize = 16.sp,
            textAlign = TextAlign.Center
        )

        if (loading) {
            Spacer(Modifier.height(8.dp))
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                color = QuanemexColors.textTertiary,
                strokeWidth = 2.dp
            )
        }
    }
}
