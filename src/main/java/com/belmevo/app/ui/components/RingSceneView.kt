/*
 * Hosts a transparent TextureView that a RingRenderer draws the given GLB asset into, and feeds
 * touch input to it. The renderer runs only while the drawer is both visible and settled. One
 * pointer handler reports whether the model is pressed to DrawerModelInteraction. A second handler
 * turns drags into rotation input in dp. Disposal clears the pressed flag and releases the
 * renderer.
 */
package com.belmevo.app.ui.components

import android.view.TextureView
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.viewinterop.AndroidView
import com.belmevo.app.ui.navigation.DrawerModelInteraction
import com.belmevo.app.ui.navigation.LocalDrawerSettled
import com.belmevo.app.ui.navigation.LocalDrawerVisible

@Composable
fun RingSceneView(modifier: Modifier = Modifier, glbAsset: String = "ring-r2.glb") {
    val context = LocalContext.current
    val density = LocalDensity.current.density
    // A drawer that is still animating counts as inactive, so the renderer is switched off until
    // it settles.
    val drawerActive = LocalDrawerVisible.current && LocalDrawerSettled.current
    // Identity object kept across recompositions and passed as the owner to
    // DrawerModelInteraction.
    val interactionOwner = remember { Any() }
    // A new asset name builds a new renderer, and the DisposableEffect keyed on it releases the
    // old one.
    val renderer = remember(glbAsset) {
        RingRenderer(context.applicationContext, glbAsset)
    }

    // Runs after every successful recomposition, so the renderer always holds the latest flag.
    SideEffect { renderer.setActive(drawerActive) }

    // Keyed on the renderer, so a new renderer gets a fresh TextureView and surface.
    key(renderer) {
    AndroidView(
        factory = { ctx ->
            TextureView(ctx).apply {
                // Transparent pixels let the content behind the ring show through.
                isOpaque = false
                surfaceTextureListener = renderer.surfaceListener
            }
        },
        modifier = modifier
            .pointerInput(interactionOwner) {
                // Reports whether any pointer is pressed on the model, observed before children consume events.
                try {
                    awaitPointerEventScope {
                        while (true) {
                            val event = awaitPointerEvent(PointerEventPass.Initial)
                            DrawerModelInteraction.update(interactionOwner, event.changes.any { it.pressed })
                        }
                    }
                } finally {
                    // Runs when the pointer scope is cancelled, so the pressed flag is not left
                    // true.
                    DrawerModelInteraction.update(interactionOwner, false)
                }
            }
            .pointerInput(renderer, density) {
                // Drag deltas arrive in pixels and are divided by density, so 30 px at density 3
                // becomes 10 dp.
                detectDragGestures(
                    onDragStart = { renderer.beginDrag() },
                    onDragEnd = { renderer.endDrag() },
                    onDragCancel = { renderer.endDrag() },
                    onDrag = { change, drag ->
                        change.consume()
                        renderer.drag(drag.x / density, drag.y / density)
                    },
                )
            },
    )
    }

    DisposableEffect(renderer) {
        onDispose {
            DrawerModelInteraction.update(interactionOwner, false)
            renderer.release()
        }
    }
}
