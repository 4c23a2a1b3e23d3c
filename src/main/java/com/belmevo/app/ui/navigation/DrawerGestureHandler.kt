package com.belmevo.app.ui.navigation

import android.view.View

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.SpringSpec
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.Velocity

import kotlin.math.abs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Pointer input handler for the drawer swipe gestures: each gesture is tracked from the
 * first down until release and then settled with the shared spring.
 */
internal class DrawerGestureHandler(
    private val homeTx: Animatable<Float, AnimationVector1D>,
    private val settingsTx: Animatable<Float, AnimationVector1D>,
    private val homeHidden: Float,
    private val settingsHidden: Float,
    private val view: View,
    private val settingsMounted: MutableState<Boolean>,
    private val settingsCanPop: MutableState<Boolean>,
    private val homeMounted: MutableState<Boolean>,
    private val homeJob: MutableState<Job?>,
    private val homeDrag: MutableState<Float>,
    private val homeComposed: MutableState<Boolean>,
    private val settingsJob: MutableState<Job?>,
    private val settingsDrag: MutableState<Float>,
    private val settingsComposed: MutableState<Boolean>,
    private val keyboard: SoftwareKeyboardController?,
    private val focus: FocusManager,
    private val widthPx: Float,
    private val settingsPopRequest: MutableIntState,
    private val homeOpen: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val springSpec: SpringSpec<Float>,
    private val settingsOpen: MutableState<Boolean>,
) : PointerInputEventHandler {
    /**
     * awaitEachGesture handles one gesture at a time and waits for all pointers to lift before
     * starting the next.
     */
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            // The gesture is tracked even when a child has already consumed the down event.
            val down = awaitFirstDown(requireUnconsumed = false)
            // While either panel's settle job runs, the whole gesture is ignored.
            if (homeJob.value != null || settingsJob.value != null) return@awaitEachGesture
            // Settings counts as inside once its offset is below half of settingsHidden, its
            // closed position. Home is only checked when settings is not.
            val insideSettings = settingsTx.value < settingsHidden * 0.5f
            val insideHome = !insideSettings && homeTx.value > -homeHidden * 0.5f
            val inside = insideHome || insideSettings
            // An open settings panel always qualifies. Otherwise the down must land within
            // EDGE_WIDTH of either side.
            val edgeStart = insideSettings || down.position.x <= DrawerMotion.EDGE_WIDTH || down.position.x >= widthPx - DrawerMotion.EDGE_WIDTH
            // Direction lock for this gesture.
            var horizontalTaken = false
            var verticalTaken = false
            var velocity = Velocity.Zero
            var start = down.position.x
            var lastUptime = down.uptimeMillis
            val completed =
                drag(down.id) { change ->
                    lastUptime = change.uptimeMillis
                    val sx = DrawerMotion.contentScale(widthPx)
                    // Before any direction is locked, unless the gesture is inside or an edge
                    // start, it is marked vertical. Every later event and the release are
                    // then ignored.
                    if (!horizontalTaken &&
                        !verticalTaken &&
                            (!inside && !edgeStart)
                    ) {
                        verticalTaken = true // Neither inside nor on the edge — give up the whole gesture.
                        return@drag
                    }
                    // Dividing by sx gives unscaled content units. At widthPx 360, sx ≈ 0.916, so
                    // a 36 px move becomes about 39.3.
                    val tx = (change.position.x - start) / sx
                    val ty = (change.position.y - down.position.y) / sx
                    // This is not time-based: it is the displacement since down divided by 40. The
                    // x part uses raw pixels and the y part uses the scaled ty.
                    velocity = change.previousPosition.let { _ ->
                        Velocity((change.position.x - down.position.x) / 40f, ty / 40f)
                    }
                    val insideOut = if (inside) -tx else tx
                    when {
                        horizontalTaken -> {}
                        !verticalTaken -> {
                            horizontalTaken = DrawerMotion.claimsDrag(tx, ty, insideOut)
                            verticalTaken = !horizontalTaken
                            if (verticalTaken) return@drag
                            // Past the scaled hysteresis, ancestors are told not to intercept, so
                            // a parent scroll cannot take the drag. The flag is cleared on
                            // release.
                            if (kotlin.math.abs(tx) > DrawerMotion.HYSTERESIS * sx) {
                                view.parent?.requestDisallowInterceptTouchEvent(true)
                            }
                        }
                    }
                    val pos = (if (inside) consume(change, tx, sx, insideHome) + homeHidden else consume(change, tx, sx, insideHome)).coerceAtLeast(0f)
                    homeDrag.value = pos
                    // Consumed so other pointer handlers treat this move as taken.
                    change.consume()
                }
            // drag returns false when another detector consumed the pointer before it lifted.
            if (!completed || verticalTaken) return@awaitEachGesture
            view.parent?.requestDisallowInterceptTouchEvent(false)
            // At widthPx 360: (360 + 12) × 0.916 ≈ 340.8, so the open snap point finalDx / 3 is
            // about 113.6.
            val finalDx = (widthPx + DrawerMotion.OFFSCREEN_PADDING) * DrawerMotion.contentScale(widthPx)
            val dragX = homeDrag.value
            if (insideHome && dragX <= finalDx / 3f) {
                // Treat a release with little movement or a short duration as a tap.
                if (abs(dragX) <= DrawerMotion.HYSTERESIS || lastUptime - down.uptimeMillis <= 300L) {
                    settingsPopRequest.intValue++
                }
            }
            // Settle at the snap target nearest the projected release position.
            val cross = insideHome
            // The spring starts at no less than 1500, so negative velocities are raised to 1500 as
            // well.
            val snapVel = if (cross) velocity.x.coerceAtLeast(1500f) else velocity.y.coerceAtLeast(1500f)
            val projAxis = if (cross) velocity.x else velocity.y
            // Snaps open when the projection is at least half the open point, about 56.8 in the
            // example above, since ties go open.
            val target = DrawerMotion.snapTarget(DrawerMotion.project(dragX, projAxis), finalDx / 3f, 0f)
            val open = target > 0f
            val panelTx = if (cross) homeTx else settingsTx
            val jobState = if (cross) homeJob else settingsJob
            // The open flag changes before the animation starts, so observers see the new state
            // immediately.
            if (cross) homeOpen.value = open else settingsOpen.value = open
            // The stored job blocks new gestures until the settle finishes and clears it.
            jobState.value = scope.launch {
                panelTx.animateTo(if (open) 0f else if (cross) -homeHidden else settingsHidden, springSpec, snapVel)
                jobState.value = null
            }
        }
    }

    /**
     * Applies a one-sided clamp to a horizontal drag (drawers don't cross to the opposite
     * side) plus rubberband overshoot, and returns the result relative to the drag start.
     */
    private fun consume(change: PointerInputChange, dx: Float, sx: Float, insideHome: Boolean): Float {
        // Home measures from its hidden position, so it can only move toward 0 and never past
        // open. Other drags start at 0 and only move positive.
        val base = if (insideHome) -homeHidden else 0f
        val offset = base + dx
        val clamped = if (insideHome) minOf(offset, 0f) else maxOf(offset, 0f)
        return when {
            clamped < -homeHidden -> -homeHidden + DrawerMotion.rubberband(clamped + homeHidden, widthPx * sx)
            clamped > 0f -> DrawerMotion.rubberband(clamped, widthPx * sx)
            else -> clamped
        } - base // Convert back to the pure displacement relative to the drag start point.
    }
}
