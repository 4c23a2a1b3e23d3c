/*
 * Shows a remote session's video in Compose by hosting a NativeRemoteView inside AndroidView, or a
 * black box when there is no peer. Frames the view reports as presented pass through a channel to
 * a coroutine that hands each one to the controller's present call. The peer adapter is attached
 * to the view while both live and detached on disposal. Each update pushes the active display's
 * pixel size and the marker flag into the view.
 */
package com.belmevo.app.ui.remote

import ai.quanemex.remote.webrtc.NativeFrameReceipt
import ai.quanemex.remote.webrtc.NativeRemoteView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.channels.Channel

@Composable
fun RemoteVideoRenderer(
    peer: RemoteNativePeerAdapter?,
    media: RemoteMediaState,
    controller: RemoteSessionController,
    modifier: Modifier,
) {
    if (peer == null) {
        Box(modifier.background(Color.Black))
    } else {
        // A new peer or controller gets a fresh renderer and view.
        key(peer, controller) {
            OwnedRemoteVideoRenderer(peer, media, controller, modifier)
        }
    }
}

@Composable
private fun OwnedRemoteVideoRenderer(
    adapter: RemoteNativePeerAdapter,
    state: RemoteMediaState,
    controller: RemoteSessionController,
    modifier: Modifier,
) {
    val context = LocalContext.current
    val view = remember(controller) { NativeRemoteView(context) }
    // CONFLATED keeps only the newest receipt, so when present runs slower than frames arrive,
    // older receipts are dropped instead of queued.
    val frames = remember(view) { Channel<NativeFrameReceipt>(Channel.CONFLATED) }
    LaunchedEffect(view, controller) { for (it in frames) { controller.present(it.context, it.width, it.height, it.marker) } }
    DisposableEffect(view) {
        view.decodeMarker = RemoteFrameMarker::detect
        view.onPresented = { frames.trySend(it) }
        // Closing the channel lets the forwarding loop above finish, and any later trySend fails
        // without throwing.
        onDispose { frames.close(); view.release() }
    }
    DisposableEffect(adapter, view) {
        view.onFailure = adapter::renderingFailed
        adapter.attach(view)
        onDispose { adapter.attach(null); view.onFailure = null }
    }
    // When no display matches activeDisplayId, the width and height are passed as 0.
    AndroidView(
        factory = { view },
        modifier = modifier,
        update = { renderer ->
            val activeDisplay = state.displays.firstOrNull { it.id == state.activeDisplayId }
            renderer.presentationContext =
                NativeRemoteView.PresentationContext(
                    state.presentationContext,
                    activeDisplay?.pixelWidth ?: 0,
                    activeDisplay?.pixelHeight ?: 0,
                    state.needsMarker,
                )
        },
    )
}
