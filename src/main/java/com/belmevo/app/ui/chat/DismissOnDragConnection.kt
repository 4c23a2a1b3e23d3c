package com.belmevo.app.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource

/**
 * A [NestedScrollConnection] that dismisses the on-screen keyboard when the
 * user drags the chat message list vertically, and stops following the tail
 * of the thread once the user scrolls it.
 */
class DismissOnDragConnection(
    private val focusManager: FocusManager,
    private val followTail: MutableState<Boolean>,
) : NestedScrollConnection {
    override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
        // Only vertical drags from direct user input clear focus; programmatic scrolls such as
        // auto-scroll leave the keyboard open.
        if (source == NestedScrollSource.UserInput && available.y != 0f) {
            focusManager.clearFocus()
        }
        // Nothing is consumed, so the list still scrolls by the full drag.
        return Offset.Zero
    }

    // A user drag means the user is taking control, so streaming auto-scroll
    // should no longer follow the tail.
    override fun onPostScroll(
        consumed: Offset,
        available: Offset,
        source: NestedScrollSource,
    ): Offset {
        if (source == NestedScrollSource.UserInput) {
            // This class only ever sets it false.
            followTail.value = false
        }
        return Offset.Zero
    }

}
