/*
 * Places an action row, aligned to the end, behind the caller's content and moves the content left
 * by an animated horizontal offset to uncover it. Each drag delta snaps the offset, clamped
 * between minus the measured actions width and zero. When the drag stops, the offset animates to
 * fully open or fully closed depending on which side of the halfway mark it was left. The actions
 * width comes from onSizeChanged. Until that first measure it is zero, and the clamp then holds
 * the content in place.
 */
package com.belmevo.app.ui.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * A row that slides left to reveal [actions] behind it. [content] gets the modifier that moves it;
 * a drag past half the actions' width opens the row, anything less closes it again.
 */
@Composable
fun QuanemexSwipeReveal(
    modifier: Modifier = Modifier,
    actions: @Composable RowScope.() -> Unit,
    content: @Composable (Modifier) -> Unit,
) {
    // In pixels: 0 is closed and -actionsWidth is fully open.
    val offset = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()
    var actionsWidth by remember { mutableIntStateOf(0) }
    // Each delta launches a snapTo with the clamped sum. For example, with width 240, offset -100
    // and delta -200, the sum of -300 is clamped to -240.
    val dragState = rememberDraggableState { delta ->
        scope.launch { offset.snapTo((offset.value + delta).coerceIn(-actionsWidth.toFloat(), 0f)) }
    }
    // Both children share this Box. The action row is sized to it with matchParentSize and drawn
    // first, so the content covers it until moved.
    Box(modifier) {
        Row(
            modifier = Modifier.matchParentSize(),
            horizontalArrangement = Arrangement.End,
        ) {
            // The measured width drives both the clamp and the open threshold.
            Row(Modifier.fillMaxHeight().onSizeChanged { actionsWidth = it.width }) {
                actions()
            }
        }
        // The content has to apply this modifier itself, or it neither moves nor receives drags.
        // On release with width 240, an offset of -130 lies past -120 and animates to -240, while
        // -100 animates back to 0.
        content(
            Modifier
                .offset { IntOffset(offset.value.roundToInt(), 0) }
                .draggable(
                    state = dragState,
                    orientation = Orientation.Horizontal,
                    onDragStopped = {
                        val open = offset.value < -actionsWidth / 2f
                        offset.animateTo(if (open) -actionsWidth.toFloat() else 0f)
                    },
                ),
        )
    }
}

/** One action behind a [QuanemexSwipeReveal] row: an icon over a short label. */
@Composable
fun RowScope.QuanemexSwipeAction(
    label: String,
    icon: ImageVector,
    background: Color,
    contentColor: Color,
    onClick: () -> Unit,
) {
    // Fills the row's height, so each action's background spans the whole revealed strip. The
    // horizontal padding sets the action's width.
    Column(
        modifier = Modifier
            .fillMaxHeight()
            .background(background)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The icon has no content description; the label below carries the text.
        Icon(icon, contentDescription = null, tint = contentColor, modifier = Modifier.size(18.dp))
        Text(label, color = contentColor, fontSize = 11.sp)
    }
}
