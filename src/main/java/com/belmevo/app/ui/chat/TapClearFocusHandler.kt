/*
 * Pointer input handler that clears focus whenever a tap lands on the element it is attached to.
 */
package com.belmevo.app.ui.chat

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class TapClearFocusHandler(
    private val focusManager: FocusManager
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // detectTapGestures waits for gestures in a loop, so this handler keeps running until its
        // pointer input is restarted or removed.
        detectTapGestures(onTap = { focusManager.clearFocus() })
    }
}
