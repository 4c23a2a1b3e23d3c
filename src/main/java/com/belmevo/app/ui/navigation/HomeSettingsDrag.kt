/*
 * Recognizes a horizontal swipe that drags a home panel or a settings panel, or a back swipe that
 * asks the settings stack to pop. It waits for a touch and picks the gesture from which panel is
 * already mounted, or else from whether the touch starts within 48dp of the left or right edge. It
 * then watches that pointer until its movement passes touch slop and DrawerMotion.claimsDrag
 * accepts it. While the finger moves, the accumulated horizontal distance becomes a panel offset
 * written to homeDrag or settingsDrag. Once a drag is claimed, its end or cancellation hands the
 * panel to settleHome or settleSettings, or bumps settingsPopRequest for a long enough back swipe.
 */
package com.belmevo.app.ui.navigation

import android.view.View
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.SpringSpec
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.dp
import com.belmevo.app.util.Haptics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal suspend fun AwaitPointerEventScope.homeSettingsDrag(
    homeTx: Animatable<Float, AnimationVector1D>,
    settingsTx: Animatable<Float, AnimationVector1D>,
    homeHidden: Float,
    settingsHidden: Float,
    view: View,
    settingsMounted: MutableState<Boolean>,
    settingsCanPop: MutableState<Boolean>,
    homeMounted: MutableState<Boolean>,
    homeJob: MutableState<Job?>,
    homeDrag: MutableState<Float?>,
    homeComposed: MutableState<Boolean>,
    settingsJob: MutableState<Job?>,
    settingsDrag: MutableState<Float?>,
    settingsComposed: MutableState<Boolean>,
    keyboard: SoftwareKeyboardController?,
    focus: FocusManager,
    widthPx: Float,
    settingsPopRequest: MutableIntState,
    homeOpen: MutableState<Boolean>,
    scope: CoroutineScope,
    spec: SpringSpec<Float>,
    settingsOpen: MutableState<Boolean>
) {
    // The Initial pass with requireUnconsumed false sees the down before children handle it, so a
    // touch on a child control can still start a drag.
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    if (DrawerModelInteraction.active()) return
    val edgePx = 48.dp.toPx()
    val restoredStackDepth =
        settingsMounted.value && settingsCanPop.value
    // Which panel the gesture drives (null: a settings back swipe) and the direction it must start in.
    val opening: Boolean?
    val dragDirection: Float
    // Order matters: a mounted home panel wins over settings, and a mounted settings panel that
    // can pop becomes a back swipe (rightward, direction 1f). For a touch 30px from the left with
    // edgePx 96px and nothing mounted, home opens with a rightward drag. A touch away from both
    // edges returns without tracking.
    when {
        homeMounted.value -> {
            opening = true
            dragDirection = 0f
        }
        restoredStackDepth -> {
            opening = null
            dragDirection = 1f
        }
        settingsMounted.value -> {
            opening = false
            dragDirection = 0f
        }
        down.position.x <= edgePx -> {
            opening = true
            dragDirection = 1f
        }
        down.position.x >= size.width - edgePx -> {
            opening = false
            dragDirection = -1f
        }
        else -> return
    }
    // Both mounted cases read on the Main pass, after children, while edge swipes over closed
    // panels keep reading on the Initial pass.
    val keyboardPass =
        if (
            opening == null && (homeMounted.value || settingsMounted.value)
        ) {
            PointerEventPass.Main
        } else if (homeMounted.value || settingsMounted.value) {
            PointerEventPass.Main
        } else {
            PointerEventPass.Initial
        }
    var total = Offset.Zero
    val touchSlopPx = viewConfiguration.touchSlop
    while (true) {
        val event = awaitPointerEvent(pass = keyboardPass)
        val change =
            event.changes.firstOrNull { change -> change.id == down.id } ?: return
        // A lifted or already consumed pointer, or a drawer interaction starting, abandons the
        // gesture before anything is claimed.
        if (!change.pressed || change.isConsumed || DrawerModelInteraction.active()) return
        total += change.positionChange()
        // With an 8px slop, moves of (3,0) and (4,1) total about 7.1px and keep waiting. A further
        // (2,0) makes (9,1), about 9.1px, which goes on to the claim check.
        if (total.getDistance() < touchSlopPx) {
            continue
        }
        if (!DrawerMotion.claimsDrag(total.x, total.y, dragDirection)) return
        change.consume()
        break
    }
    val velocity = VelocityTracker()
    // Seeding the tracker with the down sample lets the first drag segment count toward release
    // velocity.
    velocity.addPosition(down.uptimeMillis, down.position)
    // Any running settle job is cancelled, and the start offset is an in-progress drag value or
    // else the animated position. A grab during an animation therefore continues from where the
    // panel is shown.
    val offsetMark =
        when (opening) {
            true -> {
                homeJob.value?.cancel()
                (homeDrag.value ?: homeTx.value).also {
                    homeMounted.value = true
                    homeComposed.value = true
                    homeDrag.value = it
                }
            }
            false -> {
                settingsJob.value?.cancel()
                (settingsDrag.value ?: settingsTx.value).also {
                    settingsMounted.value = true
                    settingsComposed.value = true
                    settingsDrag.value = it
                }
            }
            // A back swipe moves no panel, so its mark stays zero.
            null -> 0f
        }
    if (opening != null) dismissChatKeyboard(keyboard, focus, view)
    // The finger distance is added to the start offset and mapped through panelOffset. For
    // example, a mark of -300 and a delta of 120 pass a drag of -180.
    fun apply(delta: Float) {
        if (opening == null) return
        val panelWidth = widthPx
        val panelOffset = DrawerMotion.panelOffset(
            leading = opening,
            width = panelWidth,
            onScreen = true,
            drag = offsetMark + delta
        )
        when (opening) {
            true -> homeDrag.value = panelOffset
            false -> settingsDrag.value = panelOffset
        }
    }
    // The distance already covered while passing slop is applied at once, so the panel starts
    // level with the finger.
    var cumulative = total.x
    apply(cumulative)
    var released = false
    try {
        // The loop runs while events still carry the tracked pointer; an event without it ends the
        // loop with released still false.
        while (
            awaitPointerEvent(
                pass = keyboardPass
            ).changes.firstOrNull { change -> change.id == down.id }.also { change ->
                if (change != null) {
                    velocity.addPosition(change.uptimeMillis, change.position)
                    // A release is recorded but not consumed or applied, and the loop body then
                    // breaks.
                    if (!change.pressed) {
                        released = true
                        return@also
                    }
                    cumulative += change.positionChange().x
                    change.consume()
                    apply(cumulative)
                }
            } != null
        ) {
            if (released) break
        }
    } finally {
        // The panel is settled however the drag ends, cancellation included.
        if (opening == null) {
            // Only a release more than 80dp to the right pops a settings screen; a lost or
            // cancelled pointer pops nothing.
            if (released && cumulative > 80.dp.toPx()) {
                settingsPopRequest.intValue = settingsPopRequest.intValue + 1
            }
        } else if (!released) {
            // Without a release, the panel settles back to its current open state.
            when (opening) {
                true -> settleHome(
                    homeTx,
                    scope,
                    homeDrag,
                    homeComposed,
                    homeJob,
                    homeOpen,
                    homeMounted,
                    homeHidden,
                    spec,
                    homeOpen.value
                )
                false -> settleSettings(
                    settingsTx,
                    scope,
                    settingsDrag,
                    settingsComposed,
                    settingsJob,
                    settingsOpen,
                    settingsMounted,
                    settingsHidden,
                    spec,
                    settingsOpen.value
                )
            }
        } else {
            val currentTarget =
                when (opening) {
                    true -> homeDrag.value
                    false -> settingsDrag.value
                } ?: offsetMark
            val hidden = if (opening) homeHidden else settingsHidden
            // The offset is projected forward by the release velocity and snapped between open
            // (0f) and hidden. Landing on 0f means the panel settles open.
            val settleOpening = DrawerMotion.snapTarget(
                DrawerMotion.project(currentTarget, velocity.calculateVelocity().x),
                0f,
                hidden
            ) == 0f
            when (opening) {
                true -> settleHome(
                    homeTx,
                    scope,
                    homeDrag,
                    homeComposed,
                    homeJob,
                    homeOpen,
                    homeMounted,
                    homeHidden,
                    spec,
                    settleOpening
                )
                false -> settleSettings(
                    settingsTx,
                    scope,
                    settingsDrag,
                    settingsComposed,
                    settingsJob,
                    settingsOpen,
                    settingsMounted,
                    settingsHidden,
                    spec,
                    settleOpening
                )
            }
            // The haptic tick fires only when a released drag settles a panel open.
            if (settleOpening) Haptics.light(view)
        }
    }
}
