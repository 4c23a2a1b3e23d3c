/*
 * Hosts a RemoteKeyboardCaptureView in Compose and keeps it bound to the controller's collected
 * state. The factory creates the view with the current imeRequest as its handled request. Each
 * update rebinds, refreshes the focus-lost callback and syncs the IME wish. On release the
 * callback is dropped before the view lets go of focus.
 */
package com.belmevo.app.ui.remote

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

@Composable
fun RemoteKeyboardBridge(controller: RemoteSessionController, wantsIme: Boolean, imeRequest: Long, onFocusLost: (Long) -> Unit, modifier: Modifier = Modifier) {
    val state by controller.state.collectAsState()
    AndroidView(
        modifier = modifier,
        factory = remember(imeRequest, controller, state) { { context: Context ->
            RemoteKeyboardCaptureView(context, imeRequest).also { it.bind(controller, state) }
        } },
        update = remember(wantsIme, onFocusLost, controller, state, imeRequest) { { view: RemoteKeyboardCaptureView ->
            view.onFocusLost = onFocusLost
            view.bind(controller, state)
            view.sync(wantsIme, imeRequest)
        } },
        onRelease = remember { { view: RemoteKeyboardCaptureView ->
            view.onFocusLost = null
            // release() still calls controller?.cancelGestures(), so the controller is cleared
            // only after it.
            view.release()
            view.controller = null
        } },
    )
}
