package com.belmevo.app.ui.nextingtasks

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// Taps on the panel are detected and ignored.
internal object ConsolePanelTapHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // The empty onTap still marks taps on the panel as handled, so parents never receive them.
        detectTapGestures(onTap = {})
    }
}
