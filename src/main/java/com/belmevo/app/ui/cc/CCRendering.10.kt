package com.belmevo.app.ui.cc

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import com.belmevo.app.ui.chat.ReadingText
import com.belmevo.app.util.L10n

// Monospace face and size used for code lines.
private val Mono = FontFamily.Monospace
private val CodeSize = 12.5.sp

/**
 * Starts collapsed.
 */
private fun createExpandedState(): MutableState<Boolean> {
    val source = mutableStateOf(
        false
    )
    return source
}

private fun isExpanded(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setExpanded(
    state: MutableState<Boolean>,
    z: Boolean
) {
    state.value = z
}

/**
 * Starts at the first line.
 */
private fun createIndexState(): MutableState<Int> {
    val source = mutableStateOf(
        0
    )
    return source
}

private fun readIndex(state: MutableState<Int>): Int {
    return state.value
}

private fun writeIndex(
    state: MutableState<Int>,
    i: Int
) {
    state.value = i
}

/**
 * Screen readers hear the expansion state, in Chinese when L10n.isZh() holds, otherwise English.
 */
private fun describeExpansion(state: MutableState<Boolean>, semantics: SemanticsPropertyReceiver) {
    semantics.stateDescription = if (isExpanded(state)) {
        if (L10n.isZh()) "已展开" else "Expanded"
    } else {
        if (L10n.isZh()) "已收起" else "Collapsed"
    }
}

private fun toggleExpanded(state: MutableState<Boolean>) {
    setExpanded(state, !isExpanded(state))
}

@Composable
private fun CodeLine(list: List<String>, i: Int) {
    // i must lie in 0 until list.size, or list.get throws IndexOutOfBoundsException, always for an
    // empty list.
    ReadingText(list.get(i), color = CCTerm.fgBright, size = CodeSize,
        fontFamily = Mono)
}

/**
 * Writes i - 1 from the passed value, not the stored one, with no lower bound, so 0 becomes -1.
 */
private fun decrementIndex(i: Int, state: MutableState<Int>) {
    writeIndex(state, i.dec())
}

private fun incrementIndex(i: Int, state: MutableState<Int>) {
    writeIndex(state, i.inc())
}
