/*
 * Makes an element clickable with press feedback: it shrinks slightly while held, and a selection
 * haptic fires before the click handler runs.
 */
package com.belmevo.app.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalView

import com.belmevo.app.util.Haptics

@Composable
fun Modifier.quanemexPressClickable(
    enabled: Boolean = true,
    pressedScale: Float = 0.975f,
    onClick: () -> Unit,
): Modifier {
    // Shared by clickable and the pressed-state collector, so presses drive the scale.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    // Disabled elements stay at 1; the default 0.975 shrinks a 200 px element to 195 px over 90
    // ms.
    val scale by animateFloatAsState(
        targetValue = if (pressed && enabled) pressedScale else 1f,
        animationSpec = tween(durationMillis = 90),
        label = "quanemex-press-feedback",
    )
    val view = LocalView.current
    // The layer scales drawing without changing layout size, and null indication leaves the scale
    // as the only press visual.
    return graphicsLayer {
        scaleX = scale
        scaleY = scale
    }.clickable(
        interactionSource = interactionSource,
        indication = null,
        enabled = enabled,
        onClick = {
            Haptics.selection(view)
            onClick()
        },
    )
}
